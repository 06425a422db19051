// GSIAP's own small replacement for Google's in-app billing helper. The Play Store behind it is
// not rebuilt: a plain stand-in, kept in SharedPreferences, that answers unpaid. A purchase is
// owned only when a buy screen's result signed with the private half of the app's key comes back.
package com.android.vending.billing.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Base64;
import android.util.Log;

import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;

public class IabHelper
{
	public interface OnIabSetupFinishedListener
	{
		void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener
	{
		void onQueryInventoryFinished(IabResult result, Inventory inventory);
	}

	public interface OnIabPurchaseFinishedListener
	{
		void onIabPurchaseFinished(IabResult result, Purchase info);
	}

	public interface OnConsumeFinishedListener
	{
		void onConsumeFinished(Purchase purchase, IabResult result);
	}

	private final Context m_context;
	private final String m_base64PublicKey;
	private boolean m_debugLog = false;
	private int m_purchaseRequestCode = -1;
	private OnIabPurchaseFinishedListener m_purchaseListener = null;

	public IabHelper(Context context, String base64PublicKey)
	{
		m_context = context.getApplicationContext();
		m_base64PublicKey = base64PublicKey;
	}

	public void enableDebugLogging(boolean enable)
	{
		m_debugLog = enable;
	}

	public void startSetup(OnIabSetupFinishedListener listener)
	{
		// Calls the listener at once with success, unlike Google's helper, which first binds to
		// the Play billing service and reports later.
		listener.onIabSetupFinished(new IabResult(true));
	}

	public void queryInventoryAsync(QueryInventoryFinishedListener listener)
	{
		// Answers synchronously from SharedPreferences, whereas Google's helper queries the
		// billing service on a background thread and posts the result back.
		Inventory inventory = new Inventory();
		Set<String> owned = store().getAll().keySet();
		for (String sku : owned)
		{
			inventory.addPurchase(ownedPurchase(sku));
		}
		logDebug("Owned: " + owned);
		listener.onQueryInventoryFinished(new IabResult(true), inventory);
	}

	public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener, String extraData)
	{
		m_purchaseRequestCode = requestCode;
		m_purchaseListener = listener;
		logDebug("Buying " + sku);
		act.startActivityForResult(new Intent("com.android.vending.billing.BUY").putExtra("ITEM_ID", sku).putExtra("DEVELOPER_PAYLOAD", extraData), requestCode);
	}

	public boolean handleActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (requestCode != m_purchaseRequestCode)
		{
			return false;
		}

		Purchase purchase = null;
		// Only the result code is checked here; Google's helper also reads the RESPONSE_CODE extra
		// before verifying.
		if (resultCode == Activity.RESULT_OK && data != null)
		{
			String strJson = data.getStringExtra("INAPP_PURCHASE_DATA");
			String strSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");
			try
			{
				if (verify(strJson, strSignature))
				{
					purchase = new Purchase("inapp", strJson, strSignature);
					store().edit().putString(purchase.getSku(), new JSONArray().put(strJson).put(strSignature).toString()).apply();
				}
			}
			catch (JSONException e)
			{
				// not a purchase: none is recorded
			}
		}
		logDebug("Bought: " + (purchase != null));

		if (m_purchaseListener != null)
		{
			m_purchaseListener.onIabPurchaseFinished(new IabResult(purchase != null), purchase);
		}
		return true;
	}

	public void consumeAsync(Purchase purchase, OnConsumeFinishedListener listener)
	{
		Purchase owned = purchase == null ? null : ownedPurchase(purchase.getSku());
		// Ownership is decided by the locally stored token; Google's helper asks the billing
		// service to consume instead.
		boolean bConsumed = owned != null && owned.getToken().equals(purchase.getToken());
		if (bConsumed)
		{
			store().edit().remove(purchase.getSku()).apply();
		}
		logDebug("Consumed: " + bConsumed);
		listener.onConsumeFinished(purchase, new IabResult(bConsumed));
	}

	public void dispose()
	{
		logDebug("Disposing");
		m_purchaseListener = null;
	}

	private SharedPreferences store()
	{
		return m_context.getSharedPreferences("IabHelper.owned", Context.MODE_PRIVATE);
	}

	private Purchase ownedPurchase(String sku)
	{
		try
		{
			JSONArray saved = new JSONArray(store().getString(sku, "[]"));
			return saved.length() == 0 ? null : new Purchase("inapp", saved.getString(0), saved.getString(1));
		}
		catch (JSONException e)
		{
			return null;
		}
	}

	// true when the signature is the base64 SHA1withRSA signature of the data by the app's key
	private boolean verify(String signedData, String signature)
	{
		try
		{
			byte[] key = Base64.decode(m_base64PublicKey, Base64.DEFAULT);
			Signature sig = Signature.getInstance("SHA1withRSA");
			sig.initVerify(KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(key)));
			sig.update(signedData.getBytes("UTF-8"));
			return sig.verify(Base64.decode(signature, Base64.DEFAULT));
		}
		catch (Exception e)
		{
			return false;
		}
	}

	private void logDebug(String msg)
	{
		if (m_debugLog)
		{
			Log.d("IabHelper", msg);
		}
	}
}
