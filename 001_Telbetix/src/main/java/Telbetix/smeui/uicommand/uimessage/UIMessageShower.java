package Telbetix.smeui.uicommand.uimessage;

import Telbetix.smec_s.utility.LogManager;
import Telbetix.smeui.uimainmodule.MainApplication;
import Telbetix.smeui.uimainmodule.MainGuiFrame;

import java.awt.Frame;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JOptionPane;

import org.dom4j.Element;

/**
 * Shows a Messaggio element in a modal dialog. The buttons are its options (Opzioni/Opzione
 * Nome/Funzione, or UIPopup/Oggetto Codice/Exec); without options an information message has OK
 * (*ENTER), a question or confirm also Annulla (*ANNULLA). The answer is the chosen function,
 * *EXIT when the dialog is closed; it is written in RispostaUtente. A chosen function that is not
 * a "*" code is run through the frame. Server, batch and service runs only log the message.
 */
public class UIMessageShower
{
  private Frame iFrame;

  public UIMessageShower(Frame aFrame)
  {
    iFrame = aFrame;
  }

  public String displaySingleMessage(Element aMessaggio)
  {
    if (aMessaggio == null) return null;
    String vTesto = aMessaggio.attributeValue("Testo", "");
    String vTestoCompleto = aMessaggio.attributeValue("TestoCompleto", "");
    String vTipo = aMessaggio.attributeValue("Tipo", "");
    int vLivello = 0;
    try
    {
      vLivello = Integer.parseInt(aMessaggio.attributeValue("Livello", "0").trim());
    }
    catch (NumberFormatException exc) { }

    List<String[]> vOptions = new ArrayList<String[]>();
    Element vOpzioni = aMessaggio.element("Opzioni");
    if (vOpzioni != null)
      for (Object vObj : vOpzioni.elements("Opzione"))
        vOptions.add(new String[] {((Element) vObj).attributeValue("Nome", ""), ((Element) vObj).attributeValue("Funzione", "")});
    Element vPopup = aMessaggio.element("UIPopup");
    if (vPopup != null)
      for (Object vObj : vPopup.elements("Oggetto"))
        vOptions.add(new String[] {((Element) vObj).attributeValue("Codice", ""), ((Element) vObj).attributeValue("Exec", "")});
    if (vOptions.isEmpty())
    {
      vOptions.add(new String[] {"OK", "*ENTER"});
      if (UIMessageObject.TYPE.QUESTION.name().equalsIgnoreCase(vTipo) || UIMessageObject.TYPE.CONFIRM.name().equalsIgnoreCase(vTipo))
        vOptions.add(new String[] {"Annulla", "*ANNULLA"});
    }

    if (MainApplication.isMessagesDisabled())
    {
      LogManager.log(LogManager.LOGGER.ALL, "Messaggio (" + vLivello + "): " + vTesto + " - " + vTestoCompleto);
      return null;
    }

    String[] vNames = new String[vOptions.size()];
    for (int vI = 0; vI < vNames.length; vI++) vNames[vI] = vOptions.get(vI)[0];
    String vText = vTesto;
    if (vTestoCompleto.length() > 0 && !vTestoCompleto.equals(vTesto))
      vText = "<html>" + vTesto + "<br><br><small>" + vTestoCompleto + "</small></html>";
    int vMsgType = vLivello >= 90 ? JOptionPane.ERROR_MESSAGE : vLivello >= 60 ? JOptionPane.WARNING_MESSAGE
                 : vOptions.size() > 1 ? JOptionPane.QUESTION_MESSAGE : JOptionPane.INFORMATION_MESSAGE;
    int vChoice = JOptionPane.showOptionDialog(iFrame, vText, "Loocup", JOptionPane.DEFAULT_OPTION, vMsgType, null, vNames, vNames[0]);
    String vAnswer = vChoice < 0 ? "*EXIT" : vOptions.get(vChoice)[1];
    aMessaggio.addAttribute("RispostaUtente", vAnswer);

    if (vAnswer != null && vAnswer.length() > 0 && !vAnswer.startsWith("*"))
    {
      MainGuiFrame vFrame = iFrame instanceof MainGuiFrame ? (MainGuiFrame) iFrame : MainGuiFrame.getFramePrincipale();
      if (vFrame != null) vFrame.guiActionRequested(vAnswer);
    }
    return vAnswer;
  }
}
