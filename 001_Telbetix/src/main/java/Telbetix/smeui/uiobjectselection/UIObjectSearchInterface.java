package Telbetix.smeui.uiobjectselection;

import Telbetix.smec_s.businnesObj.oggetti.Oggetto;

/**
 * A search of an object (type, parameter, code) that an object field opens.
 */
public interface UIObjectSearchInterface {
	void doSearch();

	Oggetto getSelectedObject();

	void setTipo(String aTipo);

	void setParametro(String aParametro);

	void setCodice(String aCodice);
}
