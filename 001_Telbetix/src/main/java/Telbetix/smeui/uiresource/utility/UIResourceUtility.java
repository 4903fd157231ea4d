package Telbetix.smeui.uiresource.utility;

import Telbetix.smec_s.utility.FileUtility;
import Telbetix.smec_s.utility.LogManager;
import Telbetix.smec_s.utility.StringUtility;
import Telbetix.smeui.uidatastructure.uigridxml.UIGridRow;
import Telbetix.smeui.uidatastructure.uigridxml.UIGridXmlObject;
import Telbetix.smeui.uimainmodule.MainGuiFrame;
import Telbetix.smeui.uimainmodule.session.LoocupSession;
import Telbetix.smeui.uimainmodule.session.SessionManager;
import Telbetix.smeui.uimainmodule.variables.UIVariable;
import Telbetix.smeui.uimainmodule.variables.UIVariableManager;
import Telbetix.smeui.uiresource.connector.Resource;
import Telbetix.smeui.uiresource.connector.ResourceURI;
import Telbetix.smeui.uiutilities.UIXmlUtilities;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.codec.digest.DigestUtils;

/**
 * Funzioni comuni a client e provider delle risorse remote: indirizzi telbetix:, protocollo,
 * timestamp (millisecondi) e hash delle richieste, percorsi autorizzati.
 */
public class UIResourceUtility
{
	private static final String PROVIDER = "telbetix";

	/**
	 * Valore di una variabile del provider (sessione _DEFAULT), es. PROVIDER_HASH_KEY.
	 */
	public static String getServerVarValue(String aVarCode)
	{
		LoocupSession vSession = SessionManager.getInstance().getSession("_DEFAULT");
		UIVariable vVar = vSession == null ? null : vSession.getVarList().get(aVarCode.toUpperCase());
		return vVar == null ? null : vVar.getValore();
	}

	/**
	 * Hash MD5 (esadecimale) del testo seguito dalla chiave privata: uguale su client e provider.
	 */
	public static String getHash(String aText, String aKey)
	{
		return DigestUtils.md5Hex(StringUtility.isEmpty(aKey) ? aText : aText + aKey);
	}

	public static String getTimestampClient()
	{
		return "" + System.currentTimeMillis();
	}

	public static String getTimestampServer()
	{
		return "" + System.currentTimeMillis();
	}

	public static long decodeTimestamp(String aTimestamp)
	{
		try
		{
			return Long.parseLong(aTimestamp.trim());
		}
		catch (NumberFormatException e)
		{
			return 0;
		}
	}

	/**
	 * Protocollo verso il provider: variabile locale J8_PROTOCOL, altrimenti il protocollo del
	 * provider interno; "http" o "https".
	 */
	public static String getProtocol()
	{
		UIVariable vVar = UIVariableManager.getVariableList().get("J8_PROTOCOL");
		String vProtocol = vVar != null ? vVar.getValore() : MainGuiFrame.PROVIDER_PROTOCOL;
		return "http".equalsIgnoreCase(vProtocol) ? "http" : "https";
	}

	public static String getHttpUrl(String aProtocol, ResourceURI aUri)
	{
		return aProtocol + "://" + aUri.getServer();
	}

	public static String encodeURL(String aValue)
	{
		try
		{
			return aValue == null ? "" : URLEncoder.encode(aValue, "UTF-8");
		}
		catch (UnsupportedEncodingException e)
		{
			throw new RuntimeException(e);
		}
	}

	public static String decodeURLUTF8(String aValue)
	{
		try
		{
			return URLDecoder.decode(aValue, "UTF-8");
		}
		catch (UnsupportedEncodingException e)
		{
			throw new RuntimeException(e);
		}
	}

	public static boolean isValidTelbetixUrl(String aUrl)
	{
		return aUrl != null && aUrl.regionMatches(true, 0, PROVIDER + ":", 0, PROVIDER.length() + 1);
	}

	/**
	 * provider:server[:porta][:percorso][?parametri] -> ResourceURI; null se non e' un indirizzo
	 * telbetix.
	 */
	public static ResourceURI decodeFileUri(String aUrl)
	{
		if (!isValidTelbetixUrl(aUrl))
			return null;
		ResourceURI vUri = new ResourceURI();
		String vUrl = aUrl;
		int vPos = vUrl.indexOf('?');
		if (vPos >= 0)
		{
			vUri.setQuery(vUrl.substring(vPos + 1));
			vUrl = vUrl.substring(0, vPos);
		}
		String[] vTok = vUrl.split(":", 4);
		vUri.setProvider(vTok[0]);
		vUri.setServer(vTok.length > 1 ? vTok[1] : "");
		int vPathTok = 2;
		if (vTok.length > 2 && vTok[2].matches("[0-9]+"))
		{
			vUri.setServer(vTok[1] + ":" + vTok[2]);
			vPathTok = 3;
		}
		if (vTok.length > vPathTok)
			vUri.setPath(vPathTok == 3 ? vTok[3] : vUrl.substring(vTok[0].length() + vTok[1].length() + 2));
		return vUri;
	}

	/**
	 * Parametro J9 di un file remoto: la sua categoria (estensione), FIL se manca.
	 */
	public static String getRemoteResourceParam(String aCategory)
	{
		return StringUtility.isEmpty(aCategory) ? "FIL" : aCategory.toUpperCase();
	}

	/**
	 * Converte la lista file/cartelle (griglia di JA_00_05 LIS.ALL) in risorse figlie di aBaseUri.
	 * Colonne: aTypeCol tipo (J8 = cartella), aNameCol nome, C05 dimensione, C06DT/C06HR data e
	 * ora di modifica, C07 attributi.
	 */
	public static List<Resource> gridXmlToResourceList(String aXml, String aNameCol, String aTypeCol, ResourceURI aBaseUri)
	{
		UIGridXmlObject vGrid = new UIGridXmlObject(UIXmlUtilities.buildDocumentFromXmlString(aXml));
		int[] vCols = { vGrid.getColumnIndex(aNameCol), vGrid.getColumnIndex(aTypeCol), vGrid.getColumnIndex("C05"),
				vGrid.getColumnIndex("C06DT"), vGrid.getColumnIndex("C06HR"), vGrid.getColumnIndex("C07") };
		String vBase = aBaseUri.getPath() == null ? "" : aBaseUri.getPath();
		String vSep = vBase.indexOf('/') >= 0 ? "/" : "\\";
		if (vBase.length() > 0 && !vBase.endsWith(vSep))
			vBase += vSep;
		List<Resource> vList = new ArrayList<Resource>();
		for (UIGridRow vRow : vGrid.getRows())
		{
			String[] v = new String[vCols.length];
			for (int i = 0; i < vCols.length; i++)
				v[i] = vCols[i] >= 0 ? vRow.getValues()[vCols[i]] : "";
			ResourceURI vUri = decodeFileUri(aBaseUri.toString());
			vUri.setPath(vBase + v[0]);
			Resource vRes = new Resource(vUri);
			vRes.setLeaf(!StringUtility.startsWith(v[1], "J8"));
			int vDot = v[0].lastIndexOf('.');
			vRes.setInfo(v[0], v[3], v[4], v[2], v[5], vRes.isLeaf() && vDot > 0 ? v[0].substring(vDot + 1).toUpperCase() : "");
			vList.add(vRes);
		}
		return vList;
	}

	/**
	 * Il percorso deve stare in una delle cartelle della variabile PROVIDER_PATHS (separate da ';').
	 */
	public static boolean isPathAuthorized(String aPath)
	{
		String vPaths = getServerVarValue("PROVIDER_PATHS");
		if (StringUtility.isEmpty(vPaths) || StringUtility.isEmpty(aPath))
			return false;
		try
		{
			String vPath = FileUtility.getFile(FileUtility.validateStringAsCompletePath(aPath)).getCanonicalPath();
			for (String vAllowed : vPaths.split("[;]"))
			{
				if (StringUtility.isEmpty(vAllowed))
					continue;
				String vDir = FileUtility.getFile(UIVariableManager.resolveVariables(vAllowed.trim())).getCanonicalPath();
				if (vPath.equals(vDir) || vPath.startsWith(vDir.endsWith(File.separator) ? vDir : vDir + File.separator))
					return true;
			}
		}
		catch (IOException e)
		{
			LogManager.error(e);
		}
		return false;
	}
}
