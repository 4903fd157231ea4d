/*
 * Holds one servlet definition read from a Servlet element: init copies the CodSlt, PathSlt and
 * ClasseSlt attributes and the Param children into fields, and the getters and setters then read
 * or replace them.
 */
package Telbetix.smeui.uimainmodule.internalappserver;

import java.util.Hashtable;

import org.dom4j.Element;

import Telbetix.smeui.uiutilities.UIXmlUtilities;

/**
 * Definizione di una servlet del provider: codice, classe, percorso di servizio e parametri.
 * Da XML: &lt;Servlet CodSlt="" PathSlt="" ClasseSlt=""&gt;&lt;Param Cod="BSCFOLDER" Val=""/&gt;&lt;/Servlet&gt;
 */
public class ServletDefinition
{
	private String iName;
	private String iClassPath;
	private String iServicePath;
	private Hashtable<String, String> iParams = new Hashtable<String, String>();

	/**
	 * An attribute missing from the element leaves its field null, because dom4j's attributeValue
	 * returns null for an absent attribute.
	 */
	public void init(Element aServletElement)
	{
		iName = aServletElement.attributeValue("CodSlt");
		iServicePath = aServletElement.attributeValue("PathSlt");
		iClassPath = aServletElement.attributeValue("ClasseSlt");
		UIXmlUtilities.putParams(aServletElement, iParams);
	}

	/**
	 * Null when the code was not among the Param children read by init.
	 */
	public String getParamValue(String aParamCode)
	{
		return iParams.get(aParamCode);
	}

	public String getName()
	{
		return iName;
	}

	public void setName(String aName)
	{
		iName = aName;
	}

	public String getClassPath()
	{
		return iClassPath;
	}

	public void setClassPath(String aClassPath)
	{
		iClassPath = aClassPath;
	}

	public String getServicePath()
	{
		return iServicePath;
	}

	public void setServicePath(String aServicePath)
	{
		iServicePath = aServicePath;
	}

	/**
	 * The parameter table prints in Hashtable's own form, e.g. {BSCFOLDER=x}.
	 */
	@Override
	public String toString()
	{
		return iName + " " + iServicePath + " " + iClassPath + " " + iParams;
	}
}
