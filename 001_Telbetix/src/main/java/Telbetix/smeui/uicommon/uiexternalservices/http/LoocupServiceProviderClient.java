/*
 * Sends requests from the UI to a remote service provider and returns its raw text replies or a
 * downloaded file. Each public method reads UIResourceUtility.getProtocol() on every call: when it
 * equals "http" ignoring case, a plain-HTTP path runs through HTTPRequester, either in a private
 * twin method or inline. Otherwise an "http:" provider URL is rewritten to "https:" (except in
 * authenticateUser and verifyCodConn) and HTTPSRequester or its Jetty client is used. Most
 * requests are signed with codcon, a client timestamp and a hash from UIResourceUtility.getHash
 * keyed by privateHashKey. Every checked failure reaches the caller as ResourceException, and the
 * only instance state is the useGet flag.
 */
package Telbetix.smeui.uicommon.uiexternalservices.http;

import Telbetix.smec_s.utility.FileUtility;
import Telbetix.smec_s.utility.HTTPRequester;
import Telbetix.smec_s.utility.HTTPRequesterException;
import Telbetix.smec_s.utility.HTTPSRequester;
import Telbetix.smec_s.utility.LogManager;
import Telbetix.smec_s.utility.StringUtility;
import Telbetix.smeui.uimainmodule.MainGuiFrame;
import Telbetix.smeui.uimainmodule.UIFunInputStructure;
import Telbetix.smeui.uiresource.connector.ResourceException;
import Telbetix.smeui.uiresource.utility.UIResourceUtility;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.security.GeneralSecurityException;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.util.Enumeration;
import java.util.Properties;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeoutException;

import org.eclipse.jetty.client.api.ContentResponse;
import org.eclipse.jetty.client.api.Request;

/**
 * Keeps no connection or session data of its own; the protocol, timestamps and UI session values
 * are read from UIResourceUtility and MainGuiFrame at each call.
 */
public class LoocupServiceProviderClient {
	
	/**
	 * Chooses the request style of the HTTPS branches of readXml, getResourceList, deleteResource
	 * and checkResource. When true, the signed query string from getQueryString is sent by GET.
	 * When false (the initial value, with no setter in the class), the same fields are posted as
	 * form parameters through the Jetty client. executeFun, getResource and every plain-HTTP path
	 * ignore it.
	 */
	private boolean useGet = false;

	/**
	 * Compared case-insensitively with UIResourceUtility.getProtocol(); only "http" selects the
	 * plain-HTTP path, and any other value, null included, selects HTTPS.
	 */
	private static final String HTTP = "http";

	private static final String HTTPS = "https";

	/**
	 * Signs a request that carries no extra parameters; see the five-argument form.
	 */
	private String getQueryString(String paramName, String paramValue, String codConn, String privateHashKey) {
		return getQueryString(paramName, paramValue, codConn, privateHashKey, null);
	}
	
	/**
	 * Builds paramName=value&codcon=..&timestamp=..&hash=.., followed by each entry of p. With
	 * paramName "p", paramValue "a.txt", codConn "C1" and timestamp T, the result is
	 * p=a.txt&codcon=C1&timestamp=T&hash=H, where H is getHash("C1a.txtT", privateHashKey). Values
	 * are URL-encoded, but the hash is taken over the unencoded values, joined with no separator.
	 */
	private String getQueryString(String paramName, String paramValue, String codConn, String privateHashKey, Properties p) {
		// Read once, so the timestamp that is sent and the one that is hashed are the same value.
		String timestamp = UIResourceUtility.getTimestampClient();
		StringBuilder b = new StringBuilder(paramName);
		b.append("=").append(UIResourceUtility.encodeURL(paramValue));
		b.append("&").append("codcon").append("=").append(UIResourceUtility.encodeURL(codConn));
		// The timestamp is appended as returned, without URL encoding.
		b.append("&").append("timestamp").append("=").append(timestamp);
		// Only codConn, paramValue and timestamp enter the hash; the entries added from p below
		// are not covered by it.
		b.append("&").append("hash").append("=").append(UIResourceUtility.getHash(codConn + paramValue + timestamp, privateHashKey));
		if (p != null) {
			// Properties iteration order is not fixed, so the extra pairs may follow the hash in
			// any order; keys are appended unencoded and values encoded.
			for (Enumeration<?> e = p.propertyNames(); e.hasMoreElements();) {
				String key = (String) e.nextElement();
				String value = p.getProperty(key);
				b.append("&").append(key).append("=").append(UIResourceUtility.encodeURL(value));
			}
		}
		return b.toString();
	}

	/**
	 * With a null argument, getClientInfoProp returns a new empty Properties, so the loop adds
	 * nothing and the result is the empty string. For a filled map, each entry would become
	 * "&key=value", with the value encoded and the keys in no fixed order.
	 */
	private String getClientInfo() {
		Properties p = getClientInfoProp(null);
		StringBuilder b = new StringBuilder();
		Enumeration e = p.keys();
		while (e.hasMoreElements()) {
			String k = (String) e.nextElement();
			b.append("&").append(k).append("=").append(UIResourceUtility.encodeURL(p.getProperty(k)));
		}
		return b.toString();
	}

	/**
	 * Returns the given map unchanged, or a new empty one for null. putResource and
	 * putResourceHTTP pass their own populated map, so they get back the same object with nothing
	 * added.
	 */
	private Properties getClientInfoProp(Properties p) {
		if (p == null) {
			p = new Properties();
		}
		return p;
	}

	/**
	 * Reads the XML the provider produces for aFunInput from /XMLService and returns the reply
	 * text. The HTTPS POST returns null when the answer has a status other than 200; the
	 * plain-HTTP path is handled by readXmlHTTP.
	 */
	public String readXml(String providerUrl, UIFunInputStructure aFunInput, String secret,String codConn,String privateHashKey) {
		if (HTTP.equalsIgnoreCase(UIResourceUtility.getProtocol())) {
			return readXmlHTTP(providerUrl, aFunInput, secret, codConn,privateHashKey);
		} else {
			LogManager.debug(LogManager.LOGGER.SERVICEPROVIDER, "LoocupSPR-CLIENT.readXML("+ aFunInput.toString() + ")");
			// Clears the server on the caller's aFunInput before it is serialised with toString();
			// the change stays on the caller's object after return.
			aFunInput.setServer("");
			try {
				String vResult = null;
				// Upper-casing lets "http:", "Http:" and "HTTP:" all be rewritten to the https
				// scheme.
				if (providerUrl.toUpperCase().startsWith("HTTP:")) {
					providerUrl = HTTPS + providerUrl.substring(4);
				}
				if (useGet) {
					// GET variant: the request carries the signed query built by getQueryString
					// under the parameter name "fun".
					String queryString = getQueryString("fun", aFunInput.toString(),codConn,privateHashKey);
					vResult = HTTPSRequester.get(providerUrl + "/XMLService", queryString);
				} else {
					String vUrl = providerUrl + "/XMLService";
					// Read once, so the timestamp parameter and the hashed string use the same
					// value.
					String timestamp = UIResourceUtility.getTimestampClient();
					// Posts the four signed fields as form parameters; the hash covers codConn +
					// the serialised function + timestamp, the same string getQueryString would
					// hash. send() blocks until the whole response arrives, which is why the
					// interrupt, execution and timeout exceptions are caught below.
					ContentResponse response = HTTPSRequester.getHttpClient().POST(vUrl)
					.param("codcon", codConn)
					.param("fun",aFunInput.toString())
					.param("timestamp", timestamp)
					.param("hash", UIResourceUtility.getHash(codConn+aFunInput.toString() + timestamp, privateHashKey))
					.send();
					
					
					// Any other status leaves vResult null, and that null is returned without an
					// exception, so callers must treat null as a failed read.
					if (response.getStatus() == 200) { 
						vResult = response.getContentAsString();
						String conType = response.getMediaType();
						String encoding = response.getEncoding();
						byte[] b = response.getContent();
						try {
							// The body bytes are decoded as ISO-8859-1 whatever charset the
							// response declares, replacing the getContentAsString value. That
							// charset maps each byte to one character, so the logged length equals
							// the byte count; a null body gives null.
							vResult = b != null ? new String(b,"ISO-8859-1") : null;
						} catch (UnsupportedEncodingException e) {
							e.printStackTrace();
						}
						try {
							String vResultU8 = b != null ? new String(b,"cp1252") : null;
						} catch (UnsupportedEncodingException e) {
							e.printStackTrace();
						}
					}
				}
				
				// Logs the character count, or "0" when nothing was read.
				LogManager.debug(LogManager.LOGGER.SERVICEPROVIDER, "LoocupSPR-CLIENT.readXML - lettura completata. letti: "
						+ (vResult != null ? vResult.length() : "0") + " caratteri");
				return vResult;
			} catch (HTTPRequesterException e) {
				throw new ResourceException(e);
			} catch (InterruptedException e) {
				LogManager.error(e);
				throw new ResourceException(e);
			} catch (ExecutionException e) {
				LogManager.error(e);
				throw new ResourceException(e);
			} catch (TimeoutException e) {
				LogManager.error(e);
				throw new ResourceException(e);
			}
		}
	}

	/**
	 * Lists resources under aPath via /ResourceService and returns the reply text. aParams may be
	 * null; otherwise the caller's map is changed, because action is set to "list" in it,
	 * overwriting any action already there.
	 */
	public String getResourceList(String providerUrl, String aPath, String codConn,String privateHashKey, Properties aParams) {
		if (aParams == null) {
			aParams = new Properties();
		}
		aParams.setProperty("action", "list");
		
		if (HTTP.equalsIgnoreCase(UIResourceUtility.getProtocol())) {
			LogManager.debug(LogManager.LOGGER.SERVICEPROVIDER, "LoocupSPR-CLIENT.readResourceList(" + aPath + ")");
			try {
				// Plain-HTTP path, done inline: a GET with the signed query, with every aParams
				// entry, action=list included, appended after the hash.
				String queryString = getQueryString("p", aPath,codConn,privateHashKey,aParams);
				String vResult = HTTPRequester.get(providerUrl + "/ResourceService", queryString);
				LogManager.debug(LogManager.LOGGER.SERVICEPROVIDER,"LoocupSPR-CLIENT.readXML - lettura completata. letti: "
						+ (vResult != null ? vResult.length() : "0") + " caratteri");
				return vResult;
			} catch (IOException ex) {
				LogManager.error(ex);
				throw new ResourceException(ex);
			} catch (HTTPRequesterException e) {
				throw new ResourceException(e);
			}
		} else {
			LogManager.debug(LogManager.LOGGER.SERVICEPROVIDER, "LoocupSPR-CLIENT.readResourceList(" + aPath + ")");
			try {
				String vResult = null;
				// Same scheme rewrite as in readXml.
				if (providerUrl.toUpperCase().startsWith("HTTP:")) {
					providerUrl = HTTPS + providerUrl.substring(4);
				}
				if (useGet) {
					String queryString = getQueryString("p", aPath,codConn, privateHashKey, aParams);
					vResult = HTTPSRequester.get(providerUrl + "/ResourceService", queryString);
				} else {
					String vUrl = providerUrl + "/ResourceService";
					// One timestamp serves both the timestamp parameter and the hash over codConn
					// + aPath + timestamp.
					String timestamp = UIResourceUtility.getTimestampClient();
					Request request = HTTPSRequester.getHttpClient().POST(vUrl)
					.param("codcon", codConn)
					.param("p", aPath)
					.param("timestamp", timestamp)
					.param("hash", UIResourceUtility.getHash(codConn + aPath + timestamp,privateHashKey));
					// Each aParams entry, action=list included, is added after the signed fields
					// and is not part of the hash.
					Enumeration<?> keys = aParams.propertyNames();
					while (keys.hasMoreElements()) {
						String key = (String) keys.nextElement();
						String value = aParams.getProperty(key);
						request.param(key, value);
					}
					ContentResponse response = request.send();
		
					// Same handling as readXml: a non-200 status yields null, and a 200 body is
					// decoded as ISO-8859-1.
					if (response.getStatus() == 200) {
						vResult = response.getContentAsString();
						String conType = response.getMediaType();
						String encoding = response.getEncoding();
						byte[] b = response.getContent();
						try {
							vResult = b != null ? new String(b,"ISO-8859-1") : null;
						} catch (UnsupportedEncodingException e) {
							e.printStackTrace();
						}
						try {
							String vResultU8 = b != null ? new String(b,"cp1252") : null;
						} catch (UnsupportedEncodingException e) {
							e.printStackTrace();
						}
					}
				}
				LogManager.debug(LogManager.LOGGER.SERVICEPROVIDER,"LoocupSPR-CLIENT.readResourceList - lettura completata. letti: " + (vResult != null ? vResult.length() : "0") + " caratteri");
				return vResult;
			} catch (HTTPRequesterException e) {
				throw new ResourceException(e);
			} catch (InterruptedException e) {
				LogManager.error(e);
				throw new ResourceException(e);
			} catch (ExecutionException e) {
				LogManager.error(e);
				throw new ResourceException(e);
			} catch (TimeoutException e) {
				LogManager.error(e);
				throw new ResourceException(e);
			}
		}
	}

	/**
	 * Runs the function described by aFunInput through /CommandService and returns the reply text.
	 * Unlike readXml, both paths send a GET with the signed "fun" query, and useGet is not
	 * consulted.
	 */
	public String executeFun(String providerUrl, UIFunInputStructure aFunInput, String secret,String codConn,String privateHashKey) {
		if (HTTP.equalsIgnoreCase(UIResourceUtility.getProtocol())) {
			return executeFunHTTP(providerUrl, aFunInput, secret, codConn,privateHashKey);
		} else {
			LogManager.debug(LogManager.LOGGER.SERVICEPROVIDER, "LoocupSPR-CLIENT.executeFun(" + aFunInput.toString() + ")");
			// As in readXml, the caller's aFunInput loses its server before serialisation.
			aFunInput.setServer("");
			if (providerUrl.toUpperCase().startsWith("HTTP:")) {
				providerUrl = HTTPS + providerUrl.substring(4);
			}
			try {
				String vResult = HTTPSRequester.get(providerUrl + "/CommandService" ,getQueryString("fun", aFunInput.toString(), codConn, privateHashKey));
				LogManager.debug(LogManager.LOGGER.SERVICEPROVIDER, "LoocupSPR-CLIENT.executeFun - completata. letti: "
						+ (vResult != null ? vResult.length() : "0") + " caratteri");
				return vResult;
			} catch (HTTPRequesterException e) {
				throw new ResourceException(e);
			} catch (InterruptedException e) {
				LogManager.error(e);
				throw new ResourceException(e);
			} catch (ExecutionException e) {
				LogManager.error(e);
				throw new ResourceException(e);
			} catch (TimeoutException e) {
				LogManager.error(e);
				throw new ResourceException(e);
			}
		}
	}

	/**
	 * Downloads the resource at aPath from /ResourceService into a temporary file and returns the
	 * File reported by HTTPSRequester.getFile. That File may be null, in which case the log shows
	 * "NESSUN FILE".
	 */
	public File getResource(String providerUrl, String aPath, String secret,String codConn,String privateHashKey) {
		if (HTTP.equalsIgnoreCase(UIResourceUtility.getProtocol())) {
			return getResourceHTTP(providerUrl, aPath, secret, codConn,privateHashKey);
		} else {
			if (providerUrl.toUpperCase().startsWith("HTTP:")) {
				providerUrl = HTTPS + providerUrl.substring(4);
			}

			LogManager.debug(LogManager.LOGGER.SERVICEPROVIDER, "LoocupSPR-CLIENT.getResource(providerUrl=" + providerUrl+ ", path=" + aPath + ")");
			try {
				// The local name is the part after the last backslash: "dir\\sub\\a.txt" gives
				// "a.txt". A path with no backslash gives lastIndexOf -1, so substring(0) keeps
				// the whole string, forward slashes included.
				String fileName = aPath.substring(aPath.lastIndexOf("\\") + 1, aPath.length());
				// Named from the connection code held by MainGuiFrame, the "HTTP" tag and the file
				// name; it is obtained before the request and passed to getFile as the target.
				File file = FileUtility.createTempFile(MainGuiFrame.getCodiceConnessione(),"HTTP", fileName);
				File vResult = null;
				System.out.println(Thread.currentThread().getId() + " - " + Thread.currentThread().getName()+ " file:" + aPath);
				// Locks on the String object passed in: only threads handing over the same String
				// instance wait for each other, while equal but separate strings download at the
				// same time.
				synchronized (aPath) {
					vResult = HTTPSRequester.getFile(providerUrl + "/ResourceService",getQueryString("p", aPath, codConn, privateHashKey),file);
					LogManager.debug(LogManager.LOGGER.SERVICEPROVIDER, "LoocupSPR-CLIENT.getResource - recuperato: "
							+ (vResult == null ? "NESSUN FILE" : vResult.getCanonicalPath()));
				}
				return vResult;
			} catch (IOException ex) {
				// IOException is the only failure logged before wrapping; the request, concurrency
				// and security exceptions below are wrapped without logging.
				LogManager.error(ex);
				ResourceException exc = new ResourceException(ex);
				throw exc;
			} catch (HTTPRequesterException e) {
				ResourceException exc = new ResourceException(e);
				RuntimeException e1 = new RuntimeException(e);
				throw exc;
			} catch (InterruptedException e) {
				ResourceException exc = new ResourceException(e);
				RuntimeException e1 = new RuntimeException(e);
				throw exc;
			} catch (ExecutionException e) {
				ResourceException exc = new ResourceException(e);
				RuntimeException e1 = new RuntimeException(e);
				throw exc;
			} catch (TimeoutException e) {
				ResourceException exc = new ResourceException(e);
				RuntimeException e1 = new RuntimeException(e);
				throw exc;
			} catch (KeyManagementException e) {
				ResourceException exc = new ResourceException(e);
				RuntimeException e1 = new RuntimeException(e);
				throw exc;
			} catch (NoSuchAlgorithmException e) {
				ResourceException exc = new ResourceException(e);
				RuntimeException e1 = new RuntimeException(e);
				throw exc;
			}
		}
	}
	/**
	 * Uploads the local file aPath to /UploadService and returns the reply text. The server-side
	 * destination, overwrite flag, modification time and destination type travel as fields next to
	 * the signed codcon, timestamp and hash.
	 */
	public String putResource(String providerUrl, File aPath, String aDestPath, String secret, Boolean aOverwrite,
			String destType, String codConn, String privateHashKey) {
		if (HTTP.equalsIgnoreCase(UIResourceUtility.getProtocol())) {
			return putResourceHTTP(providerUrl, aPath, aDestPath, secret, aOverwrite, destType, codConn, privateHashKey);
		} else {
			if (providerUrl.toUpperCase().startsWith("HTTP:")) {
				providerUrl = HTTPS + providerUrl.substring(4);
			}
			try {
				File[] f = { aPath };
				Properties p = new Properties();
				// Properties.put rejects null, so a null aDestPath, destType or codConn fails with
				// NullPointerException before any request is sent.
				p.put("WTX_FSDEST", aDestPath);
				// aOverwrite is unboxed, so null throws NullPointerException; true sends "1" and
				// false sends the empty string.
				p.put("WTX_OVERWRITE", aOverwrite.booleanValue() ? "1" : "");
				// Sends the file's modification time as decimal milliseconds since the epoch;
				// File.lastModified gives 0 for a file that does not exist.
				p.put("WTX_LASTMODIFIED", (aPath.lastModified() + ""));
				p.put("WTX_DESTYPE", destType);
				p.put("codcon", codConn);
				String timestamp = UIResourceUtility.getTimestampClient();
				p.put("timestamp", timestamp);
				// The hash covers codConn + aDestPath + timestamp, not the file content or the
				// WTX_ fields.
				String md5 = UIResourceUtility.getHash(codConn + aDestPath + timestamp, privateHashKey);
				p.put("hash", md5);
				p = getClientInfoProp(p);
				// The HTTPS path passes the single File, while the HTTP twin passes a one-element
				// array.
				return HTTPSRequester.postEncodedParameters(providerUrl+ "/UploadService" , p, aPath);
			} catch (IOException ex) {
				LogManager.error(ex);
				throw new ResourceException(ex);
			} catch (HTTPRequesterException e) {
				throw new ResourceException(e);
			} catch (KeyStoreException ex) {
				LogManager.error(ex);
				throw new ResourceException(ex);
			} catch (GeneralSecurityException ex) {
				LogManager.error(ex);
				throw new ResourceException(ex);
			}
		}
	}

	/**
	 * Sends an unsigned GET to /debug with no query string and returns the reply text.
	 */
	public String testServer(String providerUrl) {
		if (HTTP.equalsIgnoreCase(UIResourceUtility.getProtocol())) {
			return testServerHTTP(providerUrl);
		} else {
			if (providerUrl.toUpperCase().startsWith("HTTP:")) {
				providerUrl = HTTPS + providerUrl.substring(4);
			}
			try {
				return HTTPSRequester.get(providerUrl + "/debug", null);
			} catch (HTTPRequesterException e) {
				throw new ResourceException(e);
			} catch (InterruptedException e) {
				// Restores the thread's interrupt flag before wrapping, so code further up can
				// still see the interruption.
				Thread.currentThread().interrupt();
				LogManager.error(e);
				throw new ResourceException(e);
			} catch (ExecutionException e) {
				LogManager.error(e);
				throw new ResourceException(e);
			} catch (TimeoutException e) {
				LogManager.error(e);
				throw new ResourceException(e);
			}
			
		}
	}

	/**
	 * Logs in at /AuthenticateService with a GET and returns the reply text. The query carries no
	 * hash; it is built from the non-empty credentials, the client timestamp and the UI session
	 * data. The HTTPS path uses providerUrl as given, without the http-to-https rewrite the other
	 * methods apply.
	 */
	public String authenticateUser(String providerUrl, String system, String usr, String pwd, String environment, String initEnvironment) {
		if (HTTP.equalsIgnoreCase(UIResourceUtility.getProtocol())) {
			return authenticateUserHTTP(providerUrl, system, usr, pwd, environment,initEnvironment);
		} else {
			try {
				StringBuilder queryString = new StringBuilder();
				// Each optional pair is added only when non-empty, and "&" is put in front only
				// when something is already there: system "S", an empty usr, pwd "x" and a null
				// environment give "server=S&pwd=x".
				if (StringUtility.isNotEmpty(system)) {
					queryString.append("server=").append(UIResourceUtility.encodeURL(system));
				}
				if (StringUtility.isNotEmpty(usr)) {
					if (queryString.length() > 0) {
						queryString.append("&");
					}
					queryString.append("usr=").append(UIResourceUtility.encodeURL(usr));
				}
				if (StringUtility.isNotEmpty(pwd)) {
					if (queryString.length() > 0) {
						queryString.append("&");
					}
					queryString.append("pwd=").append(UIResourceUtility.encodeURL(pwd));
				}
				if (StringUtility.isNotEmpty(environment)) {
					if (queryString.length() > 0) {
						queryString.append("&");
					}
					queryString.append("env=").append(UIResourceUtility.encodeURL(environment));
				}
				String timestamp = UIResourceUtility.getTimestampClient();
				if (StringUtility.isNotEmpty(timestamp)) {
					if (queryString.length() > 0) {
						queryString.append("&");
					}
					queryString.append("timestamp").append("=").append(UIResourceUtility.encodeURL(timestamp));
				}
				
				// These two pairs always get a leading "&", so if no earlier pair was added the
				// string starts with "&".
				queryString.append("&remotesession=").append(UIResourceUtility.encodeURL(MainGuiFrame.getSessionID()));
				queryString.append("&remoteuser=").append(UIResourceUtility.encodeURL(MainGuiFrame.getUser()));
				
				// initEnvironment is appended without URL encoding, and a null value becomes the
				// text "null".
				queryString.append("&").
				append("initenv").append("=").append(initEnvironment);
				
				providerUrl = providerUrl + "/AuthenticateService";
				return HTTPSRequester.get(providerUrl, queryString.toString());
			} catch (HTTPRequesterException e) {
				LogManager.error(e);
				throw new ResourceException(e);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				LogManager.error(e);
				throw new ResourceException(e);
			} catch (ExecutionException e) {
				LogManager.error(e);
				throw new ResourceException(e);
			} catch (TimeoutException e) {
				LogManager.error(e);
				throw new ResourceException(e);
			}
		}
	}
	/**
	 * Sends codConn as the single unsigned check parameter to /AuthenticateService and returns the
	 * reply text; the HTTPS path keeps providerUrl unchanged.
	 */
	public String verifyCodConn(String providerUrl, String codConn) {
		if (HTTP.equalsIgnoreCase(UIResourceUtility.getProtocol())) {
			return verifyCodConnHTTP(providerUrl, codConn);
		} else {
			try {
				return HTTPSRequester.get(providerUrl + "/AuthenticateService", "check=" + UIResourceUtility.encodeURL(codConn));
			} catch (HTTPRequesterException e) {
				LogManager.error(e);
				throw new ResourceException(e);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				LogManager.error(e);
				throw new ResourceException(e);
			} catch (ExecutionException e) {
				LogManager.error(e);
				throw new ResourceException(e);
			} catch (TimeoutException e) {
				LogManager.error(e);
				throw new ResourceException(e);
			}
		}
	}
	
	
	/**
	 * Plain-HTTP form of readXml: a GET to /XMLService with the signed "fun" query, sent after
	 * clearing the server on aFunInput.
	 */
	private String readXmlHTTP(String providerUrl, UIFunInputStructure aFunInput, String secret, String codConn,String privateHashKey) {
		LogManager.debug(LogManager.LOGGER.SERVICEPROVIDER, "LoocupSPR-CLIENT.readXML(" + aFunInput.toString() + ")");
		aFunInput.setServer("");
		try {
			String queryString = getQueryString("fun", aFunInput.toString(), codConn, privateHashKey);
			String vResult = HTTPRequester.get(providerUrl + "/XMLService", queryString);
			LogManager.debug(LogManager.LOGGER.SERVICEPROVIDER, "LoocupSPR-CLIENT.readXML - lettura completata. letti: "
					+ (vResult != null ? vResult.length() : "0") + " caratteri");
			return vResult;
		} catch (IOException ex) {
			LogManager.error(ex);
			throw new ResourceException(ex);
		} catch (HTTPRequesterException e) {
			throw new ResourceException(e);
		}
	}

	/**
	 * Plain-HTTP form of executeFun: the same signed GET to /CommandService.
	 */
	private String executeFunHTTP(String providerUrl, UIFunInputStructure aFunInput, String secret, String codConn,String privateHashKey) {
		LogManager.debug(LogManager.LOGGER.SERVICEPROVIDER, "LoocupSPR-CLIENT.executeFun(" + aFunInput.toString() + ")");
		aFunInput.setServer("");
		try {
			String vResult = HTTPRequester.get(providerUrl + "/CommandService" , getQueryString("fun", aFunInput.toString(), codConn, privateHashKey));
			LogManager.debug(LogManager.LOGGER.SERVICEPROVIDER, "LoocupSPR-CLIENT.executeFun - completata. letti: "
					+ (vResult != null ? vResult.length() : "0") + " caratteri");
			return vResult;
		} catch (IOException ex) {
			LogManager.error(ex);
			throw new ResourceException(ex);
		} catch (HTTPRequesterException e) {
			throw new ResourceException(e);
		}
	}

	/**
	 * Plain-HTTP form of getResource; it names the temporary file the same way but does not lock
	 * on aPath.
	 */
	private File getResourceHTTP(String providerUrl, String aPath, String secret, String codConn,String privateHashKey) {
		LogManager.debug(LogManager.LOGGER.SERVICEPROVIDER, "LoocupSPR-CLIENT.getResource(providerUrl=" + providerUrl+ ", path=" + aPath + ")");
		try {
			String fileName = aPath.substring(aPath.lastIndexOf("\\") + 1, aPath.length());
			File file = FileUtility.createTempFile(MainGuiFrame.getCodiceConnessione(),"HTTP", fileName);
			File vResult = null;
			vResult = HTTPRequester.getFile(providerUrl + "/ResourceService",getQueryString("p", aPath, codConn, privateHashKey),file);
			LogManager.debug(LogManager.LOGGER.SERVICEPROVIDER, "LoocupSPR-CLIENT.getResource - recuperato: "+ (vResult == null ? "NESSUN FILE" : vResult.getCanonicalPath()));
			return vResult;
		} catch (IOException ex) {
			LogManager.error(ex);
			ResourceException exc = new ResourceException(ex);
			throw exc;
		} catch (HTTPRequesterException e) {
			ResourceException exc = new ResourceException(e);
			RuntimeException e1 = new RuntimeException(e);
			throw exc;
		}
	}

	/**
	 * Plain-HTTP form of putResource, with the same fields, null rules and hash; HTTPRequester
	 * receives the file inside a one-element array.
	 */
	private String putResourceHTTP(String providerUrl, File aPath, String aDestPath, String secret, Boolean aOverwrite,String destType, String codConn, String privateHashKey) {
		try {
			
			File[] f = { aPath };
			Properties p = new Properties();
			p.put("WTX_FSDEST", aDestPath);
			p.put("WTX_OVERWRITE", aOverwrite.booleanValue() ? "1" : "");
			p.put("WTX_LASTMODIFIED", aPath.lastModified() + "");
			p.put("WTX_DESTYPE", destType);
			p.put("codcon", codConn);
			String timestamp = UIResourceUtility.getTimestampClient();
			p.put("timestamp", timestamp);
			String md5 = UIResourceUtility.getHash(codConn + aDestPath + timestamp, privateHashKey);
			p.put("hash", md5);
			p = getClientInfoProp(p);
			String url = providerUrl + "/UploadService";
			return HTTPRequester.postEncodedParameters(url, p, f);
		} catch (IOException ex) {
			LogManager.error(ex);
			throw new ResourceException(ex);
		} catch (HTTPRequesterException e) {
			throw new ResourceException(e);
		}
	}

	/**
	 * Plain-HTTP form of testServer.
	 */
	private String testServerHTTP(String providerUrl) {
		try {
			return HTTPRequester.get(providerUrl + "/debug", null);
		} catch (IOException ex) {
			LogManager.error(ex);
			throw new ResourceException(ex);
		} catch (HTTPRequesterException e) {
			throw new ResourceException(e);
		}
	}

	/**
	 * Plain-HTTP form of authenticateUser. The timestamp here is System.currentTimeMillis() as a
	 * decimal string, not UIResourceUtility.getTimestampClient(), so it is never empty and the
	 * check below always passes.
	 */
	private String authenticateUserHTTP(String providerUrl, String system,String usr, String pwd, String environment, String initEnvironment) {
		try {
			StringBuilder queryString = new StringBuilder();
			if (StringUtility.isNotEmpty(system)) {
				queryString.append("server=").append(UIResourceUtility.encodeURL(system));
			}
			if (StringUtility.isNotEmpty(usr)) {
				if (queryString.length() > 0) {
					queryString.append("&");
				}
				queryString.append("usr=").append(UIResourceUtility.encodeURL(usr));
			}
			if (StringUtility.isNotEmpty(pwd)) {
				if (queryString.length() > 0) {
					queryString.append("&");
				}
				queryString.append("pwd=").append(UIResourceUtility.encodeURL(pwd));
			}
			if (StringUtility.isNotEmpty(environment)) {
				if (queryString.length() > 0) {
					queryString.append("&");
				}
				queryString.append("env=").append(UIResourceUtility.encodeURL(environment));
			}
			String timestamp = System.currentTimeMillis() + "";
			if (StringUtility.isNotEmpty(timestamp)) {
				if (queryString.length() > 0) {
					queryString.append("&");
				}
				queryString.append("timestamp").append("=").append(UIResourceUtility.encodeURL(timestamp));
			}
			
			queryString.append("&remotesession=").append(UIResourceUtility.encodeURL(MainGuiFrame.getSessionID()));
			queryString.append("&remoteuser=").append(UIResourceUtility.encodeURL(MainGuiFrame.getUser()));
			queryString.append("&").
			append("initenv").append("=").append(initEnvironment);
			
			return HTTPRequester.get(providerUrl + "/AuthenticateService", queryString.toString());
		} catch (MalformedURLException e) {
			LogManager.error(e);
			throw new ResourceException(e);
		} catch (IOException e) {
			LogManager.error(e);
			throw new ResourceException(e);
		} catch (HTTPRequesterException e) {
			LogManager.error(e);
			throw new ResourceException(e);
		}
	}

	/**
	 * Plain-HTTP form of verifyCodConn.
	 */
	private String verifyCodConnHTTP(String providerUrl, String codConn) {
		try {
			return HTTPRequester.get(providerUrl + "/AuthenticateService", "check=" + UIResourceUtility.encodeURL(codConn));
		} catch (MalformedURLException e) {
			LogManager.error(e);
			throw new ResourceException(e);
		} catch (IOException e) {
			LogManager.error(e);
			throw new ResourceException(e);
		} catch (HTTPRequesterException e) {
			LogManager.error(e);
			throw new ResourceException(e);
		}
	}

	/**
	 * Deletes the resource at aPath through /ResourceService with action=delete and returns the
	 * reply text, or null when the HTTPS POST gets a non-200 status. The action goes as an extra
	 * pair and is not part of the hash over codConn + aPath + timestamp.
	 */
	public String deleteResource(String providerUrl, String aPath, String codConn, String privateHashKey) {
		// A fresh map, so unlike getResourceList nothing belonging to the caller is changed.
		Properties properties = new Properties();
		properties.setProperty("action", "delete");
		
		// The HTTP path is handled inline and sends a GET whatever useGet holds.
		if (HTTP.equalsIgnoreCase(UIResourceUtility.getProtocol())) {
			LogManager.debug(LogManager.LOGGER.SERVICEPROVIDER, "LoocupSPR-CLIENT.deleteResource(" + aPath + ")");
			try {
				String queryString = getQueryString("p", aPath, codConn, privateHashKey, properties);
				String vResult = HTTPRequester.get(providerUrl + "/ResourceService", queryString);
				LogManager.debug(LogManager.LOGGER.SERVICEPROVIDER,"LoocupSPR-CLIENT.deleteResource - operazione completata");
				return vResult;
			} catch (IOException ex) {
				LogManager.error(ex);
				throw new ResourceException(ex);
			} catch (HTTPRequesterException e) {
				throw new ResourceException(e);
			}
		} else {
			LogManager.debug(LogManager.LOGGER.SERVICEPROVIDER, "LoocupSPR-CLIENT.deleteResource(" + aPath + ")");
			try {
				String vResult = null;
				if (providerUrl.toUpperCase().startsWith("HTTP:")) {
					providerUrl = HTTPS + providerUrl.substring(4);
				}
				if (useGet) {
					String queryString = getQueryString("p", aPath,codConn, privateHashKey, properties);
					vResult = HTTPSRequester.get(providerUrl + "/ResourceService", queryString);
				} else {
					String vUrl = providerUrl + "/ResourceService";
					String timestamp = UIResourceUtility.getTimestampClient();
					// The POST adds action=delete directly rather than copying the map; the other
					// four fields match what getQueryString would send.
					ContentResponse response = HTTPSRequester.getHttpClient().POST(vUrl)
					.param("codcon", codConn)
					.param("p", aPath)
					.param("timestamp", timestamp)
					.param("hash", UIResourceUtility.getHash(codConn + aPath + timestamp,privateHashKey))
					.param("action", "delete")
					.send();
		
					// A non-200 status returns null; a 200 body is decoded as ISO-8859-1, as in
					// readXml.
					if (response.getStatus() == 200) {
						vResult = response.getContentAsString();
						String conType = response.getMediaType();
						String encoding = response.getEncoding();
						byte[] b = response.getContent();
						try {
							vResult = b != null ? new String(b,"ISO-8859-1") : null;
						} catch (UnsupportedEncodingException e) {
							e.printStackTrace();
						}
						try {
							String vResultU8 = b != null ? new String(b,"cp1252") : null;
						} catch (UnsupportedEncodingException e) {
							e.printStackTrace();
						}
					}
				}
				LogManager.debug(LogManager.LOGGER.SERVICEPROVIDER,"LoocupSPR-CLIENT.deleteResource - operazione completata");
				return vResult;
			} catch (HTTPRequesterException e) {
				throw new ResourceException(e);
			} catch (InterruptedException e) {
				LogManager.error(e);
				throw new ResourceException(e);
			} catch (ExecutionException e) {
				LogManager.error(e);
				throw new ResourceException(e);
			} catch (TimeoutException e) {
				LogManager.error(e);
				throw new ResourceException(e);
			}
		}
	}

	/**
	 * Queries /ResourceService about aPath with action=check, signed and returned like
	 * deleteResource, giving null when the HTTPS POST gets a non-200 status.
	 */
	public String checkResource(String providerUrl, String aPath, String codConn, String privateHashKey) {
		Properties properties = new Properties();
		properties.setProperty("action", "check");
		
		if (HTTP.equalsIgnoreCase(UIResourceUtility.getProtocol())) {
			LogManager.debug(LogManager.LOGGER.SERVICEPROVIDER, "LoocupSPR-CLIENT.checkResource(" + aPath + ")");
			try {
				String queryString = getQueryString("p", aPath, codConn, privateHashKey, properties);
				String vResult = HTTPRequester.get(providerUrl + "/ResourceService", queryString);
				LogManager.debug(LogManager.LOGGER.SERVICEPROVIDER,"LoocupSPR-CLIENT.checkResource - operazione completata");
				return vResult;
			} catch (IOException ex) {
				LogManager.error(ex);
				throw new ResourceException(ex);
			} catch (HTTPRequesterException e) {
				throw new ResourceException(e);
			}
		} else {
			LogManager.debug(LogManager.LOGGER.SERVICEPROVIDER, "LoocupSPR-CLIENT.checkResource(" + aPath + ")");
			try {
				String vResult = null;
				if (providerUrl.toUpperCase().startsWith("HTTP:")) {
					providerUrl = HTTPS + providerUrl.substring(4);
				}
				if (useGet) {
					String queryString = getQueryString("p", aPath,codConn, privateHashKey, properties);
					vResult = HTTPSRequester.get(providerUrl + "/ResourceService", queryString);
				} else {
					String vUrl = providerUrl + "/ResourceService";
					String timestamp = UIResourceUtility.getTimestampClient();
					// Same signed fields as deleteResource, with action=check added to the form.
					ContentResponse response = HTTPSRequester.getHttpClient().POST(vUrl)
					.param("codcon", codConn)
					.param("p", aPath)
					.param("timestamp", timestamp)
					.param("hash", UIResourceUtility.getHash(codConn + aPath + timestamp,privateHashKey))
					.param("action", "check")
					.send();
		
					if (response.getStatus() == 200) {
						vResult = response.getContentAsString();
						String conType = response.getMediaType();
						String encoding = response.getEncoding();
						byte[] b = response.getContent();
						try {
							vResult = b != null ? new String(b,"ISO-8859-1") : null;
						} catch (UnsupportedEncodingException e) {
							e.printStackTrace();
						}
						try {
							String vResultU8 = b != null ? new String(b,"cp1252") : null;
						} catch (UnsupportedEncodingException e) {
							e.printStackTrace();
						}
					}
				}
				LogManager.debug(LogManager.LOGGER.SERVICEPROVIDER,"LoocupSPR-CLIENT.checkResource - operazione completata");
				return vResult;
			} catch (HTTPRequesterException e) {
				throw new ResourceException(e);
			} catch (InterruptedException e) {
				LogManager.error(e);
				throw new ResourceException(e);
			} catch (ExecutionException e) {
				LogManager.error(e);
				throw new ResourceException(e);
			} catch (TimeoutException e) {
				LogManager.error(e);
				throw new ResourceException(e);
			}
		}
	}

}
