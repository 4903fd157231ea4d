package Telbetix.smeui.uicommand;

import org.dom4j.Element;

/**
 * The three objects (type, parameter, code) of a save key element: attributes Tipo1..3,
 * Parametro1..3, Codice1..3. A missing attribute gives "".
 */
public class UISaveInfo
{
  private Element iKey;

  public UISaveInfo(Element aKey)
  {
    iKey = aKey;
  }

  private String get(String aName)
  {
    String vValue = iKey != null ? iKey.attributeValue(aName) : null;
    return vValue == null ? "" : vValue;
  }

  public String getTipo1() { return get("Tipo1"); }
  public String getParametro1() { return get("Parametro1"); }
  public String getCodice1() { return get("Codice1"); }
  public String getTipo2() { return get("Tipo2"); }
  public String getParametro2() { return get("Parametro2"); }
  public String getCodice2() { return get("Codice2"); }
  public String getTipo3() { return get("Tipo3"); }
  public String getParametro3() { return get("Parametro3"); }
  public String getCodice3() { return get("Codice3"); }
}
