/*
 * Builds the context menu for a business object. The main constructor asks the server for the
 * object's function tree with a JS/FUN/TRE *FUN request. It then fills the popup in this order: an
 * extra entry for some J1 objects, the cart submenu from UICart, the server's tree, and any tree
 * supplied by an AbstractModulePanel source, which is filtered against the object's type,
 * parameter and code. The static costruisciMenu walks Oggetto elements recursively, making
 * submenus, leaf items with tooltip and action listener, or lazily loaded UIDynamicMenus. As a
 * GuiEventNotifier, the popup passes its events and preview texts on to every registered listener.
 */
package Telbetix.smeui.uipopupmenu;

import Telbetix.smec_s.businnesObj.oggetti.Oggetto;
import Telbetix.smec_s.utility.LogManager;
import Telbetix.smec_s.utility.StringUtility;
import Telbetix.smec_s.utility.lang.LangManager;
import Telbetix.smeui.uicart.UICart;
import Telbetix.smeui.uicommon.uixmlservice.UIXmlService;
import Telbetix.smeui.uimainmodule.AbstractModulePanel;
import Telbetix.smeui.uimainmodule.MainGuiFrame;
import Telbetix.smeui.uimainmodule.UIFunInputStructure;
import Telbetix.smeui.uimainmodule.events.GenericGuiEvent;
import Telbetix.smeui.uimainmodule.events.GuiEventListener;
import Telbetix.smeui.uimainmodule.events.GuiEventNotifier;
import Telbetix.smeui.uiprogramcall.UIProgramCallListener;
import Telbetix.smeui.uiutilities.UIFunctionDecoder;
import Telbetix.smeui.uiutilities.UIXmlUtilities;

import java.awt.Component;
import java.awt.Font;
import java.awt.Window;
import java.io.File;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import javax.swing.ImageIcon;
import javax.swing.JMenu;
import javax.swing.JPopupMenu;

import org.dom4j.Document;
import org.dom4j.Element;

public class UIPopupMenu extends JPopupMenu implements GuiEventNotifier, UIProgramCallListener {

	private static final long serialVersionUID = -1914960498307074594L;

	public static ImageIcon iBIcon = null;
	
	/**
	 * These are relative file paths, so the icons are loaded from the process's working directory.
	 */
	public static final String ICONS_DIR = "LOOCUP_ICO"+File.separator;
	
	public static ImageIcon BLU_ICON 	 = new ImageIcon(ICONS_DIR+"Blu.png");
	public static ImageIcon GREY_ICON 	 = new ImageIcon(ICONS_DIR+"Grigio.png");
	public static ImageIcon RED_ICON 	 = new ImageIcon(ICONS_DIR+"Rosso.png");
	public static ImageIcon GREEN_ICON 	 = new ImageIcon(ICONS_DIR+"Verde.png");
	public static ImageIcon YELLOW_ICON  = new ImageIcon(ICONS_DIR+"Giallo.png");
	
	Window          		  iFather;
	Component iSourceComponent = null;
	
	String iSessionID = null;

	String iTipo = null;
	String iParametro = null;
	String iCodice = null;
	String iDescrizione = null;
	
	Element iPopupElementFromXML = null;
	Document iDocument = null;
	
	String  iExec = null;
	String  iIcona = null;
	String[] iArrayValori = null;
	
	JMenu iCartMenu = null;
	
	/**
	 * Holds the listeners that are fed by notifyToAllGuiListener and notifyFunctionPreviewText. No
	 * duplicate check is made, so a listener added twice is called twice.
	 */
	protected Vector iGuiListenersList = new Vector();

	/**
	  * Menu di sistema sull'oggetto.
	  */
	public UIPopupMenu(Window aFather, GuiEventListener aGuiEventListener, Component aSourceComponent, String aSessionID, Oggetto aOggetto, String aDescrizione, String aIcona, String aExec, String aFontStyle, String[] aArrayValori) {
		super();
		 
		iFather 	 = aFather;
		iSourceComponent = aSourceComponent;
		if (aGuiEventListener != null) {
			addGuiListener(aGuiEventListener);
		}
		
		iSessionID = aSessionID;
		iIcona = aIcona;
		
		iExec 		 	= aExec;
		iArrayValori 	= aArrayValori;
		
		// With a null object nothing is built and the popup stays empty. Only the listener is
		// registered.
		if (aOggetto != null) {
			iTipo 		 = aOggetto.getTipo();
			iParametro 	 = aOggetto.getParametro();
			iCodice 	 = aOggetto.getCodice();
			
			// A non-empty explicit description wins; otherwise the object's own description is
			// used.
			if (StringUtility.isEmptyString(aDescrizione)) {
				iDescrizione = aOggetto.getDescrizione();
			}
			else{
				iDescrizione = aDescrizione;
			}
		
			UIXmlService vXmlService = null;

			vXmlService = new UIXmlService();
			vXmlService.setTipoMessaggio("JS");
			vXmlService.setMessaggio("FUN");
			vXmlService.setProgramma("TRE");	
			vXmlService.setFunzione("*FUN");
			vXmlService.setMetodo("");
			vXmlService.setTipo1(iTipo);
			vXmlService.setParametro1(iParametro);
			vXmlService.setCodice1(iCodice);
			
			// requestXML returns the reply string, so building the popup waits for the server's
			// answer.
			String vXml = vXmlService.requestXML(MainGuiFrame.getCodiceConnessione(), iSessionID);
			iDocument = UIXmlUtilities.buildDocumentFromXmlString(vXml);
			
			// If the reply cannot be parsed, the popup keeps no entries at all, not even the cart
			// menu or the J1 entry.
			if (iDocument == null) {
				return;
			}
			
			// Called first so that its entry, when present, heads the popup. It relies on iTipo
			// and iParametro being set just above.
			addObjectSpecificMenuItem();
			
			// The cart menu is also kept in iCartMenu so that disableCartMenu can hide it later.
			JMenu vCartMenu = iCartMenu = UICart.buildCartMenu(aFather, iTipo, iParametro, iCodice, iDescrizione, iIcona, iExec, iArrayValori);
			
			if (vCartMenu != null) {
				add(vCartMenu);
			}
			
			Element vRoot = iDocument.getRootElement();
			// The server items are built into a scratch JMenu first, so that the separator after
			// the cart is added only if something was built. The items are moved into the popup
			// afterwards.
			JMenu vTmpMenu = new JMenu();
			
			// Without caller values a default array is made: slot 0 holds type and parameter
			// joined, slot 1 the cleaned code. For example, type "CL" with parameter "01" gives
			// "CL01". It is created before costruisciMenu so that every item built from this popup
			// shares it.
			if (iArrayValori == null) {
				 iArrayValori = new String[UIFunctionDecoder.MAX_INPUT_VALUE];
				 iArrayValori[0] = iTipo+iParametro;
				 iArrayValori[1] = UIFunInputStructure.cleanCodiceOggetto(iTipo, iParametro, iCodice);
			}
			
			costruisciMenu(vRoot, vTmpMenu);
			
			if (vCartMenu != null && vTmpMenu.getItemCount() > 0) {
				addSeparator();
			}
			
			Component[] vMenuItems = vTmpMenu.getMenuComponents();
			
			// getMenuComponents returns an array snapshot. Adding each item to the popup detaches
			// it from vTmpMenu without disturbing this loop.
			for (int i = 0; i < vMenuItems.length; i++) {
				add(vMenuItems[i]);
			}
			
			// A panel may add its own XML tree. It is appended after a separator and filtered
			// against this object by costruisciMenuDaXML.
			if (iSourceComponent != null && iSourceComponent instanceof AbstractModulePanel) {
				iPopupElementFromXML = ((AbstractModulePanel) iSourceComponent).getPopupElementFromXML();

				if (iPopupElementFromXML != null) {
					addSeparator();
					
					JMenu vXmlAddedMenu = new JMenu();
					costruisciMenuDaXML(iPopupElementFromXML, vXmlAddedMenu);
					
					Component[] vXmlMenuItems = vXmlAddedMenu.getMenuComponents();
					
					for (int j = 0; j < vXmlMenuItems.length; j++) {
						add(vXmlMenuItems[j]);
					}
				}
			}
		}
	}
	
	/**
	 * Same as the main constructor, with no description, icon, exec, font style or values. The
	 * description therefore comes from the object.
	 */
	public UIPopupMenu(Window aFather, GuiEventListener aGuiEventListener, Component aSourceComponent, String aSessionID, Oggetto aOggetto) {
		this(aFather, aGuiEventListener, aSourceComponent, aSessionID, aOggetto, null, null, null, null, null);
	}
	
	/**
	 * Same again without a source component, so no panel XML tree is added.
	 */
	public UIPopupMenu(Window aFather, GuiEventListener aGuiEventListener, String aSessionID, Oggetto aOggetto) {
		this(aFather, aGuiEventListener, null, aSessionID, aOggetto, null, null, null, null, null);
	}

	  /**
	   * Recursively copies a panel-supplied tree into aMenuItem, keeping only the Oggetto elements
	   * that apply to this object. An element that does not match is skipped together with its
	   * whole subtree.
	   */
	  private void costruisciMenuDaXML(Element aElm, JMenu aMenuItem) {
		    Element vRoot = aElm;
		    
		    for (Iterator vIter = vRoot.elementIterator("Oggetto"); vIter.hasNext();) {
		    	
		        Element vEl = (Element) vIter.next();
		        
		        String vTipoElement 	  = vEl.attributeValue("Tipo", "").trim();
		        String vParametroElement  = vEl.attributeValue("Parametro", "").trim();
		        String vCodiceElement 	  = vEl.attributeValue("Codice", "").trim();
		        String vDescrizione       = vEl.attributeValue("Testo", "");
		        String vExecString        = vEl.attributeValue("Exec", "");
		        String vLeaf              = vEl.attributeValue("Leaf");
		        String vFontStyle         = vEl.attributeValue("FontStyle");
		        boolean vIsExpansionDynamic = StringUtility.isNotEmpty(vExecString) && "No".equalsIgnoreCase(vLeaf);
		        
		        if (vTipoElement == null) 	  vTipoElement 		= "";
		        if (vParametroElement == null) vParametroElement 	= "";
				if (vCodiceElement == null) 	  vCodiceElement 	= "";
				
		        // Blank Parametro or Codice act as wildcards. For example, Tipo "CL" with both
		        // blank matches every CL object, and all three blank matches any object. Tipo
		        // compares exactly only in the full match and ignores case elsewhere. Codice
		        // ignores case, and Parametro is always compared exactly. A blank Tipo with a
		        // non-blank Parametro or Codice never matches.
		        if 	  (  (vTipoElement.equals(iTipo) 	 	     && vParametroElement.equals(iParametro) && vCodiceElement.equalsIgnoreCase(iCodice))
		        	|| (vTipoElement.equalsIgnoreCase(iTipo) && vParametroElement.equals("") 		     && vCodiceElement.equalsIgnoreCase(iCodice))
		        	|| (vTipoElement.equalsIgnoreCase(iTipo) && vParametroElement.equals(iParametro) && vCodiceElement.equals("")) 	
		        	|| (vTipoElement.equalsIgnoreCase(iTipo) && vParametroElement.equals("") 		     && vCodiceElement.equals("")) 	
		        	|| (vTipoElement.equalsIgnoreCase("") 	 && vParametroElement.equals("") 		     && vCodiceElement.equals(""))) {

		        	// A matching element with children becomes a submenu, and its children are
		        	// filtered the same way.
		        	if (UIXmlUtilities.countElementChild(vEl) > 0) {
			        	JMenu vSubitem = new JMenu(vDescrizione);
			            aMenuItem.add(vSubitem);
			            costruisciMenuDaXML(vEl, vSubitem);
		        	}
		        	else{
		        		// A plain leaf gets a tooltip from its Exec. Without an Exec it gets the
		        		// LAB.0086 message and is disabled.
		        		if (!vIsExpansionDynamic) {	 
		        			String vToolText = "";
		        			UIMenuItem vAddedSubitem = new UIMenuItem(getDescrizioneConFont(vDescrizione, vFontStyle));
		        				
	        				if (!StringUtility.isEmptyString(vExecString)) {
	        					vToolText = UIFunctionDecoder.getTooltipText(iTipo, iParametro, iCodice, vExecString, iArrayValori);
	        				}
	        				else{
	        					vToolText =  UIFunctionDecoder.getTooltipText(iTipo, iParametro, iCodice, LangManager.getMessage("LAB.0086"), null);
	        					vAddedSubitem.setEnabled(false);
	        				}
	        				
	        				// Only entries from the panel tree are set in italic; server-built
	        				// items keep the default font.
	        				vAddedSubitem.setFont(vAddedSubitem.getFont().deriveFont(Font.ITALIC));
	        				vAddedSubitem.addMouseListener(new UIXMLMenuItemMouseAdapter(this, vToolText));
		        			vAddedSubitem.addActionListener(buildPopupListener(iTipo, iParametro, iCodice, vDescrizione, "", vExecString));
		        			aMenuItem.add(vAddedSubitem);
		            	}
		        		else{
		        			// A Leaf="No" entry with an Exec becomes a lazily loaded submenu, with
		        			// this popup as its notifier and an empty icon.
		        			UIDynamicMenu vSubitem = new UIDynamicMenu(iFather, this, iTipo, iParametro, iCodice, vDescrizione, "", vExecString, iArrayValori);
		            		  		           			
		           			aMenuItem.add(vSubitem);
		           			vSubitem.addMouseListener(new UIDynamicMenuMouseAdapter());
		        		}
		            }
		           }
		        }
		    }

		/**
		 * Data una String genera il codice corrispondente al font desiderato (eg. da "B" trasforma in "<b>"
		 * Le possibili combinazioni sono "I", "B", "U", "BI", "BU", "IU", "BIU"
		 */
		private static String getDescrizioneConFont(String aDescrizione, String aFontStyle) {
			// The letters are searched anywhere in the style and are case-sensitive. Tags are
			// closed in reverse order so they stay nested. For example, "BU" with "Apri" gives
			// "<Html><b><u>Apri</u></b>". A lowercase "b" adds no tags but still gives the
			// "<Html>" prefix.
			if (StringUtility.isEmptyString(aFontStyle)) {
				return aDescrizione;
			}
			
			boolean vBoldStyle = aFontStyle.indexOf("B") >= 0;
			boolean vItalicStyle = aFontStyle.indexOf("I") >= 0;
			boolean vUnderlineStyle = aFontStyle.indexOf("U") >= 0;
			
			StringBuilder desc = new StringBuilder("<Html>");
			
			if (vBoldStyle) {
				desc.append("<b>");
			}
			
			if (vItalicStyle) {
				desc.append("<i>");
			}
			
			if (vUnderlineStyle) {
				desc.append("<u>");
			}
			
			desc.append(aDescrizione);
			
			if (vUnderlineStyle) {
				desc.append("</u>");
			}
			if (vItalicStyle) {
				desc.append("</i>");
			}
			if (vBoldStyle) {
				desc.append("</b>");
			}
			
			return desc.toString();
		}
		
		/**
		  * Aggiunge un listener.
		  * 
		  * @param aListener
		  */
		@Override
		public void addGuiListener(GuiEventListener aListener){
		    iGuiListenersList.addElement(aListener);
		}
		  
		/** Rimuove i GuiListener dalla lista */
		@Override
		public void removeGuiListeners() {
			// The old list is replaced with a new empty one instead of being cleared.
			iGuiListenersList = new Vector();
		}

		/** Notifica l'evento a tutti i GuiListener in lista */
		  @Override
		  public void notifyToAllGuiListener(GenericGuiEvent aEvt) {
		    // Listeners are called in the order they were added.
		    for(int i=0; i<iGuiListenersList.size(); i++){
		    	((GuiEventListener)iGuiListenersList.elementAt(i)).guiActionRequested(aEvt);
		    }
		  }

		  /** Notifica la stringa del testo esplicativo della funzione premuta */
		  @Override
		  public void notifyFunctionPreviewText(String aText) {
		    for(int i=0; i<iGuiListenersList.size(); i++){
		    	((GuiEventListener)iGuiListenersList.elementAt(i)).notifyFunctionPreviewText(aText);
		    }
		  }

	@Override
	public void returnedAnswerFromProgramCall(String aAnswer) {
		// The answer is only logged; nothing else is done with it.
		LogManager.logSYSOUT("UIPopupMenu  returnedAnswerFromProgramCall="+aAnswer);
		
	}

	private void costruisciMenu(Element aElement, JMenu aItem) {
		// The instance form passes this popup as notifier, together with its own window, object
		// and value array.
		costruisciMenu(iFather, this, aElement, aItem, iTipo, iParametro, iCodice, iArrayValori);
	}
	
	/**
	 * Shared by the popup's constructor and UIDynamicMenu.loadItem, with the same layout rules.
	 */
	public static void costruisciMenu(Window aFather, GuiEventNotifier aEvtNotifier, Element aElement, JMenu aItem, String aTipo, String aParametro, String aCodice, String[] aArrayValori) {
		List vElements = aElement.elements("Oggetto");
		
		for (int i = 0; i < vElements.size(); i++) {
			Element vElement   =  (Element) vElements.get(i);
		
			if (vElement.getName() != null && !vElement.getName().equalsIgnoreCase("Header")){
				int vNumChild = UIXmlUtilities.countElementChild(vElement);
				
				String vToolTipText = "";
				
				// An element with child elements becomes a submenu titled by its Testo and is
				// filled recursively.
				if (vNumChild > 0) {
			        JMenu vSubitem = new JMenu(vElement.attributeValue("Testo"));
					aItem.add(vSubitem);
					vSubitem.setIcon(buildPopupIcon(vElement));
					costruisciMenu(aFather, aEvtNotifier, vElement, vSubitem, aTipo, aParametro, aCodice, aArrayValori);
				}
				else{
					String vTesto   = vElement.attributeValue("Testo", "");
					String vIcona   = vElement.attributeValue("i", "");
					String vExecString = vElement.attributeValue("Exec", "");
					String vLeaf    = vElement.attributeValue("Leaf");
					String vFontStyle = vElement.attributeValue("FontStyle");
					
					// Only an entry with Leaf="No" and a non-empty Exec is loaded later. Any other
					// leaf is built right away.
					boolean vIsExpansionDynamic = StringUtility.isNotEmpty(vExecString) && "No".equalsIgnoreCase(vLeaf);

					if (!vIsExpansionDynamic) {
						
						// A leaf whose Codice is *SEP becomes a separator instead of a menu item.
						if ("*SEP".equalsIgnoreCase(vElement.attributeValue("Codice", ""))) {
							aItem.addSeparator();
						}
						else{
							UIMenuItem vSubitem = new UIMenuItem(getDescrizioneConFont(vTesto, vFontStyle));
							
							// The default array is assigned to the parameter. Later siblings and
							// recursive calls in this invocation share it, but the caller's own
							// reference stays unchanged. A submenu met before the first leaf gets
							// null and builds its own array.
							if (aArrayValori == null) {
								 aArrayValori = new String[UIFunctionDecoder.MAX_INPUT_VALUE];
								 aArrayValori[0] = aTipo + aParametro;
								 aArrayValori[1] = UIFunInputStructure.cleanCodiceOggetto(aTipo, aParametro, aCodice);
							}
			
							// Without an Exec the item is disabled, and its tooltip shows the
							// LAB.0086 message with no values.
							if (vExecString != null && !"".equalsIgnoreCase(vExecString)) {
								vToolTipText = UIFunctionDecoder.getTooltipText(aTipo, aParametro, aCodice, vExecString, aArrayValori);
							}
							else{
								vSubitem.setEnabled(false);
								vToolTipText = UIFunctionDecoder.getTooltipText(aTipo, aParametro, aCodice, LangManager.getMessage("LAB.0086"), null);
							}
							
							vSubitem.setIcon(buildPopupIcon(vElement));
							vSubitem.addMouseListener(new UIXMLMenuItemMouseAdapter(aEvtNotifier, vToolTipText));
							// The Icona attribute passed here is the raw i value, which may also
							// be a colour name or a type;parameter;code triple.
							vSubitem.addActionListener(buildPopupListener(aFather, aEvtNotifier, aTipo, aParametro, aCodice, vTesto, vIcona, vExecString, aArrayValori));
							aItem.add(vSubitem);
						}
					}
					else{
						if (aArrayValori == null) {
							 aArrayValori = new String[UIFunctionDecoder.MAX_INPUT_VALUE];
							 aArrayValori[0] = aTipo+aParametro;
							 aArrayValori[1] = UIFunInputStructure.cleanCodiceOggetto(aTipo, aParametro, aCodice);
						}
						
						UIDynamicMenu vSubitem = new UIDynamicMenu(aFather, aEvtNotifier, aTipo, aParametro, aCodice, vTesto, vIcona, vExecString, aArrayValori);
		           		
		           		if (vExecString == null || "".equalsIgnoreCase(vExecString)) {
		           			vSubitem.setEnabled(false);
		           		}
						
		           		vSubitem.setIcon(buildPopupIcon(vElement));
		           		vSubitem.addMouseListener(new UIDynamicMenuMouseAdapter());
		           		aItem.add(vSubitem);
					}
				}
			}
		}
	}

	/**
	 * Se presente l'attributo i restituisce l'icona corrisponente
	 */
	private static ImageIcon buildPopupIcon(Element vElement) {
		ImageIcon vResult = null;	
		// Attribute i holds one of five colour names (case-insensitive) or "tipo;parametro;codice"
		// for an object's image; any other value gives null. Empty fields stay empty,
		// so "A;;C" yields an empty parameter and code "C". Without i, the element's own object
		// supplies the image, but only when its Tipo is non-empty.
		String vIconOverride = vElement.attributeValue("i", "");
		
		if (!StringUtility.isEmptyString(vIconOverride)) {
			if ("Rosso".equalsIgnoreCase(vIconOverride)) {
				vResult = RED_ICON;
			}
			else if ("Blu".equalsIgnoreCase(vIconOverride)) {
				vResult = BLU_ICON;
			}
			else if ("Verde".equalsIgnoreCase(vIconOverride)) {
				vResult = GREEN_ICON;
			}
			else if ("Giallo".equalsIgnoreCase(vIconOverride)) {
				vResult = YELLOW_ICON;
			}
			else if ("Grigio".equalsIgnoreCase(vIconOverride)) {
				vResult = GREY_ICON;
			}
			else if (vIconOverride.indexOf(";") > -1){
				// Limit -1 keeps trailing empty fields, and fields after the third are ignored.
				// For example, "A;B" gives parameter "B" and an empty code.
				String[] vToken = vIconOverride.split(";", -1);
				String vTipoIcon = vToken[0];
				String vParametroIcon = vToken.length > 1 ? vToken[1] : "";
				String vCodiceIcon = vToken.length > 2 ? vToken[2] : "";
				vResult = (new Oggetto(vTipoIcon, vParametroIcon, vCodiceIcon, "")).getImmagineAsIcon();
			}
		}
		else{
			String vTipo = vElement.attributeValue("Tipo", "");
			String vParametro = vElement.attributeValue("Parametro", "");
			String vCodice = vElement.attributeValue("Codice", "");
			if (!StringUtility.isEmptyString(vTipo)) {
				vResult = (new Oggetto(vTipo, vParametro, vCodice, "")).getImmagineAsIcon();
			}
		}
		
		
		return vResult;
	}
	
	private UIPopupListener buildPopupListener(String aTipo, String aParametro, String aCodice, String aTesto, String aIcona, String aExecString) {
		return buildPopupListener(iFather, this, aTipo, aParametro, aCodice, aTesto, aIcona, aExecString, iArrayValori);
	}

	/**
	 * aExecString must not be null, since startsWith is called on it. The callers here pass
	 * attribute values that default to "". The test for "R" is case-sensitive.
	 */
	public static UIPopupListener buildPopupListener(Window iFather, GuiEventNotifier aEvtNotifier, String aTipo, String aParametro, String aCodice, String aTesto, String aIcona, String aExecString, String[] iArrayValori) {
		UIPopupListener vPopupListener = null;
		
		if (aExecString.startsWith("R")) {
			Object vSource = null;
			
			// For R calls the answer goes to the main frame's active panel when that panel is a
			// UIProgramCallListener. In every other case it goes to the notifier.
			if (iFather instanceof MainGuiFrame) {
				if (((MainGuiFrame)iFather).getActivePanel() instanceof UIProgramCallListener) {
					vSource = ((MainGuiFrame)iFather).getActivePanel();
				}
				else{
					vSource = aEvtNotifier;
				}
			}
			else{
				vSource = aEvtNotifier;
			}
			
			vPopupListener = new UIPopupListener(vSource, aEvtNotifier, aTipo, aParametro, aCodice, aTesto, aIcona, aExecString, iArrayValori, false, false);//avvio R
		}
		else{
			vPopupListener = new UIPopupListener(aEvtNotifier, aTipo, aParametro, aCodice, aTesto, aIcona, aExecString, iArrayValori);
		}
		
		// The window is set on both kinds of listener.
		vPopupListener.setFather(iFather);
		return vPopupListener;
	}


	/**
	  * Disabilita la visibilita' del menu del cart.
	  * 
	  */
	public void disableCartMenu() {
		// The cart menu is hidden, not removed, so any separator added after it stays in the
		// popup.
		if (iCartMenu != null) {
			iCartMenu.setVisible(false);
		}
	}
	
	/**
	 * Aggiunge la voce di menu condizionale per ogetto.
	 * 
	 */
	public void addObjectSpecificMenuItem() {
		// Needs iTipo and iParametro to be non-null, and only the constructor path with an object
		// sets them. Each call adds another entry. For type J1, parameter PATHDIR and code "x",
		// the Exec becomes "F(OPN;PATH;) 1(J1;PATHDIR;x)".
		if (iTipo.equalsIgnoreCase("J1") && (iParametro.equalsIgnoreCase("PATHFILE") || iParametro.equalsIgnoreCase("PATHDIR") || iParametro.equalsIgnoreCase("PCCMD"))) {
			String vTxt = "";
			
			if (iParametro.equalsIgnoreCase("PATHFILE")) {
				vTxt = LangManager.getMessage("LAB.0215");
			}
			else if (iParametro.equalsIgnoreCase("PATHDIR")) {
				vTxt = LangManager.getMessage("LAB.0216");
			}
			else if (iParametro.equalsIgnoreCase("PCCMD")) {
				vTxt = LangManager.getMessage("LAB.0217");
			}
			
			UIMenuItem vApriSubitem = new UIMenuItem(vTxt);
			
			Font vFont = vApriSubitem.getFont();
			vFont = new Font(vFont.getName(), Font.BOLD, vFont.getSize());
			vApriSubitem.setFont(vFont);
			vApriSubitem.setIcon(new ImageIcon((ICONS_DIR+"cond_1.gif")));
			
			String vExecString = "F(OPN;PATH;) 1(" + iTipo + ";" + iParametro + ";" + iCodice + ")";
			// A new empty value array is used here instead of iArrayValori.
			String vToolText =  UIFunctionDecoder.getTooltipText(iTipo, iParametro, iCodice, vExecString, new String[UIFunctionDecoder.MAX_INPUT_VALUE]);
			vApriSubitem.addMouseListener(new UIXMLMenuItemMouseAdapter(this, vToolText));
			vApriSubitem.addActionListener(new UIPopupListener(this, iTipo, iParametro, iCodice, iDescrizione, iIcona, vExecString, new String[UIFunctionDecoder.MAX_INPUT_VALUE]));
			add(vApriSubitem);
		}
		else if (iTipo.equalsIgnoreCase("J1") && iParametro.equalsIgnoreCase("FUN")) {
			// For J1 FUN objects the object's code itself is the Exec string used for the tooltip
			// and run by the entry.
			UIMenuItem vEseguiSubitem = new UIMenuItem(LangManager.getMessage("LAB.0214"));
			
			Font vFont = vEseguiSubitem.getFont();
			vFont = new Font(vFont.getName(), Font.BOLD, vFont.getSize());
			vEseguiSubitem.setFont(vFont);
			vEseguiSubitem.setIcon(new ImageIcon((ICONS_DIR+"cond_1.gif")));
			
			String vToolText =  UIFunctionDecoder.getTooltipText(iTipo, iParametro, iCodice, iCodice, new String[UIFunctionDecoder.MAX_INPUT_VALUE]);
			vEseguiSubitem.addMouseListener(new UIXMLMenuItemMouseAdapter(this, vToolText));
			vEseguiSubitem.addActionListener(new UIPopupListener(this, iTipo, iParametro, iCodice, iDescrizione, iIcona, iCodice, new String[UIFunctionDecoder.MAX_INPUT_VALUE]));
			add(vEseguiSubitem);
		}
	}
}
