package Telbetix.smeui.uicommand.uimessage;

import java.util.ArrayList;
import java.util.List;

import org.dom4j.Element;

/**
 * A single message (server or client side) with its answer options.
 */
public class LoocupMessage extends UIMessageObject
{
  private List<LoocupMessageOption> iOptions = new ArrayList<LoocupMessageOption>();

  public LoocupMessage()
  {
  }

  public LoocupMessage(Object aSource, String aTesto, String aTestoCompleto, int aLivello, String aTipo, List<LoocupMessageOption> aOptions)
  {
    iTesto = aTesto;
    iTestoCompleto = aTestoCompleto;
    iLivello = aLivello;
    iTipo = aTipo;
    if (aOptions != null) iOptions.addAll(aOptions);
  }

  /** Fills the message from a Messaggio element (its Opzioni/Opzione become the options). */
  public void setMessage(Element aMessaggio)
  {
    readMessaggio(aMessaggio);
    iOptions.clear();
    Element vOpzioni = aMessaggio.element("Opzioni");
    if (vOpzioni != null)
      for (Object vObj : vOpzioni.elements("Opzione"))
      {
        Element vOpt = (Element) vObj;
        iOptions.add(new LoocupMessageOption(vOpt.attributeValue("Codice", ""), vOpt.attributeValue("Nome", ""), vOpt.attributeValue("Funzione", "")));
      }
  }

  /** The Messaggio element, with Opzioni when there are options. */
  public Element getMessageAsXml()
  {
    Element vEl = getMessaggioElement();
    if (!iOptions.isEmpty())
    {
      Element vOpzioni = vEl.addElement("Opzioni");
      for (LoocupMessageOption vOpt : iOptions) vOpzioni.add(vOpt.getOptionAsXml());
    }
    return vEl;
  }

  public String toString()
  {
    return iTesto;
  }
}
