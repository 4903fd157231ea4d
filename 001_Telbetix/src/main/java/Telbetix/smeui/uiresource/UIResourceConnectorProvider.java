/*
 * Maps a provider name to one lazily created ResourceConnector, picked from the fixed CONNECTORS
 * array by comparing each class's ResourceConnectorAnnotation provider without regard to case.
 * Created connectors are cached under the lower-cased name, so later calls return the same
 * instance. Both methods are synchronized, so the singleton and the cache are built once even with
 * concurrent callers.
 */
package Telbetix.smeui.uiresource;

import Telbetix.smec_s.utility.LogManager;
import Telbetix.smeui.uiannotation.ResourceConnectorAnnotation;
import Telbetix.smeui.uiresource.connector.ResourceConnector;
import Telbetix.smeui.uiresource.connector.impl.LoocupServiceResourceConnectorImpl;

import java.util.Hashtable;

/**
 * Restituisce il gestore delle risorse del provider indicato, scelto tra le classi annotate con
 * ResourceConnectorAnnotation; un'istanza per provider.
 */
public class UIResourceConnectorProvider
{
	/**
	 * Only classes listed here can be chosen; a class without ResourceConnectorAnnotation is
	 * skipped by the loop below.
	 */
	private static final Class<?>[] CONNECTORS = { LoocupServiceResourceConnectorImpl.class };

	private static UIResourceConnectorProvider iInstance;

	private Hashtable<String, ResourceConnector> iConnectors = new Hashtable<String, ResourceConnector>();

	public static synchronized UIResourceConnectorProvider getInstance()
	{
		if (iInstance == null)
			iInstance = new UIResourceConnectorProvider();
		return iInstance;
	}

	public synchronized ResourceConnector getResourceConnector(String aProvider)
	{
		if (aProvider == null)
			return null;
		// The key is lower-cased so that, for example, "Telbetix" and "TELBETIX" share one cached
		// instance, matching the equalsIgnoreCase test below.
		ResourceConnector vConnector = iConnectors.get(aProvider.toLowerCase());
		// The loop runs only on a cache miss and stops at the first class that yields an instance,
		// because vConnector is then non-null.
		for (int i = 0; vConnector == null && i < CONNECTORS.length; i++)
		{
			ResourceConnectorAnnotation vAnn = CONNECTORS[i].getAnnotation(ResourceConnectorAnnotation.class);
			if (vAnn != null && vAnn.provider().equalsIgnoreCase(aProvider))
			{
				try
				{
					// newInstance needs an accessible no-argument constructor; if it fails, the
					// error is logged, nothing is cached, later classes are still tried, and a
					// later call tries again.
					vConnector = (ResourceConnector) CONNECTORS[i].newInstance();
					iConnectors.put(aProvider.toLowerCase(), vConnector);
				}
				catch (ReflectiveOperationException e)
				{
					LogManager.error(e);
				}
			}
		}
		return vConnector;
	}
}
