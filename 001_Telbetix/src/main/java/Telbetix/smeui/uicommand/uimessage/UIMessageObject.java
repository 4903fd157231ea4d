package Telbetix.smeui.uicommand.uimessage;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * A Loocup message: text, complete text, level (0-99, >= 90 error) and type. As XML it is a
 * Messaggio element with the attributes Testo, TestoCompleto, Livello, Tipo.
 */
public abstract class UIMessageObject
{
  public enum TYPE {INFORMATION, QUESTION, CONFIRM}

  protected String iTesto = "";
  protected String iTestoCompleto = "";
  protected int iLivello = 0;
  protected String iTipo = "INFO";

  public String getTesto()
  {
    return iTesto;
  }

  public int getLivello()
  {
    return iLivello;
  }

  /** The message as a detached Messaggio element. */
  public Element getMessaggioElement()
  {
    Element vEl = DocumentHelper.createElement("Messaggio");
    vEl.addAttribute("Testo", iTesto == null ? "" : iTesto);
    vEl.addAttribute("TestoCompleto", iTestoCompleto == null ? "" : iTestoCompleto);
    vEl.addAttribute("Livello", "" + iLivello);
    vEl.addAttribute("Tipo", iTipo == null ? "" : iTipo);
    return vEl;
  }

  protected void readMessaggio(Element aMessaggio)
  {
    iTesto = aMessaggio.attributeValue("Testo", "");
    iTestoCompleto = aMessaggio.attributeValue("TestoCompleto", "");
    iTipo = aMessaggio.attributeValue("Tipo", "");
    try
    {
      iLivello = Integer.parseInt(aMessaggio.attributeValue("Livello", "0").trim());
    }
    catch (NumberFormatException exc)
    {
      iLivello = 0;
    }
  }
}
