/*
 * Holds tipo, parametro, codice and descrizione, and its constructor replaces each null argument
 * with "".
 */
package Telbetix.smec_s.datiBase;

/**
 * Oggetto letto dal server: tipo, parametro, codice e descrizione.
 */
public class OggettoGenerico implements OggettoTelbeTix {

	protected String iTipo;
	protected String iParametro;
	protected String iCodice;
	protected String iDescrizione;

	public OggettoGenerico(String aTipo, String aParametro, String aCodice, String aDescrizione) {
		iTipo = aTipo == null ? "" : aTipo;
		iParametro = aParametro == null ? "" : aParametro;
		iCodice = aCodice == null ? "" : aCodice;
		iDescrizione = aDescrizione == null ? "" : aDescrizione;
	}

	public String getTipo() {
		return iTipo;
	}

	public String getParametro() {
		return iParametro;
	}

	public String getCodice() {
		return iCodice;
	}

	public String getDescrizione() {
		return iDescrizione;
	}

	/**
	 * The description is left out: ("IU", "P", "A", "x") prints "IU;P;A".
	 */
	public String toString() {
		return iTipo + ";" + iParametro + ";" + iCodice;
	}
}
