/*
 * Holds one subscription purchase from the billing service: its raw purchase JSON, signature,
 * product id and continuation token, plus the purchase time and state parsed from that JSON.
 * isActive judges the subscription from those two parsed values, and toJSON and toString give the
 * form saved to preferences.
 */
package welsazo.nlt.com.welsazo.iab;

import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

/*
{
	"orderId":"12999763169054705758.1371079406387615",
	"packageName":"com.example.app",
	"productId":"exampleSku",
	"purchaseTime":1345678900000,
	"purchaseState":0,
	"developerPayload":"bGoa+V7g/yqDXvKRqq+JTFn4uQZbPiQJo4pf9RzJ",
	"purchaseToken":"rojeslcdyyiapnqcynkjyyjh"
}
 */

public class SubscriptionInfo {
    private static final String TAG = "SubscriptionInfo";

    private static final String PURCHASE_DATA = "PURCHASE_DATA";
    private static final String SIGNATURE = "SIGNATURE";
    private static final String SKU = "SKU";
    private static final String TOKEN = "TOKEN";
    /**
     * These two keys match the billing service's purchase JSON and are reused for the saved form.
     */
    private static final String PURCHASE_TIME = "purchaseTime";
    private static final String PURCHASE_STATE = "purchaseState";

    private String purchaseData;
    private String signature;
    private String sku;
    private long purchaseTime;
    private String continuationToken = "";
    /**
     * Stays -1 if parsing fails, and isActive accepts only state 0, so such an object is never
     * active.
     */
    private int purchaseState = -1;
    private long millisInYear;

    public SubscriptionInfo(String purchaseData, String signature, String sku, @Nullable String continuationToken) {
        // The 365L literal makes the product a long: 365·24·60·60·1000 = 31,536,000,000 ms, which
        // would overflow an int.
        millisInYear = 365L* 24*60*60*1000;

        Log.i(TAG, purchaseData);
        Log.i(TAG, signature);
        Log.i(TAG, sku);

        this.purchaseData = purchaseData;
        this.signature = signature;
        this.sku = sku;
        // A null token keeps the empty default.
        if (continuationToken != null) {
            Log.i(TAG, continuationToken);
            this.continuationToken = continuationToken;
        }

        try {
            JSONObject json = new JSONObject(purchaseData);
            // getLong throws when the key is missing, which also skips reading purchaseState; the
            // failure is only printed.
            purchaseTime = json.getLong(PURCHASE_TIME);
            purchaseState = json.getInt(PURCHASE_STATE);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public JSONObject toJSON() {
        JSONObject json = null;
        // Returns null when purchaseData, signature or sku is empty; the continuation token is not
        // written.
        if (!isValid()) {
            // NOP
        } else {
            json = new JSONObject();
            try {
                // write all fields
                json.put(PURCHASE_DATA, purchaseData);
                json.put(SIGNATURE, signature);
                json.put(SKU, sku);
                // purchase time
                json.put(PURCHASE_TIME, purchaseTime);
                // purchase state
                json.put(PURCHASE_STATE, purchaseState);

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return json;
    }

    @Override
    public String toString() {
        // Needs a valid object, because toJSON returns null otherwise.
        return toJSON().toString();
    }

    public boolean isValid() {
        return !TextUtils.isEmpty(purchaseData) &&
                !TextUtils.isEmpty(signature) &&
                !TextUtils.isEmpty(sku);
    }

    public boolean isActive() {
        // subscription is valid if less than year ago from now and still in purchaseState "PURCHASED"
        return System.currentTimeMillis() - purchaseTime < millisInYear && purchaseState == 0;
    }

    public SubscriptionInfo(String jsonString) {
        JSONObject json = new JSONObject();
        try {
            purchaseData = json.getString(PURCHASE_DATA);
            signature = json.getString(SIGNATURE);
            sku = json.getString(SKU);
            purchaseTime = json.getLong(PURCHASE_TIME);
            purchaseState = json.getInt(PURCHASE_STATE);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

}
