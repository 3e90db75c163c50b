package welsazo.nlt.com.welsazo.controller.MessageUtils;

import java.net.InetAddress;

/**
 * The assistant's connection to the group owner's socket.
 */
public class ClientSocketHandler extends Thread {
    private final InetAddress groupOwnerAddress;

    public ClientSocketHandler(InetAddress groupOwnerAddress) {
        this.groupOwnerAddress = groupOwnerAddress;
    }

    @Override
    public void run() {
    }
}
