package Telbetix.smec_s.datiBase;

/**
 * Oggetto applicativo identificato da tipo, parametro e codice.
 */
public interface OggettoTelbeTix {

	String getTipo();

	String getParametro();

	String getCodice();
}
