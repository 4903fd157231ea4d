package Telbetix.smeui.uimainmodule.extmodules;

/**
 * Modulo esterno dinamico: un programma lanciato con /SERVERPORT=&lt;porta Java&gt; /MYPORT=&lt;sua porta&gt;
 * che rende i componenti dichiarati e parla con il client sul socket come Smetray (INIT ... ).
 */
public class UIExternalModule {

	private final String iCode;
	private final String iExe;
	private final String[] iComponents;
	private int iPort = -1;
	private boolean iReady = false;

	public UIExternalModule(String aCode, String aExe, String aComponents) {
		iCode = aCode;
		iExe = aExe;
		iComponents = aComponents == null ? new String[0] : aComponents.toUpperCase().split("[,; ]+");
	}

	public String getCode() {
		return iCode;
	}

	public String getExe() {
		return iExe;
	}

	public int getPort() {
		return iPort;
	}

	void setPort(int aPort) {
		iPort = aPort;
	}

	public boolean isReady() {
		return iReady;
	}

	public void setReady(boolean aReady) {
		iReady = aReady;
	}

	/** true se il modulo rende il componente dato. */
	public boolean hasComponent(String aComponent) {
		for (String vComp : iComponents) {
			if (vComp.length() > 0 && vComp.equalsIgnoreCase(aComponent)) {
				return true;
			}
		}
		return false;
	}
}
