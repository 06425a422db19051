// Part of GSIAP's own small replacement for Google's in-app billing helper: one purchase, as the
// store signed it.
package com.android.vending.billing.util;

import org.json.JSONException;
import org.json.JSONObject;

public class Purchase
{
	private final String m_itemType;
	private final String m_originalJson;
	private final String m_signature;
	private final String m_sku;
	private final String m_token;

	public Purchase(String itemType, String jsonPurchaseInfo, String signature) throws JSONException
	{
		JSONObject json = new JSONObject(jsonPurchaseInfo);
		m_itemType = itemType;
		m_originalJson = jsonPurchaseInfo;
		m_signature = signature;
		m_sku = json.optString("productId");
		m_token = json.optString("purchaseToken");
	}

	public String getItemType()
	{
		return m_itemType;
	}

	public String getSignature()
	{
		return m_signature;
	}

	public String getOriginalJson()
	{
		return m_originalJson;
	}

	/**
	 * The SKU and token getters are package-private here; Google's Purchase makes them public.
	 */
	String getSku()
	{
		return m_sku;
	}

	String getToken()
	{
		return m_token;
	}
}
