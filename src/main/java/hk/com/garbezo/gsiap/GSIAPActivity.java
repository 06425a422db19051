/*
 * Bridges a Unity game to two payment paths: the MyCardActivity/Connection library and Google Play
 * in-app billing through IabHelper. Unity calls the public methods, and each one posts its work to
 * the UI thread of UnityPlayer.currentActivity. Each reports back with UnitySendMessage to the
 * GSIAP object, passing a small JSON string. Setup must come first. setupMyCard builds the
 * connection and activity that startMyCardPurchase uses, and setupGIAB creates the helper and SKU
 * list that the inventory listener, startGIABPurchase and startGIABConsume rely on. A purchase
 * result returns through onActivityResult, which hands request code 10001 to the helper.
 */
package hk.com.garbezo.gsiap;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.android.vending.billing.util.IabHelper;
import com.android.vending.billing.util.IabResult;
import com.android.vending.billing.util.Inventory;
import com.android.vending.billing.util.Purchase;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerNativeActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tw.com.beltetia.libraries.Connection;
import tw.com.beltetia.mycardsdk.MyCardActivity;

public class GSIAPActivity extends UnityPlayerNativeActivity
{
	private String m_base64EncodedPublicKey = null;
	private IabHelper m_gIapHelper = null;
	/**
	 * Static, so the SKU list parsed in setupGIAB is shared by every instance; it holds the
	 * product ids that are checked against the inventory.
	 */
	private static JSONArray m_arrSku = null;
	private MyCardActivity m_myCardActivity = null;
	private Connection m_myCardConnection = null;
	/**
	 * Passed to launchPurchaseFlow and matched in onActivityResult; both must use the same value
	 * for a purchase result to reach the helper.
	 */
	private static final int REQUEST_CODE_GP = 10001;
	
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
    }
    
    @Override
    protected void onStart()
    {
        super.onStart();

    }
    
    @Override
    protected void onStop()
    {
        super.onStop();

    }

    @Override
    protected void onPause()
    {
        super.onPause();

    }
    
    @Override
    protected void onResume()
    {
        super.onResume();
    }
    
    @Override
    protected void onDestroy()
    {
    	// Releases the helper's billing service connection; setting the field to null makes the
    	// listeners' null checks report failure if they fire afterwards.
    	if (m_gIapHelper != null)
    	{
    		m_gIapHelper.dispose();
			m_gIapHelper = null;
    	}
    	
        super.onDestroy();
    }

	/**
	 * Static so it can be used without an instance; every UI-thread post and helper construction
	 * below goes through the activity Unity reports as current.
	 */
	public static Activity getUnityActivity()
    {
        return UnityPlayer.currentActivity;
    }
    
    //set up MyCard
    public void setupMyCard(final String strGameId, final String strSecurityKey, final String strBillingMode, final boolean bDebug)
    {
    	// The work runs on the UI thread of Unity's activity, and the callback reports is_setup
    	// true unconditionally once the objects are built.
    	getUnityActivity().runOnUiThread(new Runnable()
    	{
    		@Override
    		public void run() 
    		{
		    	m_myCardConnection = new Connection();
		    	m_myCardConnection.BillingMode = strBillingMode;
				m_myCardConnection.Game_ID = strGameId;
				m_myCardConnection.CompanySecurityKey = strSecurityKey;
				m_myCardConnection.isTestServer = bDebug;
				m_myCardActivity = new MyCardActivity(getUnityActivity());
				UnityPlayer.UnitySendMessage("GSIAP", "OnMyCardSetupCallback", "{\"is_setup\":true}");
    		}
    	});
    }
    
    //start MyCard purchase flow
    public void startMyCardPurchase(final int iAmount, final String strTransId, final String strDes)
    {
    	getUnityActivity().runOnUiThread(new Runnable()
    	{
    		@Override
    		public void run()
    		{
    			// Requires setupMyCard to have run first, since both the activity and the
    			// connection are created there. The callback is sent as soon as
    			// callUniqueTransaction returns and carries no result from that call.
    			m_myCardActivity.setConnection(m_myCardConnection);
    			m_myCardActivity.callUniqueTransaction(iAmount, strDes.trim(), strTransId.trim(), m_myCardConnection.BillingMode.trim());
    			UnityPlayer.UnitySendMessage("GSIAP", "OnMyCardPurchaseCallback", "{\"is_purchase\":true}");
    		}
    	});
    }
    
    //setup GIAB
    public void setupGIAB(final String strBase64Key, final String strSku, final boolean bDebug)
    {
    	getUnityActivity().runOnUiThread(new Runnable()
    	{
    		@Override
    		public void run()
    		{
    			m_base64EncodedPublicKey = strBase64Key;
    			try
    			{
    				// strSku must be a JSON array string such as ["a","b"]; each element is read
    				// as a product id when the inventory comes back.
    				m_arrSku = new JSONArray(strSku);
    			}
    			catch(JSONException e)
				{
					e.printStackTrace();
				}
    			
    			m_gIapHelper = new IabHelper(getUnityActivity(), m_base64EncodedPublicKey);
    			m_gIapHelper.enableDebugLogging(bDebug);
    			// Setup is asynchronous, and on success it goes straight on to an inventory query.
    			// OnGIABSetupCallback is therefore sent once, either here on failure or later by
    			// m_gotInventoryListener.
    			m_gIapHelper.startSetup(new IabHelper.OnIabSetupFinishedListener()
    			{
    				@Override
    				public void onIabSetupFinished(IabResult result)
    				{
    					if (m_gIapHelper == null || !result.isSuccess())
    					{
    						UnityPlayer.UnitySendMessage("GSIAP", "OnGIABSetupCallback", "{\"is_setup\":false}");
    					}
    					else
    					{
    						m_gIapHelper.queryInventoryAsync(m_gotInventoryListener);
    					}
    				}
    			});
    		}
    	});
    }

    /**
     * Completes setupGIAB by turning owned items that match m_arrSku into the purchase array of
     * the setup callback; a failed query reports is_setup false just like a failed setup.
     */
    IabHelper.QueryInventoryFinishedListener m_gotInventoryListener = new IabHelper.QueryInventoryFinishedListener()
	{
    	@Override
		public void onQueryInventoryFinished(IabResult result, Inventory inventory)
		{
    		if (m_gIapHelper == null || !result.isSuccess())
			{
				UnityPlayer.UnitySendMessage("GSIAP", "OnGIABSetupCallback", "{\"is_setup\":false}");
			}
    		else
    		{
				JSONArray jArrPurchase = new JSONArray();
				String strSkuId = null;
				Purchase purchase = null;
				
				// Only ids listed in m_arrSku are checked; with a list of two ids where only the
				// second is owned, the array gets one entry.
				for (int i = 0, iSkuLen = m_arrSku.length(); i < iSkuLen; ++i)
				{
					strSkuId = m_arrSku.optString(i);
					if (inventory.hasPurchase(strSkuId))
					{
						purchase = inventory.getPurchase(strSkuId);
						if (purchase != null)
						{
							try 
							{
								// Each entry carries the fields that startGIABConsume takes back:
								// item_type, signed_data and signature.
								JSONObject jPurchase = new JSONObject();
								jPurchase.put("item_type", purchase.getItemType());
								jPurchase.put("signature", purchase.getSignature());
								jPurchase.put("signed_data", purchase.getOriginalJson());
								jArrPurchase.put(jPurchase);
							} 
							catch (JSONException e) 
							{
								e.printStackTrace();
							}
						}
					}
				}
				
				JSONObject jResult = new JSONObject();
				try 
				{
					jResult.put("is_setup", true);
					jResult.put("purchase", jArrPurchase);
				} 
				catch (JSONException e) 
				{
					e.printStackTrace();
				}
				
				UnityPlayer.UnitySendMessage("GSIAP", "OnGIABSetupCallback", jResult.toString());
    		}
		}
	};
	
	//start GIAB purchase flow
	public void startGIABPurchase(final String strSku)
	{
		getUnityActivity().runOnUiThread(new Runnable()
    	{
    		@Override
    		public void run()
    		{
    			// Launches the purchase screen with REQUEST_CODE_GP; the listener only fires once
    			// onActivityResult hands that code to handleActivityResult. The empty final
    			// argument is the developer payload.
    			m_gIapHelper.launchPurchaseFlow(getUnityActivity(), strSku, REQUEST_CODE_GP, 
    					new IabHelper.OnIabPurchaseFinishedListener()
						{
							@Override
							public void onIabPurchaseFinished(IabResult result, Purchase info)
							{
								// A missing Purchase counts as failure, just like an unsuccessful
								// result or a disposed helper.
								if (m_gIapHelper == null || !result.isSuccess() || info == null)
								{
									UnityPlayer.UnitySendMessage("GSIAP", "OnGIABPurchaseCallback", "{\"is_purchase\":false}");
								}
								else
								{
									JSONObject jResult = new JSONObject();
									try 
									{
										jResult.put("is_purchase", true);
										jResult.put("item_type", info.getItemType());
										jResult.put("signature", info.getSignature());
										jResult.put("signed_data", info.getOriginalJson());
									} 
									catch (JSONException e) 
									{
										e.printStackTrace();
									}
									
									UnityPlayer.UnitySendMessage("GSIAP", "OnGIABPurchaseCallback", jResult.toString());
								}
							}
						}, "");
    		}
    	});
	}
	
	//start GIAB consume flow
	public void startGIABConsume(final String strItemType, final String strSignedData, final String strSignature)
	{
		getUnityActivity().runOnUiThread(new Runnable()
    	{
    		@Override
    		public void run()
    		{
    			Purchase purchase = null;
				try
				{
					// Rebuilds the Purchase from the three values Unity received in a setup or
					// purchase callback; signed_data is the original JSON and must parse for the
					// Purchase to be built.
					purchase = new Purchase(strItemType, strSignedData, strSignature);
				}
				catch (JSONException e)
				{
					e.printStackTrace();
				}
				
				// On success the consumed purchase's fields are echoed back, so Unity can match
				// the callback to the item it asked to consume.
				m_gIapHelper.consumeAsync(purchase, new IabHelper.OnConsumeFinishedListener()
				{
					@Override
					public void onConsumeFinished(Purchase pur, IabResult res)
					{
						if (m_gIapHelper == null || !res.isSuccess())
						{
							UnityPlayer.UnitySendMessage("GSIAP", "OnGIABConsumeCallback", "{\"is_consume\":false}");
						}
						else
						{
							JSONObject jResult = new JSONObject();
							try 
							{
								jResult.put("is_consume", true);
								jResult.put("item_type", pur.getItemType());
								jResult.put("signature", pur.getSignature());
								jResult.put("signed_data", pur.getOriginalJson());
							} 
							catch (JSONException e) 
							{
								e.printStackTrace();
							}
							
							UnityPlayer.UnitySendMessage("GSIAP", "OnGIABConsumeCallback", jResult.toString());
						}
					}
				});
    		}
    	});
	}
	
	//handle activity result from other activity
	@Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Only results with code 10001 go to the helper, and only when one exists; everything
		// else, including that code before setupGIAB has run, falls through to the Unity
		// activity's handling.
		boolean bHandle = false;
		if(requestCode == REQUEST_CODE_GP && m_gIapHelper != null) 
		{
			m_gIapHelper.handleActivityResult(requestCode, resultCode, data);
			bHandle = true;
		}
		
		if (!bHandle)
		{
			super.onActivityResult(requestCode, resultCode, data);
		}
	}
}
