// Stand-in for the MyCard SDK's MyCardActivity: MyCard's payment service is not rebuilt here.
// It reaches no server and answers unpaid, logging the transaction under the tag "MyCard".
package tw.com.beltetia.mycardsdk;

import android.app.Activity;
import android.util.Log;

import tw.com.beltetia.libraries.Connection;

public class MyCardActivity
{
	private Connection m_connection = null;

	public MyCardActivity(Activity activity)
	{
	}

	public void setConnection(Connection connection)
	{
		m_connection = connection;
	}

	public void callUniqueTransaction(int amount, String description, String transId, String billingMode)
	{
		m_connection.Set_CP_TxID(transId);
		m_connection.Set_BillingMode(billingMode);
		Log.i("MyCard", "game " + m_connection.Game_ID
				+ ", realm " + m_connection.Realm_ID + " " + m_connection.Realm_Name
				+ ", character " + m_connection.Character_ID + " " + m_connection.Character_Name
				+ ", test server " + m_connection.isTestServer
				+ ", amount " + amount + ", description \"" + description + "\""
				+ ", transaction " + m_connection.CP_TxID + ", billing mode " + m_connection.BillingMode
				+ ": unpaid");
	}
}
