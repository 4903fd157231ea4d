package Telbetix.smeui.uiresource.connector;

import java.util.List;
import java.util.Properties;

/**
 * Gestore delle risorse di un tipo di provider. I parametri hanno come chiavi le costanti di
 * UIResourceServiceManager.PARAM (piu' la chiave testuale DESTYPE).
 */
public interface ResourceConnector
{
	Resource getResource(ResourceURI aResourceURI, Properties aParams) throws ResourceException;

	String putResource(Resource aResource, Properties aParams) throws ResourceException;

	List<Resource> getResourceList(ResourceURI aResourceURI, Properties aParams) throws ResourceException;

	Boolean deleteRemoteFolder(ResourceURI aResourceURI, Properties aParams) throws ResourceException;

	Boolean deleteResource(ResourceURI aResourceURI, Properties aParams) throws ResourceException;

	String newRemoteFolder(ResourceURI aResourceURI, Properties aParams) throws ResourceException;

	Boolean existResource(ResourceURI aResourceURI, Properties aParams) throws ResourceException;

	/**
	 * @return il nuovo nome, null se la risorsa non e' stata rinominata
	 */
	String renameResource(ResourceURI aResourceURI, Properties aParams);

	String authenticateUser(ResourceURI aResourceURI, Properties aParams);
}
