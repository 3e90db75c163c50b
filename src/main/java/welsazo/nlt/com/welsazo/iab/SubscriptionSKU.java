/*
 * Parses one product-details JSON entry from the billing service into type, price, micro-price,
 * currency, title and description, and judges it usable with isValid. toJSON rebuilds a JSON
 * object from those fields plus the shared static product id, which IabHelper also uses when
 * starting a purchase.
 */
package welsazo.nlt.com.welsazo.iab;

import android.text.TextUtils;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class SubscriptionSKU {

    private static final String TAG = "SubscriptionSKU";
    private static final String PRODUCT_TYPE_KEY = "type";
    private static final String PRODUCT_PRICE_KEY = "price";
    private static final String PRODUCT_PRICE_MICROS_KEY = "price_amount_micros";
    private static final String PRODUCT_CURRENCY_CODE_KEY = "price_currency_code";
    private static final String PRODUCT_TITLE_KEY = "title";
    private static final String PRODUCT_DESCRIPTION_KEY = "description";

    public static final String PRODUCT_ID_KEY = "productId";
    /**
     * Static, so it is shared by every instance. toJSON writes this value rather than any
     * productId from the parsed entry.
     */
    public static String productId = "one_year_subscription";
    private String type;
    private String price;
    /**
     * Stays 0 if the micro-price is missing, which isValid rejects.
     */
    private long priceMicros = 0;
    private String currencyCode;
    private String title;
    private String description;

    public SubscriptionSKU(JSONObject json) {
        try {
            // Fields are read in order, and the first missing key throws. That field and all later
            // ones stay null or 0, so isValid returns false.
            type = json.getString(PRODUCT_TYPE_KEY);
            price = json.getString(PRODUCT_PRICE_KEY);
            priceMicros = json.getLong(PRODUCT_PRICE_MICROS_KEY);
            currencyCode = json.getString(PRODUCT_CURRENCY_CODE_KEY);
            title = json.getString(PRODUCT_TITLE_KEY);
            description = json.getString(PRODUCT_DESCRIPTION_KEY);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns null for an invalid instance.
     */
    public JSONObject toJSON() {
        JSONObject json = null;
        if (!isValid()) {
            // NOP
        } else {
            json = new JSONObject();
            try {
                json.put(PRODUCT_ID_KEY, productId);
                json.put(PRODUCT_TYPE_KEY, type);
                json.put(PRODUCT_PRICE_KEY, price);
                json.put(PRODUCT_PRICE_MICROS_KEY, priceMicros);
                json.put(PRODUCT_CURRENCY_CODE_KEY, currencyCode);
                json.put(PRODUCT_TITLE_KEY, title);
                json.put(PRODUCT_DESCRIPTION_KEY, description);

            } catch (JSONException e) {
                Log.i(TAG, "error converting subs model to JSON", e);
            }
        }
        return json;
    }

    @Override
    public String toString() {
        // String.valueOf yields "null" for an invalid instance instead of throwing.
        return String.valueOf(toJSON());
    }

    public boolean isValid() {
        // All six fields must be present, and priceMicros must be positive. For example, a price
        // of 1.99 arrives as 1990000 micros and passes, while a missing or zero micro-price fails.
        return !TextUtils.isEmpty(type) &&
                !TextUtils.isEmpty(price) &&
                priceMicros > 0 &&
                !TextUtils.isEmpty(currencyCode) &&
                !TextUtils.isEmpty(title) &&
                !TextUtils.isEmpty(description);
    }

}
