/*
 * Callback interface whose single method receives one response string.
 */
package Telbetix.smeui.uimainmodule;

public interface UISocketResponseListener {
  void notifyResponse(String aResponse);
}
