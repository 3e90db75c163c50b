/*
 * Feeds a ListView of discovered Wi-Fi P2P services, one row per service showing its device name
 * coloured by connection status. The backing list is held by reference, so add, remove and
 * contains work on the caller's list directly. Only clear also tells the view to redraw.
 */
package welsazo.nlt.com.welsazo.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import welsazo.nlt.com.welsazo.R;
import welsazo.nlt.com.welsazo.model.WiFiP2pService;

import java.util.ArrayList;

public class DevicesAdapter extends BaseAdapter {
    private Context context;
    private ArrayList<WiFiP2pService> services;

    public DevicesAdapter(Context context, ArrayList<WiFiP2pService> services) {
        this.context = context;
        this.services = services;
    }

    @Override
    public int getCount() {
        // A null list reads as zero rows, but getItem and the list methods below still need a
        // non-null list.
        return services != null ? services.size() : 0;
    }

    @Override
    public WiFiP2pService getItem(int pos) {
        return services.get(pos);
    }

    @Override
    public long getItemId(int pos) {
        return pos;
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {
        WiFiP2pService item = getItem(position);
        if (view == null) {
            view = LayoutInflater.from(context).inflate(R.layout.list_item_device, null);
        }
        TextView txt = (TextView) view.findViewById(R.id.deviceName);
        txt.setText(item.device.deviceName);

        // Only these three statuses set a colour; any other status leaves the text colour as it
        // was.
        switch (item.status) {
            case WiFiP2pService.FOUND:
                txt.setTextColor(context.getResources().getColor(R.color.found));
                break;
            case WiFiP2pService.SOCKET_CONNECTED:
                txt.setTextColor(context.getResources().getColor(R.color.connected));
                break;
            case WiFiP2pService.SYNCRONIZED:
                txt.setTextColor(context.getResources().getColor(R.color.synced));
                break;
        }
        return view;
    }

    /**
     * Neither this nor remove calls notifyDataSetChanged, so the caller must trigger the redraw
     * after changing the list.
     */
    public void add(WiFiP2pService service) {
        services.add(service);
    }

    public void remove(WiFiP2pService service) {
        // Matching goes through the list's equals lookup, so whether another instance counts as
        // the same service depends on WiFiP2pService.
        services.remove(service);
    }

    public boolean contains(WiFiP2pService service) {
        return services.contains(service);
    }

    public void clear() {
        services.clear();
        notifyDataSetChanged();
    }
}
