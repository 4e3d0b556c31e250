/*
 * STAND-IN for the Play Store billing service, which cannot run here.
 * It answers unpaid: no prices, nothing owned, and no buy intent, so every purchase fails.
 * Only a test's own call gives it prices (setPrice), owned items (own) or makes it sell (sell).
 * When it sells, the buy intent carries the purchase data the store would give back:
 * the item and the developer payload of the request.
 */
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class BillingStandIn extends IInAppBillingService.Stub
{
	private final Context context;
	private final Map<String, String> prices = new HashMap<String, String>();
	private final ArrayList<String> owned = new ArrayList<String>();
	private boolean selling = false;

	public BillingStandIn(Context context)
	{
		this.context = context;
	}

	public void setPrice(String sku, String price)
	{
		prices.put(sku, price);
	}

	public void own(String sku)
	{
		owned.add(sku);
	}

	public void sell()
	{
		selling = true;
	}

	@Override
	public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle)
	{
		ArrayList<String> details = new ArrayList<String>();
		try
		{
			for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST"))
				if (prices.containsKey(sku))
					details.add(new JSONObject().put("productId", sku).put("price", prices.get(sku)).toString());
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
		Bundle answer = new Bundle();
		answer.putInt("RESPONSE_CODE", 0);
		answer.putStringArrayList("DETAILS_LIST", details);
		return answer;
	}

	@Override
	public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken)
	{
		Bundle answer = new Bundle();
		answer.putInt("RESPONSE_CODE", 0);
		// Only the owned SKUs go back; unlike the Play Store, no purchase data or signature lists.
		answer.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<String>(owned));
		return answer;
	}

	@Override
	public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload)
	{
		Bundle answer = new Bundle();
		if (!selling)
		{
			answer.putInt("RESPONSE_CODE", 3); // billing unavailable
			return answer;
		}
		try
		{
			// Unlike the Play Store, no purchase token or signature.
			String purchase = new JSONObject().put("productId", sku).put("developerPayload", developerPayload).toString();
			Intent result = new Intent("com.android.vending.billing.PURCHASE")
					.putExtra("RESPONSE_CODE", 0)
					.putExtra("INAPP_PURCHASE_DATA", purchase);
			answer.putInt("RESPONSE_CODE", 0);
			answer.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, 0, result,
					PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
		return answer;
	}
}
