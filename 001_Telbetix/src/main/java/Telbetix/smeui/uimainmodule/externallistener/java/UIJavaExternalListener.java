package Telbetix.smeui.uimainmodule.externallistener.java;

import Telbetix.smec_s.utility.LogManager;
import Telbetix.smec_s.utility.StringUtility;
import Telbetix.smeui.uicommon.uiexternalservices.UILoocupSession;
import Telbetix.smeui.uiutilities.UIXmlUtilities;

import java.util.Hashtable;

import org.dom4j.Element;

/**
 * Listener esterno di tipo Java, da un elemento Listener del setup (BAS/Listeners):
 * <pre>
 * &lt;Listener Cod="MAIL" Classe="Telbetix....IMAPFolderListener" Abil="Yes" EvtSrv="servizio" EvtMet="metodo"&gt;
 *   &lt;Param Cod="Server" Val="..."/&gt; ...
 * &lt;/Listener&gt;
 * </pre>
 * Abil="No" lo avvia disabilitato; EvtSrv/EvtMet sono il servizio e il metodo che gestiscono i suoi eventi
 * (F(EVT;servizio;metodo)). initialize() crea la classe indicata e la avvia.
 */
public class UIJavaExternalListener {

	private String iCodice;
	private String iClasse;
	private String iManagingEvtService;
	private String iManagingEvtMethod;
	private volatile boolean iEnabled;
	private Hashtable<String, String> iParams = new Hashtable<String, String>();
	private UIJavaExternalListenerInterface iListenerObj;

	public UIJavaExternalListener(Element aListenerEl) {
		iCodice = aListenerEl.attributeValue("Cod", "");
		iClasse = aListenerEl.attributeValue("Classe", "");
		iEnabled = !"No".equalsIgnoreCase(aListenerEl.attributeValue("Abil", "Yes"));
		iManagingEvtService = aListenerEl.attributeValue("EvtSrv");
		String vMethod = aListenerEl.attributeValue("EvtMet");
		iManagingEvtMethod = StringUtility.isEmpty(vMethod) ? null : vMethod;
		UIXmlUtilities.putParams(aListenerEl, iParams);
	}

	/** Crea la classe del listener e la avvia; false se non parte */
	public boolean initialize() {
		try {
			iListenerObj = (UIJavaExternalListenerInterface) Class.forName(iClasse).newInstance();
			return iListenerObj.initialize(new UILoocupSession(), this);
		} catch (Exception exc) {
			LogManager.error(exc);
			return false;
		}
	}

	public void destroy() {
		if (iListenerObj != null)
			iListenerObj.destroy();
	}

	/** Valore del parametro, null se non indicato */
	public String getParameterValue(String aCode) {
		return iParams.get(aCode);
	}

	public String getCodice() {
		return iCodice;
	}

	public boolean isEnabled() {
		return iEnabled;
	}

	public void setEnabled(boolean aEnabled) {
		iEnabled = aEnabled;
	}

	public String getManagingEvtService() {
		return iManagingEvtService;
	}

	public String getManagingEvtMethod() {
		return iManagingEvtMethod;
	}
}
