/*
 * Opens the assistant's TCP link to port 4545 at the group-owner address. Each try waits at most
 * five seconds to connect, and a failed try is followed by a one-second pause. Once connected, the
 * socket goes to a ChatManagerAssistant that is registered with MessageController before it runs
 * on this thread.
 */
package welsazo.nlt.com.welsazo.controller.MessageUtils;

import android.util.Log;

import welsazo.nlt.com.welsazo.controller.MessageController;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * The assistant's connection to the group owner's socket: it retries until the director accepts,
 * then reads the director's messages on this thread.
 */
public class ClientSocketHandler extends Thread {
    private static final String TAG = "ClientSocketHandler";
    private static final int PORT = 4545;
    private static final int CONNECT_TIMEOUT = 5000;
    private static final long RETRY_DELAY = 1000;
    private final InetAddress groupOwnerAddress;

    public ClientSocketHandler(InetAddress groupOwnerAddress) {
        this.groupOwnerAddress = groupOwnerAddress;
    }

    @Override
    public void run() {
        Socket socket = null;
        while (socket == null) {
            // A new Socket is made for each try because a java.net.Socket cannot connect again
            // after a failed connect. The failed one is closed before the pause.
            Socket attempt = new Socket();
            try {
                attempt.connect(new InetSocketAddress(groupOwnerAddress, PORT), CONNECT_TIMEOUT);
                socket = attempt;
            } catch (IOException e) {
                Log.i(TAG, "the director is not accepting yet: " + e.getMessage());
                try {
                    attempt.close();
                    Thread.sleep(RETRY_DELAY);
                } catch (IOException | InterruptedException stop) {
                    // An interrupt during the pause, or a failing close, ends the thread without a
                    // connection.
                    return;
                }
            }
        }
        ChatManagerAssistant manager = new ChatManagerAssistant(socket);
        // The manager is registered before its read loop starts, so MessageController can reach
        // the director from the moment reading begins.
        MessageController.get().addChatManager(manager);
        manager.run();
    }
}
