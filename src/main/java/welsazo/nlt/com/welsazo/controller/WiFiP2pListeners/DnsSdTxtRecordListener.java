package welsazo.nlt.com.welsazo.controller.WiFiP2pListeners;

import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pManager;

import java.util.Map;

/**
 * The Class DnsSdTxtRecordListener. Used for
 * peer-to-peer service provider discovery.
 */
public class DnsSdTxtRecordListener implements WifiP2pManager.DnsSdTxtRecordListener {

    /**
     * Tag for logs.
     */
    private static final String TAG = "_DnsTxtRecord";

    public DnsSdTxtRecordListener() {

    }

    /**
     * Receives Bonjour TXT records found during service discovery; the body is empty, so every
     * record is ignored.
     */
    @Override
    public void onDnsSdTxtRecordAvailable(String fullDomainName, Map<String, String> record, WifiP2pDevice device) {


    }
}
