package Telbetix.smeui.uiresource;

import java.util.Properties;

/**
 * Proprieta' di un provider di risorse remoto (variabili J8_*, *ENV, *SYSTEM, *USER ...).
 */
public class UIResourceProvider
{
	private Properties iProperties;

	public void setProperties(Properties aProperties)
	{
		iProperties = aProperties;
	}
}
