package Telbetix.smec_s.utility.autoclosingwindow;

/**
 * Finestra che si chiude da sola dopo un tempo di inattivita': riceve il testo dello stato
 * (tempo residuo) e la richiesta di chiusura.
 */
public interface AutoCloseInterface {

	void onAutoClose();

	void updateStatus(String aText);
}
