// Part of GSIAP's own small replacement for Google's in-app billing helper: whether a step worked.
package com.android.vending.billing.util;

public class IabResult
{
	private final boolean m_success;

	/**
	 * Google's IabResult holds a response code and message; this keeps only success.
	 */
	IabResult(boolean success)
	{
		m_success = success;
	}

	public boolean isSuccess()
	{
		return m_success;
	}
}
