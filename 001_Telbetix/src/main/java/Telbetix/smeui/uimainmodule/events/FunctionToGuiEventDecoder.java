package Telbetix.smeui.uimainmodule.events;

import org.dom4j.Document;
import org.dom4j.Element;

import Telbetix.smec_s.utility.LogManager;
import Telbetix.smec_s.utility.StringUtility;
import Telbetix.smeui.uimainmodule.MainGuiFrame;
import Telbetix.smeui.uimainmodule.UIFunInputStructure;
import Telbetix.smeui.uimainmodule.extmodules.UIExternalModule;
import Telbetix.smeui.uimainmodule.extmodules.UIExternalModulesManager;
import Telbetix.smeui.uiutilities.UIFunctionDecoder;
import Telbetix.smeui.uiutilities.UIXmlUtilities;

/**
 * Trasforma una funzione F(comp;servizio;metodo) ... nell'evento grafico che la esegue: la scelta
 * si fa sul componente (Programma della struttura).
 * <pre>
 * TRE TRA TRG  TreeEvent        EXB          GridEvent        FBK  FeedbackEvent
 * INT          InternalEvent    DOC          DocEvent         EDT  EditEvent
 * EDV          EditViewEvent    OPN          DocOpenEvent     DBM  DBMigrationEvent
 * GNT GND      GanttEvent       WDF          WorkflowEvent    SPC  SPCEvent
 * WEB WEL      InternalWebEvent G30          G30Event         CUB  CubeEvent
 * GRA GRP      GraphEvent       CHA          ChartEvent       WRI  WriteEvent
 * CLO          CloseEvent       SYS          SystemEvent      PGM  ProgramCallEvent
 * EMU          TelbeTixActionEvent  TLN      Telnet5250Event  MAP  MapEvent
 * SND          SendEvent        COM          CommEvent        EVT  EvtEvent
 * FRM PDF      PdfFormEvent     G53          G53Event         FLU  FlowEvent
 * REP...       ReportEvent (anche REP.INT.xxx)
 * </pre>
 * Ogni altro componente e' reso da un modulo esterno: quello dinamico che dichiara il componente,
 * altrimenti Smetray (ExternalEvent).
 */
public class FunctionToGuiEventDecoder {

	private final Object iSource;

	public FunctionToGuiEventDecoder(Object aSource) {
		iSource = aSource;
	}

	/** Evento della funzione in formato stringa; null se la stringa non e' una funzione. */
	public GenericGuiEvent getGuiEvent(String aFunction) {
		if (StringUtility.isEmptyString(aFunction) || !UIFunctionDecoder.isValidSyntaxFormat(aFunction)) {
			LogManager.logSYSOUT("FunctionToGuiEventDecoder: funzione non decodificabile: " + aFunction);
			return null;
		}
		return getGuiEvent(new UIFunctionDecoder(aFunction).getFunInput());
	}

	/** Evento della funzione con i 10 oggetti passati a parte (richieste ACTION dei moduli esterni). */
	public GenericGuiEvent getGuiEvent(String aFunction, String[] aObjects) {
		return getGuiEvent(aFunction, aObjects, null);
	}

	public GenericGuiEvent getGuiEvent(String aFunction, String[] aObjects, String aInput) {
		if (StringUtility.isEmptyString(aFunction)) {
			return null;
		}
		UIFunInputStructure vFunInput = new UIFunctionDecoder(aFunction, aObjects).getFunInput();
		if (vFunInput != null && aInput != null) {
			vFunInput.setInput(aInput);
		}
		return getGuiEvent(vFunInput);
	}

	/**
	 * Evento di un XML gia' letto: la funzione e' l'attributo Funzione del nodo Service (senza
	 * Service, quello della radice, come nelle griglie dei servizi interni) e il documento diventa
	 * l'XML statico dell'evento. Null senza funzione.
	 */
	public GenericGuiEvent getGuiEvent(Document aDoc) {
		if (aDoc == null) {
			return null;
		}
		Element vService = (Element) aDoc.selectSingleNode("//Service");
		String vFunzione = vService != null ? vService.attributeValue("Funzione") : UIXmlUtilities.getFunzioneFromLoocupXmlDocument(aDoc);
		GenericGuiEvent vEvt = getGuiEvent(vFunzione);
		if (vEvt != null) {
			vEvt.setStaticXML(aDoc);
		}
		return vEvt;
	}

	public GenericGuiEvent getGuiEvent(UIFunInputStructure aFunInput) {
		if (aFunInput == null) {
			return null;
		}
		String vComp = aFunInput.getProgramma() == null ? "" : aFunInput.getProgramma().trim().toUpperCase();
		if (vComp.length() == 0) {
			LogManager.logSYSOUT("FunctionToGuiEventDecoder: componente mancante in " + aFunInput.toString());
			return null;
		}
		Object vSrc = iSource;
		if (vComp.startsWith("REP")) {
			return new ReportEvent(vSrc, aFunInput, false, null);
		}
		switch (vComp) {
		case "TRE": case "TRA": case "TRG":
			return new TreeEvent(vSrc, aFunInput, false, null);
		case "EXB":
			return new GridEvent(vSrc, aFunInput, false, null);
		case "FBK":
			return new FeedbackEvent(vSrc, aFunInput, false, null);
		case "INT":
			return new InternalEvent(vSrc, aFunInput, false, null);
		case "DOC":
			return new DocEvent(vSrc, aFunInput, false, null);
		case "EDT":
			return new EditEvent(vSrc, aFunInput, false, null);
		case "EDV":
			return new EditViewEvent(vSrc, aFunInput, false, null);
		case "OPN":
			return new DocOpenEvent(vSrc, aFunInput, false, null);
		case "DBM":
			return new DBMigrationEvent(vSrc, aFunInput, false, null);
		case "GNT": case "GND":
			return new GanttEvent(vSrc, aFunInput, false, null);
		case "WDF":
			return new WorkflowEvent(vSrc, aFunInput, false, null);
		case "SPC":
			return new SPCEvent(vSrc, aFunInput, false, null);
		case "WEB": case "WEL":
			return new InternalWebEvent(vSrc, aFunInput, false, null);
		case "G30":
			return new G30Event(vSrc, aFunInput, false, null);
		case "CUB":
			return new CubeEvent(vSrc, aFunInput, false, null);
		case "GRA": case "GRP":
			return new GraphEvent(vSrc, aFunInput, false, null);
		case "CHA":
			return new ChartEvent(vSrc, aFunInput, false, null);
		case "WRI":
			return new WriteEvent(vSrc, aFunInput, false, null);
		case "CLO":
			return new CloseEvent(vSrc, aFunInput, false, null);
		case "SYS":
			return new SystemEvent(vSrc, aFunInput, false, null);
		case "PGM":
			return new ProgramCallEvent(vSrc, aFunInput, false, null);
		case "EMU":
			return new TelbeTixActionEvent(vSrc, aFunInput, false, null);
		case "TLN":
			return new Telnet5250Event(vSrc, aFunInput, false, null);
		case "MAP":
			return new MapEvent(vSrc, aFunInput, false, null);
		case "SND":
			return new SendEvent(vSrc, aFunInput, false, null);
		case "COM":
			return new CommEvent(vSrc, aFunInput, false, null);
		case "EVT":
			return new EvtEvent(vSrc, aFunInput, false, null);
		case "FRM": case "PDF":
			return new PdfFormEvent(vSrc, aFunInput, false, null);
		case "G53":
			return new G53Event(vSrc, aFunInput, false, null);
		case "FLU":
			return new FlowEvent(vSrc, aFunInput, false, null);
		default:
			UIExternalModule vModule = UIExternalModulesManager.getExternalModuleForComponent(vComp);
			int vPort = vModule != null ? vModule.getPort() : MainGuiFrame.SMETRAY_PORT;
			return new ExternalEvent(vSrc, aFunInput, false, null, vPort, true);
		}
	}
}
