package welsazo.nlt.com.welsazo.adapter;

import android.content.Context;
import android.widget.ArrayAdapter;

import welsazo.nlt.com.welsazo.R;

import java.util.ArrayList;

/**
 * One text row per feature line of a version's package.
 */
public class PurchaseAdapter extends ArrayAdapter<String> {

    /**
     * No text view id is given, so ArrayAdapter needs purchase_list_item's root to be a TextView.
     */
    public PurchaseAdapter(Context context, ArrayList<String> features) {
        super(context, R.layout.purchase_list_item, features);
    }
}
