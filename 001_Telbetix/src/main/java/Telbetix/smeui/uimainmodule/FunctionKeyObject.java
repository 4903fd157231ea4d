package Telbetix.smeui.uimainmodule;

/**
 * Function key of a custom key combination (held by CustomActionKeyFunction).
 */
public class FunctionKeyObject {
}
