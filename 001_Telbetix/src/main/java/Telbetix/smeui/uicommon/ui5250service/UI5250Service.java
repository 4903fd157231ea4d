package Telbetix.smeui.uicommon.ui5250service;

import Telbetix.smec_s.utility.LogManager;
import Telbetix.smeui.uicommon.UIBaseQueueService;

/**
 * Scambio dei buffer video di una sessione 5250 secondaria sulle code dati di sessione
 * (ICTS&lt;sessione&gt; in scrittura, ISTC&lt;sessione&gt; in lettura).
 */
public class UI5250Service extends UIBaseQueueService {

	private final boolean iLogTraffic;

	/**
	 * @param aLogTraffic true scrive nel log ogni buffer letto e scritto
	 */
	public UI5250Service(boolean aLogTraffic) {
		iLogTraffic = aLogTraffic;
	}

	@Override
	public String readFromQueue(String aKey, String aQueueName, int aWait) {
		String vResult = super.readFromQueue(aKey, aQueueName, aWait);
		if (iLogTraffic) {
			LogManager.logSYSOUT("UI5250Service letto da " + aQueueName + ": " + vResult);
		}
		return vResult;
	}

	@Override
	public boolean writeOnQueue(String aKey, String aQueueName, String aText) {
		if (iLogTraffic) {
			LogManager.logSYSOUT("UI5250Service scritto su " + aQueueName + ": " + aText);
		}
		return super.writeOnQueue(aKey, aQueueName, aText);
	}
}
