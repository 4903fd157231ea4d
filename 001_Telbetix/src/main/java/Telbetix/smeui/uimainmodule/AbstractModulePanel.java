package Telbetix.smeui.uimainmodule;

import java.util.Vector;

import javax.swing.JPanel;

import org.dom4j.Document;
import org.dom4j.Element;

import Telbetix.smec_s.businnesObj.oggetti.Oggetto;
import Telbetix.smec_s.utility.LogManager;
import Telbetix.smec_s.utility.autoclosingwindow.AutoCloseInterface;
import Telbetix.smeui.uicommand.UIButtonPanel;
import Telbetix.smeui.uicommand.UIHeaderPanel;
import Telbetix.smeui.uicommand.UIPreferredPanel;
import Telbetix.smeui.uimainmodule.events.GenericGuiEvent;
import Telbetix.smeui.uimainmodule.events.GuiEventListener;
import Telbetix.smeui.uimainmodule.events.GuiEventNotifier;
import Telbetix.smeui.uimainmodule.events.UndoEvent;

/**
 * Base dei moduli grafici mostrati da MainGuiFrame.showPanel: tiene la funzione e l'XML da cui il
 * modulo nasce, l'evento che lo ha aperto, il codice nella pila della finestra, la testata, la
 * barra dei pulsanti e il pannello dei preferiti. Gli eventi che il modulo produce vanno ai suoi
 * ascoltatori (la finestra).
 */
public abstract class AbstractModulePanel extends JPanel implements UIStackableObject, GuiEventNotifier, AutoCloseInterface {

	private static final long serialVersionUID = 1L;

	/** Tasti fissi della barra pulsanti: testata, preferiti, aiuto. */
	public static final String F20_KEY = "F20";
	public static final String F22_KEY = "F22";
	public static final String F24_KEY = "F24";

	private MainGuiFrame iMainFrame;
	protected UIFunInputStructure iFunInputStructure;
	protected Document iXMLDocument;
	private GenericGuiEvent iGuiEvent = null;
	private String iStackCode = null;
	private boolean iHidden = false;
	private boolean iHeaderPanelVisible = true;
	// letti e invertiti da MainGuiFrame (F22 preferiti, F24 aiuto)
	boolean iIsPreferredPanelVisible = false;
	boolean iIsHelpPanelVisible = false;
	private UIHeaderPanel iHeaderPanel = null;
	private UIButtonPanel iButtonPanel = null;
	private UIPreferredPanel iPreferredPanel = null;
	private Vector<GuiEventListener> iGuiListenersList = new Vector<GuiEventListener>();

	public AbstractModulePanel(MainGuiFrame aMainFrame, UIFunInputStructure aFunInputStructure, Document aXMLDocument) {
		iMainFrame = aMainFrame;
		iFunInputStructure = aFunInputStructure;
		iXMLDocument = aXMLDocument;
	}

	/** Codice del modulo (il componente della funzione). */
	public String getModuleCode() {
		return iFunInputStructure != null ? iFunInputStructure.getProgramma() : "";
	}

	/** I moduli di menu entrano nella pila della finestra quando vengono mostrati. */
	public boolean isMenuModule() {
		return true;
	}

	public String getTitolo1() {
		return "";
	}

	public String getTitolo2() {
		return "";
	}

	protected String getLogCode() {
		return MainGuiFrame.LOG_CODE;
	}

	public MainGuiFrame getMainFrame() {
		return iMainFrame;
	}

	@Override
	public String getObjectType() {
		return "ABSTRACT_MODULE_PANEL";
	}

	@Override
	public String getStackCode() {
		return iStackCode;
	}

	@Override
	public void setStackCode(String aStackCode) {
		iStackCode = aStackCode;
	}

	@Override
	public UIFunInputStructure getFunInputStructure() {
		return iFunInputStructure;
	}

	@Override
	public Document getXMLDocument() {
		return iXMLDocument;
	}

	public void setXMLDocument(Document aXMLDocument) {
		iXMLDocument = aXMLDocument;
	}

	public boolean hasStaticXML() {
		return iXMLDocument != null;
	}

	@Override
	public GenericGuiEvent getGuiEvent() {
		return iGuiEvent;
	}

	public void setGuiEvent(GenericGuiEvent aGuiEvent) {
		iGuiEvent = aGuiEvent;
	}

	public boolean isHidden() {
		return iHidden;
	}

	public void setHidden(boolean aHidden) {
		iHidden = aHidden;
	}

	/** Oggetti 1 e 2 della funzione, mostrati in testata. */
	public Oggetto getOggetto1() {
		return iFunInputStructure != null ? iFunInputStructure.getOggetto(1) : null;
	}

	public Oggetto getOggetto2() {
		return iFunInputStructure != null ? iFunInputStructure.getOggetto(2) : null;
	}

	/** Oggetto del modulo grafico: J1 GRA codice modulo. */
	public Oggetto getOggettoGrafico() {
		return new Oggetto("J1", "GRA", getModuleCode(), "");
	}

	/** Voci di menu contestuale che l'XML del modulo aggiunge (nodo UIPopup), o null. */
	public Element getPopupElementFromXML() {
		return iXMLDocument != null ? (Element) iXMLDocument.selectSingleNode("//UIPopup") : null;
	}

	public UIHeaderPanel getHeaderPanel() {
		return iHeaderPanel;
	}

	public void setHeaderPanel(UIHeaderPanel aHeaderPanel) {
		iHeaderPanel = aHeaderPanel;
	}

	public UIButtonPanel getButtonPanel() {
		return iButtonPanel;
	}

	public void setButtonPanel(UIButtonPanel aButtonPanel) {
		iButtonPanel = aButtonPanel;
	}

	public UIPreferredPanel getPreferredPanel() {
		if (iPreferredPanel == null) {
			initializePreferredPanel();
		}
		return iPreferredPanel;
	}

	public void initializePreferredPanel() {
		iPreferredPanel = new UIPreferredPanel(this);
	}

	public boolean isPreferredVisible() {
		return iIsPreferredPanelVisible;
	}

	public boolean isHelpVisible() {
		return iIsHelpPanelVisible;
	}

	public boolean isHeaderPanelVisible() {
		return iHeaderPanelVisible;
	}

	public void setHeaderPanelVisible(boolean aVisible) {
		iHeaderPanelVisible = aVisible;
	}

	/** Chiusura del modulo: la finestra lo toglie dalla pila. */
	public void undo() {
		if (iMainFrame != null) {
			iMainFrame.guiActionRequested(new UndoEvent(this));
		}
	}

	/** F12 (e ESC, chiusura della finestra popup): indietro, come undo. */
	public void functionF12Performed() {
		undo();
	}

	/** Richiamato una volta che il pannello e' stato mostrato per la prima volta. */
	public void doAfterShowInitialization() {
	}

	/** Salvataggio delle impostazioni del modulo quando viene chiuso. */
	public void saveSettingsOnExit() {
	}

	/** Libera le risorse del modulo tolto dalla pila. */
	public void destroy() {
		removeGuiListeners();
		removeAll();
	}

	@Override
	public void onAutoClose() {
		LogManager.log(getLogCode(), LogManager.T_INFO, "Chiusura automatica del modulo " + getModuleCode());
		undo();
	}

	@Override
	public void updateStatus(String aText) {
		if (iMainFrame != null) {
			iMainFrame.setTextStatusBarLabel(aText, 1);
		}
	}

	@Override
	public void addGuiListener(GuiEventListener aListener) {
		iGuiListenersList.addElement(aListener);
	}

	@Override
	public void removeGuiListeners() {
		iGuiListenersList = new Vector<GuiEventListener>();
	}

	@Override
	public void notifyToAllGuiListener(GenericGuiEvent aEvt) {
		for (int i = 0; i < iGuiListenersList.size(); i++) {
			iGuiListenersList.elementAt(i).guiActionRequested(aEvt);
		}
	}

	@Override
	public void notifyFunctionPreviewText(String aText) {
		for (int i = 0; i < iGuiListenersList.size(); i++) {
			iGuiListenersList.elementAt(i).notifyFunctionPreviewText(aText);
		}
	}
}
