/*
 * Runs one assistant's connection on the director's side. run marks the device as
 * socket-connected, sends MESSAGE_READY with the director's name and starts the clock sync. It
 * then loops over incoming messages: sync replies go to SyncController together with the
 * director's receive time, a disconnect notice ends the loop, and a video notice switches to
 * reading raw bytes for the announced length. However the loop ends, the finally block unregisters
 * this manager from SyncController and MessageController, removes the device from WiFiP2pDirector
 * and closes the socket.
 */
package welsazo.nlt.com.welsazo.controller.MessageUtils;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import welsazo.nlt.com.welsazo.controller.BroadcastManager;
import welsazo.nlt.com.welsazo.controller.MessageController;
import welsazo.nlt.com.welsazo.controller.SyncController;
import welsazo.nlt.com.welsazo.controller.VideoConverterController;
import welsazo.nlt.com.welsazo.controller.WiFiP2pDirector;
import welsazo.nlt.com.welsazo.model.VideoReceivingProgress;
import welsazo.nlt.com.welsazo.model.WiFiP2pService;
import welsazo.nlt.com.welsazo.model.enums.Action;
import welsazo.nlt.com.welsazo.model.enums.ConvertionTypes;
import welsazo.nlt.com.welsazo.utils.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.Socket;

/**
 * The director's link to one assistant: it names the director, syncs the clocks, and reads what
 * the assistant sends, its recorded video among it.
 */
public class ChatManagerChief extends ChatManager implements Runnable {
    /**
     * Size of the read buffer for incoming video, 64 KiB.
     */
    private static final int CHUNK = 64 * 1024;
    /**
     * The assistant this connection serves. Its index picks the progress slot and the file name,
     * and its device address identifies the connection.
     */
    private final WiFiP2pService service;
    /** The assistant's clock minus the director's, in ns, once synced. */
    private long timeDiff;

    public ChatManagerChief(Socket socket, WiFiP2pService service) {
        super(socket);
        this.service = service;
    }

    @Override
    public void run() {
        WiFiP2pDirector.get().setDeviceStatus(service, WiFiP2pService.SOCKET_CONNECTED);
        // The name goes out before the sync starts, so MESSAGE_READY is the first thing written on
        // this connection.
        write(MessageController.get().prepareMessage(MessageController.MESSAGE_READY, WiFiP2pDirector.get().getDeviceName()));
        SyncController.get().startSync(this);
        try {
            String message;
            while ((message = readMessage()) != null) {
                // Without a limit, split drops trailing empty strings, so each numeric field read
                // below must be present. A missing field or one that is not a number throws and
                // ends the connection through the catch.
                String[] fields = message.split(";");
                switch (Integer.parseInt(fields[0])) {
                    case MessageController.MESSAGE_SYNC_SEND_BACK:
                        // SyncController gets three values: the value the assistant echoed back,
                        // the assistant's clock when it answered, and the director's clock when
                        // the reply arrived.
                        SyncController.get().onSendBack(this, Long.parseLong(fields[1]), Long.parseLong(fields[2]), System.nanoTime());
                        break;
                    case MessageController.MESSAGE_ASSISTANT_DISCONNECTING:
                        Log.i(TAG, "assistant leaves: " + service.instanceName);
                        // Returning from inside try still runs finally, so an announced departure
                        // gets the same cleanup as a dropped socket.
                        return;
                    case MessageController.MESSAGE_SENDING_VIDEO:
                        // The video is read straight from iStream on this thread. No other message
                        // is handled until all the announced bytes are in.
                        receiveVideo(Long.parseLong(fields[1]));
                        break;
                }
            }
        } catch (IOException | RuntimeException e) {
            Log.e(TAG, "connection to the assistant ended", e);
        } finally {
            SyncController.get().forget(this);
            MessageController.get().removeCommunicator(this);
            WiFiP2pDirector.get().removeDevice(service);
            closeSocketConnection();
        }
    }

    /**
     * Writes the assistant's video into the recordings folder, reporting progress for its slot;
     * a transfer cut off midway leaves no file behind and fills no slot.
     */
    private void receiveVideo(long length) throws IOException {
        // Final because the posted Runnable below reads it after this method has returned.
        final int slot = service.index;
        // The millisecond stamp keeps repeated transfers apart. Slot 2 gives a name like
        // assistant_2_<millis>.mp4.
        File file = new File(Utils.getStorageDirectory(3) + "assistant_" + slot + "_" + System.currentTimeMillis() + ".mp4");
        BroadcastManager.get().sendBroadcastWithStringAndInt(Action.COMM_SET_PROGRESS_STATUS.name(), "Receiving video", slot);
        byte[] chunk = new byte[CHUNK];
        long received = 0;
        int percentage = -1;
        try (FileOutputStream out = new FileOutputStream(file)) {
            while (received < length) {
                // Each read asks for no more than is still owed, so bytes after the video stay in
                // the stream for readMessage. With length 150,000 and 131,072 received, the last
                // read asks for 18,928.
                int count = iStream.read(chunk, 0, (int) Math.min(chunk.length, length - received));
                // End of stream before the announced length counts as a failure of the transfer.
                if (count < 0) {
                    throw new IOException("the video stopped after " + received + " of " + length + " bytes");
                }
                out.write(chunk, 0, count);
                received += count;
                // A broadcast goes out only when the whole percentage changes, and the -1 start
                // makes the first chunk always report. A first 65,536 bytes of 1,000,000 reports
                // 6. A zero length never enters the loop, so the division never sees zero.
                if ((int) (received * 100 / length) != percentage) {
                    percentage = (int) (received * 100 / length);
                    BroadcastManager.get().sendBroadcastWithSerializable(Action.COMM_PROJ_PART_RECEIVED.name(),
                            new VideoReceivingProgress(received, length, percentage, slot));
                }
            }
        } catch (IOException e) {
            file.delete();
            // The rethrow reaches run's catch, so a failed transfer also ends this connection.
            throw e;
        }
        final String path = file.getPath();
        BroadcastManager.get().sendBroadcastWithStringAndInt(Action.COMM_PROJECT_VIDEO_RECEIVED.name(), path, slot);
        // The conversion is queued and started on the main looper, while this thread goes straight
        // back to reading messages.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                VideoConverterController.get().addTask(slot, path, null, ConvertionTypes.DECODE_AND_RESIZE);
                VideoConverterController.get().executeNext();
            }
        });
    }

    @Override
    public boolean isDeviceConnector(WiFiP2pService device) {
        // Both services must carry a device with an equal address; a service without a device
        // matches nothing.
        return service.device != null && device.device != null
                && service.device.deviceAddress.equals(device.device.deviceAddress);
    }

    /**
     * Sends the project info with this assistant's upload index: the director's is 1, assistants
     * follow from 2.
     */
    public void sendSessionInfo(StringBuilder builder) {
        // toString makes a new string, so the caller's builder is not changed. An index of 1
        // appends "2;".
        writeFrames(builder.toString() + (service.index + 1) + ";");
    }

    public WiFiP2pService getService() {
        return service;
    }

    public long getTimeDiff() {
        return timeDiff;
    }

    public void setTimeDiff(long timeDiff) {
        this.timeDiff = timeDiff;
    }
}
