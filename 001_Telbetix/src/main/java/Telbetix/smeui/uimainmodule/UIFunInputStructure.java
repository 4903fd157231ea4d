/*
 * Holds a function as separate fields and converts it to and from its text form. Component,
 * service, method, messaggio and modo grafico are plain strings. The six objects live in three
 * parallel arrays, and every other named part sits in one table keyed by its upper-case name.
 * getFunInputStructure scans the text part by part and routes each part through setPart, while
 * toString writes the fields back out with the named parts in PARTS order. The plain setters turn
 * null into an empty string, but the table-backed setters remove the part instead.
 */
package Telbetix.smeui.uimainmodule;

import Telbetix.smec_s.businnesObj.oggetti.Oggetto;
import Telbetix.smec_s.utility.StringUtility;

import java.util.Hashtable;

/**
 * Struttura di una funzione: F(componente;servizio;metodo) 1(tipo;parametro;codice) ... 6(...)
 * P(parametri) INPUT(input) e le parti di setup (SS, G, SF), NOTIFY, WAIT, SRV, CLI, LSN (listener).
 * Messaggio e' il tipo di richiesta verso il server (FUN, MNU, WRI, CLO ...).
 */
public class UIFunInputStructure {

	/** Parti con nome riconosciute dopo F(...) e gli oggetti 1..6, nell'ordine di stampa */
	private static final String[] PARTS = { "P", "INPUT", "SS", "G", "SF", "NOTIFY", "WAIT", "SRV", "CLI", "DS", "LSN" };

	/**
	 * Defaults to "FUN". toString never writes it, so it is lost when the structure is printed and
	 * parsed again.
	 */
	private String iMessaggio = "FUN";
	private String iProgramma = "";
	private String iFunzione = "";
	private String iMetodo = "";
	/**
	 * Index i holds object i+1, and each array always has six entries, so a 1-based index outside
	 * 1..6 in the accessors throws ArrayIndexOutOfBoundsException.
	 */
	private String[] iTipo = { "", "", "", "", "", "" };
	private String[] iParametroOgg = { "", "", "", "", "", "" };
	private String[] iCodice = { "", "", "", "", "", "" };
	/**
	 * Holds every part other than F and 1..6. Names the parser meets that are not in PARTS are
	 * kept here but never printed.
	 */
	private Hashtable<String, String> iParts = new Hashtable<String, String>();
	/**
	 * Like iMessaggio, toString does not write it.
	 */
	private String iModoGrafico = "";

	public UIFunInputStructure() {
	}

	/**
	 * The arrays are cloned and the table is copied, so setting objects or parts on the new
	 * structure leaves aFun unchanged.
	 */
	public UIFunInputStructure(UIFunInputStructure aFun) {
		iMessaggio = aFun.iMessaggio;
		iProgramma = aFun.iProgramma;
		iFunzione = aFun.iFunzione;
		iMetodo = aFun.iMetodo;
		iTipo = aFun.iTipo.clone();
		iParametroOgg = aFun.iParametroOgg.clone();
		iCodice = aFun.iCodice.clone();
		iParts = new Hashtable<String, String>(aFun.iParts);
		iModoGrafico = aFun.iModoGrafico;
	}

	/**
	 * Messaggio, programma, funzione, metodo, i 6 oggetti (tipo, parametro, codice), parametro,
	 * input, modo grafico e setup.
	 */
	public UIFunInputStructure(String aMessaggio, String aProgramma, String aFunzione, String aMetodo, String aT1, String aP1,
			String aK1, String aT2, String aP2, String aK2, String aT3, String aP3, String aK3, String aT4, String aP4, String aK4,
			String aT5, String aP5, String aK5, String aT6, String aP6, String aK6, String aParametro, String aInput,
			String aModoGrafico, String aSetupSetup) {
		// Delegates to the full constructor with an empty graphic setup.
		this(aMessaggio, aProgramma, aFunzione, aMetodo, aT1, aP1, aK1, aT2, aP2, aK2, aT3, aP3, aK3, aT4, aP4, aK4, aT5, aP5,
				aK5, aT6, aP6, aK6, aParametro, aInput, aModoGrafico, aSetupSetup, "");
	}

	/**
	 * Come sopra, con in piu' il setup grafico.
	 */
	public UIFunInputStructure(String aMessaggio, String aProgramma, String aFunzione, String aMetodo, String aT1, String aP1,
			String aK1, String aT2, String aP2, String aK2, String aT3, String aP3, String aK3, String aT4, String aP4, String aK4,
			String aT5, String aP5, String aK5, String aT6, String aP6, String aK6, String aParametro, String aInput,
			String aModoGrafico, String aSetupSetup, String aSetupGrafico) {
		// For the plain fields, null arguments become empty strings. A null parameter, input or
		// setup leaves that part absent from the table.
		setMessaggio(aMessaggio);
		setCompServFunMetodo(aProgramma, aFunzione, aMetodo);
		setOggetto(1, aT1, aP1, aK1);
		setOggetto(2, aT2, aP2, aK2);
		setOggetto(3, aT3, aP3, aK3);
		setOggetto(4, aT4, aP4, aK4);
		setOggetto(5, aT5, aP5, aK5);
		setOggetto(6, aT6, aP6, aK6);
		setParametro(aParametro);
		setInput(aInput);
		setModoGrafico(aModoGrafico);
		setSetupSetup(aSetupSetup);
		setSetupGrafico(aSetupGrafico);
	}

	// ------------------------------------------------------------------ parse

	/**
	 * Decodifica il testo di una funzione; null se il testo non contiene F(...).
	 */
	public static UIFunInputStructure getFunInputStructure(String aFun) {
		if (aFun == null)
			return null;
		// Any text before the first "F(" is skipped, so a prefix such as "X F(A;B;C)" parses the
		// same as "F(A;B;C)".
		String vFun = aFun.trim();
		int vStart = vFun.indexOf("F(");
		if (vStart < 0)
			return null;
		UIFunInputStructure vResult = new UIFunInputStructure();
		int i = vStart;
		// Each pass reads a name up to the next '(', finds the bracket that closes it and stores
		// the value. For example, "F(A;B;C) 1(CN;;9) P(Q(1))" gives component A, service B, method
		// C, object 1 with tipo CN, empty parametro and codice 9, and P equal to "Q(1)", because
		// the inner ")" is matched by nesting.
		while (i < vFun.length()) {
			// nome della parte: lettere o cifre fino alla parentesi aperta
			int vOpen = vFun.indexOf('(', i);
			if (vOpen < 0)
				break;
			// All text between the previous part and '(' becomes the name, trimmed and
			// upper-cased, so "p(" and "P(" share one key.
			String vName = vFun.substring(i, vOpen).trim().toUpperCase();
			int vClose = "INPUT".equals(vName) ? closingOfInput(vFun, vOpen) : closing(vFun, vOpen);
			// When no bracket closes, vClose is the text length, so the value runs to the end and
			// the loop then stops.
			String vValue = vFun.substring(vOpen + 1, vClose);
			vResult.setPart(vName, vValue);
			i = vClose + 1;
			while (i < vFun.length() && vFun.charAt(i) == ' ')
				i++;
		}
		return vResult;
	}

	/** Parentesi che chiude quella in aOpen, tenendo conto delle parentesi annidate */
	private static int closing(String aText, int aOpen) {
		// Depth counting starts at the '(' found at aOpen. In "P(a(b)c)" with aOpen 1, the depth
		// goes 1, 2, 1, 0 and 7 is returned. If the bracket is never closed, the text length is
		// returned.
		int vDepth = 0;
		for (int i = aOpen; i < aText.length(); i++) {
			char c = aText.charAt(i);
			if (c == '(')
				vDepth++;
			else if (c == ')' && --vDepth == 0)
				return i;
		}
		return aText.length();
	}

	/** INPUT puo' contenere parentesi non bilanciate: arriva fino all'ultima parentesi chiusa */
	private static int closingOfInput(String aText, int aOpen) {
		// If the brackets do not balance, the value runs to the last ')' after aOpen, or to the
		// end when there is none. For example, "F(A;B;C) INPUT(x(y z)" gives an INPUT value of
		// "x(y z".
		int vBalanced = closing(aText, aOpen);
		int vLast = aText.lastIndexOf(')');
		if (vBalanced >= aText.length() || vLast < aOpen)
			return vLast > aOpen ? vLast : aText.length();
		// le parti dopo INPUT(...) bilanciato restano parti proprie
		return vBalanced;
	}

	/**
	 * A repeated name keeps its last value. Single digits outside 1..6, such as 0 or 7, fall
	 * through to the table as ordinary parts.
	 */
	private void setPart(String aName, String aValue) {
		if ("F".equals(aName)) {
			String[] vVals = splitObject(aValue);
			setCompServFunMetodo(vVals[0], vVals[1], vVals[2]);
		} else if (aName.length() == 1 && aName.charAt(0) >= '1' && aName.charAt(0) <= '6') {
			String[] vVals = splitObject(aValue);
			setOggetto(aName.charAt(0) - '0', vVals[0], vVals[1], vVals[2]);
		} else {
			iParts.put(aName, aValue);
		}
	}

	/** tipo;parametro;codice: il codice prende tutto il resto (anche altri ';' o parentesi) */
	private static String[] splitObject(String aValue) {
		// Only the first two ';' at bracket depth 0 split the value, and missing fields stay
		// empty. For example, "CN;COL(a;b);X;Y" gives "CN", "COL(a;b)" and "X;Y".
		String[] vResult = { "", "", "" };
		int vPos = 0;
		int vDepth = 0;
		int vIdx = 0;
		for (int i = 0; i < aValue.length() && vIdx < 2; i++) {
			char c = aValue.charAt(i);
			if (c == '(')
				vDepth++;
			else if (c == ')')
				vDepth--;
			else if (c == ';' && vDepth == 0) {
				vResult[vIdx++] = aValue.substring(vPos, i);
				vPos = i + 1;
			}
		}
		vResult[vIdx] = aValue.substring(vPos);
		return vResult;
	}

	/**
	 * Lista di variabili NOME(valore) separate da spazi, es. "Opn(Yes) CodCli(00000470)".
	 */
	public static Hashtable<String, String> buildParamVarsList(String aText) {
		// Names are trimmed, empty names are dropped and a repeated name keeps its last value. For
		// example, "A(1) B(x(y))" gives A=1 and B=x(y).
		Hashtable<String, String> vResult = new Hashtable<String, String>();
		if (aText == null)
			return vResult;
		int i = 0;
		while (i < aText.length()) {
			int vOpen = aText.indexOf('(', i);
			if (vOpen < 0)
				break;
			String vName = aText.substring(i, vOpen).trim();
			int vClose = closing(aText, vOpen);
			if (vName.length() > 0)
				vResult.put(vName, aText.substring(vOpen + 1, Math.min(vClose, aText.length())));
			i = vClose + 1;
		}
		return vResult;
	}

	// ------------------------------------------------------------------ print

	@Override
	public String toString() {
		return toString(false);
	}

	/**
	 * aComplete: scrive anche gli oggetti 1..3 e P vuoti (forma completa).
	 */
	public String toString(boolean aComplete) {
		StringBuilder b = new StringBuilder();
		// F(...) is always written, even when all three of its fields are empty.
		b.append("F(").append(iProgramma).append(';').append(iFunzione).append(';').append(iMetodo).append(')');
		for (int i = 0; i < 6; i++) {
			boolean vEmpty = iTipo[i].length() == 0 && iParametroOgg[i].length() == 0 && iCodice[i].length() == 0;
			// An object is written when any of its three fields is set. In complete form, objects
			// 1..3 are written even when empty, as in "1(;;)", while 4..6 are never forced.
			if (!vEmpty || (aComplete && i < 3))
				b.append(' ').append(i + 1).append('(').append(iTipo[i]).append(';').append(iParametroOgg[i]).append(';')
						.append(iCodice[i]).append(')');
		}
		for (int i = 0; i < PARTS.length; i++) {
			String vValue = iParts.get(PARTS[i]);
			// In complete form P is always written, and an absent P becomes "P()".
			if (StringUtility.isNotEmpty(vValue) || (aComplete && "P".equals(PARTS[i])))
				b.append(' ').append(PARTS[i]).append('(').append(vValue == null ? "" : vValue).append(')');
		}
		return b.toString();
	}

	/** Come toString(aComplete), tagliato ad aMaxLength caratteri */
	public String toString(boolean aComplete, int aMaxLength) {
		String vFun = toString(aComplete);
		// Truncation can cut inside a bracket, so the shortened text may not parse back to the
		// same structure.
		return vFun.length() > aMaxLength ? vFun.substring(0, aMaxLength) : vFun;
	}

	// ------------------------------------------------------------------ accessori

	private String part(String aName) {
		String vValue = iParts.get(aName);
		return vValue == null ? "" : vValue;
	}

	private void part(String aName, String aValue) {
		// A Hashtable does not accept null values, so null removes the part. part(aName) then
		// reads it back as an empty string.
		if (aValue == null)
			iParts.remove(aName);
		else
			iParts.put(aName, aValue);
	}

	private static String nn(String aValue) {
		return aValue == null ? "" : aValue;
	}

	public void setCompServFunMetodo(String aComponente, String aServizio, String aMetodo) {
		setProgramma(aComponente);
		setFunzione(aServizio);
		setMetodo(aMetodo);
	}

	public String getMessaggio() {
		return iMessaggio;
	}

	public void setMessaggio(String aValue) {
		iMessaggio = nn(aValue);
	}

	public String getProgramma() {
		return iProgramma;
	}

	public void setProgramma(String aValue) {
		iProgramma = nn(aValue);
	}

	public String getFunzione() {
		return iFunzione;
	}

	public void setFunzione(String aValue) {
		iFunzione = nn(aValue);
	}

	public String getMetodo() {
		return iMetodo;
	}

	public void setMetodo(String aValue) {
		iMetodo = nn(aValue);
	}

	public String getParametro() {
		return part("P");
	}

	public void setParametro(String aValue) {
		part("P", aValue);
	}

	public String getInput() {
		return part("INPUT");
	}

	public void setInput(String aValue) {
		part("INPUT", aValue);
	}

	public String getServer() {
		return part("SRV");
	}

	public void setServer(String aValue) {
		part("SRV", aValue);
	}

	public String getClient() {
		return part("CLI");
	}

	public void setClient(String aValue) {
		part("CLI", aValue);
	}

	public String getModoGrafico() {
		return iModoGrafico;
	}

	public void setModoGrafico(String aValue) {
		iModoGrafico = nn(aValue);
	}

	public String getSetupSetup() {
		return part("SS");
	}

	public void setSetupSetup(String aValue) {
		part("SS", aValue);
	}

	public String getSetupGrafico() {
		return part("G");
	}

	public void setSetupGrafico(String aValue) {
		part("G", aValue);
	}

	public boolean hasSetupGrafico() {
		// A setup made only of whitespace counts as absent.
		return getSetupGrafico().trim().length() > 0;
	}

	public String getSetupFunzione() {
		return part("SF");
	}

	public void setSetupFunzione(String aValue) {
		part("SF", aValue);
	}

	public boolean hasSetupFunzione() {
		// A setup made only of whitespace counts as absent.
		return getSetupFunzione().trim().length() > 0;
	}

	public String getNotify() {
		return part("NOTIFY");
	}

	public String getWaitParameter() {
		return part("WAIT");
	}

	public void setWaitParameter(String aValue) {
		part("WAIT", aValue);
	}

	/** Codice del listener esterno che ha generato la funzione */
	public void setListener(String aValue) {
		part("LSN", aValue);
	}

	public String getDescrizione() {
		return part("DS");
	}

	/** Campi ancora da compilare: oggetti o parametri con codice "?" */
	public boolean hasOpenFields() {
		// An object counts as open when its trimmed code is exactly "?". A parameter counts as
		// open when the parameter text contains "(?)", for example "K(?)".
		for (int i = 0; i < 6; i++)
			if ("?".equals(iCodice[i].trim()))
				return true;
		return getParametro().indexOf("(?)") >= 0;
	}

	public String getParamValue(String aName) {
		// Parses the parameter text again on each call and returns null when aName is not there.
		return buildParamVarsList(getParametro()).get(aName);
	}

	public String getParamValue(String aName, String aDefault) {
		String vValue = getParamValue(aName);
		return vValue == null ? aDefault : vValue;
	}

	public Hashtable<String, String> getParamVarList() {
		return buildParamVarsList(getParametro());
	}

	/** Sostituisce o aggiunge NOME(valore) nei parametri */
	public void setParamValue(String aName, String aValue) {
		// Rebuilds the parameter text in its original order, replacing the value of aName and
		// taking every other value from the parsed table. A name that is missing is appended at
		// the end. For example, "A(1) B(2)" with B set to 9 gives "A(1) B(9)", and with C set to 3
		// it gives "A(1) B(2) C(3)". Separators become single spaces.
		Hashtable<String, String> vVars = buildParamVarsList(getParametro());
		StringBuilder b = new StringBuilder();
		boolean vFound = false;
		String vPar = getParametro();
		int i = 0;
		while (i < vPar.length()) {
			int vOpen = vPar.indexOf('(', i);
			if (vOpen < 0)
				break;
			String vName = vPar.substring(i, vOpen).trim();
			int vClose = closing(vPar, vOpen);
			String vValue = vName.equals(aName) ? aValue : vVars.get(vName);
			vFound |= vName.equals(aName);
			b.append(b.length() > 0 ? " " : "").append(vName).append('(').append(vValue).append(')');
			i = vClose + 1;
		}
		if (!vFound)
			b.append(b.length() > 0 ? " " : "").append(aName).append('(').append(aValue).append(')');
		setParametro(b.toString());
	}

	// ------------------------------------------------------------------ oggetti

	public void setOggetto(int aIdx, String aTipo, String aParametro, String aCodice) {
		// aIdx is 1-based and valid only from 1 to 6.
		iTipo[aIdx - 1] = nn(aTipo);
		iParametroOgg[aIdx - 1] = nn(aParametro);
		iCodice[aIdx - 1] = nn(aCodice);
	}

	public void setOggetto(int aIdx, Oggetto aOggetto) {
		setOggetto(aIdx, aOggetto.getTipo(), aOggetto.getParametro(), aOggetto.getCodice());
	}

	public Oggetto getOggetto(int aIdx) {
		// Builds a new Oggetto from the stored strings on every call.
		return new Oggetto(iTipo[aIdx - 1], iParametroOgg[aIdx - 1], iCodice[aIdx - 1]);
	}

	/**
	 * Codice dell'oggetto senza spazi iniziali e finali (vuoto se null); tipo e parametro sono
	 * quelli dell'oggetto.
	 */
	public static String cleanCodiceOggetto(String aTipo, String aParametro, String aCodice) {
		// Only aCodice affects the result; aTipo and aParametro are not read.
		return aCodice == null ? "" : aCodice.trim();
	}

	/**
	 * These accessors use the same 1-based index rule as setOggetto.
	 */
	public String getTipoOggetto(int aIdx) { return iTipo[aIdx - 1]; }
	public String getParametroOggetto(int aIdx) { return iParametroOgg[aIdx - 1]; }
	public String getCodiceOggetto(int aIdx) { return iCodice[aIdx - 1]; }
	public void setTipoOggetto(int aIdx, String aValue) { iTipo[aIdx - 1] = nn(aValue); }
	public void setParametroOggetto(int aIdx, String aValue) { iParametroOgg[aIdx - 1] = nn(aValue); }
	public void setCodiceOggetto(int aIdx, String aValue) { iCodice[aIdx - 1] = nn(aValue); }

	/**
	 * Fixed-index forms of the accessors above: the suffix n reads or writes array index n-1.
	 */
	public String getTipoOggetto1() { return iTipo[0]; }
	public String getTipoOggetto2() { return iTipo[1]; }
	public String getTipoOggetto3() { return iTipo[2]; }
	public String getTipoOggetto4() { return iTipo[3]; }
	public String getTipoOggetto5() { return iTipo[4]; }
	public String getTipoOggetto6() { return iTipo[5]; }
	public String getParametroOggetto1() { return iParametroOgg[0]; }
	public String getParametroOggetto2() { return iParametroOgg[1]; }
	public String getParametroOggetto3() { return iParametroOgg[2]; }
	public String getParametroOggetto4() { return iParametroOgg[3]; }
	public String getParametroOggetto5() { return iParametroOgg[4]; }
	public String getParametroOggetto6() { return iParametroOgg[5]; }
	public String getCodiceOggetto1() { return iCodice[0]; }
	public String getCodiceOggetto2() { return iCodice[1]; }
	public String getCodiceOggetto3() { return iCodice[2]; }
	public String getCodiceOggetto4() { return iCodice[3]; }
	public String getCodiceOggetto5() { return iCodice[4]; }
	public String getCodiceOggetto6() { return iCodice[5]; }
	public void setTipoOggetto1(String aValue) { iTipo[0] = nn(aValue); }
	public void setTipoOggetto2(String aValue) { iTipo[1] = nn(aValue); }
	public void setTipoOggetto3(String aValue) { iTipo[2] = nn(aValue); }
	public void setTipoOggetto4(String aValue) { iTipo[3] = nn(aValue); }
	public void setTipoOggetto5(String aValue) { iTipo[4] = nn(aValue); }
	public void setTipoOggetto6(String aValue) { iTipo[5] = nn(aValue); }
	public void setParametroOggetto1(String aValue) { iParametroOgg[0] = nn(aValue); }
	public void setParametroOggetto2(String aValue) { iParametroOgg[1] = nn(aValue); }
	public void setParametroOggetto3(String aValue) { iParametroOgg[2] = nn(aValue); }
	public void setParametroOggetto4(String aValue) { iParametroOgg[3] = nn(aValue); }
	public void setParametroOggetto5(String aValue) { iParametroOgg[4] = nn(aValue); }
	public void setParametroOggetto6(String aValue) { iParametroOgg[5] = nn(aValue); }
	public void setCodiceOggetto1(String aValue) { iCodice[0] = nn(aValue); }
	public void setCodiceOggetto2(String aValue) { iCodice[1] = nn(aValue); }
	public void setCodiceOggetto3(String aValue) { iCodice[2] = nn(aValue); }
	public void setCodiceOggetto4(String aValue) { iCodice[3] = nn(aValue); }
	public void setCodiceOggetto5(String aValue) { iCodice[4] = nn(aValue); }
	public void setCodiceOggetto6(String aValue) { iCodice[5] = nn(aValue); }
}
