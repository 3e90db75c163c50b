/*
 * Wraps the in-app billing service for a single yearly subscription. The constructor loads any
 * subscription saved in shared preferences and binds to the Play Store billing service. When the
 * connection arrives, it queries the product details and the owned subscriptions on background
 * threads. Each owned purchase whose signature matches the embedded RSA public key becomes the
 * current SubscriptionInfo and is written back to preferences, which isSubscribed reads.
 * buySubscription asks the service for a buy intent and launches it from an Activity, and
 * unbindService releases the binding made in the constructor.
 */
package welsazo.nlt.com.welsazo.iab;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;

import org.json.JSONObject;

public class IabHelper {
    /**
     * Base64 text of an X.509-encoded RSA public key. verifyPurchase decodes it to check purchase
     * signatures, and buySubscription sends its first 200 characters as the purchase payload.
     */
    private static final String RSA_KEY = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAlin6dTkFhxiFMKe3kQ/HJTd1xYU+HfDryJnHlotqRbgxD+Z5ozPKKhDVkWzVcVWvZrlYvy36iXMB4RkRGcnrE/UZpBHPS0aVUGjKQ6flfauQpGCDQeujURt4hsbcnHdAc91TSKMh12H+315m6FlTTgQDc/yIPygdc24N7GYX3e8+WqRW1MYuXJIymXpm6X+94rqXXsMPVq496N/RbjBgUmCV9dl5V6y1NWcdbCbwobiwNpcnAz9P8+Aaza/PjLcHfzJtir+10AsFLnfDdIkfG+qlMhUuNNPdRxVccUORwLwX3unLEcOxUtYXpkOOdc80IKgoUBqVXPJ+3N1LkAQR2QIDAQAB";
    /**
     * Also used as the preferences key under which the subscription JSON is saved and read back,
     * so the constructor and storeSubsInfo must keep using the same key.
     */
    private static final String TAG = "IabHelper";
    private Context mContext;
    private SubscriptionSKU subsSku;
    private SubscriptionInfo mSubscriptionInfo;
    private IInAppBillingService mService;
    private ServiceConnection mServiceConn;
    private SharedPreferences mPreferences;
    private static final String TEST_PRODUCT_ID = "android.test.purchased";
    /**
     * The purchase result comes back to the launching Activity's onActivityResult under this
     * request code.
     */
    public final static int REQUEST_CODE = 1234;
    public static final String EXTRA_SUBSCRIBED = "isSubscribed";
    public static final String APP_PREFERENCES = "subscription";

    public IabHelper(final Context context) {
        mContext = context;

        // check if subs info stored
        mPreferences = context.getSharedPreferences(APP_PREFERENCES, Context.MODE_PRIVATE);
        // A missing key yields null, and TextUtils.isEmpty treats null and empty alike, so only a
        // non-empty saved string is parsed.
        String storedSubsInfo = mPreferences.getString(TAG, null);
        if (!TextUtils.isEmpty(storedSubsInfo)) {
            mSubscriptionInfo = new SubscriptionInfo(storedSubsInfo);
        }

        // bind to the billing service
        mServiceConn = new ServiceConnection() {
            @Override
            public void onServiceDisconnected(ComponentName name) {
                // After a disconnect, the query and buy methods have no service to call until
                // onServiceConnected runs again.
                mService = null;
            }

            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                // Both queries start only here, after the binder is wrapped, because each one
                // calls mService.
                mService = IInAppBillingService.Stub.asInterface(service);

                querySkuDetailsAsync();

                queryPurchasesAsync();
            }
        };

        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        // Setting the package makes the bind intent explicit and limits it to the Play Store app;
        // nothing is queried until onServiceConnected fires.
        serviceIntent.setPackage("com.android.vending");
        context.bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE);
    }

    /* stop bind */
    public void unbindService() {
        mContext.unbindService(mServiceConn);
    }

    private void querySkuDetailsAsync() {
        ArrayList<String> skuList = new ArrayList<>();
        skuList.add("one_year_subscription");
        final Bundle querySkus = new Bundle();
        querySkus.putStringArrayList("ITEM_ID_LIST", skuList);

        // getSkuDetails is a blocking remote call, so it runs off the caller's thread. It uses
        // billing API version 3, type subs, and asks only for one_year_subscription.
        new Thread (new Runnable() {
            @Override
            public void run() {
                try {
                    Bundle skuDetails = mService.getSkuDetails(3, mContext.getPackageName(), "subs", querySkus);

                    int response = skuDetails.getInt("RESPONSE_CODE");
                    // A response code of 0 means success; any other code leaves subsSku unchanged.
                    if (response == 0) {
                        ArrayList<String> responseList = skuDetails.getStringArrayList("DETAILS_LIST");

                        for (String thisResponse : responseList) {
                            JSONObject object = new JSONObject(thisResponse);
                            // Each entry overwrites subsSku, even one missing a field, which then
                            // fails isValid but stays assigned.
                            subsSku = new SubscriptionSKU(object);
                            if (subsSku.isValid()) {
                                Log.w("IabHelper", "subs parsed successfully");
                            }
                        }
                    }
                } catch (Exception e) {
                    // Any exception, including a JSON parse error, is only printed and leaves
                    // subsSku as it was.
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /* Check if subscription active and get subsription info */
    public void queryPurchasesAsync() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // A null continuation token asks the service for the first page of owned
                    // subscriptions.
                    Bundle ownedItems =
                            mService.getPurchases(3, mContext.getPackageName(), "subs", null);
                    Log.i(TAG, "owned items queried");

                    int response = ownedItems.getInt("RESPONSE_CODE");
                    if (response == 0) {
                        ArrayList<String> ownedSkus =
                                ownedItems.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
                        Log.i(TAG, "purchaseDataList: " + ownedSkus.size());
                        ArrayList<String> purchaseDataList =
                                ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
                        Log.i(TAG, "purchaseDataList: " + purchaseDataList.size());
                        ArrayList<String> signatureList =
                                ownedItems.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
                        Log.i(TAG, "signatureList: " + signatureList.size());
                        // Non-null only when more owned items remain; it is kept in
                        // SubscriptionInfo, but no further page is requested here.
                        String continuationToken = ownedItems.getString("INAPP_CONTINUATION_TOKEN");
                        Log.i(TAG, "continuationToken: " + continuationToken);

                        // Only the in-memory value is cleared when nothing is owned; the
                        // preferences entry keeps its old string.
                        if (ownedSkus.size() == 0 && purchaseDataList.size() == 0 && signatureList.size() == 0) {
                            // no purchases: drop subs info
                            mSubscriptionInfo = null;
                        } else {
                            // The three lists are read at the same index i, so they must be
                            // parallel. Each verified purchase replaces mSubscriptionInfo and is
                            // saved, so the last verified one wins. For example, with two
                            // purchases where only the first verifies, the first is the one
                            // stored.
                            for (int i = 0; i < purchaseDataList.size(); ++i) {
                                String purchaseData = purchaseDataList.get(i);
                                String signature = signatureList.get(i);
                                String sku = ownedSkus.get(i);

                                // A purchase that fails verification leaves mSubscriptionInfo
                                // untouched; if none verify, the earlier value stays.
                                if (!verifyPurchase(purchaseData, signature)) {
                                    Log.w(TAG, "purchase signature does not match, skipping " + sku);
                                    continue;
                                }

                                mSubscriptionInfo = new SubscriptionInfo(purchaseData, signature, sku, continuationToken);
                                storeSubsInfo();
                            }
                        }
                    }
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    public boolean isSubscribed() {
        // Reflects whatever the last background query or the constructor's saved string set: null
        // means false, otherwise isActive decides.
        return mSubscriptionInfo != null  && mSubscriptionInfo.isActive(); /* subscription is still active */
    }

    public void buySubscription() {
        // Uses the constructor's context, which the overload casts to Activity.
        buySubscription(mContext);
    }

    public void buySubscription(final Context context) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Requests the static SubscriptionSKU.productId as type subs.
                    Bundle buyIntentBundle = mService.getBuyIntent(3, mContext.getPackageName(), SubscriptionSKU.productId, "subs", RSA_KEY.substring(0, 200));
                    int response = buyIntentBundle.getInt("RESPONSE_CODE");
                    if (response == 0) {
                        // The pending intent opens the store's purchase screen, launched from the
                        // given Activity with REQUEST_CODE and no extra flags.
                        PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");

                        try {
                            ((Activity)context).startIntentSenderForResult(pendingIntent.getIntentSender(),
                                    REQUEST_CODE, new Intent(),
                                    Integer.valueOf(0), Integer.valueOf(0), Integer.valueOf(0));
                        } catch (IntentSender.SendIntentException e) {
                            e.printStackTrace();
                        }
                    }
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /* verify purchase data signature with the app public key */
    private static boolean verifyPurchase(String signedData, String signature) {
        // Empty data or an empty signature returns false before any key or crypto work.
        if (TextUtils.isEmpty(signedData) || TextUtils.isEmpty(signature)) {
            return false;
        }
        try {
            // The key is decoded on every call; X509EncodedKeySpec expects the DER-encoded
            // SubjectPublicKeyInfo form.
            byte[] keyBytes = Base64.decode(RSA_KEY, Base64.DEFAULT);
            PublicKey publicKey = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(keyBytes));
            Signature verifier = Signature.getInstance("SHA1withRSA");
            verifier.initVerify(publicKey);
            // The signature covers the exact UTF-8 bytes of the purchase JSON string, so this must
            // run on the string as received, not a re-serialized copy.
            verifier.update(signedData.getBytes("UTF-8"));
            return verifier.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (Exception e) {
            // Any failure, such as bad Base64, a bad key or a missing algorithm, returns false, so
            // the purchase is skipped just like a mismatched one.
            Log.e(TAG, "purchase signature verification failed", e);
            return false;
        }
    }

    /* store subscription info */
    private void storeSubsInfo() {
        if (mPreferences != null) {
            SharedPreferences.Editor prefEditor = mPreferences.edit();

            // The caller has just set mSubscriptionInfo; its toString JSON is what the constructor
            // reads back under the same key. apply writes asynchronously.
            prefEditor.putString(TAG, mSubscriptionInfo.toString());

            prefEditor.apply();
        }
    }

}
