package Telbetix.smeui.uimainmodule;

import Telbetix.smeui.uicommand.UIAbstractAction;

import javax.swing.KeyStroke;

/**
 * Contiene le informazioni per eseguire un'azione personalizzate e abbinata
 * a una combinazione di tastiera. Si tratta di kye combination piu' o meno arbitrarie 
 *
 */
public class CustomActionKeyFunction {
  
  private KeyStroke keyStroke;
  private FunctionKeyObject buttonKey;
  private UIAbstractAction action;  
  
  public KeyStroke getKeyStroke() {
    return keyStroke;
  }
  
  public void setKeyStroke(KeyStroke keyStroke) {
    this.keyStroke = keyStroke;
  }
  
  public FunctionKeyObject getButtonKey() {
    return buttonKey;
  }
  
  public void setButtonKey(FunctionKeyObject buttonKey) {
    this.buttonKey = buttonKey;
  }
  
  public UIAbstractAction getAction() {
    return action;
  }
  
  public void setAction(UIAbstractAction action) {
    this.action = action;
  }
  
}
