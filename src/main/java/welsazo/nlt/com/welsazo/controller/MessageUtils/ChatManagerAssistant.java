/*
 * Reads the director's messages one at a time on the thread that calls run and dispatches each one
 * by its leading integer code. Most codes become app broadcasts that carry the message's data
 * field. A sync probe is answered at once with this device's clock, and a video request streams
 * the recorded file back over the same socket. When reading ends, whether because the stream
 * closed or because a read or parse threw, the manager removes itself from MessageController and
 * closes its socket.
 */
package welsazo.nlt.com.welsazo.controller.MessageUtils;

import android.util.Log;

import welsazo.nlt.com.welsazo.controller.BroadcastManager;
import welsazo.nlt.com.welsazo.controller.MessageController;
import welsazo.nlt.com.welsazo.controller.RecordController;
import welsazo.nlt.com.welsazo.controller.SyncController;
import welsazo.nlt.com.welsazo.model.enums.Action;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;

/**
 * The assistant's link to the director: it answers the clock sync, turns the director's commands
 * into the app's broadcasts and sends the recorded video when asked.
 */
public class ChatManagerAssistant extends ChatManager implements Runnable {

    /**
     * The socket is passed on to ChatManager, whose readMessage, write and streams this class
     * uses.
     */
    public ChatManagerAssistant(Socket socket) {
        super(socket);
    }

    @Override
    public void run() {
        try {
            String message;
            // A null from readMessage ends the loop quietly. The finally block then does the same
            // cleanup it does after an error.
            while ((message = readMessage()) != null) {
                handle(message);
            }
        } catch (IOException | RuntimeException e) {
            // A RuntimeException is caught here as well, so a message with a non-numeric code or a
            // missing field also ends the link, with the same cleanup.
            Log.e(TAG, "connection to the director ended", e);
        } finally {
            MessageController.get().removeCommunicator(this);
            closeSocketConnection();
        }
    }

    private void handle(String message) {
        // The limit -1 keeps trailing empty strings. "12;" splits into {"12", ""}, so data is
        // empty, while "12" alone gives {"12"} and data falls back to "".
        String[] fields = message.split(";", -1);
        String data = fields.length > 1 ? fields[1] : "";
        switch (Integer.parseInt(fields[0])) {
            case MessageController.MESSAGE_READY:
                BroadcastManager.get().sendBroadcastWithString(Action.COMM_SET_OWNER.name(), data);
                break;
            case MessageController.MESSAGE_SYNC_SEND_BACK:
                // The director's value comes back with this device's nanoTime appended, so the
                // reply's fields are code, echoed value and assistant time. The director parses
                // both as longs.
                write(MessageController.get().prepareMessage(MessageController.MESSAGE_SYNC_SEND_BACK,
                        data + ";" + System.nanoTime()));
                break;
            case MessageController.MESSAGE_SYNC_TIME_DIFF:
                // The director's computed difference is kept on the sync device; a value that is
                // not a long throws and ends the link.
                SyncController.get().getSyncDevice().setTimeDiff(Long.parseLong(data));
                break;
            case MessageController.MESSAGE_SYNC_FINISHED:
                BroadcastManager.get().sendBroadcast(Action.COMM_SYNC_FINISHED.name());
                break;
            case MessageController.MESSAGE_START:
                // The start time is parsed and forwarded as a long extra under _EXTRA_DATA, not as
                // the received string.
                BroadcastManager.get().sendBroadcastWithLong(Action.COMM_REC_START.name(), Long.parseLong(data));
                break;
            case MessageController.MESSAGE_STOP:
                BroadcastManager.get().sendBroadcastWithString(Action.COMM_REC_STOP.name(), data);
                break;
            case MessageController.MESSAGE_DELETE_RECORDED:
                BroadcastManager.get().sendBroadcast(Action.COMM_DELETE_RECORDED.name());
                break;
            case MessageController.MESSAGE_SAVE_LOCAL:
                BroadcastManager.get().sendBroadcast(Action.COMM_SAVE_LOCAL.name());
                break;
            case MessageController.MESSAGE_PROJ_INFO:
                // This message needs a third field holding an int. If it is missing, the index is
                // out of range, and the exception ends the connection.
                BroadcastManager.get().sendBroadcastWithStringAndInt(Action.COMM_PROJ_INFO.name(), data,
                        Integer.parseInt(fields[2]));
                break;
            case MessageController.MESSAGE_CLOSE_DIALOGS:
                BroadcastManager.get().sendBroadcast(Action.COMM_CLOSE_DIALOG.name());
                break;
            case MessageController.MESSAGE_DIRECTOR_DISCONNECTING:
                BroadcastManager.get().sendBroadcast(Action.COMM_DIRECTOR_DISCONNECTING.name());
                break;
            case MessageController.MESSAGE_REQUEST_VIDEO:
                sendVideo();
                break;
        }
    }

    /**
     * Sends the recorded video: its length in a frame, then exactly that many bytes.
     */
    private void sendVideo() {
        // The int extra reports the dialog state: 0 while sending, 1 once sent, 2 on failure.
        BroadcastManager.get().sendBroadcastWithStringAndInt(Action.COMM_UPDATE_DIALOG.name(), "Sending video to director...", 0);
        try {
            File video = new File(RecordController.getRecordedVideoLink());
            byte[] header = MessageController.get().prepareVideoMessage(video.length());
            // The header and every file byte are written while holding this object's lock. Any
            // other writer that locks the same object cannot slip bytes into the middle of the
            // video.
            synchronized (this) {
                // Arrays.copyOf pads the header with zeros, or cuts it, to exactly bufferSize
                // bytes. The raw file bytes follow straight after with no framing.
                oStream.write(java.util.Arrays.copyOf(header, bufferSize));
                try (InputStream in = new FileInputStream(video)) {
                    byte[] chunk = new byte[64 * 1024];
                    int count;
                    // The file goes out in writes of at most 64 KiB until read returns -1.
                    while ((count = in.read(chunk)) != -1) {
                        oStream.write(chunk, 0, count);
                    }
                }
                oStream.flush();
            }
            BroadcastManager.get().sendBroadcastWithStringAndInt(Action.COMM_UPDATE_DIALOG.name(), "Video sent", 1);
        } catch (IOException | RuntimeException e) {
            Log.e(TAG, "sending the video failed", e);
            BroadcastManager.get().sendBroadcastWithStringAndInt(Action.COMM_UPDATE_DIALOG.name(), "Video upload failed", 2);
        }
    }
}
