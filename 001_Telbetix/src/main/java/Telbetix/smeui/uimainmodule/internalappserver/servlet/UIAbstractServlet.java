/*
 * Provides the shared base for the internal app server's servlets: request logging, parameter
 * lookup that accepts more than one spelling of a name, and three gate checks that either pass or
 * write an error response. isValidSession, verifyChecksum and verifyTimeStamp each return false
 * only after they have called sendError, so a caller that gets false must stop and not write to
 * the response again. Each gate reads its own server variable on every call
 * (PROVIDER_AUTHORIZATION, PROVIDER_CHECKSUM_ENABLED, PROVIDER_MAX_DELAY), so changing a variable
 * takes effect without a restart. init loads the ServletDefinition that the servlet context stores
 * under the concrete class's fully qualified name.
 */
package Telbetix.smeui.uimainmodule.internalappserver.servlet;

import Telbetix.smec_s.utility.LogManager;
import Telbetix.smec_s.utility.LogManager.LEVEL;
import Telbetix.smec_s.utility.LogManager.LOGGER;
import Telbetix.smec_s.utility.StringUtility;
import Telbetix.smec_s.utility.lang.LangManager;
import Telbetix.smeui.uidatastructure.uigridxml.UIGridXmlObject;
import Telbetix.smeui.uimainmodule.internalappserver.ServletDefinition;
import Telbetix.smeui.uimainmodule.session.SessionManager;
import Telbetix.smeui.uiresource.utility.UIResourceUtility;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public abstract class UIAbstractServlet extends HttpServlet{
  /**
   * Set by init from the context attribute named after the concrete class; stays null when no such
   * attribute exists, and getServletDefinition then returns null to callers that dereference it,
   * such as getInnerOAVTable.
   */
  protected ServletDefinition servletDefinition;
  /**
   * Request counter that subclasses increment in their handlers and that logRequest prints; it is
   * a field of the single servlet instance, so it counts across all requests.
   */
  protected int numrequest = 0;
  
  //LOGGING
  protected abstract UIGridXmlObject getInnerOAVTable();
  
  /**
   * Builds one debug line of "key: value; " pairs: servlet name, class, counter, and method, URI
   * and query when present, then each group whose key maps to true in params, as built by
   * getLogParam. A key that is absent or false skips its group, so an empty table logs only the
   * basic fields. Null values are left out, and for a repeated parameter only the first value
   * appears, because getParameter returns the first.
   */
  protected void logRequest(HttpServletRequest aRequest, Hashtable<String, Boolean> params ){
    StringBuilder b = new StringBuilder("servlet: ").append(getServletName()).append("; ");
    b.append("class.simpleName: ").append(this.getClass().getSimpleName());
    b.append("numrequest: ").append(numrequest).append("; ");
    if(aRequest.getMethod()!=null)   b.append("method: ").append(aRequest.getMethod()).append("; ");
    if(aRequest.getRequestURI()!=null)   b.append("requestURI: ").append(aRequest.getRequestURI()).append("; ");
    if(aRequest.getQueryString()!=null)   b.append("query: ").append(aRequest.getQueryString()).append("; ");
    // params.get returns a Boolean, so the null test must come first; unboxing a missing key would
    // throw NullPointerException.
    if(params.get("attributes")!=null && params.get("attributes")){
      Enumeration e= aRequest.getAttributeNames();
      while(e.hasMoreElements()){
        String name=(String)e.nextElement();
        Object value=aRequest.getAttribute(name);
        if(value!=null)  b.append("attributes_").append(name).append(": ").append(value).append("; ");
      }
    }
    if(params.get("headers")!=null && params.get("headers")){
      Enumeration e= aRequest.getHeaderNames();
      while(e.hasMoreElements()){
        String name=(String)e.nextElement();
        String value=aRequest.getHeader(name);
        if(value!=null)  b.append("headers_").append(name).append(": ").append(value).append("; ");
      }
    }
    if(params.get("parameters")!=null && params.get("parameters")){
      Enumeration e= aRequest.getParameterNames();
      while(e.hasMoreElements()){
        String name=(String)e.nextElement();
        String value=aRequest.getParameter(name);
        if(value!=null)  b.append("parameters_").append(name).append(": ").append(value).append("; ");
      }
    }
    if(params.get("remote")!=null && params.get("remote")){
      if(aRequest.getRemoteAddr()!=null)   b.append("remote_Addr: ").append(aRequest.getRemoteAddr()).append("; ");
      if(aRequest.getRemoteHost()!=null)   b.append("remote_Host: ").append(aRequest.getRemoteHost()).append("; ");
      if(aRequest.getRemoteUser()!=null)   b.append("remote_User: ").append(aRequest.getRemoteUser()).append("; ");
    }
    LogManager.debug(LOGGER.SERVICEPROVIDER, b.toString());
  }
  
  protected void logDebug(String message){
    log(LEVEL.DEBUG, message);
  }
  
  protected void logInfo(String message){
    log(LEVEL.INFO, message);
  }
  
  protected void logWarn(String message){
    log(LEVEL.WARN, message);
  }
  
  protected void logWarn(String message, Throwable t){
    log(LEVEL.WARN, message, t);
  }

  protected void log(LEVEL level, String message){
    log(level, message, null);
  }
  
  /**
   * Every logX helper ends here; the message is prefixed with the concrete class's simple name so
   * subclass output can be told apart, and goes to the SERVICEPROVIDER logger with the given level
   * and throwable, which is null from the two-argument form.
   */
  protected void log(LEVEL level, String message, Throwable t){
    StringBuilder b = new StringBuilder("class.simpleName: ").append(this.getClass().getSimpleName()).append(";");
    b.append(" message:").append(message).append(";");
    LogManager.log(LOGGER.SERVICEPROVIDER, level, b.toString(), t, -1);
  }
  
  /**
   * Parametri della richiesta: attributes, headers, parameters, remote
  */
  protected enum LOG_PARAM{attributes,headers,parameters,remote};
  
  /**
   * Turns the given constants into the table logRequest expects, keyed by constant name with value
   * true. Repeats overwrite the same key and no arguments give an empty table. Example:
   * getLogParam(LOG_PARAM.headers) yields {headers=true}, so logRequest adds only the headers
   * group.
   */
  protected Hashtable<String, Boolean> getLogParam(LOG_PARAM... param){
    Hashtable<String, Boolean> p = new Hashtable<String, Boolean>();
     for(int i=0;i<param.length;i++){
      p.put(param[i].name(), new Boolean(true));
     }
     return p;
  }
  
  //GETTERS
  protected String getCodCon(HttpServletRequest aRequest){
    // Tries codcon, CODCON, codconn and CODCONN in that order and returns the first non-null
    // value; a null request or none of the four gives null, and mixed-case names such as CodCon
    // are not matched.
    if(aRequest==null)
      return null;
    
    String codCon= aRequest.getParameter("codcon".toLowerCase());
    if(codCon==null)
      codCon = aRequest.getParameter("codcon".toUpperCase());
    if(codCon==null)
      codCon = aRequest.getParameter("codconn");
    if(codCon==null)
      codCon = aRequest.getParameter("CODCONN");
    return codCon;
  }
  
  protected String getHash(HttpServletRequest aRequest){
    return getParameterValue(aRequest, "hash");
  }
   
  protected String getFun(HttpServletRequest aRequest){
    return getParameterValue(aRequest, "fun");
  }
   
  protected String getResourcePath(HttpServletRequest aRequest){
    return getParameterValue(aRequest, "p");
  }
  
  /**
   * Looks the name up in lower case, then in upper case, so only those two spellings match. The
   * value is URL-decoded a second time only for non-GET requests whose declared encoding is set
   * and is not UTF-8. Example: a POST declared ISO-8859-1 with value a%20b returns "a b", and any
   * + in it also becomes a space; GET values are returned as the container decoded them.
   */
  protected String getParameterValue(HttpServletRequest aRequest, String aParam){
    if(aRequest==null)
      return null;
    
    String paramValue= aRequest.getParameter(aParam.toLowerCase());
    if(paramValue==null)
      paramValue = aRequest.getParameter(aParam.toUpperCase());
    
    
    if(paramValue!=null){
      boolean isGet = "GET".equalsIgnoreCase(aRequest.getMethod());
      if(!isGet && aRequest.getCharacterEncoding() != null && !"UTF-8".equalsIgnoreCase(aRequest.getCharacterEncoding())){
        try
        {
          paramValue = URLDecoder.decode(paramValue, aRequest.getCharacterEncoding());
        }
        catch(UnsupportedEncodingException e)
        {
          // An unknown encoding name makes the parameter count as absent, so callers see null as
          // if it had not been sent.
          paramValue = null;
          log(LEVEL.ERR, "Errore nel recupero del valore del parametro "+aParam, e);
        }
      }
    }
    
    return paramValue;
  }
  
  /**
   * The request must not be null here, and no second decoding is applied; only timestamp and
   * TIMESTAMP are accepted.
   */
  protected String getTimestamp(HttpServletRequest aRequest){
    String timestamp= aRequest.getParameter("timestamp");
    if(timestamp==null)
      timestamp = aRequest.getParameter("TIMESTAMP");
    return timestamp;
  }
  
  /**
   * Returns true with no check when PROVIDER_AUTHORIZATION is NOAUTH in any case. Otherwise it
   * rejects with 403, in this order, a null connection id, an id that SessionManager does not
   * report as valid, and the _DEFAULT session with an empty hash; each rejection logs a warning
   * and sends the error before returning false.
   */
  protected boolean isValidSession(HttpServletResponse aResponse, String codConn, String hash) throws IOException{
    if("NOAUTH".equalsIgnoreCase(UIResourceUtility.getServerVarValue("PROVIDER_AUTHORIZATION"))){
      return true;
    }else
    {
      if(codConn==null){
        logWarn(" Non e' stato fornito l'ID di connessione.");
        aResponse.setContentType("text/html;charset=" + Charset.defaultCharset().name());
        aResponse.sendError(HttpServletResponse.SC_FORBIDDEN, 
                                              LangManager.getMsgDef("XXX.0000", "Non e' stato fornito l'ID di connessione."));
        return false;
      }else if(!SessionManager.getInstance().isValidSession(codConn)){
        logWarn(" La Sessione " + codConn + " non e' valida!");
        aResponse.setContentType("text/html;charset=" + Charset.defaultCharset().name());
        aResponse.sendError(HttpServletResponse.SC_FORBIDDEN, 
                                              LangManager.getMsgDef("XXX.0000", "La Sessione %0 non è valida!", codConn));
        return false;
      }else if("_DEFAULT".equalsIgnoreCase(codConn) && StringUtility.isEmpty(hash)){
        logWarn(" Non è possibile usare la sessione di default senza hash.");
        aResponse.setContentType("text/html;charset=" + Charset.defaultCharset().name());
        aResponse.sendError(HttpServletResponse.SC_FORBIDDEN, 
                                              LangManager.getMsgDef("XXX.0000", "Non è possibile usare la sessione di default senza hash."));
        return false;
      }
    }
    return true;
  }

  /**
   * Called by the container before the first request. The lookup key is getClass().getName(),
   * which is the subclass's name, so each concrete servlet needs its own context attribute; a
   * missing one is only logged as a warning and leaves servletDefinition null.
   */
  public void init() throws ServletException {
    getServletContext().log("getinit init");
    String sname =  getServletName();
    String cname = this.getClass().getName();
    logDebug("INIT_SERVLET" + sname);
    servletDefinition = (ServletDefinition)getServletContext().getAttribute(cname);
    if(servletDefinition!=null)
      logDebug("INIT_SERVLET servletDefintion:" + servletDefinition.toString());
    else
      logWarn("INIT_SERVLET NOT FOUND servletDefintion !!!");
  }
  
  /**
   * Reads and logs PROVIDER_MAX_DELAY on every call. Null or OFF in any case returns -1, which
   * verifyTimeStamp treats as switched off; a number is taken as milliseconds; any other text
   * gives 60000 and logs the parse exception. Example: "30000" returns 30000 and "abc" returns
   * 60000; a negative number in the variable also switches the check off.
   */
  private int getMaxDelay(){
    int iMaxDelay;
    String vStrMaxDelay = UIResourceUtility.getServerVarValue("PROVIDER_MAX_DELAY");
    LogManager.info(LOGGER.ALL,"VARIABILE PROVIDER_MAX_DELAY = "+ vStrMaxDelay);
    if (vStrMaxDelay != null && !"OFF".equalsIgnoreCase(vStrMaxDelay))
    {
      try
      {
        iMaxDelay = Integer.parseInt(vStrMaxDelay);
      }
      catch (Exception e)
      {
        iMaxDelay = 60000; // 1 minuto
        // No LEVEL argument is given, so this resolves to the inherited servlet log(String,
        // Throwable) and goes to the servlet context log rather than through LogManager.
        log("PROVIDER_MAX_DELAYnon ha valori validi: valori ammessi OFF o un numero che esprime i millisecondi trascorsi tra richiesta sul client e momento in cui viene presa in carico dal server", e);
      }
    }
    else
    {
      iMaxDelay=-1;
    }
    return iMaxDelay;
  }

  public ServletDefinition getServletDefinition() {
    return servletDefinition;
  }
  
  /**
   * These two abstract methods are package-private, so every concrete subclass must be in this
   * package to implement them.
   */
  abstract String getParametersValue(HttpServletRequest aRequest);
  abstract String[] getParametersList();
  
  /**
   * Active only when PROVIDER_CHECKSUM_ENABLED is YES in any case; otherwise every request passes.
   * It hashes stringToCheck with the PROVIDER_HASH_KEY variable through UIResourceUtility.getHash
   * and compares the result with the client's value ignoring case. An empty original gives 403, a
   * mismatch gives 406 and an UnsupportedEncodingException gives 500; only an equal hash returns
   * true.
   */
  protected  boolean verifyChecksum(String original, String stringToCheck, HttpServletResponse aResponse) throws IOException{
    if(!"YES".equalsIgnoreCase(UIResourceUtility.getServerVarValue("PROVIDER_CHECKSUM_ENABLED"))){
      return true;
    }
    
    if(StringUtility.isEmpty(original)){
      logWarn("Invalid request: missing hash parameter");
      aResponse.setContentType("text/html;charset=" + Charset.defaultCharset().name());
      aResponse.sendError(HttpServletResponse.SC_FORBIDDEN, 
                                            LangManager.getMsgDef("XXX.0000", "Richiesta incompleta: manca hash."));
      return false;
    }
    try
    {
      String privateHashKey= UIResourceUtility.getServerVarValue("PROVIDER_HASH_KEY");
      String checkSum = UIResourceUtility.getHash(stringToCheck, privateHashKey);
      logDebug("Verifing N " + stringToCheck);
      logDebug("Cheksum  N " + checkSum);
      logDebug("Cheksum  O " + original);
      if(original.equalsIgnoreCase(checkSum))
        return true;
      else{
        logWarn("Invalid hash!");
        aResponse.setContentType("text/html;charset=" + Charset.defaultCharset().name());
        aResponse.sendError(HttpServletResponse.SC_NOT_ACCEPTABLE, 
                                              LangManager.getMsgDef("XXX.0000", "La richiesta e' stata alterata (hash non valido)"));
      }
    }
    catch (UnsupportedEncodingException ex)
    {
      LogManager.error(LOGGER.SERVICEPROVIDER, null, ex);
      aResponse.setContentType("text/html;charset=" + Charset.defaultCharset().name());
      aResponse.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, 
                                            LangManager.getMsgDef("XXX.0000", "Impossibile verificare l'hash della richiesta"));
      return false;
    }
    // Reached only after a mismatch, once the 406 has been sent.
    return false;
  }

  /**
   * Skipped when getMaxDelay returns a negative value; a missing timestamp gives 400. The decoded
   * request time passes only if its distance from System.currentTimeMillis() is strictly below the
   * limit in either direction, so a client clock ahead or behind is treated alike. Example: with a
   * limit of 60000, a request 59999 ms away passes and one 60000 ms away fails with 406.
   */
  protected boolean verifyTimeStamp(String timestampRequest, HttpServletResponse aResponse ) throws IOException{
    long nowMillis;
    boolean vIsValid=true;
    long requestMillis;
    int vMaxDelay = getMaxDelay();
    if (vMaxDelay < 0)
    {
      return true;
    }
    logDebug("Verifing timestamp " + timestampRequest);
    if(timestampRequest==null){
      logWarn("Invalid request: cannot check timestamp!");
      aResponse.setContentType("text/html;charset=" + Charset.defaultCharset().name());
      aResponse.sendError(HttpServletResponse.SC_BAD_REQUEST, 
                                            LangManager.getMsgDef("XXX.0000", "Richiesta non valida: impossibile verificare limiti temporali"));
      return false;
    }else{
    requestMillis = UIResourceUtility.decodeTimestamp(timestampRequest);
    nowMillis = System.currentTimeMillis();
    long nowTimeStamp = System.currentTimeMillis();
    vIsValid = (Math.abs(nowMillis-requestMillis)< vMaxDelay);
    logDebug("Now:" + nowMillis + " Last: " + timestampRequest + " Difference is " + Math.abs(nowMillis-requestMillis) + (vIsValid?" OK":"INVALID" ));
    if(!vIsValid){
      logWarn("Invalid timestamp!");
      aResponse.setContentType("text/html;charset=" + Charset.defaultCharset().name());
      aResponse.sendError(HttpServletResponse.SC_NOT_ACCEPTABLE, 
                                            LangManager.getMsgDef("XXX.0000", "La richiesta non rispetta i limiti temporali"));
    }
      
    }
    
    return vIsValid;
  }
  
  protected boolean isTest(String aParam)
  {
    return false;
  }

}
