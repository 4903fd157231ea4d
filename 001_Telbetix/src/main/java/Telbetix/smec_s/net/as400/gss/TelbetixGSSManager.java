/*
 * Extends GSSManager by forwarding every method to the JVM's default GSS manager, held in one
 * field, so that jt400 can be given its own GSSManager object. KerberosConnManager passes this
 * object to AS400.setGSSManager, while mechanisms, names, credentials, contexts and providers all
 * come from the default implementation.
 */
package Telbetix.smec_s.net.as400.gss;

import java.security.Provider;

import org.ietf.jgss.GSSContext;
import org.ietf.jgss.GSSCredential;
import org.ietf.jgss.GSSException;
import org.ietf.jgss.GSSManager;
import org.ietf.jgss.GSSName;
import org.ietf.jgss.Oid;

/**
 * Plain stand-in: GSS manager given to jt400 for Kerberos sign-on (replaces the product's own);
 * every call goes to the default GSS manager of the JVM.
 */
public class TelbetixGSSManager extends GSSManager {

	/**
	 * Obtained when this object is constructed; each override below passes its arguments unchanged
	 * to this manager and returns or throws whatever it does.
	 */
	private final GSSManager iManager = GSSManager.getInstance();

	public Oid[] getMechs() { return iManager.getMechs(); }
	public Oid[] getNamesForMech(Oid aMech) throws GSSException { return iManager.getNamesForMech(aMech); }
	public Oid[] getMechsForName(Oid aNameType) { return iManager.getMechsForName(aNameType); }
	public GSSName createName(String aName, Oid aType) throws GSSException { return iManager.createName(aName, aType); }
	public GSSName createName(byte[] aName, Oid aType) throws GSSException { return iManager.createName(aName, aType); }
	public GSSName createName(String aName, Oid aType, Oid aMech) throws GSSException { return iManager.createName(aName, aType, aMech); }
	public GSSName createName(byte[] aName, Oid aType, Oid aMech) throws GSSException { return iManager.createName(aName, aType, aMech); }
	/**
	 * Only the usage flag is passed, so the delegate picks the name, lifetime and mechanism.
	 */
	public GSSCredential createCredential(int aUsage) throws GSSException { return iManager.createCredential(aUsage); }
	public GSSCredential createCredential(GSSName aName, int aLifetime, Oid aMech, int aUsage) throws GSSException {
		return iManager.createCredential(aName, aLifetime, aMech, aUsage);
	}
	public GSSCredential createCredential(GSSName aName, int aLifetime, Oid[] aMechs, int aUsage) throws GSSException {
		return iManager.createCredential(aName, aLifetime, aMechs, aUsage);
	}
	public GSSContext createContext(GSSName aPeer, Oid aMech, GSSCredential aCred, int aLifetime) throws GSSException {
		return iManager.createContext(aPeer, aMech, aCred, aLifetime);
	}
	public GSSContext createContext(GSSCredential aCred) throws GSSException { return iManager.createContext(aCred); }
	public GSSContext createContext(byte[] aContext) throws GSSException { return iManager.createContext(aContext); }
	/**
	 * Provider registration changes the delegate itself, so it affects the mechanisms that later
	 * calls through this object resolve to.
	 */
	public void addProviderAtFront(Provider aProvider, Oid aMech) throws GSSException { iManager.addProviderAtFront(aProvider, aMech); }
	public void addProviderAtEnd(Provider aProvider, Oid aMech) throws GSSException { iManager.addProviderAtEnd(aProvider, aMech); }
}
