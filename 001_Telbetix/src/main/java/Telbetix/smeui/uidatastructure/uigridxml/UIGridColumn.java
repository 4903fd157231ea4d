/*
 * Describes one grid column: code, header text, I/O, object, and a length string such as "10" or
 * "10;2" parsed into an integer length and a decimal count. The length and decimal setters rebuild
 * that string, and the object's first two characters give the type tested by the is...Column
 * methods.
 */
package Telbetix.smeui.uidatastructure.uigridxml;

/**
 * Colonna di una griglia (elemento Colonna): codice, testo, lunghezza ("int" o "int;dec"),
 * I/O e oggetto (tipo di 2 caratteri + parametro, es. D8*YYMD).
 */
public class UIGridColumn {

	private String iCod;
	private String iTxt;
	private String iLun;
	private String iIO;
	private String iOgg;
	private int iLength;
	private int iNumDec;

	public UIGridColumn(String aCod, String aTxt, String aX, String aLun, String aIO, String aOgg, String aY, String aZ) {
		iCod = aCod;
		iTxt = aTxt;
		iIO = aIO;
		iOgg = aOgg;
		setLun(aLun);
	}

	public UIGridColumn(String aCod, String aTxt, String aX, int aLun, String aIO, String aOgg, String aY, String aZ) {
		this(aCod, aTxt, aX, String.valueOf(aLun), aIO, aOgg, aY, aZ);
	}

	public UIGridColumn(String aCod, String aTxt, String aX, String aLun, String aIO, String aOgg, String aY, String aZ, String aW, String aV) {
		this(aCod, aTxt, aX, aLun, aIO, aOgg, aY, aZ);
	}

	public UIGridColumn(String aCod, String aTxt, String aX, int aLun, int aDec, String aIO, String aOgg, String aY, String aZ) {
		// Decimals enter the length string only when positive: (7, 2) gives "7;2", while (7, 0)
		// gives "7".
		this(aCod, aTxt, aX, aDec > 0 ? aLun + ";" + aDec : String.valueOf(aLun), aIO, aOgg, aY, aZ);
	}

	/**
	 * Null becomes "". "12;3" gives length 12 and 3 decimals, and "12" gives 12 and 0. A
	 * non-numeric part stops parsing and keeps what was already read: "12;x" yields 12 and 0, and
	 * "x;3" yields 0 and 0.
	 */
	private void setLun(String aLun) {
		iLun = aLun == null ? "" : aLun;
		iLength = 0;
		iNumDec = 0;
		try {
			int vSep = iLun.indexOf(';');
			if (vSep >= 0) {
				iLength = Integer.parseInt(iLun.substring(0, vSep).trim());
				iNumDec = Integer.parseInt(iLun.substring(vSep + 1).trim());
			} else if (iLun.trim().length() > 0) {
				iLength = Integer.parseInt(iLun.trim());
			}
		} catch (NumberFormatException e) {
			// lunghezza non numerica: resta 0
		}
	}

	public String getCod() {
		return iCod;
	}

	public void setCod(String aCod) {
		iCod = aCod;
	}

	public String getTxt() {
		return iTxt;
	}

	public String getLun() {
		return iLun;
	}

	public String getIO() {
		return iIO;
	}

	public String getOgg() {
		return iOgg;
	}

	public void setOgg(String aOgg) {
		iOgg = aOgg;
	}

	public int getLength() {
		return iLength;
	}

	public void setLength(int aLength) {
		iLength = aLength;
		// Keeps the string in step with the numbers: with 2 decimals, setLength(9) makes it "9;2".
		iLun = iNumDec > 0 ? aLength + ";" + iNumDec : String.valueOf(aLength);
	}

	public int getNumDec() {
		return iNumDec;
	}

	public void setNumDec(int aNumDec) {
		iNumDec = aNumDec;
		iLun = aNumDec > 0 ? iLength + ";" + aNumDec : String.valueOf(iLength);
	}

	/** Primi due caratteri dell'oggetto */
	public String getTipoTelbetix() {
		// "D8*YYMD" gives "D8"; an object shorter than two characters is returned whole.
		return iOgg == null ? "" : iOgg.substring(0, Math.min(2, iOgg.length()));
	}

	/** Oggetto dopo il tipo */
	public String getParametroTelbetix() {
		return iOgg == null || iOgg.length() <= 2 ? "" : iOgg.substring(2);
	}

	public boolean isNumericColumn() {
		// NR and NP in any case count as numeric; getFormattedValueForCell relies on this to
		// return a Double.
		return "NR".equalsIgnoreCase(getTipoTelbetix()) || "NP".equalsIgnoreCase(getTipoTelbetix());
	}

	public boolean isDateColumn() {
		return "D8".equalsIgnoreCase(getTipoTelbetix());
	}

	public boolean isInstantColumn() {
		return "I1".equalsIgnoreCase(getTipoTelbetix());
	}

	public boolean isIntervalColumn() {
		return "I2".equalsIgnoreCase(getTipoTelbetix());
	}
}
