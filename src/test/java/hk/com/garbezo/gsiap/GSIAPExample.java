/*
 * Walks one whole session in order: MyCard setup and purchase, billing setup, a buy answered as
 * cancelled, then a consume. It prints the Unity, MyCard and IabHelper log lines and asserts
 * nothing.
 */
package hk.com.garbezo.gsiap;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

// The start: Android starts GSIAPActivity, then this does the game's scripts' part.
@RunWith(RobolectricTestRunner.class)
public class GSIAPExample
{
	@Test
	public void run()
	{
		GSIAPActivity activity = Robolectric.buildActivity(GSIAPActivity.class).setup().get();
		activity.setupMyCard("77", "secret", "2", true);
		activity.startMyCardPurchase(150, "T-1", "150 gems");
		activity.setupGIAB("GAME_PUBLIC_KEY", "[\"gem\"]", true);
		activity.startGIABPurchase("gem");
		// no Play Store here: its buy screen answers cancelled, unpaid
		shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
		activity.startGIABConsume("inapp", "{\"productId\":\"gem\",\"purchaseToken\":\"t1\"}", "");
		for (ShadowLog.LogItem item : ShadowLog.getLogs())
		{
			// String.matches needs the whole tag to match, so only these three exact tags are
			// printed.
			if (item.tag.matches("Unity|MyCard|IabHelper"))
			{
				System.out.println(item.tag + ": " + item.msg);
			}
		}
	}
}
