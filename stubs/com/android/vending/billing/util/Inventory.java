// Part of GSIAP's own small replacement for Google's in-app billing helper: the owned purchases.
package com.android.vending.billing.util;

import java.util.HashMap;
import java.util.Map;

public class Inventory
{
	/**
	 * Google's Inventory also holds SKU details; this holds only purchases.
	 */
	private final Map<String, Purchase> m_purchases = new HashMap<String, Purchase>();

	void addPurchase(Purchase purchase)
	{
		m_purchases.put(purchase.getSku(), purchase);
	}

	public boolean hasPurchase(String sku)
	{
		return m_purchases.containsKey(sku);
	}

	public Purchase getPurchase(String sku)
	{
		return m_purchases.get(sku);
	}
}
