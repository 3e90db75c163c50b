/*
 * Stand-in for Play's in-app billing service interface (a billing service: not rebuilt here).
 * Stub.asInterface hands back a local service that answers unpaid: no purchases, no SKU details,
 * and billing unavailable for a buy request. Only a test's own call (Stub.setPurchases) gives it
 * purchases; nothing in the program does.
 */
package com.android.vending.billing;

import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import java.util.ArrayList;

public interface IInAppBillingService {

    Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) throws RemoteException;

    Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) throws RemoteException;

    Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) throws RemoteException;

    abstract class Stub implements IInAppBillingService {

        private static final int RESULT_OK = 0;
        private static final int RESULT_BILLING_UNAVAILABLE = 3;

        private static final ArrayList<String> purchaseSkus = new ArrayList<>();
        private static final ArrayList<String> purchaseData = new ArrayList<>();
        private static final ArrayList<String> purchaseSignatures = new ArrayList<>();

        /**
         * The binder is ignored and a local object returned, unlike the AIDL stub, which wraps the
         * binder to reach Play.
         */
        public static IInAppBillingService asInterface(IBinder binder) {
            return new Stub() {
            };
        }

        /** For tests only: the purchases the next getPurchases call reports. */
        public static void setPurchases(ArrayList<String> skus, ArrayList<String> data, ArrayList<String> signatures) {
            purchaseSkus.clear();
            purchaseSkus.addAll(skus);
            purchaseData.clear();
            purchaseData.addAll(data);
            purchaseSignatures.clear();
            purchaseSignatures.addAll(signatures);
        }

        @Override
        public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
            Bundle answer = new Bundle();
            answer.putInt("RESPONSE_CODE", RESULT_OK);
            answer.putStringArrayList("DETAILS_LIST", new ArrayList<String>());
            return answer;
        }

        @Override
        public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
            Bundle answer = new Bundle();
            // Always 3 here, even for a valid SKU.
            answer.putInt("RESPONSE_CODE", RESULT_BILLING_UNAVAILABLE);
            return answer;
        }

        @Override
        public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
            Bundle answer = new Bundle();
            answer.putInt("RESPONSE_CODE", RESULT_OK);
            answer.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<>(purchaseSkus));
            answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<>(purchaseData));
            answer.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<>(purchaseSignatures));
            return answer;
        }
    }
}
