/*
 * Shows one row per entry of the share-finish string array, pairing each entry's text with the
 * icon at the same index in a fixed drawable table, and reuses rows through a holder kept in each
 * view's tag.
 */
package welsazo.nlt.com.welsazo.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import welsazo.nlt.com.welsazo.R;

public class ShareButtonsAdapter extends BaseAdapter {


    private Context mContext;
    String[] items;
    /**
     * Icons are matched to items by index, so the string array must have no more than these five
     * entries; getView would index past this table for any extra row.
     */
    int[] resources = {R.drawable.circle_inst, R.drawable.circle_db, R.drawable.circle_fb,
            R.drawable.circle_youtube, R.drawable.circle_camera_roll};


    public ShareButtonsAdapter(Context context) {
        mContext = context;
        // Items are read once here, so later changes to the resource array do not reach an adapter
        // that already exists.
        items = context.getResources().getStringArray(R.array.share_finish_array);
    }

    @Override
    public int getCount() {
        return items.length;
    }

    @Override
    public String getItem(int position) {
        return items[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    public String[] getItems() {
        return items;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext)
                    .inflate(R.layout.share_finish_list_item, parent, false);
            viewHolder = new ViewHolder();
            viewHolder.title = (TextView) convertView.findViewById(R.id.share_item_title);
            viewHolder.icon = (ImageView) convertView.findViewById(R.id.share_item_logo);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        // Setting the tag on both paths keeps the holder reachable when this view later comes back
        // as convertView.
        convertView.setTag(viewHolder);
        String title = items[position];
        viewHolder.title.setText(title);
        viewHolder.icon.setImageResource(resources[position]);
        return convertView;
    }

    private static class ViewHolder {
        TextView title;
        ImageView icon;
    }

}
