/*
 * Base event handed to GuiEventListener.guiActionRequested. Most of its state is filled through
 * setters after construction, so fields start as empty strings, false or null. The event never
 * calls its finished listeners itself; it only keeps the list for whoever runs it. Every subclass
 * overrides getEventType, and only a few add fields of their own.
 */
package Telbetix.smeui.uimainmodule.events;

import java.awt.Dimension;
import java.util.ArrayList;
import java.util.EventObject;

import org.dom4j.Document;

import Telbetix.smeui.uiflow.UIFlowManager;
import Telbetix.smeui.uimainmodule.UIFunInputStructure;

/**
 * Evento grafico generico: porta la funzione richiesta (UIFunInputStructure), l'eventuale XML
 * statico gia' letto, i dati dell'oggetto da cui nasce (tipo/parametro/codice/testo/icona) e la
 * lista di chi attende la fine dell'evento. Le sottoclassi dicono soltanto quale modulo lo
 * gestisce (vedi FunctionToGuiEventDecoder e MainGuiFrame.guiActionRequestedProc).
 */
public class GenericGuiEvent extends EventObject {

	private static final long serialVersionUID = 1L;

	/** Nodo (client/server) che ha richiesto l'evento: getSource() ne da' il codice. */
	public static class RequesterNode {
		private final String iSource;

		public RequesterNode(String aSource) {
			iSource = aSource;
		}

		public String getSource() {
			return iSource;
		}
	}

	/**
	 * Null for events built with the source-only constructor, such as ErrorEvent and UndoEvent.
	 */
	protected UIFunInputStructure iFunInput = null;
	/**
	 * Set at construction or later, for example by
	 * FunctionToGuiEventDecoder.getGuiEvent(Document). Null means no pre-read XML.
	 */
	private Document iStaticXML = null;
	private boolean iPopupRequested = false;
	private boolean iPreviewRequested = false;
	private boolean iModal = false;
	private Dimension iPopupFrameDimension = null;
	/**
	 * The originating object's data start as empty strings, not null, until a setter replaces
	 * them.
	 */
	private String iTipo = "";
	private String iParametro = "";
	private String iCodice = "";
	private String iTesto = "";
	private String iIcona = "";
	private String iRequesterCode = null;
	/**
	 * Holds either a normal result or, after setErrorState, the error message.
	 */
	private String iOriginatedResult = null;
	/**
	 * Non-null only after setErrorState; toString then appends it as ERR(...).
	 */
	private String iErrorState = null;
	private UIFlowManager iFlow = null;
	private RequesterNode iRequesterNode = null;
	/**
	 * Keeps insertion order without duplicates or nulls; ProgramCallEvent scans it from the end.
	 */
	private final ArrayList<GuiEventFinishedListener> iFinishedListeners = new ArrayList<GuiEventFinishedListener>();

	public GenericGuiEvent(Object aSource) {
		// EventObject throws IllegalArgumentException on a null source, so null is replaced by an
		// empty string.
		super(aSource == null ? "" : aSource);
	}

	public GenericGuiEvent(Object aSource, UIFunInputStructure aFunInput, boolean aPopupRequested, Document aStaticXML) {
		// Chains to the source constructor so that the null-source substitution applies here too.
		this(aSource);
		iFunInput = aFunInput;
		iPopupRequested = aPopupRequested;
		iStaticXML = aStaticXML;
	}

	/** Codice del tipo di evento (usato per escludere eventi dalla cronologia). */
	public String getEventType() {
		// Default code, replaced by each subclass's override.
		return "NULL_EVENT";
	}

	public UIFunInputStructure getFunInputStructure() {
		return iFunInput;
	}

	public void setFunInput(UIFunInputStructure aFunInput) {
		iFunInput = aFunInput;
	}

	public boolean hasStaticXML() {
		return iStaticXML != null;
	}

	public Document getXMLAsDocument() {
		return iStaticXML;
	}

	public String getXMLAsString() {
		// Serializes the document again on every call with dom4j asXML. Returns the empty string,
		// not null, when there is no XML.
		return iStaticXML != null ? iStaticXML.asXML() : "";
	}

	public void setStaticXML(Document aDoc) {
		iStaticXML = aDoc;
	}

	public boolean isPopupRequested() {
		return iPopupRequested;
	}

	public void setPopupRequested(boolean aPopupRequested) {
		iPopupRequested = aPopupRequested;
	}

	public Dimension getPopupFrameDimension() {
		return iPopupFrameDimension;
	}

	public boolean isPreviewRequested() {
		return iPreviewRequested;
	}

	public boolean getModal() {
		return iModal;
	}

	public String getTipo() {
		return iTipo;
	}

	public void setTipo(String aTipo) {
		iTipo = aTipo;
	}

	public String getParametro() {
		return iParametro;
	}

	public void setParametro(String aParametro) {
		iParametro = aParametro;
	}

	public String getCodice() {
		return iCodice;
	}

	public void setCodice(String aCodice) {
		iCodice = aCodice;
	}

	public String getTesto() {
		return iTesto;
	}

	public void setTesto(String aTesto) {
		iTesto = aTesto;
	}

	public String getIcona() {
		return iIcona;
	}

	public String getRequesterCode() {
		return iRequesterCode;
	}

	public void setRequesterCode(String aRequesterCode) {
		iRequesterCode = aRequesterCode;
	}

	public String getOriginatedResult() {
		return iOriginatedResult;
	}

	public void setOriginatedResult(String aResult) {
		iOriginatedResult = aResult;
	}

	/** Segna l'evento come terminato in errore: il messaggio diventa il risultato. */
	public void setErrorState(String aError) {
		iErrorState = aError;
		// Overwrites any earlier result, so afterwards getOriginatedResult returns the error text.
		// A null message clears both fields.
		iOriginatedResult = aError;
	}

	public void addGuiEventFinishedListener(GuiEventFinishedListener aListener) {
		// contains uses equals, so adding the same listener twice keeps a single entry.
		if (aListener != null && !iFinishedListeners.contains(aListener)) {
			iFinishedListeners.add(aListener);
		}
	}

	public ArrayList getGuiEventFinishedListenerList() {
		// Returns the internal list itself, raw-typed, so elements come back as Object and need a
		// cast, as ProgramCallEvent does.
		return iFinishedListeners;
	}

	public void setFlow(UIFlowManager aFlow) {
		iFlow = aFlow;
	}

	/** Identificativo del flusso che ha lanciato l'evento (null se non e' un passo di flusso). */
	public String getFlowID() {
		// Asks the UIFlowManager given to setFlow for its ID on every call.
		return iFlow != null ? iFlow.getFlowID1() : null;
	}

	public RequesterNode getRequesterNode() {
		return iRequesterNode;
	}

	public void setRequesterNode(String aSource) {
		// A null code clears the node instead of wrapping null.
		iRequesterNode = aSource != null ? new RequesterNode(aSource) : null;
	}

	@Override
	public String toString() {
		// Example: a TreeEvent whose input prints as S and whose error is E gives "TREE_EVENT S
		// ERR(E)". Without an input and an error, it gives "TREE_EVENT " with a trailing space.
		return getEventType() + " " + (iFunInput != null ? iFunInput.toString() : "")
				+ (iErrorState != null ? " ERR(" + iErrorState + ")" : "");
	}
}
