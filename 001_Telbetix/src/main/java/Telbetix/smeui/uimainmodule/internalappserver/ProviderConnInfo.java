package Telbetix.smeui.uimainmodule.internalappserver;

import Telbetix.smeui.uiutilities.UIXmlUtilities;

import org.dom4j.Element;

/**
 * Dati di connessione ad un provider, letti dalla risposta di /AuthenticateService:
 * Oggetto@Codice, Oggetto@J8_HASH_KEY e Oggetto@ProviderTime.
 */
public class ProviderConnInfo
{
	private String iCodConn;
	private String iPrivateHashKey;
	private String iProviderTime;
	private long iDeltaTime;

	public ProviderConnInfo(String aAuthXml)
	{
		Element vOggetto = (Element) UIXmlUtilities.buildDocumentFromXmlString(aAuthXml).selectSingleNode("//Oggetto");
		iCodConn = vOggetto.attributeValue("Codice");
		iPrivateHashKey = vOggetto.attributeValue("J8_HASH_KEY");
		iProviderTime = vOggetto.attributeValue("ProviderTime");
	}

	public String getCodConn()
	{
		return iCodConn;
	}

	public String getPrivateHashKey()
	{
		return iPrivateHashKey;
	}

	public String getProviderTime()
	{
		return iProviderTime;
	}

	/**
	 * Differenza in millisecondi tra l'ora del provider e quella del client.
	 */
	public void setDeltaTime(long aDeltaTime)
	{
		iDeltaTime = aDeltaTime;
	}
}
