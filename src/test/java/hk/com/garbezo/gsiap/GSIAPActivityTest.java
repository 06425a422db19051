package hk.com.garbezo.gsiap;

import static android.app.Activity.RESULT_CANCELED;
import static android.app.Activity.RESULT_OK;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.Base64;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class GSIAPActivityTest
{
	// the app's key pair: only tests sign purchases with its private half
	private static final KeyPair KEYS = newKeys();
	/**
	 * Base64 of the X.509-encoded public key, the form IabHelper.verify decodes before it checks a
	 * signature.
	 */
	private static final String PUBLIC_KEY = Base64.getEncoder().encodeToString(KEYS.getPublic().getEncoded());
	/**
	 * Its productId "gem" matches the SKU that answerPurchase buys, and its token t1 is what a
	 * consume is compared against.
	 */
	private static final String GEM = "{\"productId\":\"gem\",\"purchaseToken\":\"t1\"}";
	/**
	 * Whole log lines expected when a purchase or consume is refused: only the flag, with no
	 * purchase fields.
	 */
	private static final String NOT_BOUGHT = "GSIAP.OnGIABPurchaseCallback {\"is_purchase\":false}";
	private static final String NOT_CONSUMED = "GSIAP.OnGIABConsumeCallback {\"is_consume\":false}";

	private ActivityController<GSIAPActivity> m_controller;
	private GSIAPActivity m_activity;

	@Before
	public void setUp()
	{
		// setup() takes the activity through create, start and resume, so the stub's onCreate has
		// already set UnityPlayer.currentActivity.
		m_controller = Robolectric.buildActivity(GSIAPActivity.class).setup();
		m_activity = m_controller.get();
	}

	@Test
	public void startsAsTheUnityActivity()
	{
		assertSame(m_activity, GSIAPActivity.getUnityActivity());
	}

	@Test
	public void myCardSetupThenPurchase()
	{
		m_activity.setupMyCard("77", "secret", "2", true);
		assertEquals("GSIAP.OnMyCardSetupCallback {\"is_setup\":true}", lastLog("Unity"));
		// Padded on purpose: the expected MyCard line shows "150 gems" and "T-1" trimmed, while
		// billing mode 2 and test server true come from the setup call.
		m_activity.startMyCardPurchase(150, " T-1 ", " 150 gems ");
		String strMyCard = lastLog("MyCard");
		// Only the game id at the start and the tail from "test server" on are pinned; the realm
		// and character fields in between are not checked.
		assertTrue(strMyCard, strMyCard.startsWith("game 77,") && strMyCard.endsWith(", test server true, amount 150,"
				+ " description \"150 gems\", transaction T-1, billing mode 2: unpaid"));
		assertEquals("GSIAP.OnMyCardPurchaseCallback {\"is_purchase\":true}", lastLog("Unity"));
	}

	@Test
	public void giabSetupReportsOwnedPurchasesOfListedSkus() throws Exception
	{
		m_activity.setupGIAB(PUBLIC_KEY, "[\"gem\",\"coin\"]", true);
		assertEquals("GSIAP.OnGIABSetupCallback {\"is_setup\":true,\"purchase\":[]}", lastLog("Unity"));
		Intent gem = signed(GEM);
		answerPurchase(RESULT_OK, gem);
		// The buy is started for gem, but the stub stores under the productId in the signed data,
		// so this records sword as owned.
		answerPurchase(RESULT_OK, signed("{\"productId\":\"sword\",\"purchaseToken\":\"t2\"}"));
		// Gem and sword are now stored. Only gem is reported, because sword is not a listed SKU
		// and coin was never bought.
		m_activity.setupGIAB(PUBLIC_KEY, "[\"gem\",\"coin\"]", true);
		JSONArray arrOwned = unityJson("OnGIABSetupCallback").getJSONArray("purchase");
		assertEquals(1, arrOwned.length());
		assertPurchase(gem, arrOwned.getJSONObject(0));
	}

	@Test
	public void giabPurchaseReportsTheSignedPurchase() throws Exception
	{
		m_activity.setupGIAB(PUBLIC_KEY, "[\"gem\"]", false);
		Intent gem = signed(GEM);
		answerPurchase(RESULT_OK, gem);
		JSONObject jResult = unityJson("OnGIABPurchaseCallback");
		assertTrue(jResult.getBoolean("is_purchase"));
		assertPurchase(gem, jResult);
	}

	@Test
	public void giabPurchaseRefusesUnpaidAndBadlySignedAnswers() throws Exception
	{
		m_activity.setupGIAB(PUBLIC_KEY, "[\"gem\"]", false);
		// A cancelled result is refused even when its data is properly signed.
		answerPurchase(RESULT_CANCELED, signed(GEM));
		assertEquals(NOT_BOUGHT, lastLog("Unity"));
		// Each answer fails a different step: no data, no signature extra, data changed after
		// signing (t1 to t2), and signed text that is not JSON, which makes the Purchase
		// constructor throw.
		Intent[] answers = { null, new Intent().putExtra("INAPP_PURCHASE_DATA", GEM),
				signed(GEM).putExtra("INAPP_PURCHASE_DATA", GEM.replace("t1", "t2")), signed("not json") };
		for (Intent answer : answers)
		{
			answerPurchase(RESULT_OK, answer);
			assertEquals(NOT_BOUGHT, lastLog("Unity"));
		}
		m_activity.setupGIAB("", "[\"gem\"]", false);
		answerPurchase(RESULT_OK, signed(GEM));
		assertEquals(NOT_BOUGHT, lastLog("Unity"));
		// Setting the real key again still lists nothing, so none of the refused answers above was
		// stored as owned.
		m_activity.setupGIAB(PUBLIC_KEY, "[\"gem\"]", false);
		assertEquals("GSIAP.OnGIABSetupCallback {\"is_setup\":true,\"purchase\":[]}", lastLog("Unity"));
	}

	@Test
	public void giabConsumeTakesOnlyAnOwnedPurchaseOnce() throws Exception
	{
		m_activity.setupGIAB(PUBLIC_KEY, "[\"gem\"]", false);
		Intent gem = signed(GEM);
		answerPurchase(RESULT_OK, gem);
		String strSignature = gem.getStringExtra("INAPP_DATA_SIGNATURE");
		// Same signature but token t2: the stored gem purchase holds t1, so the stub's token
		// comparison refuses it.
		m_activity.startGIABConsume("inapp", GEM.replace("t1", "t2"), strSignature);
		assertEquals(NOT_CONSUMED, lastLog("Unity"));
		m_activity.startGIABConsume("inapp", GEM, strSignature);
		JSONObject jResult = unityJson("OnGIABConsumeCallback");
		assertTrue(jResult.getBoolean("is_consume"));
		assertPurchase(gem, jResult);
		// The first consume removed gem from the store, so repeating it finds nothing owned.
		m_activity.startGIABConsume("inapp", GEM, strSignature);
		assertEquals(NOT_CONSUMED, lastLog("Unity"));
		m_activity.startGIABConsume("inapp", "not json", strSignature);
		assertEquals(NOT_CONSUMED, lastLog("Unity"));
	}

	@Test
	public void destroyDisposesTheHelper() throws Exception
	{
		m_activity.setupGIAB(PUBLIC_KEY, "[\"gem\"]", true);
		// Destroy has to follow pause and stop, as in Android's lifecycle. The stub's dispose
		// writes "Disposing" only while its debug logging is enabled.
		m_controller.pause().stop().destroy();
		assertEquals("Disposing", lastLog("IabHelper"));
	}

	// buys a gem, answered as Android hands the buy screen's result back
	private void answerPurchase(int resultCode, Intent data)
	{
		m_activity.startGIABPurchase("gem");
		// The buy intent comes back with its request code, and receiveResult passes both to the
		// activity's onActivityResult.
		Intent buy = shadowOf(m_activity).getNextStartedActivityForResult().intent;
		shadowOf(m_activity).receiveResult(buy, resultCode, data);
	}

	/**
	 * Checks that the reported purchase carries exactly the signature and data that were fed in,
	 * under item type "inapp".
	 */
	private static void assertPurchase(Intent signed, JSONObject jPurchase) throws Exception
	{
		assertEquals("inapp", jPurchase.getString("item_type"));
		assertEquals(signed.getStringExtra("INAPP_DATA_SIGNATURE"), jPurchase.getString("signature"));
		assertEquals(signed.getStringExtra("INAPP_PURCHASE_DATA"), jPurchase.getString("signed_data"));
	}

	private static Intent signed(String strData) throws Exception
	{
		// Uses the same algorithm and UTF-8 bytes as IabHelper.verify, so a signature made here
		// checks against PUBLIC_KEY.
		Signature sig = Signature.getInstance("SHA1withRSA");
		sig.initSign(KEYS.getPrivate());
		sig.update(strData.getBytes("UTF-8"));
		return new Intent().putExtra("INAPP_PURCHASE_DATA", strData)
				.putExtra("INAPP_DATA_SIGNATURE", Base64.getEncoder().encodeToString(sig.sign()));
	}

	private static KeyPair newKeys()
	{
		try
		{
			KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
			generator.initialize(1024);
			return generator.generateKeyPair();
		}
		catch (Exception e)
		{
			throw new IllegalStateException(e);
		}
	}

	private static String lastLog(String strTag)
	{
		List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag(strTag);
		// If nothing was logged under the tag, get(-1) throws IndexOutOfBoundsException and the
		// test fails.
		return logs.get(logs.size() - 1).msg;
	}

	private static JSONObject unityJson(String strMethod) throws Exception
	{
		String strLog = lastLog("Unity");
		assertTrue(strLog, strLog.startsWith("GSIAP." + strMethod + " "));
		// For example, "GSIAP.OnGIABSetupCallback {...}" passes the prefix check, and everything
		// after the first space is parsed as the JSON answer.
		return new JSONObject(strLog.substring(strLog.indexOf(' ') + 1));
	}
}
