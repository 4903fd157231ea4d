package Telbetix.smeui.uiform;

import Telbetix.smeui.uimainmodule.MainGuiFrame;
import Telbetix.smeui.uimainmodule.events.GenericGuiEvent;

import java.io.File;

import org.dom4j.Document;
import org.dom4j.Element;

/**
 * Generatore di documenti (report, moduli): produce un file per un evento e ne notifica la fine.
 */
public interface UIGeneratorInterface extends Runnable {

    void setGuiEvent(GenericGuiEvent aEvent);

    File getOutputFile();

    boolean isOpenProduced();

    void setOpenProduced(boolean aFlag);

    Element manageSetup(MainGuiFrame aMainGuiFrame, Document aDocument);

    boolean isNewSetup();
}
