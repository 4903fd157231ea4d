package Telbetix.smeui.uicommand.uimessage;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * An answer option of a message: its code (e.g. *ENTER), the text shown (Nome) and the function
 * run when it is chosen (Funzione). As XML an Opzione element, child of Messaggio/Opzioni.
 */
public class LoocupMessageOption
{
  private String iCodice;
  private String iNome;
  private String iFunzione;

  public LoocupMessageOption(String aCodice, String aNome, String aFunzione)
  {
    iCodice = aCodice;
    iNome = aNome;
    iFunzione = aFunzione;
  }

  public String getFunzione()
  {
    return iFunzione;
  }

  public Element getOptionAsXml()
  {
    Element vEl = DocumentHelper.createElement("Opzione");
    vEl.addAttribute("Codice", iCodice == null ? "" : iCodice);
    vEl.addAttribute("Nome", iNome == null ? "" : iNome);
    vEl.addAttribute("Funzione", iFunzione == null ? "" : iFunzione);
    return vEl;
  }
}
