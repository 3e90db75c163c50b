/*
 * Single shared hub for the peer-to-peer messaging layer. It starts one socket handler thread, a
 * server for the group owner and a client otherwise, and keeps the ChatManager links added through
 * addChatManager. It fans text messages out to all of those links. Messages are the bytes of
 * "code;data;" strings built by prepareMessage and its wrappers. closeConnections tears down in
 * order: links first, then the handler thread, then the iterator counter, so that
 * createSocketHandler can start a fresh handler afterwards.
 */
package welsazo.nlt.com.welsazo.controller;

import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;

import welsazo.nlt.com.welsazo.controller.MessageUtils.ChatManager;
import welsazo.nlt.com.welsazo.controller.MessageUtils.ChatManagerChief;
import welsazo.nlt.com.welsazo.controller.MessageUtils.ClientSocketHandler;
import welsazo.nlt.com.welsazo.controller.MessageUtils.GroupOwnerSocketHandler;
import welsazo.nlt.com.welsazo.model.WiFiP2pService;
import welsazo.nlt.com.welsazo.network.NetworkManager;

import java.io.IOException;
import java.net.InetAddress;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;

public class MessageController  {
    /**
     * Each code travels as its decimal value before the first ';'; for example, MESSAGE_STOP
     * (0x102) is sent as "258;".
     */
    public static final int MESSAGE_START = 0x101;
    public static final int MESSAGE_STOP = 0x102;
    public static final int MESSAGE_READY = 0x103;
    public static final int MESSAGE_SYNC_SEND_BACK = 0x105;
    public static final int MESSAGE_SYNC_TIME_DIFF = 0x106;
    public static final int MESSAGE_SYNC_FORECASTED = 0x107;
    public static final int MESSAGE_SYNC_FINISHED = 0x108;
    public static final int MESSAGE_SYNC_RECORD_START = 0x10b;
    public static final int MESSAGE_DELETE_RECORDED = 0x10D;
    public static final int MESSAGE_PROJ_INFO = 0x10e;
    public static final int MESSAGE_SAVE_LOCAL = 0x10f;
    public static final int MESSAGE_DIRECTOR_DISCONNECTING = 0x111;
    public static final int MESSAGE_OK_CLOSING = 0x112;
    public static final int MESSAGE_REQUEST_VIDEO = 0x113;
    public static final int MESSAGE_SENDING_VIDEO = 0x114;
    public static final int MESSAGE_ASSISTANT_DISCONNECTING = 0x110;
    public static final int MESSAGE_CLOSE_DIALOGS = 0x115;
    public static final int MESSAGE_READ = 0x401;
    public static final int SWAP_HANDLER = 0x402;
    public static final int NOTIFY_DEVICE_LIST= 0x403;
    public static final int MESSAGE_UPD_TIMER_VIEW = 0x404;

    public static final String HANDLER_TYPE_OWNER = "_OWNER";
    public static final String HANDLER_TYPE_PEER = "_PEER";


    /**
     * Created lazily by get() on the first call; the shown code never resets it.
     */
    private static MessageController instance = null;
    // Socket
    private Thread socketHandler;
    public int iterator = 0;
    // Links add and remove themselves from their own threads; loops go over a snapshot.
    private CopyOnWriteArrayList<ChatManager> chatManagers = new CopyOnWriteArrayList<>();

    private MessageController(){
    }

    public static MessageController get(){
        if(instance == null) instance = new MessageController();
        return instance;
    }


    public void initController() {
    }

    public void addChatManager(ChatManager chatManager){
        chatManagers.add(chatManager);
    }

    public void sendToAll(byte[] outBuffer){
        // The payload is logged as text before fan-out. Each link's write is then called in list
        // order over the snapshot held by the iterator.
        Log.i("SOCKET", "sending " + new String(outBuffer));
        for (ChatManager chatManager : chatManagers) {
            chatManager.write(outBuffer);
        }
    }

    public void createSocketHandler(@Nullable InetAddress groupOwnerAddress, String socketHandlerType){
        // Only one handler exists at a time, and a call made while one is set is ignored.
        // Switching between owner and client roles therefore needs closeConnections first.
        if (socketHandler == null) {
            if(socketHandlerType.equals(HANDLER_TYPE_OWNER)) {
                try {
                    socketHandler = new GroupOwnerSocketHandler();
                    Log.i("SOCKET", "created group owner socket");
                } catch (IOException e) {
                    // On this path socketHandler stays null, so isSocketCreated keeps returning
                    // false and a later call can retry.
                    Log.i("SOCKET", "Failed to create a server thread - " + e.getMessage());
                    return;
                }
            }else{
                // Any type other than HANDLER_TYPE_OWNER creates a client, which connects using
                // the group owner's address.
                socketHandler = new ClientSocketHandler(groupOwnerAddress);
                Log.i("SOCKET", "created client socket");
            }
            socketHandler.setName("Socket Handler Thread");
            socketHandler.start();
        }
    }

    public boolean isSocketCreated(){
        return socketHandler != null;
    }

    /**
     * Returns true only when there was no handler or its thread had already finished. A live
     * thread is interrupted, with an owner's server socket stopped first, and false is returned
     * because the thread may still be running. The reference is cleared in every case.
     */
    private boolean stopSocketHandler(){
        boolean stopped = false;
        if(socketHandler != null){
            if(socketHandler.isAlive()){
                if(socketHandler instanceof GroupOwnerSocketHandler) ((GroupOwnerSocketHandler) socketHandler).stopServerSocketHandler();
                socketHandler.interrupt();
            }else{
                stopped = true;
            }
        }else{
            stopped = true;
        }
        socketHandler = null;
        return stopped;
    }


    public boolean closeConnections() {
        for (ChatManager chatManager : chatManagers) {
            chatManager.closeSocketConnection();
        }
        // Links are closed before the list is emptied, so none is left registered after teardown.
        chatManagers.clear();

        boolean stopped = stopSocketHandler();
        iterator = 0;
        return stopped;
    }

    public Thread getSocketHandler() {
        return socketHandler;
    }



    public void sendProjectInfo() {
        JSONObject projectInfo = NetworkManager.get().getProjectInfo().toJson();
        StringBuilder builder = new StringBuilder();
        // Builds "270;<project JSON>;", since 0x10e is 270.
        builder.append(MESSAGE_PROJ_INFO)
                .append(";")
                .append(projectInfo.toString())
                .append(";");
        // Each registered link is cast to ChatManagerChief, so this must only run when every link
        // has that type; otherwise the cast throws.
        for (ChatManager chatManager : chatManagers) {
            ((ChatManagerChief) chatManager).sendSessionInfo(builder);
        }
    }

    public void sendSaveLocalCommand() {
        StringBuilder builder = new StringBuilder();
        builder.append(MESSAGE_SAVE_LOCAL)
                .append(";");
        sendToAll(builder.toString().getBytes());
    }

    public int getDevicesConnected() {
        return chatManagers != null ? chatManagers.size() : 0;
    }

    public byte[] prepareMessage(int messageCode, @Nullable Long dataObject){
        // String.valueOf turns a null Long into the text "null", which is not empty, so the
        // message still becomes "code;null;".
        return prepareMessage(messageCode, String.valueOf(dataObject));
    }

    public byte[] prepareMessage(int messageCode, @Nullable String dataString) {
        StringBuilder builder = new StringBuilder();
        builder.append(messageCode).append(";");
        // An empty or null string adds no data field; for example, prepareMessage(MESSAGE_STOP,
        // (String) null) gives "258;".
        if(!TextUtils.isEmpty(dataString)){
            builder.append(dataString).append(";");
        }
        return builder.toString().getBytes();
    }

    /**
     * For example, prepareVideoMessage(1024) yields "276;1024;", since 0x114 is 276.
     */
    public byte[] prepareVideoMessage(long videoLength) {
        return MessageController.get()
                .prepareMessage(MessageController.MESSAGE_SENDING_VIDEO, videoLength);
    }

    public boolean isDeviceConnected(WiFiP2pService device) {
        boolean isConnected = false;
        // Checks every link without stopping early, and the result is true if any link reports
        // being the connector for this device.
        for (ChatManager chatManager : chatManagers) {
            boolean isCurrentDevice = chatManager.isDeviceConnector(device);
            if(isCurrentDevice) isConnected = true;
        }
        return isConnected;
    }

    public void removeCommunicator(ChatManager currentDeviceCommunicator) {
        // Removes the first equal entry, and nothing happens if the link is absent.
        if(chatManagers.contains(currentDeviceCommunicator)) chatManagers.remove(currentDeviceCommunicator);
    }
}
