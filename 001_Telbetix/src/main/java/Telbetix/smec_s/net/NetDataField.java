package Telbetix.smec_s.net;

/**
 * Campo a lunghezza fissa di un messaggio (header delle code, parametri dei BO).
 * Tipo 1 = alfanumerico, 2 = numerico (aDecimals decimali).
 */
public class NetDataField {

	public static final int NUMERIC = 2;

	private String iName;
	private int iType;
	private int iLength;
	private int iDecimals;
	private String iValue = "";

	public NetDataField(String aName, int aType, int aLength, int aDecimals) {
		iName = aName;
		iType = aType;
		iLength = aLength;
		iDecimals = aDecimals;
	}

	public String getName() {
		return iName;
	}

	public int getLength() {
		return iLength;
	}

	public Object getValue() {
		return iValue;
	}

	/**
	 * Il valore oltre la lunghezza del campo viene troncato.
	 */
	public void setValue(String aValue) throws NetDataFieldException {
		setValue(aValue, false, true);
	}

	/**
	 * aKeepLonger: un valore piu' lungo del campo e' conservato intero (chi scrive il messaggio
	 * lo sposta altrove); aCheck: un campo numerico accetta solo numeri.
	 */
	public void setValue(String aValue, boolean aKeepLonger, boolean aCheck) throws NetDataFieldException {
		String vValue = aValue == null ? "" : aValue;
		if (aCheck && iType == NUMERIC && vValue.trim().length() > 0 && !vValue.trim().matches("[-+]?[0-9]*([.,][0-9]{0," + iDecimals + "})?")) {
			throw new NetDataFieldException("Valore non numerico '" + vValue + "' per il campo " + iName);
		}
		if (!aKeepLonger && vValue.length() > iLength) {
			vValue = vValue.substring(0, iLength);
		}
		iValue = vValue;
	}
}
