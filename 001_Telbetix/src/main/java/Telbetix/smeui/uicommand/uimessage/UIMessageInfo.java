package Telbetix.smeui.uicommand.uimessage;

import java.awt.Frame;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * A client-side information message: shown with UIMessageShower and kept as a Messaggi group
 * (for the message administrator).
 */
public class UIMessageInfo extends UIMessageObject
{
  public UIMessageInfo(int aLivello, Object aSource, String aTesto, String aTestoCompleto)
  {
    iLivello = aLivello;
    iTesto = aTesto;
    iTestoCompleto = aTestoCompleto;
    iTipo = "INFO";
  }

  public String showMessage(Frame aFrame)
  {
    return new UIMessageShower(aFrame).displaySingleMessage(getMessaggioElement());
  }

  /** A Messaggi group holding this message. */
  public Element getMessageAsXml()
  {
    Element vGroup = DocumentHelper.createElement("Messaggi");
    vGroup.add(getMessaggioElement());
    return vGroup;
  }
}
