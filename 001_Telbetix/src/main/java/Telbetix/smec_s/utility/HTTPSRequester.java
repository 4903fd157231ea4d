/*
 * Sends HTTP GET and multipart POST requests, first rewriting a leading "http:" in the URL to
 * "https:", through three client stacks: a shared Jetty HttpClient (get, getFile_Asincrono), a
 * per-call Apache CloseableHttpClient (postEncodedParameters), and a plain URLConnection opened by
 * invokeGet (get_NEW, getFile). Each stack reads the UIVariableManager variable
 * J8_ACCEPT_SELFSIGNED, and unless it equals "NO" ignoring case, self-signed certificates are
 * accepted while other certificates are checked against the JVM trust store. GET query strings are
 * appended after "?" with spaces turned to "+". A status other than 200 becomes an
 * HTTPRequesterException on the Jetty and Apache paths and a RuntimeException carrying the
 * response message inside invokeGet.
 */
package Telbetix.smec_s.utility;

import Telbetix.smeui.uimainmodule.variables.UIVariableManager;
import Telbetix.smeui.uiresource.utility.UIResourceUtility;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.util.Enumeration;
import java.util.Properties;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import org.apache.http.HttpEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.conn.ssl.SSLContextBuilder;
import org.apache.http.conn.ssl.TrustSelfSignedStrategy;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.eclipse.jetty.client.HttpClient;
import org.eclipse.jetty.client.api.ContentResponse;
import org.eclipse.jetty.client.api.Response;
import org.eclipse.jetty.client.util.InputStreamResponseListener;
import org.eclipse.jetty.util.ssl.SslContextFactory;

public class HTTPSRequester {

	/**
	 * Shared Jetty client, built and started by getHttpClient under the class lock and reused by
	 * every later Jetty request; it goes back to null if start fails so that the next call
	 * retries.
	 */
	private static HttpClient httpClient = null;
	/**
	 * Read into the timing log messages; getId returns the current value and then increments it.
	 */
	private static int id;

	/**
	 * @Description <p>
	 *              Restituisce un httpClient da utilizzare alla prossima
	 *              richiesta: l'istanza viene creata e avviata una sola volta
	 *              e poi riutilizzata.<br />
	 */
	public static synchronized HttpClient getHttpClient() {
		// The check runs inside the synchronized method, so concurrent first callers still create
		// and start only one client.
		if (httpClient == null) {
			// A missing variable also enables self-signed trust: equalsIgnoreCase(null) is false,
			// so the negation yields true; only "NO", "no" and the like turn it off.
			boolean vSelfSigned = !"NO"
					.equalsIgnoreCase(UIVariableManager.getVarValue("J8_ACCEPT_SELFSIGNED"));
			SslContextFactory sslContextFactory = new SslContextFactory();
			//i certificati self-signed sono accettati salvo J8_ACCEPT_SELFSIGNED=NO, gli altri sono verificati con quelli della JVM
			if (vSelfSigned) {
				try {
					// A null key store keeps the JVM default trust, and TrustSelfSignedStrategy
					// additionally accepts a chain made of a single certificate.
					sslContextFactory.setSslContext(new SSLContextBuilder().loadTrustMaterial(null, new TrustSelfSignedStrategy()).build());
					//il nome host è verificato solo dall'hostname verifier, come in postEncodedParameters
					sslContextFactory.setEndpointIdentificationAlgorithm(null);
				} catch (GeneralSecurityException e) {
					// Rethrown unchecked because getHttpClient declares no checked exceptions; the
					// field is still null, so a later call tries again.
					throw new IllegalStateException(e);
				}
			}
			// Set in both branches, so the browser-compatible host name rule applies whether or
			// not self-signed trust is on.
			sslContextFactory.setHostnameVerifier(SSLConnectionSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);
			httpClient = new HttpClient(sslContextFactory);
			httpClient.getResponseBufferSize();
			// Response buffer size in bytes, set before start so the running client uses it.
			httpClient.setResponseBufferSize(1024000);

			try {
				// The client must be started before GET or newRequest can send; on failure the
				// half-built instance is dropped and the cause is rethrown unchecked.
				httpClient.start();
			} catch (Exception e) {
				e.printStackTrace();
				httpClient = null;
				throw new IllegalStateException(e);
			}
		}
		return httpClient;
	}

	
	
    /**
     * Builds a fresh Apache client per call and POSTs a multipart form with the file under part
     * "WTX_FILE" and one text part per property, returning the response body decoded as UTF-8. A
     * non-200 status throws HTTPRequesterException whose message is "ERRORE" followed directly by
     * the body. The client is closed in finally, so no connection outlives the call.
     */
    @SuppressWarnings("rawtypes")
	public static String postEncodedParameters(final String aSite, final Properties aParameters, File aFileToUpload)
	            throws IOException, MalformedURLException, HTTPRequesterException, GeneralSecurityException, KeyStoreException {
	        
		 	String vRet = null;
	        String vSite = null;
	
	        if (aSite.startsWith("http:"))
	        	vSite = "https:" + aSite.substring(5);
	        else
	        	vSite = aSite;
	        
	        CloseableHttpClient httpclient = null;
	    
	        try {       
	        
	        	SSLContextBuilder builder = new SSLContextBuilder();
	        	SSLConnectionSocketFactory sslsf = null;
	            
            	//i certificati self-signed sono accettati salvo J8_ACCEPT_SELFSIGNED=NO
            	if ("NO".equalsIgnoreCase(UIVariableManager.getVarValue("J8_ACCEPT_SELFSIGNED")))
            	{
            		// With "NO" the builder has no extra trust material, so only JVM-trusted
            		// certificates pass and the factory's default host name verifier is used.
            		sslsf = new SSLConnectionSocketFactory(builder.build());
            	}
            	else
            	{
            		builder.loadTrustMaterial(null, new TrustSelfSignedStrategy());
            		// Self-signed chains are accepted here, paired with the browser-compatible
            		// host name verifier.
            		sslsf = new SSLConnectionSocketFactory(builder.build(), SSLConnectionSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);
            	}

            	httpclient = HttpClients.custom().setSSLSocketFactory(sslsf).build();
	            
	            HttpPost post = new HttpPost(vSite);
	           
	            MultipartEntityBuilder multipartBuilder = MultipartEntityBuilder.create();
	            
	            // Browser-compatible mode writes only the headers a browser form would send in
	            // each part.
	            multipartBuilder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
	            
	            multipartBuilder.setCharset(StandardCharsets.UTF_8);
	            
	            // The file goes out as application/octet-stream, with its own name as the filename
	            // the server sees.
	            FileBody fileBody = new FileBody(aFileToUpload, ContentType.DEFAULT_BINARY, aFileToUpload.getName());
	            
	            multipartBuilder.addPart("WTX_FILE", fileBody);
	            
	            Enumeration keys = aParameters.keys();
	            
	            while (keys.hasMoreElements()) {
					// Keys are cast to String, so a Properties object holding a non-String key
					// fails here with ClassCastException.
					String key = (String) keys.nextElement();
					// Each value is passed through UIResourceUtility.encodeURL before it becomes a
					// text/html part named after its key.
					multipartBuilder.addPart(key, new StringBody(UIResourceUtility.encodeURL(aParameters.getProperty(key)), ContentType.TEXT_HTML));
				}
	            
	            HttpEntity entity = multipartBuilder.build();
	             
	            post.setEntity(entity);
	            
	            CloseableHttpResponse response = httpclient.execute(post);
	            
	            // The body is read before the status check so the error message below can carry
	            // the server's text.
	            vRet = EntityUtils.toString(response.getEntity(), "UTF-8");
	            
	            if (response.getStatusLine().getStatusCode() != 200)
		        {
		            HTTPRequesterException ex = new HTTPRequesterException("ERRORE" + vRet, response.getStatusLine().getStatusCode());
		            throw ex;
		        }
		        LogManager.log(LogManager.LOGGER.SERVICEPROVIDER, "File upload: result=" + vRet);
	        
	        }
	        finally{
	        	// Runs on success and on every exception, releasing the per-call connection pool.
	        	httpclient.close();
	        }
	        
	        return vRet;
	    }

	/**
	 * @Description <p>
	 *              Effettua una richiesta di tipo GET chiamando l'indirizzo http (o anche https) <br />
	 *              indicato e con i parametri passati. <br />
	 *              Il contenuto restituito viene decodificato con la codifica
	 *              indicata nella risposta.<br />
	 */
	public static String get(String aSite, String aParameters) throws InterruptedException, ExecutionException,
			TimeoutException, HTTPRequesterException {
		
		String vUrl = aSite;
		if (aParameters != null) {

			if (aParameters.indexOf(" ") > -1) {
				aParameters = StringUtility.replace(aParameters, " ", "+");
			}
			vUrl = aSite + "?" + aParameters;
		}   
        
		if (vUrl.startsWith("http:"))
        	vUrl = "https:" + vUrl.substring(5);
		
		//questa invocazione di httpClient è corretta: httpclient è thread-safe e gestisce
		//più richieste contemporanee.
		ContentResponse response = getHttpClient().GET(vUrl);
		
		// The body is decoded with the charset declared by the response; when none is declared
		// getEncoding returns null and new String throws NullPointerException, which is logged,
		// and the content is then decoded by getContentAsString instead.
		if (response.getStatus() == 200) {	
			byte[] b = response.getContent();
			String encoding = response.getEncoding();
			
			try {
				return new String(b, encoding);
			} catch (UnsupportedEncodingException e) {
				LogManager.error(e);
			} catch (NullPointerException e) {
				LogManager.error(e);
			}
			return response.getContentAsString();
		} else {
			// Any status other than 200, redirects and 204 included, is reported with the status
			// code and no body.
			HTTPRequesterException ex = new HTTPRequesterException("ERRORE", response.getStatus());
			throw ex;
		}
	}

	
	/**
	 * Synchronous variant of get built on invokeGet: it decodes the body as ISO-8859-1 whatever
	 * the server declares, logs the elapsed milliseconds and returns the text.
	 */
	public static String get_NEW(String aSite, String aParameters) throws InterruptedException, ExecutionException,
		TimeoutException, HTTPRequesterException, KeyManagementException, NoSuchAlgorithmException, IOException {
		long t0 = System.currentTimeMillis();

		String vUrl = aSite;
		if (aParameters != null) {

			if (aParameters.indexOf(" ") > -1) {
				aParameters = StringUtility.replace(aParameters, " ", "+");
			}
			vUrl = aSite + "?" + aParameters;
		}

		if (vUrl.startsWith("http:"))
			vUrl = "https:" + vUrl.substring(5);

		URL url = new URL(vUrl);
		Boolean vSelfSigned = !"NO".equalsIgnoreCase(UIVariableManager.getVarValue("J8_ACCEPT_SELFSIGNED"));
		InputStream is = invokeGet(url, vSelfSigned);
		// ISO-8859-1 maps every byte to one char, so no input byte makes decoding fail.
		Reader r = new InputStreamReader(is, "ISO-8859-1");
		String result = readAll(r);
		long t1 = System.currentTimeMillis();
		LogManager.info(LogManager.LOGGER.SERVICEPROVIDER, "HTTPRequester.getFile ID=" + id + "- completata lettura risorsa ms=" + (t1 - t0));
		return result;
	}

	/**
	 * Appends up to 4096 chars per read until read returns -1, then closes the reader; an empty
	 * stream yields "".
	 */
	private static String readAll(Reader input) throws IOException {
		StringBuilder sb = new StringBuilder();
		char[] buffer = new char[4096];
		int charsRead;
		while ((charsRead = input.read(buffer)) >= 0)
			sb.append(buffer, 0, charsRead);
		input.close();
		return sb.toString();
	}

	private static int getId() {
		// Post-increment: returns the old value, e.g. 0 while id becomes 1.
		return id++;
	}
	
	public static void main(String[] args) {
	}

	/**
	 * @Description <p>
	 *              Effettua una richiesta asincrona e restituisce il file dopo la
	 *              risposta del Server
	 * @param aSite
	 * @param aParameters
	 * @param aOutputFile
	 * @throws HTTPRequesterException
	 * @throws TimeoutException
	 * @throws ExecutionException
	 * @throws InterruptedException
	 * @throws MalformedURLException
	 * @throws IOException
	 */
	public static File getFile_Asincrono(String aSite, String aParameters, File aOutputFile) throws IOException,
			MalformedURLException, HTTPRequesterException, InterruptedException, ExecutionException, TimeoutException {
		long t0 = System.currentTimeMillis();

		String vUrl = aSite;
		if (aParameters != null) {

			if (aParameters.indexOf(" ") > -1) {
				aParameters = StringUtility.replace(aParameters, " ", "+");
			}
			vUrl = aSite + "?" + aParameters;
		}
		
		if (vUrl.startsWith("http:"))
        	vUrl = "https:" + vUrl.substring(5);

		// The listener exposes the body as an InputStream while it is still arriving, so large
		// downloads are not held in memory.
		InputStreamResponseListener listener = new InputStreamResponseListener();
		getHttpClient().newRequest(vUrl).send(listener);

		int len;
		// Blocks at most 5 seconds for the response headers, otherwise throws TimeoutException;
		// the body is read afterwards without a time limit.
		Response response = listener.get(5, TimeUnit.SECONDS);
		if (response.getStatus() == 200) {
			FileOutputStream fout = null;
			// try-with-resources closes the network stream; the file stream is closed separately
			// in finally.
			try (InputStream is = listener.getInputStream()) {
				fout = new FileOutputStream(aOutputFile);
				byte[] buf = new byte[1024];
				// Copies in 1024-byte chunks until read returns -1 (or 0).
				while ((len = is.read(buf)) > 0) {
					fout.write(buf, 0, len);
				}
				fout.flush();
			} finally {
				if (fout != null) {
					fout.close();
				}
			}
			long t1 = System.currentTimeMillis();
			LogManager.info(LogManager.LOGGER.SERVICEPROVIDER, "HTTPRequester.getFile ID=" + id + "- completata lettura risorsa ms=" + (t1 - t0));
		} else {
			HTTPRequesterException ex = new HTTPRequesterException("ERRORE", response.getStatus());
			throw ex;
		}
		return aOutputFile;
	}

	/**
	 * @Description <p>
	 *              In presenza di stream file in lettura che non terminano mai
	 *              l'algoritmo di scrittura risulta non corretto. <br />
	 *              in aggiunta qualora il server non risponda il client si
	 *              blocca.
	 * 
	 * 
	 * @param aSite
	 * @param aParameters
	 * @param aOutputFile
	 * @return
	 * @throws IOException
	 * @throws MalformedURLException
	 * @throws HTTPRequesterException
	 * @throws InterruptedException
	 * @throws ExecutionException
	 * @throws TimeoutException
	 * @throws NoSuchAlgorithmException
	 * @throws KeyManagementException
	 */
	public static File getFile(String aSite, String aParameters, File aOutputFile) throws IOException,
			MalformedURLException, HTTPRequesterException, InterruptedException, ExecutionException, TimeoutException, KeyManagementException,
			NoSuchAlgorithmException {
		long t0 = System.currentTimeMillis();

		String vUrl = aSite;
		if (aParameters != null) {

			if (aParameters.indexOf(" ") > -1) {
				aParameters = StringUtility.replace(aParameters, " ", "+");
			}
			vUrl = aSite + "?" + aParameters;
		}

		if (vUrl.startsWith("http:"))
        	vUrl = "https:" + vUrl.substring(5);
		
		URL url = new URL(vUrl);
		Boolean vSelfSigned = !"NO".equalsIgnoreCase(UIVariableManager.getVarValue("J8_ACCEPT_SELFSIGNED"));
		// invokeGet has already thrown on a non-200 status, so the output file is only opened and
		// truncated for a successful response.
		InputStream in = invokeGet(url, vSelfSigned);

		FileOutputStream fout = new FileOutputStream(aOutputFile);
		try {
			byte[] buf = new byte[1024];
			int len;
			while ((len = in.read(buf)) > 0) {
				fout.write(buf, 0, len);
			}
			fout.flush();
		} finally {
			if (fout != null) {
				fout.close();
			}
			in.close();
		}
		long t1 = System.currentTimeMillis();
		LogManager.info(LogManager.LOGGER.SERVICEPROVIDER, "HTTPRequester.getFile ID=" + id + "- completata lettura risorsa ms=" + (t1 - t0));
		return aOutputFile;
	}

	/**
	 * Execute a get request to the URL and return the stream
	 * 
	 * @param vURL
	 * @param HTTPSSelfSigned
	 * @return Input Stream
	 * @throws IOException
	 * @throws MalformedURLException
	 * @throws NoSuchAlgorithmException
	 * @throws KeyManagementException
	 */
	public static InputStream invokeGet(URL vURL, Boolean HTTPSSelfSigned) throws IOException, MalformedURLException, NoSuchAlgorithmException, KeyManagementException {

		URLConnection vURLConnection = null;

		// HTTPSSelfSigned is a Boolean, so a null argument on an https URL throws
		// NullPointerException when it is unboxed.
		if ("https".equalsIgnoreCase(vURL.getProtocol()) && HTTPSSelfSigned) {
			HttpsURLConnection conn = (HttpsURLConnection) vURL.openConnection();

			//i certificati self-signed sono accettati, gli altri sono verificati con quelli della JVM
			SSLContext sc;
			try {
				sc = new SSLContextBuilder().loadTrustMaterial(null, new TrustSelfSignedStrategy()).build();
			} catch (KeyStoreException e) {
				// Wrapped so the method can keep its declared exception list, which has no
				// KeyStoreException.
				throw new KeyManagementException(e);
			}
			conn.setSSLSocketFactory(sc.getSocketFactory());

			conn.setHostnameVerifier(SSLConnectionSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);

			conn.setUseCaches(false);

			// getResponseCode sends the request; any status other than 200 aborts with the
			// server's reason phrase before a stream is returned.
			if (conn.getResponseCode() != 200) {
				throw new RuntimeException(conn.getResponseMessage());
			}
			return conn.getInputStream();
		} else {
			// apertura connessione http
			vURLConnection = vURL.openConnection();
			vURLConnection.setUseCaches(false);
			// The cast expects an http or https URL; a connection for any other protocol is not an
			// HttpURLConnection and fails with ClassCastException.
			if (((HttpURLConnection) vURLConnection).getResponseCode() != 200) {
				throw new RuntimeException(((HttpURLConnection) vURLConnection).getResponseMessage());
			}
			return vURLConnection.getInputStream();
		}
	}

}
