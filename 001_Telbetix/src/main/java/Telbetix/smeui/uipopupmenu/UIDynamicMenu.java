package Telbetix.smeui.uipopupmenu;

import Telbetix.smeui.uicommon.uixmlservice.UIXmlService;
import Telbetix.smeui.uimainmodule.MainGuiFrame;
import Telbetix.smeui.uimainmodule.UIFunInputStructure;
import Telbetix.smeui.uimainmodule.events.GuiEventNotifier;
import Telbetix.smeui.uiutilities.UIFunctionDecoder;
import Telbetix.smeui.uiutilities.UIXmlUtilities;

import java.awt.Window;
import java.util.List;

import javax.swing.JMenu;

import org.dom4j.Document;
import org.dom4j.Element;

public class UIDynamicMenu extends JMenu {

	private static final long serialVersionUID = 1L;

	Window 					  iFather 	 		= null;
	GuiEventNotifier   		  iEvtNotifier 		= null;
	
	String iTipo = null;
	String iParametro = null;
	String iCodice = null;
	String iDescrizione = null;
	String iIcona = null;
	String iExecString = null;
	String[] iArrayValori = null;
	
	private int iItemCount = -1;

	private UIMenuItem[] iMenuItemArr = null;

	private Document iDocMenu = null;

	public UIDynamicMenu(Window aFather, GuiEventNotifier aEvtNotifier, String aTipo, String aParametro, String aCodice, String aDescrizione, String aIcona, String aExecString, String[] aArrayValori) {
		
		super(aDescrizione);
		
		iFather 	= aFather;
		iEvtNotifier = aEvtNotifier;
		iTipo = aTipo;
		iParametro = aParametro;
		iCodice = aCodice;
		iDescrizione = aDescrizione;
		iIcona = aIcona;
		iExecString = aExecString;
		iArrayValori = aArrayValori;
	}

	/** Loads the menu entries from the expansion function, only the first time */
	public void loadItem() {
		// The guard limits loading to one success. A reply that cannot be parsed leaves iDocMenu
		// null, so a later call tries again. A parsed reply without a base Oggetto element sets
		// iDocMenu and blocks further loads, with iItemCount still -1.
		if (iItemCount < 0 && iMenuItemArr == null && iDocMenu == null) {
			UIFunctionDecoder vFunDec = new UIFunctionDecoder(iExecString, iArrayValori);
			UIFunInputStructure vExpansionFunction = vFunDec.getFunInput();
			UIXmlService vXmlService = new UIXmlService(vExpansionFunction);
			String vXml = vXmlService.requestXML(MainGuiFrame.getCodiceConnessione(), MainGuiFrame.getSessionID());
			
			iDocMenu = UIXmlUtilities.buildDocumentFromXmlString(vXml);
			if (iDocMenu == null) return;
			Element vBaseMenu = (Element) iDocMenu.selectSingleNode("/*/Oggetto");

			if (vBaseMenu != null) {
				List vElemList = vBaseMenu.elements("Oggetto");
				
				UIPopupMenu.costruisciMenu(iFather, iEvtNotifier, vBaseMenu, this, iTipo, iParametro, iCodice, iArrayValori);
				// Only the direct Oggetto children of the base element are counted, not the nested
				// ones.
				iItemCount = vElemList.size();
			}
		}
	}
}
