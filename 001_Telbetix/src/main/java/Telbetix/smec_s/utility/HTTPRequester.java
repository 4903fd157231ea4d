package Telbetix.smec_s.utility;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Enumeration;
import java.util.Properties;

/**
 * Utility per inviare richieste al server di seviziO. E' possibile effettuare richieste HTTP/GET
 * o HTTP/POST. Alle richieste HTTP/POST e possibile associare dei file.
 */
public class HTTPRequester {

	/**
	 * Id da assegnare ogni volta ad ogni connessione HTTP eseguita.
	 */
	private static int id;
	
	
	/**
	* Esegue una richiesta di tipo HTTP/POST verso il sito <code>aSite</code> con parametri <code>aParameters</code>.
	* @param aSite sito verso cui effettuare la richiesta, formato : http://[dominio][:porta][/risorsa]<br>	
	* @param aParameters stringa contenente i parametri da inviare
	* @return Stringa contenente la risposta del serivizio
	* @throws MalformedURLException dovuta ad un errore di formattazione dell'indirizzo web
	* @throws IOException Dovuta ad un problema IO durante l'invio/ricezione dei dati
	*/
	public static String post(String aSite, String aParameters)
			throws IOException, MalformedURLException {

		URL vURL = new URL (aSite);
	    URLConnection vURLConnection = vURL.openConnection();
	    vURLConnection.setDoInput(true);
	    vURLConnection.setDoOutput(true);
	    vURLConnection.setUseCaches(false);
	    
	    // The body is sent as form data in the form "name=value&name2=value2". The request itself
	    // is sent when the output stream is opened.
	    vURLConnection.setRequestProperty( "Content-Type",
                                       	   "application/x-www-form-urlencoded" );		

	    
    	DataOutputStream urlWriter = null;
        try{
	    	urlWriter = new DataOutputStream( vURLConnection.getOutputStream() );
	    	// writeBytes keeps only the low 8 bits of each char, so aParameters must already be
	    	// URL-encoded ASCII, as the form-urlencoded Content-Type expects.
	    	urlWriter.writeBytes(aParameters);
	    	urlWriter.flush ();
        } finally {
        	if (urlWriter!=null){
        		urlWriter.close();
        	}
        }
        
        InputStream inStream = null;
        try{        	
            // There is no status check here. For an error status, HttpURLConnection throws an
            // IOException from getInputStream, and the response body is not read.
            inStream =  vURLConnection.getInputStream();
            // Decoding uses the platform default charset.
            BufferedReader vIn = new BufferedReader (new InputStreamReader(inStream));
        	StringBuffer vResultBuffer = new StringBuffer();
        	int vCounter = 0;
        	String vInput = null;
        	while (true) {
        		// readLine drops the line terminators, so the lines are joined with no separator.
        		// A body of "a\nb" is returned as "ab".
        		vInput = vIn.readLine();
        		vCounter++;
        		if (vInput==null) {
        			break;
        		}
        		
        		vResultBuffer.append(vInput);
        	}
        	return vResultBuffer.toString();
        } finally {
        	if (inStream!=null){
        		inStream.close();
        	}        	
        }
	}
	

	
	/**
	 * Esegue una richiesta di tipo HTTP/POST verso il sito <code>aSite</code> con parametri <code>aParameters</code>.
	 * Alla richiesta viene associato il primo file fornito, inviato come multipart.
	 * Se non viene fornito alcun file viene eseguita una semplice richiesta HTTP/POST.
	 * @param aSite url del sito
	 * @param aParameters stringa contenente i parametri da inviare
	 * @param aFileArrToUpload file da associare alla richiesta
	 * @return risposta dataservices
	 * @throws IOException Dovuta ad un problema IO durante l'invio/ricezione dei dati
	 * @throws MalformedURLException dovuta ad un errore di formattazione dell'indirizzo web
	 * @throws HTTPRequesterException exception dtata dalla richiesta idilosa
	 */
	public static String  post(String aSite, String aParameters, File[] aFileArrToUpload) 
	   				throws IOException, MalformedURLException, HTTPRequesterException {
		String vRet = null;		
		URL vURL = new URL (aSite);
						
		//1. MODALITA DI CHIAMATA SINGLE-FILE
		if (aFileArrToUpload!=null && aFileArrToUpload.length>0 && aFileArrToUpload[0]!=null) {
    		String boundary = MultiPartFormOutputStream.createBoundary();	   
    		URLConnection urlConn = MultiPartFormOutputStream.createConnection(vURL);	    
    		urlConn.setRequestProperty("Accept", "*/*");
    		urlConn.setRequestProperty("Content-Type", MultiPartFormOutputStream.getContentType(boundary));
    		urlConn.setRequestProperty("Connection", "Keep-Alive");
    		urlConn.setRequestProperty("Cache-Control", "no-cache");
    		    		
    		MultiPartFormOutputStream out = null;
    		
    		try {
		        out = new MultiPartFormOutputStream(urlConn.getOutputStream(), boundary);				        		        
		        String vParName = null;
		        String vParvalue = null;
		        // The parameters are counted by their '=' signs. "a=1" gives 1 and goes out as
		        // field "a" with value "1". "a=1&b=2" gives 2, and so does "k=x=y", so both go out
		        // whole in the field "pars". A string with no '=' also goes into "pars".
		        int vNumParams = aParameters==null?0:StringUtility.countMatches(aParameters, "=");
		        
		        //2. Se c'e un solo parametro lo inviamo come campo con il suo nome, altrimenti nel campo "pars"
		        if (aParameters!=null && vNumParams==1) {
			        // The string is split at the first '=', and both name and value are trimmed.
			        vParName = aParameters.substring(0,aParameters.indexOf("=")).trim();
			        vParvalue = aParameters.substring(aParameters.indexOf("=")+1).trim();
		        } 
		        
		        if (vParName!=null) {
		        	out.writeField(vParName, vParvalue);
		        } else {
		        	out.writeField("pars", aParameters);			        		        	
		        }
		        	        
		        //3. Scrittura del file. Il file lo inviamo con lo stesso name per ogni richiesta
		        out.writeFile("WTX_FILE", "application/pdf", aFileArrToUpload[0]);
			        
    		} finally {
			        // The multipart stream has to be closed before the response code is read
			        // below, because the body must be complete before the request is sent.
			        if (out!=null){
			        	out.close();
			        }
    		}
    		
            //3. Se il responso della richiesta - per qualche motivo - è contrassegnato da un codice di errore            
            if ((( HttpURLConnection ) urlConn).getResponseCode() !=200) {
    			
            	StringBuffer vBuff = new StringBuffer();
            	BufferedReader errStream = null;
                try{
                	InputStream vErrIn = ((HttpURLConnection)urlConn).getErrorStream();
                	if (vErrIn!=null) {
                		errStream = new BufferedReader(new InputStreamReader(vErrIn));
                	}
                    String line = "";        
                    while (errStream!=null && (line = errStream.readLine()) !=null ) {
                        vBuff = vBuff.append(line);
                    }                
                    
                    //4. Estraiamo il messaggio di errore e solleviamo un'eccezione
                    String message = HTTPRequesterException.getMessageFromHTTPResponse(vBuff.toString());                
                    // Calling getResponseCode again here returns the status already received and
                    // does not repeat the request.
                    HTTPRequesterException ex = new HTTPRequesterException( message, ((HttpURLConnection)urlConn).getResponseCode());
                    throw ex;                
                } finally {
                	if (errStream!=null){
                		errStream.close();
                	}                	                	
                }
            } 
		
    		//2. Lettura della risorsa
    		StringBuffer vBuff = new StringBuffer();
    		BufferedReader inStream = null;
            try{		    
		        inStream =  new BufferedReader( new InputStreamReader( urlConn.getInputStream() ));
		        String line = "";	        
		        while ((line = inStream.readLine()) !=null ) {
		            vBuff = vBuff.append(line);
		        }
		        vRet = vBuff.toString();
            } finally {
            	if (inStream!=null){
            		inStream.close();
            	}            	
            }			
		} else {
			// On this path a failing HTTP status comes back as an IOException from getInputStream,
			// not as an HTTPRequesterException.
			vRet = post(aSite, aParameters);
		}		
		
		return vRet;		
	}	
	
	
	/**
	 * Versione di <code>post(String aSite, String aParameters, File[] aFileArrToUpload)</code>
	 * dove i parametri vengono ricevuti con encode attraverso un oggetto <code>Properties</code>.
	 * Se non viene fornito alcun file ritorna <code>null</code>.
	 * @param aSite url del sito
	 * @param aParameters parametri con encode (Properties)
	 * @param aFileArrToUpload file da associare alla richiesta
	 * @return risposta dataservices
	 * @throws IOException Dovuta ad un problema IO durante l'invio/ricezione dei dati
	 * @throws MalformedURLException dovuta ad un errore di formattazione dell'indirizzo web
	 * @throws HTTPRequesterException exception dtata dalla richiesta idilosa
	 */
	public static String  postEncodedParameters(String aSite, Properties aParameters, File[] aFileArrToUpload) 
							throws IOException, MalformedURLException, HTTPRequesterException {
		String vRet = null;		
		URL vURL = new URL (aSite);
						
		//1. MODALITA DI CHIAMATA CON FILE
		if (aFileArrToUpload!=null && aFileArrToUpload.length>0) {
    		String boundary = MultiPartFormOutputStream.createBoundary();	   
    		URLConnection urlConn = MultiPartFormOutputStream.createConnection(vURL);	    
    		urlConn.setRequestProperty("Accept", "*/*");
    		urlConn.setRequestProperty("Content-Type", MultiPartFormOutputStream.getContentType(boundary));
    		urlConn.setRequestProperty("Connection", "Keep-Alive");
    		urlConn.setRequestProperty("Cache-Control", "no-cache");
    		    		
    		MultiPartFormOutputStream multiPartOutputStream = null;
    		
    		try {
    			multiPartOutputStream = new MultiPartFormOutputStream(urlConn.getOutputStream(), boundary);				    			
    			if (aParameters!=null) {
    				// Properties is a hash table, so the fields are written in no defined order.
    				for (Enumeration keys=aParameters.keys();keys.hasMoreElements();) {
    					String vParName = (String)keys.nextElement();			
    					String vParvalue = aParameters.getProperty(vParName);
    					multiPartOutputStream.writeEncodedField(vParName, vParvalue);
    				}    				
    			}
		        
		        //3. Scrittura del/dei file. Con piu file il name del campo viene numerato
    			if (aFileArrToUpload.length>1) {
    				for (int i=0; i<aFileArrToUpload.length; i++){
    					multiPartOutputStream.writeFile("WTX_FILE"+i, "application/pdf", aFileArrToUpload[i], true);
    				}    				
    			} else {
    				multiPartOutputStream.writeFile("WTX_FILE", "application/pdf", aFileArrToUpload[0], true);
    			}
			        
    		} finally {
    			if (multiPartOutputStream!=null){
    				multiPartOutputStream.close();
    			}    			
    		}
    		
    		
            // Reading the response code is what sends the request and waits for the reply, so it
            // must come after the multipart stream is closed. Any status other than 200, including
            // other 2xx codes, is treated as an error.
            if ((( HttpURLConnection ) urlConn).getResponseCode() !=200) {
    			
            	StringBuffer vBuff = new StringBuffer();
            	BufferedReader errStream = null;
                try{
                	InputStream vErrIn = ((HttpURLConnection)urlConn).getErrorStream();
                	if (vErrIn!=null) {
                		errStream = new BufferedReader(new InputStreamReader(vErrIn));
                	}
                    String line = "";        
                    while (errStream!=null && (line = errStream.readLine()) !=null ) {
                        vBuff = vBuff.append(line);
                    }                
                    
                    //4. Estraiamo il messaggio di errore e solleviamo un'eccezione
                    String message = HTTPRequesterException.getMessageFromHTTPResponse(vBuff.toString());                
                    HTTPRequesterException ex = new HTTPRequesterException( message, ((HttpURLConnection)urlConn).getResponseCode());
                    throw ex;                
                } finally {
                	if (errStream!=null){
                		errStream.close();
                	}    
                }
            } 
		
            
    		//2. Lettura della risorsa
    		StringBuffer vBuff = new StringBuffer();
    		BufferedReader inStream = null;
            try{		    
		        inStream =  new BufferedReader( new InputStreamReader( urlConn.getInputStream() ));
		        String line = "";	        
		        while ((line = inStream.readLine()) !=null ) {
		            vBuff = vBuff.append(line);
		        }
		        vRet = vBuff.toString();
            } finally {
            	if (inStream!=null){
            		inStream.close();
            	}            	
            }            
		} 		
		// When no files are given, this method sends nothing and returns null. It does not fall
		// back to a plain post.
		return vRet;		
	}	
	

	/**
	* Esegue una richiesta di tipo HTTP/GET verso il sito <code>aSite</code> con parametri <code>aParameters</code>.
	* @param aSite sito verso cui effettuare la richiesta, formato : http://[dominio][:porta][/risorsa]<br>	
	* @param aParameters stringa contenente i parametri da inviare
	* @return Stringa contenente la risposta del serivizio
	* @throws MalformedURLException dovuta ad un errore di formattazione dell'indirizzo web
	* @throws IOException Dovuta ad un problema IO durante l'invio/ricezione dei dati
	* @throws HTTPRequesterException se il servizio risponde con un codice di errore
	*/
	public static String get(String aSite, String aParameters)
			throws IOException, MalformedURLException, HTTPRequesterException {
		
		URL vURL;
		if (aParameters!=null && !aParameters.equals("")) {
			// Spaces are the only characters rewritten, each one becoming '+'. Every other
			// reserved character must be encoded by the caller.
			if (aParameters.indexOf(" ")>-1) {
				aParameters = StringUtility.replace(aParameters, " ", "+");
			}
			// The '?' is always added before aParameters, so aSite must not already contain a
			// query string when parameters are passed.
			vURL = new URL (aSite+"?"+aParameters);
		} else {
			vURL = new URL (aSite);
		}
	    // On a non-HTTP URL, the cast to HttpURLConnection below throws ClassCastException.
	    URLConnection vURLConnection = vURL.openConnection();        	    
	    vURLConnection.setUseCaches(false);
	    
	    // This call sends the GET request. Only status 200 is read as the body. Any other status
	    // ends in an HTTPRequesterException built from the error stream.
	    if ((( HttpURLConnection ) vURLConnection).getResponseCode() ==200) {
	    	InputStream innStream=null;
	        try{	    	
	        	innStream = vURLConnection.getInputStream();
	        	BufferedReader vIn = new BufferedReader (new InputStreamReader(innStream));
	        	StringBuffer vResultBuffer = new StringBuffer();
	        	int vCounter = 0;
	        	String vInput = null;
	        	while (true) {
	        		vInput = vIn.readLine();
	        		vCounter++;
	        		if (vInput==null) {
	        			break;
	        		}	        		
	        		vResultBuffer.append(vInput);
	        	}	    
	        	return vResultBuffer.toString();
	        } finally {
	        	if (innStream!=null){
	        		innStream.close();
	        	}
	        }
		    
	    } else {
	        HTTPRequesterException ex;

	        BufferedReader errStream = null;
            try{
                InputStream vErrIn = ((HttpURLConnection)vURLConnection).getErrorStream();
                if (vErrIn!=null) {
                    errStream = new BufferedReader(new InputStreamReader(vErrIn));
                }
                String line = "";
                StringBuffer vBuff = new StringBuffer();
                while (errStream!=null && (line = errStream.readLine()) !=null ) {
                    vBuff = vBuff.append(line);
                }
    		    
                //5. Estraiamo il messaggio di errore e solleviamo un'eccezione
                String message = HTTPRequesterException.getMessageFromHTTPResponse(vBuff.toString());
                ex = new HTTPRequesterException ( message, ((HttpURLConnection)vURLConnection).getResponseCode());
            } finally {
            	if (errStream!=null){
            		errStream.close();	
            	}
            }		    
	        // The exception is thrown only after the finally block, so the error stream is closed
	        // first.
	        throw ex;
	    }
	}
	
	
	private static int getId() {
		// This is a post-increment, so the first id returned is 0. The ids serve only to match the
		// debug and info log lines of a single download.
		return id++;
	}
	
	
	/**
	* Esegue una richiesta di tipo HTTP/GET verso il sito <code>aSite</code> con parametri <code>aParameters</code>.
	* Salviamo il risultato della richiesta su un file, <code>aOutputFile</code>, passato come argomento di ingresso.<br>
	* @param aSite sito verso cui effettuare la richiesta, formato : http://[dominio][:porta][/risorsa]<br>	
	* @param aParameters stringa contenente i parametri da inviare
	* @param aOutputFile file dove salvare la risposta ottenuata
	* @return file di uscita (output del metodo, utile per eventuali catene di funzione)
	* @throws MalformedURLException dovuta ad un errore di formattazione dell'indirizzo web
	* @throws IOException Dovuta ad un problema IO durante l'invio/ricezione dei dati
	* @throws HTTPRequesterException se il servizio risponde con un codice di errore
	*/
	public static File getFile(String aSite, String aParameters, File aOutputFile)
			throws IOException, MalformedURLException, HTTPRequesterException {
				
		URL vURL;
		//1. Costruiamo il path con i parametri
		if (aParameters!=null && !aParameters.equals("")) {
			if (aParameters.indexOf(" ")>-1) {
				aParameters = StringUtility.replace(aParameters, " ", "+");
			}
			vURL = new URL (aSite+"?"+aParameters);
		} else {
			vURL = new URL (aSite);
		}
				
		// This local variable shadows the static counter for the rest of the method.
		int id = getId();
		LogManager.debug(LogManager.LOGGER.SERVICEPROVIDER
						, "HTTPRequester.getFile(ID=" + id + " URL=" + vURL + ", " + aOutputFile.getCanonicalPath() );
		long t0 = System.currentTimeMillis();

		//2. Apriamo la connession
	    URLConnection vURLConnection = vURL.openConnection();
	    vURLConnection.setUseCaches(false);
	        
		//3. Controlliamo il responso della richiesta
		BufferedInputStream in = null;
        FileOutputStream fout = null;
		if (((HttpURLConnection)vURLConnection).getResponseCode() == 200) {
	        try {
	        	//4. Lettura dell'input stream con scrittura sul file in output
	            in = new BufferedInputStream(vURLConnection.getInputStream());
	            // The output file is opened only after a 200 status, so an HTTP error leaves an
	            // existing file untouched. On success, an existing file is overwritten from the
	            // start. If the download fails partway, the file is left holding the bytes copied
	            // so far.
	            fout = new FileOutputStream(aOutputFile);
	            byte data[] = new byte[1024];
	            int count;
	            // read may return fewer than 1024 bytes, so only count bytes are written each
	            // time. -1 marks the end of the stream.
	            while ((count = in.read(data, 0,1024)) != -1) {
	                fout.write(data, 0, count);
	            }
			} finally {
	        	if (in!=null){
	        		in.close();
	        	}
	        	if (fout!=null){
	        		fout.close();
	        	}
			}
			// The time logged covers opening the connection, waiting for the status and copying
			// the whole body, all measured from t0.
			long t1 = System.currentTimeMillis();

	        LogManager.info(LogManager.LOGGER.SERVICEPROVIDER
	    								, "HTTPRequester.getFile ID=" + id + "- completata lettura risorsa ms=" + (t1-t0) );
	        return aOutputFile;
		} else {
			//5. Siamo in presenza di un errore HTTP. La risposta viene inviata nell'err stream
	        HTTPRequesterException ex;
	        BufferedReader err = null;
	        try {
	           StringBuffer vBuff = new StringBuffer(); 
	           InputStream vErrIn = ((HttpURLConnection) vURLConnection).getErrorStream();
	           if (vErrIn!=null) {
	              err = new BufferedReader(new InputStreamReader(vErrIn));
	           }
	           String line = "";
	           while (err!=null && (line = err.readLine()) !=null ) {
	              vBuff = vBuff.append(line);
	           }

	            //5. Estraiamo il messaggio di errore e solleviamo un'eccezione
	            String message = HTTPRequesterException.getMessageFromHTTPResponse(vBuff.toString());
	            ex = new HTTPRequesterException ( message, ((HttpURLConnection)vURLConnection).getResponseCode());
	        } finally {
		        if (err!=null){
		        	err.close();
		        }	        	
	        }			
			throw ex;
		}
		
	}
	
	

	public static void main(String[] args) {
		try {
			String vRet = HTTPRequester.get ("http://demo.service.example/LUServices/OpenService", "wsdl");
			LogManager.logSYSOUT("Risposta: " + vRet);			
			vRet = HTTPRequester.get ("http://demo.service.example/LUServices/OpenService?wsdl", "");
			LogManager.logSYSOUT("Risposta: " + vRet);					
			vRet = HTTPRequester.post("http://maps.googleapis.com/maps/api/geocode/xml?address=1+Main+Street,+Springfield,+Italy&sensor=true", "");
			LogManager.logSYSOUT("Risposta: " + vRet);							
			HTTPRequester.getFile ("http://www.company.example/templates/images/logo.png", ""
									, new File ("C:\\Users\\user\\AppData\\Roaming\\logo.png"));
			LogManager.logSYSOUT("Risposta: " + vRet);
			
		} catch (MalformedURLException ex) {
			LogManager.error(ex);
		} catch (IOException ex) {
			LogManager.error(ex);
		} catch (HTTPRequesterException ex) {
			LogManager.error(ex);
		} 
	}
	
}
