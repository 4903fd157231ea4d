/*
 * Holds one remote file or folder: its ResourceURI, a leaf flag, an optional local copy, and the
 * listing fields. The listing fields are set together by setInfo and kept as the strings received,
 * without parsing. Only the leaf flag and the local file can be changed after construction through
 * their own setters.
 */
package Telbetix.smeui.uiresource.connector;

import java.io.File;

/**
 * Una risorsa remota (file o cartella) con il suo indirizzo, i dati della lista e l'eventuale
 * copia locale.
 */
public class Resource
{
	private ResourceURI iUri;
	/**
	 * Defaults to true, so a folder must be marked explicitly with setLeaf(false).
	 */
	private boolean iLeaf = true;
	/**
	 * Null until setData is called with a local copy.
	 */
	private File iData;
	private String iName;
	/**
	 * The date, time and size are stored as text exactly as passed to setInfo.
	 */
	private String iDateLastModified;
	private String iTimeLastModified;
	private String iSize;
	private String iDescription;
	private String iCategory;

	public Resource(ResourceURI aUri)
	{
		iUri = aUri;
	}

	/**
	 * Dati di una riga della lista delle risorse.
	 */
	public void setInfo(String aName, String aDate, String aTime, String aSize, String aDescription, String aCategory)
	{
		iName = aName;
		iDateLastModified = aDate;
		iTimeLastModified = aTime;
		iSize = aSize;
		iDescription = aDescription;
		iCategory = aCategory;
	}

	public ResourceURI getUri()
	{
		return iUri;
	}

	public boolean isLeaf()
	{
		return iLeaf;
	}

	public void setLeaf(boolean aLeaf)
	{
		iLeaf = aLeaf;
	}

	public File getData()
	{
		return iData;
	}

	public void setData(File aData)
	{
		iData = aData;
	}

	public String getName()
	{
		return iName;
	}

	public String getDateLastModified()
	{
		return iDateLastModified;
	}

	public String getTimeLastModified()
	{
		return iTimeLastModified;
	}

	public String getSize()
	{
		return iSize;
	}

	public String getDescription()
	{
		return iDescription;
	}

	public String getCategory()
	{
		return iCategory;
	}
}
