/*
 * Shows feature lists for the free and pro packages and a subscribe button backed by
 * Core.iabHelper. The lists are for display only, since their touch listener consumes every touch.
 * The button reads as subscribed when a subscription already exists; otherwise it starts
 * buySubscription. A successful result with request code 1234 triggers a purchase re-query and
 * switches the button to subscribed.
 */
package welsazo.nlt.com.welsazo.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import welsazo.nlt.com.welsazo.R;
import welsazo.nlt.com.welsazo.adapter.PurchaseAdapter;
import welsazo.nlt.com.welsazo.controller.Core;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

public class PurchaseActivity extends Activity implements View.OnClickListener, View.OnTouchListener {

	private static final String TAG = "PurchaseActivity";
	private TextView purchaseButton;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_purchase);

		ListView listView = (ListView) findViewById(R.id.free_list);
		listView.setAdapter(new PurchaseAdapter(this, new ArrayList<>(Arrays.asList(getResources().getStringArray(R.array.free_package)))));
		listView.setOnTouchListener(this);

		listView = (ListView) findViewById(R.id.pro_list);
		listView.setAdapter(new PurchaseAdapter(this, new ArrayList<>(Arrays.asList(getResources().getStringArray(R.array.pro_package)))));
		listView.setOnTouchListener(this);

		purchaseButton = (TextView) findViewById(R.id.purchase_button_view);
		// The subscription state is checked once, at creation; after that only onActivityResult
		// changes the button.
		if (Core.iabHelper.isSubscribed()) {
			purchaseButton.setText(R.string.subscribed);
			purchaseButton.setClickable(false);
		} else {
			purchaseButton.setOnClickListener(this);
		}
		findViewById(R.id.back_button).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.back_button:
				finish();
				break;

			case R.id.purchase_button_view:
				Core.iabHelper.buySubscription(PurchaseActivity.this);
				break;
		}
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		switch (v.getId()) {
			case R.id.free_list:
			case R.id.pro_list:
				return true;
			default:
				return false;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// queryPurchasesAsync runs before parsing, so it runs even when the purchase JSON is bad;
		// a JSONException is logged and leaves the button unchanged.
		if (requestCode == 1234) {
			int responseCode = data.getIntExtra("RESPONSE_CODE", 0);
			String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
			String dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");

			if (resultCode == RESULT_OK) {
				try {
					Core.iabHelper.queryPurchasesAsync();
					JSONObject jo = new JSONObject(purchaseData);
					String sku = jo.getString("productId");
					Log.w(TAG, "succesfull purchase: " + jo.toString());
					if (purchaseButton != null) {
						purchaseButton.setText(R.string.subscribed);
						purchaseButton.setClickable(false);
					}
				} catch (JSONException e) {
					Log.e(TAG, "Failed to parse purchase data.", e);
				}
			}
		}
	}

	@Override
	protected void onPause() {
		super.onPause();

		Log.i(TAG, "onPause");
	}

	@Override
	protected void onResume() {
		super.onResume();

		Log.i(TAG, "onResume");
	}
}
