package Telbetix.smeui.uicommon.uiexternalservices;

import java.util.Hashtable;

import org.dom4j.Element;

import Telbetix.smeui.uiutilities.UIXmlUtilities;

/**
 * Server esterno definito nel setup (BAS/Servers):
 * &lt;Server Cod="" Tipo="JAVA|AS400" Ind="indirizzo"&gt;&lt;Param Cod="" Val=""/&gt;&lt;/Server&gt;.
 * Le richieste con quel codice server passano dal suo wrapper.
 */
public abstract class UIAbstractExternalServer
{
	private String iCodice;
	private String iAddress;
	private String iErrorMessage;
	private boolean iEnabled = true;
	private long iLastEventTime;
	private Hashtable<String, String> iParams = new Hashtable<String, String>();

	protected UIAbstractExternalServer(Element aServerElement)
	{
		iCodice = aServerElement.attributeValue("Cod");
		iAddress = aServerElement.attributeValue("Ind", "");
		UIXmlUtilities.putParams(aServerElement, iParams);
	}

	/**
	 * Crea il wrapper che risponde alle richieste per questo server.
	 */
	protected abstract UIAbstractExternalServerWrapper createWrapper();

	/**
	 * Disabilita il server: le richieste ricevono il messaggio indicato.
	 */
	void disable(String aErrorMessage)
	{
		iEnabled = false;
		iErrorMessage = aErrorMessage;
	}

	public String getCodice()
	{
		return iCodice;
	}

	public String getAddress()
	{
		return iAddress;
	}

	public String getParameterValue(String aParamCode)
	{
		return iParams.get(aParamCode);
	}

	public boolean isServerEnabled()
	{
		return iEnabled;
	}

	public String getErrorMessage()
	{
		return iErrorMessage;
	}

	public void setLastEventTime(long aTime)
	{
		iLastEventTime = aTime;
	}
}
