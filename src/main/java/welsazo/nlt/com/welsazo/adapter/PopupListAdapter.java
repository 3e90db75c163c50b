/*
 * Builds rows for a popup list in one of two modes fixed at construction. With pictures, each row
 * shows its text and an icon from icons; without, each row is plain white text, greyed and
 * disabled for unsubscribed users. The context is cast to an activity to get its inflater, so its
 * type must match the mode. The viewHolder field holds the holder of whichever row was bound last.
 */
package welsazo.nlt.com.welsazo.adapter;

import android.content.Context;
import android.graphics.Color;
import android.util.Size;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import welsazo.nlt.com.welsazo.R;
import welsazo.nlt.com.welsazo.activity.FinishActivity;
import welsazo.nlt.com.welsazo.activity.ProjectActivity;
import welsazo.nlt.com.welsazo.activity.SettingsActivity;
import welsazo.nlt.com.welsazo.controller.Core;

import com.orhanobut.hawk.Hawk;

public class PopupListAdapter extends ArrayAdapter<String> {

    Context context;
    String[] items;
    ViewHolder viewHolder;
    private boolean withPictures;
    /**
     * Icon per row; picture mode picks it by row position.
     */
    int[] icons = new int[]{android.R.drawable.ic_menu_set_as, android.R.drawable.ic_delete};

    public PopupListAdapter(Context context, int resource, String[] items, boolean pictures) {
        super(context, resource, items);
        this.context = context;
        this.items = items;
        this.withPictures = pictures;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // Picture mode needs a ProjectActivity context and plain mode a FinishActivity; any
            // other context throws ClassCastException.
            if (withPictures) {
                convertView = ((ProjectActivity) context).getLayoutInflater().
                                inflate(R.layout.popup_list_item, null, true);
            } else {
                convertView = ((FinishActivity) context).getLayoutInflater()
                        .inflate(android.R.layout.simple_list_item_1, null, true);
            }

            this.viewHolder = new ViewHolder();

            if (withPictures) {
                this.viewHolder.textView = (TextView) convertView.findViewById(R.id.text_popup);
                this.viewHolder.imageView = (ImageView) convertView.findViewById(R.id.icon_popup);
            } else {
                this.viewHolder.textView = (TextView) convertView.findViewById(android.R.id.text1);
            }

            convertView.setTag(this.viewHolder);
        } else {
            this.viewHolder = (ViewHolder) convertView.getTag();
        }

        if (withPictures) {
            this.viewHolder.textView.setText(items[position]);
            if (items.length < 2 && position > 0) {
                this.viewHolder.imageView.setImageResource(icons[position + 1]);
            } else {
                this.viewHolder.imageView.setImageResource(icons[position]);
            }
        } else {
            this.viewHolder.textView.setText(items[position]);
            this.viewHolder.textView.setTextColor(Color.WHITE);

            // When a billing helper exists and reports no subscription, every row except position
            // 1 is disabled and greyed; with no helper all rows stay enabled.
            if (Core.iabHelper != null) {
                if (!Core.iabHelper.isSubscribed()) {
                    if (position != 1) {
                        this.viewHolder.textView.setEnabled(false);
                        this.viewHolder.textView.setTextColor(Color.GRAY);
                    }
                }
            }
        }

        convertView.setTag(this.viewHolder);

        return convertView;
    }

    /**
     * Splits an entry on "x" and compares the second part with the stored height. Example:
     * "1280x720" gives 720, which matches when the saved size is at least 720 high. The default
     * size applies when nothing is stored under the resolution key.
     */
    private boolean isItemMatchSettings(int itemPosition) {
        String item = items[itemPosition];
        String[] itemAsStringArray = item.split("x");

        Size deviceSize = Hawk.get(String.valueOf(R.id.resolution_box),
                SettingsActivity.getDefaultSize());

        return Integer.parseInt(itemAsStringArray[1]) <= deviceSize.getHeight();
    }

    /**
     * Row views, kept as the row's tag so a recycled row skips the lookups.
     */
    static class ViewHolder {

        TextView textView;
        ImageView imageView;
    }
}
