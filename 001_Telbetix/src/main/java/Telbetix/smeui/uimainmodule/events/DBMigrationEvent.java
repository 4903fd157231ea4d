/*
 * Marks a GUI event as a database migration request. All constructor arguments go unchanged to
 * GenericGuiEvent, and the type is always "DBMIGRATION_EVENT".
 */
package Telbetix.smeui.uimainmodule.events;

import org.dom4j.Document;

import Telbetix.smeui.uimainmodule.UIFunInputStructure;

/**
 * Migrazione dati tra database (UIDBMigrationModule).
 */
public class DBMigrationEvent extends GenericGuiEvent {

	private static final long serialVersionUID = 1L;

	public DBMigrationEvent(Object aSource, UIFunInputStructure aFunInput, boolean aPopupRequested, Document aStaticXML) {
		super(aSource, aFunInput, aPopupRequested, aStaticXML);
	}

	@Override
	public String getEventType() {
		return "DBMIGRATION_EVENT";
	}
}
