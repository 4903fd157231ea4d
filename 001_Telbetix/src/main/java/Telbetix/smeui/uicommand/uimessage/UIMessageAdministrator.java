package Telbetix.smeui.uicommand.uimessage;

import Telbetix.smec_s.utility.lang.LangManager;
import Telbetix.smeui.uidatastructure.uigridxml.UIGridColumn;
import Telbetix.smeui.uidatastructure.uigridxml.UIGridRow;
import Telbetix.smeui.uidatastructure.uigridxml.UIGridXmlObject;
import Telbetix.smeui.uiutilities.UIXmlUtilities;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.GregorianCalendar;
import java.util.Iterator;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 *Amministratore dei messaggi generati dai clienti MSGEN
 *
 * e.g )
 * <Root>
 *	<Messaggi>
 *		<Messaggio Testo="messaggio di avviso su PROD" Tipo="I_PROD_HTP">
 *			<Opzioni>
 *				<Opzione Nome="Funzione1" Funzione="SGAG"/>
 *				<Opzione Nome="Funzione2" Funzione="ANAG34"/>
 *			</Opzioni>
 *		</Messaggio>
 *	</Messaggi>
 *	<Opzioni>
 *		<Opzione Nome="Stabilimenti" Funzione="SGAG" tooltiptext="descrizione funzione" image=""/>
 *	</Opzioni>
 *</Root>
 *
 *
 */
public class UIMessageAdministrator {

	ArrayList                 iMessageGroupList  = new ArrayList();
	private String iLastXmlRocordingTime         = null;
	
 	/**
	 *Costruttore
	 */
	public UIMessageAdministrator() {
		this( DocumentHelper.createElement("Messaggi"), DocumentHelper.createElement("Opzioni") );
	}

	/**
	 *Costruttore. Passa i tag xml Messaggi e Opzioni del documento
	 *@param aXmlDoc DoucmentDOM4J
	 */
	public UIMessageAdministrator (Document aXmlDoc) {
		// A null document passes two nulls on, which the constructor ignores anyway.
		this( aXmlDoc != null ? aXmlDoc.getRootElement().element("Messaggi") : null , aXmlDoc != null ? aXmlDoc.getRootElement().element("Opzioni") : null );
	}

	/**
	 *Costruttore. Gli elementi ricevuti non vengono utilizzati
	 *@param aMessagesElement
	 *@param aOptionsElement
	 */
	public UIMessageAdministrator (Element aMessagesElement, Element aOptionsElement) {
	}

	/**
	 *Restituisce la strina dell'ultima registrazione su xml del gruppo di messaggi
	 * 
	 *@return iLastXmlRocordingTime
	 */
	public String getLastMessageRecordingTime( ) {
		return iLastXmlRocordingTime;
	}

	/**
	 *Restituisce uno specifico messaggio a partire dall'indice del gruppo dei messaggi con messaggi Opzioni
	 *
	 * @param aGroupIndex
	 * @param aIndex
	 * @return vRetEl
	 */
	public Element getMessage(int aGroupIndex, int aIndex) {
		Element vRetEl = null;
		// An out-of-range aGroupIndex throws an exception from ArrayList.get. Stored groups are
		// never null, because addMessagesGroup refuses null.
		Element vGroupEl   = (Element)iMessageGroupList.get(aGroupIndex);
		if (vGroupEl != null) {
			vRetEl = (Element)vGroupEl.elements("Messaggio").get(aIndex);
		}
		return vRetEl;
	}

	/**
	 *Restituisce l'ultimo gruppo di messaggi registrati in questa classe
	 *@return vRet
	 */
	public Element getLastRecordedMessageGroup() {
		// This returns null until the first group has been added.
		return getMessageGroup(iLastXmlRocordingTime);
	}

	/**
	 *Restituisce uno specifico messaggio con messaggi Opzioni
	 *
	 * @param aGroupKey
	 * @param aIndex
	 * @return vRetEl
	 */
	public Element getMessage(String aGroupKey, int aIndex) {
		Element vRetEl = null;
		for (int i=0; i < iMessageGroupList.size(); i++) {
			Element vMsgGroup = (Element)iMessageGroupList.get(i);
			if (vMsgGroup != null &&  aGroupKey != null && aGroupKey.equalsIgnoreCase(vMsgGroup.attributeValue("Time")) ) {
				// If aIndex is out of range, List.get throws an exception instead of returning
				// null. A matching group with no Messaggio children cannot be stored, because
				// addMessagesGroup rejects it.
				vRetEl = (Element)vMsgGroup.elements("Messaggio").get(aIndex);
				break;
			}
		}
		return vRetEl;
	}
	
	/**
	 *Restituisce un specifico gruppo di messaggi con messaggi Opzioni
	 *
	 * @param aGroupKey
	 * @return vRetEl
	 */
	public Element getMessageGroup(String aGroupKey) {
		Element vRetEl = null;
		for (int i=0; i < iMessageGroupList.size(); i++) {
			Element vMsgGroup = (Element)iMessageGroupList.get(i);
			if (vMsgGroup != null &&   aGroupKey != null &&  aGroupKey.equalsIgnoreCase(vMsgGroup.attributeValue("Time")) ) {
				vRetEl = vMsgGroup;
				break;
			}
		}
		return vRetEl;
	}

	/**
	 * Restituisce il un elemento Messaggio di UIMessageAdministrator a partire dalla chiave [aKey]
	 *
	 * @param aGroupKey
	 * @param aKey
	 * @return
	 */
	public Element getMessage(String aGroupKey, String aKey) {
		Element vRetEl = null;
		for (int i=0; i < iMessageGroupList.size(); i++) {
			Element vMsgGroup = (Element)iMessageGroupList.get(i);
			if (vMsgGroup != null && aGroupKey != null &&  aGroupKey.equalsIgnoreCase(vMsgGroup.attributeValue("Time")) ) {
				// cerca il Messaggio con attributo Testo uguale alla chiave
				for (Iterator iter = vMsgGroup.elementIterator("Messaggio"); iter.hasNext(); ) {
					Element vMsg = (Element) iter.next();
					// The message key is compared case-sensitively to Testo, while the group key
					// ignores case. Only the first group with a matching Time is searched.
					if (aKey != null && aKey.equals(vMsg.attributeValue("Testo"))) {
						vRetEl = vMsg;
						break;
					}
				}
				break;
			}
		}
		return vRetEl;
	}

	/**
	 * Aggiunge un gruppo di messaggi a partire dall'elemento messaggio <Messaggi> di tipo MSGEN
	 *
	 * @param aMessages
	 * @return vRet
	 */
	public boolean addMessagesGroup( Element aMessages ) {
		return addMessagesGroup(aMessages, null);
	}

	/**
	 * Aggiunge un gruppo di messaggi a partire dall'elemento messaggio <Messaggi> di tipo MSGEN
	 *
	 * @param aMessages
	 * @param aFlowID
	 * @return vRet
	 */
	public boolean addMessagesGroup( Element aMessages, String aFlowID ) {

		boolean vRet = false;
		
		if (aMessages == null) {
			return false;
		}
		// A group with no Messaggio child is rejected before anything changes, so the list never
		// holds an empty group and the last time stays the same.
		if ( aMessages.elements("Messaggio").size() < 1 )
		{
			return false;
		}
		
		if (iMessageGroupList == null) {
			iMessageGroupList  = new ArrayList();
		}
		
		String vTime = GregorianCalendar.getInstance().getTime().toString();
		String vBaseTime = vTime;
		int vCount = 1;
		while (getMessageGroup(vTime) != null) {
			vTime = vBaseTime + " (" + (++vCount) + ")";
		}
		// The group element itself is stored, not a copy, and it gets a Time attribute added to
		// it. Time comes from Date.toString() and has only one-second resolution, so a group
		// added in the same second as an existing one gets a numbered suffix to keep its key
		// unique.
		vRet = iMessageGroupList.add( aMessages.addAttribute("Time", vTime) );
		if (vRet) {
			// The last recording time moves only when the group was actually added. It is the key
			// that getLastRecordedMessageGroup looks up.
			iLastXmlRocordingTime = vTime;
		}
		return vRet;
	}
	

	/**
	 *Restituisce un documento XML contenente la tabella dei messaggi ricevuti dal cliente
	 *
	 * @param aKeyArr
	 * @param aKeyGroup
	 * @param aKeyMessage
	 * @return
	 */
	public Document getMessagesInfo(String aKeyArr[], String aKeyGroup, String aKeyMessage) {
		return getMessagesInfo(null, aKeyArr, aKeyGroup, aKeyMessage );
	}

	/**
	 *Restituisce un documento XML contenente la tabella dei messaggi ricevuti dal cliente.
	 *Se [aKeyGroup] e' vuoto viene considerato solo il primo gruppo presente
	 *
	 * @param aFunzione
	 * @param aKeyArr
	 * @param aKeyGroup
	 * @param aKeyMessage
	 * @return vRetDoc
	 */
	public Document getMessagesInfo(String aFunzione, String aKeyArr[], String aKeyGroup, String aKeyMessage) {
		
		Document	  vRetDoc     = null;
		UIGridColumn  vColumns[]  = {new UIGridColumn( "Testo", LangManager.getMsgDef("MSG.0570","Testo"), "Testo", "198", "O", "**", "", "" )
									,new UIGridColumn( "Testo Completo", LangManager.getMsgDef("MSG.0715","Testo Completo"), "Testo Completo", "30000", "O", "", "", "" )
									,new UIGridColumn( "Livello", LangManager.getMsgDef("MSG.0081","Livello"), "Livello", "2", "O", "**", "", "" )
									,new UIGridColumn( "Tipo", LangManager.getMsgDef("VAL.0001","Tipo"), "Tipo", "10", "O", "**", "", "" )
									,new UIGridColumn( "Risposta", LangManager.getMsgDef("MSG.0716","Risposta Utente"), "Risposta", "15", "O", "**", "", "" )
								    };
		UIGridXmlObject vTable = new UIGridXmlObject(vColumns);

		for (int i=0; i < iMessageGroupList.size(); i++)
		{
			Element vMsgGroupEl  = (Element)iMessageGroupList.get(i);
			if ( vMsgGroupEl != null ) {
				// A null or empty aKeyGroup accepts the first non-null group, and the method
				// returns right after that group. With a real key the scan continues, so rows from
				// every group with that Time go into one table. The document is rebuilt each time
				// and keeps all rows so far. If no group matches, the result is null.
				if (  vMsgGroupEl.attributeValue("Time").equalsIgnoreCase(aKeyGroup) || aKeyGroup == null || "".equalsIgnoreCase(aKeyGroup) ) {
					for (Iterator iter = vMsgGroupEl.elementIterator("Messaggio"); iter.hasNext(); )
					{
						Element element  = (Element)iter.next();
						String vKey      = element.attributeValue("Testo", "");
						// binarySearch only works if aKeyArr is sorted in ascending String order.
						// In an unsorted array, matching keys can be missed. A null array accepts
						// every message, and a message without Testo is matched under the empty
						// key.
						if ( aKeyArr == null ||  (Arrays.binarySearch(aKeyArr, vKey) > -1) ) {
							String[]  vValues = new String[] {
									vKey
									,element.attributeValue("TestoCompleto", "")
									,element.attributeValue("Livello", "")
									,element.attributeValue("Tipo", "")
									,element.attributeValue("RispostaUtente", "")
									};
							vTable.addRow(new UIGridRow("**","","",vValues));
						}
					}
					if ( aKeyGroup == null || "".equalsIgnoreCase(aKeyGroup) ) {
						vRetDoc = UIXmlUtilities.buildDocumentFromXmlString( vTable.getXml("", aFunzione, "Matrice", "Messaggi", "JA_00_13") );
						return vRetDoc;
					}
					else
					{
						vRetDoc = UIXmlUtilities.buildDocumentFromXmlString( vTable.getXml("", aFunzione, "Matrice", "Messaggi", "JA_00_13") );
					}
				}
			}
		}
		return vRetDoc;
	}

	/**
	 *Restituisce un documento XML contenente la lista delle opzioni dei gruppi di messaggi ricevuti dal cliente
	 *
	 * @param aKeyArr
	 * @param aKeyGroup
	 * @return vTable.getXmlDocument()
	 */
	public Document getMessagesOptions(String aKeyArr[], String aKeyGroup ) {

		UIGridColumn[] vColumns  =  {new UIGridColumn( "Nome", LangManager.getMsgDef("LAB.0046","Nome"), "Nome", "100", "O", "**", "", "" )
		                            ,new UIGridColumn( "Funzione", LangManager.getMsgDef("VAL.0004","Funzione"), "Funzione", "100", "O", "**", "", "" )
								    };
		UIGridXmlObject vTable   =  new UIGridXmlObject(vColumns);
		
		for (int i=0; i < iMessageGroupList.size(); i++)
		{
			Element vMsgGroupEl  = (Element)iMessageGroupList.get(i);
			if ( vMsgGroupEl != null ) {
				if (  vMsgGroupEl.attributeValue("Time").equalsIgnoreCase(aKeyGroup) || aKeyGroup == null || "".equalsIgnoreCase(aKeyGroup) ) {
					// These are the group-level Opzioni, not the ones inside each Messaggio. A
					// null or empty key gathers options from all groups, because this method has
					// no early return.
					Element vOptionsElement = vMsgGroupEl.element("Opzioni");
					if ( vOptionsElement != null ) {
						ArrayList vOptionsList  = new ArrayList(vOptionsElement.elements("Opzione"));
						for (int j=0; j < vOptionsList.size(); j++)
						{
							Element vSingleOptionEl  = (Element)vOptionsList.get(j);
							String  vTesto  = vSingleOptionEl.attributeValue("Nome", "");
							String  vExec   = vSingleOptionEl.attributeValue("Funzione", "");
							String[] vValues = {vTesto, vExec};
							vTable.addRow(  new UIGridRow("**","","",vValues) );
						}
					}
				}
			}
		}
		return vTable.getXmlDocument();
	}
	

	/**
	 * Restituisce un documento XML con le opzioni del messaggio di indice [aIndex]
	 *
	 * @param aKeyArr 
	 * @param aKeyGroup
	 * @param aIndex
	 * @return vTable.getXmlDocument()
	 */
	public Document getSingleMessageOptions(String aKeyArr[], String aKeyGroup, int aIndex) {

		UIGridColumn[] vColumns  = {    new UIGridColumn( "Nome", LangManager.getMsgDef("LAB.0046","Nome"), "Nome", "100", "O", "**", "", "" )
										,new UIGridColumn( "Funzione", LangManager.getMsgDef("VAL.0004","Funzione"), "Funzione", "100", "O", "**", "", "" )
									};
		UIGridXmlObject vTable   = new UIGridXmlObject(vColumns);
		
		for (int i=0; i < iMessageGroupList.size(); i++)
		{
			Element vMsgGroupEl  = (Element)iMessageGroupList.get(i);
			if ( vMsgGroupEl != null ) {
				if (  vMsgGroupEl.attributeValue("Time").equalsIgnoreCase(aKeyGroup) || aKeyGroup == null || "".equalsIgnoreCase(aKeyGroup) ) {
					Element vSingleMsg  = getMessage(i, aIndex );
					if ( vSingleMsg != null ) {
						String vKey = vSingleMsg.attributeValue("Testo", "");
						if (vKey != null) {
							Element vOptionsElement = null;
							vOptionsElement = vSingleMsg.element("UIPopup"); //Messaggio/UIPopup
							// A UIPopup child takes priority. Its Oggetto entries fill the columns
							// from Codice and Exec, and Opzioni is read only when the message has
							// no UIPopup.
							if (vOptionsElement != null ) {
								vOptionsElement = vOptionsElement;  //Messagio/UIPopup
								if ( vOptionsElement != null ) {
									ArrayList vOptionsList = new ArrayList( vOptionsElement.elements("Oggetto") );//Messagio/UIPopup/Oggetto
									for (int j=0; j < vOptionsList.size(); j++)
									{
										Element vSingleOptionEl  = (Element)vOptionsList.get(j);
										String  vTesto  = vSingleOptionEl.attributeValue("Codice", "");
										String  vExec   = vSingleOptionEl.attributeValue("Exec", "");
										String[]  vValues = {vTesto, vExec};
										vTable.addRow(  new UIGridRow("**","","",vValues) );
									}
								}
							} else {
								vOptionsElement = vSingleMsg.element("Opzioni"); //Messaggio/Opzioni
								if (vOptionsElement != null) {
									ArrayList vOptionsList= new ArrayList(vOptionsElement.elements("Opzione")); //Messaggio/Opzioni/Opzione
									for (int j=0; j < vOptionsList.size(); j++)
									{
										Element vSingleOptionEl = (Element)vOptionsList.get(j);
										String  vTesto    = vSingleOptionEl.attributeValue("Nome", "");
										String  vExec     = vSingleOptionEl.attributeValue("Funzione", "");
										String[]   vValues = {vTesto, vExec};
										vTable.addRow(  new UIGridRow("**","","",vValues) );
									}
								}
							}
						}
					}
				}
			}
		}
		return vTable.getXmlDocument();
	}

	
	/**
	 * Restituisce un documento XML con le informazioni del messaggio di indice [aINdex]
	 * dell'UIMessageAdministrator [aKeyGroup]
	 *
	 * @param aKeyArr 
	 * @param aKeyGroup
	 * @param aIndex
	 * @return vRetDoc
	 */
	public Document getSingleMessageInfo(String aKeyArr[], String aKeyGroup, int aIndex) {

		Document	 vRetDoc    = null;
		UIGridColumn vColumns[] = {
				 new UIGridColumn( "Testo", LangManager.getMsgDef("MSG.0570","Testo"), "Testo", "100", "O", "**", "", "" )
				,new UIGridColumn( "Testo Completo", LangManager.getMsgDef("MSG.0715","Testo Completo"), "Testo Completo", "100", "O", "**", "", "" )
				,new UIGridColumn( "Livello", LangManager.getMsgDef("MSG.0081","Livello"), "Livello", "2", "O", "**", "", "" )
				,new UIGridColumn( "Tipo", LangManager.getMsgDef("VAL.0001","Tipo"), "Tipo", "10", "O", "**", "", "" )
				,new UIGridColumn( "Risposta", LangManager.getMsgDef("MSG.0716","Risposta Utente"), "Risposta", "15", "O", "**", "", "" )
		};
		UIGridXmlObject vTable   = new UIGridXmlObject(vColumns);

		for (int i=0; i < iMessageGroupList.size(); i++)
		{
			Element vMsgGroupEl  = (Element)iMessageGroupList.get(i);
	        if ( vMsgGroupEl != null ) {
	            if (  vMsgGroupEl.attributeValue("Time").equalsIgnoreCase(aKeyGroup) || aKeyGroup == null || "".equalsIgnoreCase(aKeyGroup) ) {
	            	Element vSingleMsg  = getMessage(i, aIndex );
	                if ( vSingleMsg != null ) {	                	
		                String  vKey = vSingleMsg.attributeValue("Testo", "");
		                if (vKey != null) {
    		                String[]  vValues = new String[] {
       	 		                vKey  
		 		                ,vSingleMsg.attributeValue("TestoCompleto", "")
		 		                ,vSingleMsg.attributeValue("Livello", "")
		 		                ,vSingleMsg.attributeValue("Tipo", "")
		 		                ,vSingleMsg.attributeValue("RispostaUtente", "")
		 		                };
		                	vTable.addRow(new UIGridRow("**","","",vValues));
						    // The method returns after the first matching message, so the table
						    // has at most one row.
						    vRetDoc = vTable.getXmlDocument();
						    return vRetDoc;
		   			    }
		    		}
	    		}
	        }
		}
		return vRetDoc;
	}
	

	/**
	 * Restituisce un documento xml con la tabella dei gruppi di messaggi
	 *
	 * @return vRetDoc
	 */
	public Document getMessagesList() {

		UIGridColumn vColumns[] = { new UIGridColumn( "Data", LangManager.getMsgDef("MSG.0571","Data"), "Data", "100", "O", "**", "", "" )
				,new UIGridColumn( "Risposta Utente", LangManager.getMsgDef("MSG.0716","Risposta Utente"), "Risposta Utente", "100", "O", "**", "", "" )};
		UIGridXmlObject vTable = new UIGridXmlObject(vColumns);

		// There is one row per group, in the order the groups were added. RispostaUtente is read
		// from the group element, not from its messages.
		for (int i=0; i < iMessageGroupList.size(); i++)
		{
			Element vEl  = (Element)iMessageGroupList.get(i);
            String[]  vValues = new String[] {
	                vEl.attributeValue("Time", "")
					,vEl.attributeValue("RispostaUtente", "")
            };
            vTable.addRow(new UIGridRow("**","","",vValues));
		}
		return vTable.getXmlDocument();
	}
}
