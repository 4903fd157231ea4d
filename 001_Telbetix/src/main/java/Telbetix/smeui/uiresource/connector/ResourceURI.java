/*
 * Mutable holder for the provider, server, path and query of a remote resource. toString rebuilds
 * the text form, and getName returns the last path segment, accepting both '\' and '/' as
 * separators.
 */
package Telbetix.smeui.uiresource.connector;

/**
 * Indirizzo di una risorsa remota: provider:server:porta:percorso[?parametri]
 * (es. telbetix:host:9090:c:\cartella\file.txt).
 */
public class ResourceURI
{
	private String iProvider;
	private String iServer;
	private String iPath;
	private String iQuery;

	public String getProvider()
	{
		return iProvider;
	}

	public void setProvider(String aProvider)
	{
		iProvider = aProvider;
	}

	/**
	 * @return host:porta
	 */
	public String getServer()
	{
		return iServer;
	}

	public void setServer(String aServer)
	{
		iServer = aServer;
	}

	public String getPath()
	{
		return iPath;
	}

	public void setPath(String aPath)
	{
		iPath = aPath;
	}

	public void setQuery(String aQuery)
	{
		iQuery = aQuery;
	}

	/**
	 * Ultimo elemento del percorso (nome del file o della cartella).
	 */
	public String getName()
	{
		if (iPath == null)
			return null;
		// Trailing separators are stripped first, so "c:\dir\" yields "dir" instead of an empty
		// name.
		String vPath = iPath.replaceAll("[\\\\/]+$", "");
		// With no separator both indexes are -1, so the substring starts at 0 and the whole path
		// is returned; "c:\cartella\file.txt" gives "file.txt".
		return vPath.substring(Math.max(vPath.lastIndexOf('\\'), vPath.lastIndexOf('/')) + 1);
	}

	@Override
	public String toString()
	{
		// A null path or query is left out, but a null provider or server is printed as "null".
		return iProvider + ":" + iServer + (iPath != null ? ":" + iPath : "") + (iQuery != null ? "?" + iQuery : "");
	}
}
