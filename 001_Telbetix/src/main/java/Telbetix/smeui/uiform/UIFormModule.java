package Telbetix.smeui.uiform;

import Telbetix.smeui.uimainmodule.MainGuiFrame;
import Telbetix.smeui.uimainmodule.UIFunInputStructure;
import Telbetix.smeui.uimainmodule.events.GenericGuiEvent;
import Telbetix.smeui.uimainmodule.events.GuiEventFinishedListener;
import Telbetix.smeui.uiutilities.UIXmlUtilities;

import java.util.ArrayList;

import javax.swing.JDialog;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

import org.dom4j.Document;

/**
 * Plain stand-in: replaces the form (FRM) module that lays out a document from its XML. It shows
 * the XML it was given in a plain dialog and tells the event's finish listeners it is done.
 */
public class UIFormModule {

    private final MainGuiFrame iMainFrame;
    private final UIFunInputStructure iFun;
    private final Document iXml;
    private GenericGuiEvent iEvent = null;

    public UIFormModule(MainGuiFrame aMainFrame, UIFunInputStructure aFun, String aSessionID, Document aXml) {
        iMainFrame = aMainFrame;
        iFun = aFun;
        iXml = aXml;
    }

    public static void initConfiguration() {
    }

    public void setGuiEvent(GenericGuiEvent aEvent) {
        iEvent = aEvent;
    }

    public void work() {
        JDialog vDialog = new JDialog(iMainFrame, "Modulo " + (iFun != null ? iFun.toString() : ""), false);
        JTextArea vText = new JTextArea(iXml != null ? iXml.asXML() : "");
        vText.setEditable(false);
        vDialog.getContentPane().add(new JScrollPane(vText));
        vDialog.setSize(600, 400);
        vDialog.setVisible(true);
        if (iEvent == null)
            return;
        String vResponse = UIXmlUtilities.buildNullResponse("Modulo", "", iFun);
        for (Object vListener : new ArrayList(iEvent.getGuiEventFinishedListenerList()))
            ((GuiEventFinishedListener) vListener).onFinishedGuiEvent(iEvent, vResponse);
    }
}
