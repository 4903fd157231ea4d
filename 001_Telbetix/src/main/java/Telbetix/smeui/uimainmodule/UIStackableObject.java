package Telbetix.smeui.uimainmodule;

import org.dom4j.Document;

import Telbetix.smeui.uimainmodule.events.GenericGuiEvent;

/**
 * Oggetto che sta nella pila dei moduli aperti di una finestra (un pannello o una richiesta a un
 * modulo esterno). getObjectType() restituisce "ABSTRACT_MODULE_PANEL" o "EXTERNAL_REQUEST".
 */
public interface UIStackableObject {

	String getStackCode();

	void setStackCode(String aStackCode);

	String getObjectType();

	Document getXMLDocument();

	GenericGuiEvent getGuiEvent();

	UIFunInputStructure getFunInputStructure();
}
