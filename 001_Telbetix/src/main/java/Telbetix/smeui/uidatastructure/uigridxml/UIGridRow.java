package Telbetix.smeui.uidatastructure.uigridxml;

/**
 * Riga di una griglia: l'oggetto della riga (tipo, parametro, codice) e i valori delle colonne.
 */
public class UIGridRow {

	private String iTipo;
	private String iParametro;
	private String iCodice;
	private String[] iValues;

	public UIGridRow(String aTipo, String aParametro, String aCodice, String[] aValues) {
		iTipo = aTipo;
		iParametro = aParametro;
		iCodice = aCodice;
		iValues = aValues;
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

	public String[] getValues() {
		return iValues;
	}
}
