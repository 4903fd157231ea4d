package Telbetix.smeui.uiserverside.businesscontinuity;

import Telbetix.smec_s.utility.LogManager;
import Telbetix.smeui.uiserverside.UILoocupServer;

/**
 * Parte business continuity di un server Loocup: nasce con il server e ne annuncia nel log
 * nome e porta a cui si collegano i client di produzione.
 */
public class BCServerManager {

	private final UILoocupServer iServer;

	public BCServerManager(UILoocupServer aServer) {
		iServer = aServer;
		LogManager.logSYSOUT("BCServerManager: server " + iServer.getServerName() + " in ascolto per i client BC sulla porta "
				+ iServer.getServerPort());
	}
}
