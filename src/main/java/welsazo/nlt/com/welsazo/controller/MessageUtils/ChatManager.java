package welsazo.nlt.com.welsazo.controller.MessageUtils;

import android.util.Log;

import welsazo.nlt.com.welsazo.controller.MessageController;
import welsazo.nlt.com.welsazo.controller.WiFiP2pAssistant;
import welsazo.nlt.com.welsazo.controller.WiFiP2pDirector;
import welsazo.nlt.com.welsazo.model.WiFiP2pService;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.util.Arrays;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

/** Class {@link ChatManager} manages the ability to write to a given socket. On closing it
 * removes itself from the {@link MessageController}.
 */
public class ChatManager {

    /* Initiating constants */
    protected static final int MAX_BUFFER_SIZE = 256*(1<<12);
    protected static final String TAG = "ChatHandler";

    /* Initiating socket and streams */
    protected Socket socket = null;
    protected InputStream iStream;
    protected OutputStream oStream;

    /* Initiating stream status flags */
    protected boolean isInterrupted = false;
    protected boolean streamOpen = false;

    /* Initiating buffer attributes */
    protected int bufferSize;

    protected ChatManager(Socket socket) {

        /* Default attribute settings */
        this.bufferSize = 256;

        this.socket = socket;
        try {
            // A timeout of 0 makes reads on this socket block with no time limit.
            socket.setSoTimeout(0);
            this.iStream = socket.getInputStream();
            this.oStream = socket.getOutputStream();

            // Set only after both streams are obtained; if either call throws, the instance stays
            // closed for writing.
            this.streamOpen = true;
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /** @description Writes the buffer to the established socket, padding it with zeros up to
     * the buffer size if it is shorter.
     * @param buffer
     */
    public void write(byte[] buffer) {
        int toWrite;
        // Anything shorter than bufferSize is zero-padded, so with the default of 256 a 10-byte
        // message still sends 256 bytes; longer buffers go out whole and unpadded.
        if (buffer.length < this.bufferSize) {
            buffer = Arrays.copyOf(buffer, this.bufferSize);
            toWrite = this.bufferSize;
        } else {
            toWrite = buffer.length;
        }

        this.write(buffer, 0, toWrite);
    }

    protected void write(byte[] buffer, int offset, int length) {
        try {
            // Once streamOpen is false, writes are silently dropped instead of raising an error.
            if (this.streamOpen) {
                oStream.write(buffer, offset, length);
                oStream.flush();
                // The logged count is length minus offset, which equals the bytes written only
                // when offset is 0, as it is from the public write.
                Log.i(TAG, "written bytes: " + (length - offset));
            }
        } catch (IOException e) {
            Log.e(TAG, "Exception during write");
        }
    }

    public void closeSocketConnection() {
        streamOpen = false;
        try {
            socket.close();
        } catch (IOException e) {
            Log.w(TAG, "closing the socket", e);
        }
    }

    /** @description Reads one message: whole frames until a frame holds a zero, as text up to that
     * zero. Returns null once the other side has closed the connection.
     */
    protected String readMessage() throws IOException {
        ByteArrayOutputStream message = new ByteArrayOutputStream();
        byte[] frame = new byte[this.bufferSize];
        while (true) {
            if (!readFully(frame, frame.length)) {
                return null;
            }
            int end = 0;
            while (end < frame.length && frame[end] != 0) {
                end++;
            }
            message.write(frame, 0, end);
            if (end < frame.length) {
                return message.toString("UTF-8");
            }
        }
    }

    /** @description Fills the buffer's first length bytes from the socket; false at its end. */
    protected boolean readFully(byte[] buffer, int length) throws IOException {
        int read = 0;
        while (read < length) {
            int count = iStream.read(buffer, read, length - read);
            if (count < 0) {
                return false;
            }
            read += count;
        }
        return true;
    }

    /** @description Writes a message of any length padded with zeros to whole frames, at least
     * one zero included, so the reader knows where it ends.
     */
    protected void writeFrames(String message) {
        byte[] bytes = message.getBytes();
        this.write(Arrays.copyOf(bytes, (bytes.length / this.bufferSize + 1) * this.bufferSize));
    }

    /** @description Simple function to close the current socket connection after the given delay.
     * @param delay
     * @param instance
     */
    public void closeSocketConnection(final long delay, final int instance) {
        // A new Timer is made on every call, so two calls schedule two independent close tasks for
        // this instance; each timer's thread ends after its task.
        final Timer timeOut = new Timer(true);
        timeOut.schedule(
                new TimerTask() {
                    @Override
                    public void run() {
                        Log.w(TAG, "closing chat manager");
                        try {

                            /* Removes this instance from the message controller */
                            MessageController.get().removeCommunicator(ChatManager.this);

                            /* Disabling this instance */
                            ChatManager.this.streamOpen = false;

                            /* Closing connection */
                            if (!ChatManager.this.socket.isClosed()) {
                                // Both streams are closed before the socket, and only when the
                                // socket is still open, so a second timer run for an already
                                // closed socket skips the close calls.
                                ChatManager.this.iStream.close();
                                ChatManager.this.oStream.close();
                                ChatManager.this.socket.close();
                            }

                            /* Cleans up WiFi based on instance */
                            if (delay > 0) {
                                // Wi-Fi clean-up runs only for a positive delay; with a delay of
                                // zero or less the connection is closed and the P2P state is left
                                // as it is.
                                switch(instance) {
                                    case 1125:
                                        WiFiP2pAssistant.get().cleanUpWiFi();
                                        break;
                                    case 1126:
                                        WiFiP2pDirector.get().cleanUpWiFi();
                                        break;
                                    default:
                                        break;
                                }
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                        } finally {
                            timeOut.cancel();
                        }
                    }
                },
                new Date(System.currentTimeMillis() + delay)
        );
    }

    public boolean isDeviceConnector(WiFiP2pService device) { return false; }

    @Override
    public boolean equals(Object object) {
        boolean result = false;
        // A reference to itself still goes through the address check below, which then decides the
        // result.
        if (object == this) {
            result = true;
        }
        if (object instanceof ChatManager) {
            ChatManager item = (ChatManager) object;
            // Instances are equal when their sockets report the same remote address, so two
            // managers connected to one peer compare equal even with different sockets.
            InetAddress address = item.socket.getInetAddress();
            if (address != null) {
                result = this.socket.getInetAddress().equals(address);
            } else {
                result = false;
            }
        }
        return result;
    }

}
