/*
 * A serializable holder of public, mutable fields describing one game session: game, realm and
 * character, a key, billing mode, debug and test flags, and a transaction id. Constructors fill
 * these fields, and the setters and change methods later replace one field or a pair.
 */
package tw.com.beltetia.libraries;

import java.io.Serializable;

public class Connection implements Serializable
{
	/**
	 * The serialization version is fixed at 1 and does not follow field changes on its own.
	 */
	private static final long serialVersionUID = 1L;
	/**
	 * No constructor sets this field; only Set_CP_TxID changes it.
	 */
	public String CP_TxID="";
	public String Game_ID="11";	
	public String Realm_ID="";
	public String Realm_Name="";
	public String Character_ID="";
	public String Character_Name="";
	public String CompanySecurityKey="COMPANY_SECURITY_KEY_PLACEHOLDER";
	public String BillingMode="1";
	public Boolean showDebugger=true;
	public Boolean isTestServer=true;
	
	public Connection(){}
	/**
	 * Each argument is stored as given, without checks, so null values replace the field defaults.
	 */
	public Connection(
			String Game_ID,
			String Realm_ID,
			String Realm_Name,
			String Character_ID,
			String Character_Name,
			String CompanySecurityKey,
			Boolean showDebugger,
			Boolean isTestServer,
			String BillingMode
			)
	{
		this.Game_ID=Game_ID;
		this.Realm_ID=Realm_ID;
		this.Realm_Name=Realm_Name;
		this.Character_ID=Character_ID;
		this.Character_Name=Character_Name;
		this.CompanySecurityKey=CompanySecurityKey;
		this.showDebugger=showDebugger;
		this.isTestServer=isTestServer;
		this.BillingMode=BillingMode;
	}
	public Connection(
			String Game_ID,
			String Realm_ID,
			String Realm_Name,
			String Character_ID,
			String Character_Name,
			String CompanySecurityKey,
			Boolean showDebugger,
			Boolean isTestServer
			)
	{
		// Delegates with billing mode "1", matching the field default.
		this(Game_ID,
				Realm_ID,
				Realm_Name,
				Character_ID,
				Character_Name,
				CompanySecurityKey,
				showDebugger,
				isTestServer,
				"1");
	}
	public void Set_CP_TxID(String CP_TxID)
	{
		this.CP_TxID=CP_TxID;
	}
	public void Set_BillingMode(String BillingMode)
	{
		this.BillingMode=BillingMode;
	}
	/**
	 * Sets ID and name in one call so they stay a matching pair.
	 */
	public void changeCharacter(String Character_ID,	String Character_Name)
	{
		this.Character_ID=Character_ID;
		this.Character_Name=Character_Name;
	}
	public void changeRealm(String Realm_ID,	String Realm_Name)
	{
		this.Realm_ID=Realm_ID;
		this.Realm_Name=Realm_Name;
	}
}
