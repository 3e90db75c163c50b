package welsazo.nlt.com.welsazo.controller.MessageUtils;

import welsazo.nlt.com.welsazo.model.WiFiP2pService;

import java.net.Socket;

/**
 * The director's link to one assistant.
 */
public class ChatManagerChief extends ChatManager implements Runnable {
    private final WiFiP2pService service;

    public ChatManagerChief(Socket socket, WiFiP2pService service) {
        super(socket);
        this.service = service;
    }

    @Override
    public void run() {
    }

    @Override
    public boolean isDeviceConnector(WiFiP2pService device) {
        return service != null && service.equals(device);
    }

    public void sendSessionInfo(StringBuilder builder) {
    }
}
