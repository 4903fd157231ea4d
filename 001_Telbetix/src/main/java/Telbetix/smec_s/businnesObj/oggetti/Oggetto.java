package Telbetix.smec_s.businnesObj.oggetti;

import javax.swing.ImageIcon;

import Telbetix.smec_s.datiBase.OggettoGenerico;
import Telbetix.smec_s.utility.TelbetixIconUtility;

/**
 * Oggetto (tipo, parametro, codice, testo) scambiato con i servizi e mostrato nell'interfaccia.
 */
public class Oggetto extends OggettoGenerico {

	public Oggetto(String aTipo, String aParametro, String aCodice) {
		this(aTipo, aParametro, aCodice, "");
	}

	public Oggetto(String aTipo, String aParametro, String aCodice, String aTesto) {
		super(aTipo, aParametro, aCodice, aTesto);
	}

	public String getTesto() {
		return getDescrizione();
	}

	/** Icona dell'oggetto (cercata per tipo, parametro e codice), o null */
	public ImageIcon getImmagineAsIcon() {
		return TelbetixIconUtility.getIcon(iTipo, iParametro, iCodice, "");
	}
}
