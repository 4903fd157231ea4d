package Telbetix.smeui.uiutilities.database.export.exceptions;

/**
 * Errore della scrittura di una griglia su database: il messaggio e' l'XML di risposta con i messaggi.
 */
public class DBCreatorException extends Exception {

    private static final long serialVersionUID = 1L;

    public DBCreatorException(String aMessage) {
        super(aMessage);
    }
}
