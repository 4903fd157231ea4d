/*
 * Manages AS/400 connections kept in the shared sConnectionObjectLists map, where each connection
 * key maps to an AS400ConnectionObject, and does data-queue, command, program-call and session
 * work through the JT400 library on that object. connectToServer must run first: it signs on with
 * Kerberos SSO or with user and password, builds the AS400 and ProgramCall objects, registers the
 * connection and runs the CCSID initialisation; disconnect ends the sessions and removes the
 * entry. Queues become usable only after createQueue, createKeyedQueue or preloadQueue registers
 * them on the connection object under the queue name. The read, write, peek, clear and delete
 * methods then look them up there and check that they are plain or keyed. executeProgram turns
 * string parameters into server text, runs the stored program and passes the converted outputs
 * back to the caller's object.
 */
package Telbetix.smec_s.net.as400;

import Telbetix.smec_s.businnesObj.datses.GestoreDatSes;
import Telbetix.smec_s.businnesObj.inzjac.InzjacManager;
import Telbetix.smec_s.net.AbstractConnectionObject;
import Telbetix.smec_s.net.AbstractNetServer;
import Telbetix.smec_s.net.NetBaseObject;
import Telbetix.smec_s.net.NetCommunicationException;
import Telbetix.smec_s.net.NetServerConnectionFailedException;
import Telbetix.smec_s.net.as400.gss.TelbetixGSSManager;
import Telbetix.smec_s.utility.ExtendedOptionPane;
import Telbetix.smec_s.utility.LogLoocup;
import Telbetix.smec_s.utility.LogManager;
import Telbetix.smec_s.utility.StringUtility;
import Telbetix.smeui.uimainmodule.MainApplication;
import Telbetix.smeui.uimainmodule.MainGuiFrame;
import Telbetix.smeui.uimainmodule.session.SessionManager;

import com.ibm.as400.access.AS400;
import com.ibm.as400.access.AS400JPing;
import com.ibm.as400.access.AS400Message;
import com.ibm.as400.access.AS400SecurityException;
import com.ibm.as400.access.AS400Text;
import com.ibm.as400.access.BaseDataQueue;
import com.ibm.as400.access.CharConverter;
import com.ibm.as400.access.CommandCall;
import com.ibm.as400.access.DataQueue;
import com.ibm.as400.access.DataQueueAttributes;
import com.ibm.as400.access.DataQueueEntry;
import com.ibm.as400.access.ErrorCompletingRequestException;
import com.ibm.as400.access.IllegalObjectTypeException;
import com.ibm.as400.access.Job;
import com.ibm.as400.access.KeyedDataQueue;
import com.ibm.as400.access.ObjectAlreadyExistsException;
import com.ibm.as400.access.ObjectDoesNotExistException;
import com.ibm.as400.access.ProgramCall;
import com.ibm.as400.access.ProgramParameter;
import com.ibm.as400.access.QSYSObjectPathName;
import com.ibm.as400.access.SystemStatus;
import com.ibm.as400.access.SystemValue;
import com.ibm.as400.access.User;
import com.sun.security.auth.callback.TextCallbackHandler;

import java.awt.Frame;
import java.beans.PropertyVetoException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.security.PrivilegedAction;
import java.text.DateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Vector;

import javax.security.auth.Subject;
import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;
import javax.swing.JOptionPane;

/**
 * <p>Description: Implement the communication between the application and the
 *                 AS/400 server.</p>
 */
public class AS400NetServer extends AbstractNetServer {
    /**
     * Returns true only when the plain data queue aLib/aQueueName already exists, or could be
     * created, and was then registered. An unknown connection key, or a queue name already
     * registered on this connection, gives false without contacting the server. Creation is tried
     * twice: first with a CRTDTAQ command, then with the JT400 create call if the command could
     * not run or reported failure.
     */
    @Override
	public boolean createQueue(
            String aConnectionKey, String aLib, String aQueueName, String aQueueDescription) {
        boolean vResult = false;
        // The result can be null for an unknown key, which is why the condition below tests it
        // before isQueueRegistered is called.
        AS400ConnectionObject vConnectionObj = (AS400ConnectionObject) sConnectionObjectLists.get(
                aConnectionKey);
        //Creo un nuovo oggetto java rappresentante una coda dati su AS400.
        //Tento un collegamento diretto (JT400) alla coda dati.
    
        if ((vConnectionObj != null) && (!vConnectionObj.isQueueRegistered(
                aQueueName))) {
            //Se trova la coda l'applicazione e' a posto e non fa nulla
            // (vResult = true) altrimenti tenta di ricrearla (CRTDTAQ).
            QSYSObjectPathName vQueuePath = new QSYSObjectPathName(
                    aLib, aQueueName, "DTAQ");
            // The same DataQueue object is used for the existence check, the fallback create and
            // the final registration, so the registered object always points at aLib/aQueueName.
            DataQueue vDataQueue = new DataQueue(
                    vConnectionObj.getAS400(), vQueuePath.getPath());

            try {
            	// An existing queue is accepted as it is; its type, entry length and authority are
            	// not checked.
            	if (vDataQueue.exists()){
    	    	    vResult = true;
            	}
    	    	else
            	{
            		// CommandCall.run returns false when the CL command ends in error, and that
            		// false result sends control to the JT400 fallback below.
            		CommandCall vCommandCall = new CommandCall(vConnectionObj.getAS400());
            		// single quotes in the description are doubled to keep the CL string literal intact
            		String vCommand = "CRTDTAQ DTAQ(" + aLib + "/" + aQueueName +
            						  ") MAXLEN(32256) SIZE(1024 16) AUT(*ALL) TEXT('"
            						  + String.valueOf(aQueueDescription).replace("'", "''") + "')";
            		// Example: aLib APPLIB, aQueueName Q1 and description "the app's queue" build
            		// CRTDTAQ DTAQ(APPLIB/Q1) MAXLEN(32256) SIZE(1024 16) AUT(*ALL) TEXT('the
            		// app''s queue'). A null description goes through String.valueOf and becomes
            		// the text null.
            		vResult = vCommandCall.run(vCommand);            		
            	}
            } catch (AS400SecurityException vExc) {
                vResult = false;
                LogManager.error(vExc);
            } catch (ErrorCompletingRequestException vExc) {
                // vResult is still false in this branch and the next one, because the exception
                // came from exists() or run before any assignment, so the fallback create below
                // still runs.
                LogManager.error(vExc);
            } catch (IOException vExc) {
            	LogManager.error(vExc);
            } catch (InterruptedException vExc) {
                vResult = false;
                LogManager.error(vExc);
            } catch (PropertyVetoException vExc) {
                vResult = false;
                LogManager.error(vExc);
            } catch (IllegalObjectTypeException vExc) {
                vResult = false;
                LogManager.error(vExc);
            }

            // Fallback path: the attributes are built one setter at a time, and a setter failure
            // is only logged, so create still runs with whatever attributes were set. The entry
            // length here is 64512, not the 32256 of the CRTDTAQ command, so a queue made by this
            // path takes longer entries.
            if (!vResult) {
                //Se non riesce a ricreare la coda tenta di farlo con il
                // metodo create di JT400.
                DataQueueAttributes vQueueAttributes = new DataQueueAttributes();

                try {
                    //setta il valore della dimensione della entry della nuova
                    // coda.
                    vQueueAttributes.setEntryLength(64512);
                } catch (PropertyVetoException vExc) {
                    vResult = false;
                    LogManager.error(vExc);
                }

                try {
                    vQueueAttributes.setDescription(aQueueDescription);
                } catch (PropertyVetoException vExc) {
                    vResult = false;
                    LogManager.error(vExc);
                }

                try {
                    //Impostazione dei diritti della coda
                    vQueueAttributes.setAuthority("*ALL");
                } catch (PropertyVetoException vExc) {
                    vResult = false;
                    LogManager.error(vExc);
                }

                try {
                    // If the queue already exists at this point, create throws
                    // ObjectAlreadyExistsException; the method then returns false and nothing is
                    // registered.
                    vDataQueue.create(vQueueAttributes);
                    vResult = true;
                    LogManager.logSYSOUT("Queue created with JT400 method");
                } catch (AS400SecurityException vExc) {
                    vResult = false;
                    LogManager.error(vExc);
                } catch (ErrorCompletingRequestException vExc) {
                    vResult = false;
                    LogManager.error(vExc);
                } catch (IOException vExc) {
                    vResult = false;
                    LogManager.error(vExc);
                } catch (IllegalObjectTypeException vExc) {
                    vResult = false;
                    LogManager.error(vExc);
                } catch (InterruptedException vExc) {
                    vResult = false;
                    LogManager.error(vExc);
                } catch (ObjectAlreadyExistsException vExc) {
                    vResult = false;
                    LogManager.error(vExc);
                } catch (ObjectDoesNotExistException vExc) {
                    vResult = false;
                    LogManager.error(vExc);
                }
            }

            if (vResult) {
                // The queue is registered under aQueueName alone, with no library. Later calls
                // find it by name whatever library they pass, and a queue with the same name in
                // another library cannot be registered on the same connection, because
                // isQueueRegistered is already true for that name.
                vConnectionObj.addQueueToList(aQueueName, vDataQueue);
            }
        }

        return vResult;
    }

    /**
     * Same flow as createQueue but for a keyed queue with keys of aKeyLenght bytes: an existing
     * queue is accepted, otherwise CRTDTAQ with SEQ(*KEYED) and KEYLEN is tried, then
     * KeyedDataQueue.create. On success the KeyedDataQueue object is registered under aQueueName,
     * and that is what makes the keyed read, write, peek and clear calls accept this name.
     */
    @Override
	public boolean createKeyedQueue(
            String aConnectionKey, String aLib, String aQueueName,
            int aKeyLenght, String aQueueDescription) {
        boolean vResult = false;
        AS400ConnectionObject vConnectionObj = (AS400ConnectionObject) sConnectionObjectLists.get(
                aConnectionKey);
        //Creo un nuovo oggetto java rappresentante una coda dati su AS400.
        //Tento un collegamento diretto (JT400) alla coda dati.
    
        if ((vConnectionObj != null) && (!vConnectionObj.isQueueRegistered(
                aQueueName))) {
            //Se trova la coda l'applicazione e' a posto e non fa nulla
            // (vResult = true) altrimenti tenta di ricrearla (CRTDTAQ).
            QSYSObjectPathName vQueuePath = new QSYSObjectPathName(
                    aLib, aQueueName, "DTAQ");
            KeyedDataQueue vKeyedDataQueue = new KeyedDataQueue(
                    vConnectionObj.getAS400(), vQueuePath.getPath());

            try {
            	// exists() is the only check, so an existing queue of this name is registered as
            	// keyed without its sequence being checked.
            	if (vKeyedDataQueue.exists()){
    	    	    vResult = true;
            	}
    	    	else
            	{
            		CommandCall vCommandCall = new CommandCall(vConnectionObj.getAS400());
            		// single quotes in the description are doubled to keep the CL string literal intact
            		String vCommand = "CRTDTAQ DTAQ(" + aLib + "/" + aQueueName + ") MAXLEN(32256) SIZE(1024 16) SEQ(*KEYED) AUT(*ALL) " +
            				          " KEYLEN(" + aKeyLenght + ")" +
            				          " TEXT('" + String.valueOf(aQueueDescription).replace("'", "''") + "')";
            		// Example: aLib APPLIB, aQueueName KQ and aKeyLenght 10 give a command ending
            		// in SEQ(*KEYED) AUT(*ALL)  KEYLEN(10) TEXT('...'), with the description
            		// quoted as in createQueue.
            		vResult = vCommandCall.run(vCommand);            		
            	}
            } catch (AS400SecurityException vExc) {
                vResult = false;
                LogManager.error(vExc);
            } catch (ErrorCompletingRequestException vExc) {
                LogManager.error(vExc);
            } catch (IOException vExc) {
            	LogManager.error(vExc);
            } catch (InterruptedException vExc) {
                vResult = false;
                LogManager.error(vExc);
            } catch (PropertyVetoException vExc) {
                vResult = false;
                LogManager.error(vExc);
            } catch (IllegalObjectTypeException vExc) {
                vResult = false;
                LogManager.error(vExc);
            }

            if (!vResult) {
                //Se non riesce a ricreare la coda tenta di farlo con il
                // metodo create di JT400.
            	try {
                    // The JT400 create uses key length aKeyLenght, entry length 32256 and
                    // authority *ALL, the same values as the command, with both boolean options
                    // false; no attributes object is involved here.
                    vKeyedDataQueue.create(aKeyLenght, 32256, "*ALL", false, false, aQueueDescription);
                    vResult = true;
                } catch (AS400SecurityException vExc) {
                	vResult = false;
                    LogManager.error(vExc);
                } catch (ErrorCompletingRequestException vExc) {
                	vResult = false;
                    LogManager.error(vExc);
                } catch (IOException vExc) {
                	vResult = false;
                    LogManager.error(vExc);
                } catch (InterruptedException vExc) {
                    vResult = false;
                    LogManager.error(vExc);
                } catch (ObjectAlreadyExistsException vExc) {
                    vResult = false;
                    LogManager.error(vExc);
                } catch (ObjectDoesNotExistException vExc) {
                    vResult = false;
                    LogManager.error(vExc);
                }
                LogManager.logSYSOUT("Queue created with JT400 method");
            }

            if (vResult) {
                // Registration happens only on success, keyed by queue name as in createQueue.
                vConnectionObj.addQueueToList(aQueueName, vKeyedDataQueue);
            }
        }

        return vResult;
    }

    /**
     * Writes aValue under key aQueueKey to a keyed queue registered on the connection. The result
     * is true after a successful write. It is false, with only a log line, when the connection key
     * is unknown or the name is not registered as a keyed queue. A JT400 failure during the write
     * is logged and rethrown as NetCommunicationException, so a caller sees true, false or that
     * exception. aQueueLib takes no part in the lookup.
     */
    @Override
	public boolean writeToKeyedQueue(
            String aConnectionKey, String aQueueKey, String aQueueLib, String aQueueName, String aValue)
            throws NetCommunicationException {
        boolean vResult = false;
        KeyedDataQueue vKeyedQueue = null;

        if (sConnectionObjectLists.containsKey(aConnectionKey)) {
            AS400ConnectionObject vConnObj = (AS400ConnectionObject) sConnectionObjectLists.get(
                    aConnectionKey);
            
            // Both tests are needed: a name registered as a plain DataQueue fails the instanceof
            // test and is handled like a missing queue, instead of causing a ClassCastException on
            // the cast below.
            if ((vConnObj.isQueueRegistered(aQueueName)) && (vConnObj.getQueueFromList(aQueueName) instanceof KeyedDataQueue)) {
            	vKeyedQueue = (KeyedDataQueue) vConnObj.getQueueFromList(aQueueName);
                
                try {
                    // Key and value are logged before the write, so a write that then fails still
                    // leaves a record of what was sent.
                    LogManager.debug(LogManager.LOGGER.BAS, "Scrivo con chiave " + aQueueKey + " - Valore: " + aValue);
                    vKeyedQueue.write(aQueueKey, aValue);
                    vResult = true;
                } catch (ObjectDoesNotExistException exc) {
                    LogManager.error(
                            LogManager.LOGGER.ERR,
                            "ObjectDoesNotExist exception on " + aQueueName + " queue write", exc);

                    // Each catch follows the same pattern: log the queue name and the exception
                    // type, then wrap the original exception as the cause of a
                    // NetCommunicationException, so callers only deal with one checked type.
                    NetCommunicationException vExc = new NetCommunicationException(
                            exc);
                    throw vExc;
                } catch (InterruptedException exc) {
                    LogManager.error(
                            LogManager.LOGGER.ERR,
                            "Interrupted exception on " + aQueueName + " queue write", exc);

                    NetCommunicationException vExc = new NetCommunicationException(
                            exc);
                    throw vExc;
                } catch (IllegalObjectTypeException exc) {
                    LogManager.error(
                            LogManager.LOGGER.ERR,
                            "IllegalObjectType exception on " + aQueueName + " queue write", exc);

                    NetCommunicationException vExc = new NetCommunicationException(
                            exc);
                    throw vExc;
                } catch (IOException exc) {
                    LogManager.error(
                            LogManager.LOGGER.ERR, "IOexception on " + aQueueName + " queue write", exc);

                    NetCommunicationException vExc = new NetCommunicationException(
                            exc);
                    throw vExc;
                } catch (ErrorCompletingRequestException exc) {
                    LogManager.error(
                            LogManager.LOGGER.ERR,
                            "ErrorCompletingRequest exception on " + aQueueName + " queue write",
                            exc);

                    NetCommunicationException vExc = new NetCommunicationException(
                            exc);
                    throw vExc;
                } catch (AS400SecurityException exc) {
                    LogManager.error(
                            LogManager.LOGGER.ERR,
                            "AS400Security exception on " + aQueueName + " queue write", exc);

                    NetCommunicationException vExc = new NetCommunicationException(
                            exc);
                    throw vExc;
                }
            }
            else {
                LogManager.error(
                        "Logic error in writeToKeyedQueue method of MultipleNetServer class. Queue " + aQueueKey
                                + " do not exists");
            }
        } else {
            LogManager.error(
                    "Logic error in writeToQueue method of MultipleNetServer class");
            LogManager.error("Cannot use a queue on a not existing AS400 object");
        }

        return vResult;
    }

    /**
     * Plain-queue counterpart of writeToKeyedQueue with the same true, false or exception
     * contract, appending aValue to the registered DataQueue. It also has a final catch for any
     * other exception, so unchecked failures from the write reach the caller as
     * NetCommunicationException too.
     */
    @Override
	public boolean writeToQueue(
            String aConnectionKey, String aQueueLib,
            String aQueueName, String aValue)
            throws NetCommunicationException {
        boolean vResult = false;
        DataQueue vQueue = null;

        if (sConnectionObjectLists.containsKey(aConnectionKey)) {
            AS400ConnectionObject vConnObj = (AS400ConnectionObject) sConnectionObjectLists.get(
                    aConnectionKey);

            if ((vConnObj.isQueueRegistered(aQueueName)) && (vConnObj.getQueueFromList(aQueueName) instanceof DataQueue)) {
                vQueue = (DataQueue) vConnObj.getQueueFromList(aQueueName);
                
                try {
                    vQueue.write(aValue);
                    vResult = true;
                } catch (ObjectDoesNotExistException exc) {
                    LogManager.error(
                            LogManager.LOGGER.ERR,
                            "ObjectDoesNotExist exception on " + aQueueName + " queue write", exc);

                    NetCommunicationException vExc = new NetCommunicationException(
                            exc);
                    throw vExc;
                } catch (InterruptedException exc) {
                    LogManager.error(
                            LogManager.LOGGER.ERR,
                            "Interrupted exception on " + aQueueName + " queue write", exc);

                    NetCommunicationException vExc = new NetCommunicationException(
                            exc);
                    throw vExc;
                } catch (IllegalObjectTypeException exc) {
                    LogManager.error(
                            LogManager.LOGGER.ERR,
                            "IllegalObjectType exception on " + aQueueName + " queue write", exc);

                    NetCommunicationException vExc = new NetCommunicationException(
                            exc);
                    throw vExc;
                } catch (IOException exc) {
                    LogManager.error(
                            LogManager.LOGGER.ERR, "IOexception on " + aQueueName + " queue write", exc);

                    NetCommunicationException vExc = new NetCommunicationException(
                            exc);
                    throw vExc;
                } catch (ErrorCompletingRequestException exc) {
                    LogManager.error(
                            LogManager.LOGGER.ERR,
                            "ErrorCompletingRequest exception on " + aQueueName + " queue write",
                            exc);

                    NetCommunicationException vExc = new NetCommunicationException(
                            exc);
                    throw vExc;
                } catch (AS400SecurityException exc) {
                    LogManager.error(
                            LogManager.LOGGER.ERR,
                            "AS400Security exception on " + aQueueName + " queue write", exc);

                    NetCommunicationException vExc = new NetCommunicationException(
                            exc);
                    throw vExc;
                } catch (Exception exc) {
                    LogManager.error(
                            LogManager.LOGGER.ERR, "ERRORE PER TESTARE DISCONNESSIONE", exc);

                    NetCommunicationException vExc = new NetCommunicationException(
                            exc);
                    throw vExc;
                }
            } else if (vConnObj.isQueueRegistered(aQueueName) == false) {
                LogManager.error(
                        "Logic error in writeToQueue method of MultipleNetServer class");
                LogManager.error("Queue " + aQueueName + " do not exists");
            }
        } else {
            LogManager.logSYSOUT(
                    "Logic error in writeToQueue method of MultipleNetServer class");
            LogManager.logSYSOUT(
                    "Cannot use a queue on a not existing AS400 object");
        }

        return vResult;
    }

    /**
     * Reads and removes the first entry whose key equals aQueueKey (search type "EQ"). An aWait of
     * -1 blocks until such an entry arrives; any other value is passed to JT400 as the wait. The
     * result is null when nothing arrives in time, and also when the connection or the keyed queue
     * is missing. Server failures come out as NetCommunicationException.
     */
    @Override
	public String readFromKeyedQueue(
            String aConnectionKey, String aQueueKey, String aQueueLib, String aQueueName, int aWait)
            throws NetCommunicationException {
        String vResult = null;
        KeyedDataQueue vKeyedQueue = null;

        if (sConnectionObjectLists.containsKey(aConnectionKey)) {
            AS400ConnectionObject vConnObj = (AS400ConnectionObject) sConnectionObjectLists.get(
                    aConnectionKey);
            
            if ((vConnObj.isQueueRegistered(aQueueName)) && (vConnObj.getQueueFromList(aQueueName) instanceof KeyedDataQueue)) {
                vKeyedQueue = (KeyedDataQueue) vConnObj.getQueueFromList(aQueueName);
                DataQueueEntry vRead = null;
                
                try {
                	// With -1 JT400 waits with no time limit; the do-while still repeats the read
                	// if it returns null, so this branch only ends with an entry or an exception.
                	if (aWait == -1) {
	                    do {
	                        vRead = vKeyedQueue.read(aQueueKey, -1, "EQ");
	                    } while (vRead == null);
	
	                    vResult = vRead.getString();
                	}
                	else {
                		// JT400 takes the wait in seconds: aWait 5 waits up to five seconds and
                		// aWait 0 returns at once. A null entry means no matching entry arrived;
                		// it is not an error.
                		vRead = vKeyedQueue.read(aQueueKey, aWait, "EQ");
                		
                		if(vRead != null) {
                			vResult = vRead.getString();
                		}
                	}
                } catch (ObjectDoesNotExistException exc) {
                    // Every JT400 checked exception below is logged and rethrown wrapped, so a
                    // null return never stands for a server-side failure.
                    LogManager.error(
                            LogManager.LOGGER.ERR,
                            "ObjectDoesNotExist exception on " + aQueueName + " queue write", exc);

                    NetCommunicationException vExc = new NetCommunicationException(
                            exc);
                    throw vExc;
                } catch (InterruptedException exc) {
                    LogManager.error(
                            LogManager.LOGGER.ERR,
                            "Interrupted exception on " + aQueueName + " queue write", exc);

                    NetCommunicationException vExc = new NetCommunicationException(
                            exc);
                    throw vExc;
                } catch (IllegalObjectTypeException exc) {
                    LogManager.error(
                            LogManager.LOGGER.ERR,
                            "IllegalObjectType exception on " + aQueueName + " queue write", exc);

                    NetCommunicationException vExc = new NetCommunicationException(
                            exc);
                    throw vExc;
                } catch (IOException exc) {
                    LogManager.error(
                            LogManager.LOGGER.ERR, "IOexception on " + aQueueName + " queue write", exc);

                    NetCommunicationException vExc = new NetCommunicationException(
                            exc);
                    throw vExc;
                } catch (ErrorCompletingRequestException exc) {
                    LogManager.error(
                            LogManager.LOGGER.ERR,
                            "ErrorCompletingRequest exception on " + aQueueName + " queue write",
                            exc);

                    NetCommunicationException vExc = new NetCommunicationException(
                            exc);
                    throw vExc;
                } catch (AS400SecurityException exc) {
                    LogManager.error(
                            LogManager.LOGGER.ERR,
                            "AS400Security exception on " + aQueueName + " queue write", exc);

                    NetCommunicationException vExc = new NetCommunicationException(
                            exc);
                    throw vExc;
                }
            } else {
                LogManager.logSYSOUT(
                        "Logic error in readFromQueue method of MultipleNetServer class");
                LogManager.logSYSOUT("Queue " + aQueueKey + " do not exists");
            }
        } else {
            LogManager.logSYSOUT(
                    "Logic error in readFromQueue method of MultipleNetServer class");
            LogManager.logSYSOUT(
                    "Cannot use a queue on a not existing AS400 object");
        }

        return vResult;
    }

    /**
     * Plain-queue counterpart of readFromKeyedQueue: it removes and returns the next entry of the
     * registered DataQueue as a String. It has the same aWait rule, where -1 blocks until an entry
     * comes and other values are the wait passed to JT400, and it returns null when nothing
     * arrives or the connection or the plain queue is missing.
     */
    @Override
	public String readFromQueue(String aConnectionKey, String aQueueLib, String aQueueName, int aWait)
            throws NetCommunicationException {
        DataQueue vQueue = null;
        String vResult = null;

        if (sConnectionObjectLists.containsKey(aConnectionKey)) {
            AS400ConnectionObject vConnObj = (AS400ConnectionObject) sConnectionObjectLists.get(
                    aConnectionKey);
            if ((vConnObj.isQueueRegistered(aQueueName)) && (vConnObj.getQueueFromList(aQueueName) instanceof DataQueue)) {
                vQueue = (DataQueue) vConnObj.getQueueFromList(aQueueName);
                DataQueueEntry vRead = null;
    
                try {
                	// The loop repeats only if JT400 hands back null despite the unlimited wait,
                	// so the caller of a -1 read gets a string or an exception, never null for a
                	// registered queue.
                	if (aWait == -1) {
	                    do {
	                        vRead = vQueue.read(-1);
	                    } while (vRead == null);
	
	                    vResult = vRead.getString();
                	}
                	else {
                		// A timed read can return null when the queue stays empty; getString is
                		// called only on a real entry.
                		vRead = vQueue.read(aWait);
                		
                		if(vRead != null) {
                			vResult = vRead.getString();
                		}
                	}
                } catch (ObjectDoesNotExistException exc) {
                    // Failures are wrapped in NetCommunicationException with the JT400 exception
                    // as cause, the same as in the write methods.
                    LogManager.error(
                            LogManager.LOGGER.ERR,
                            "ObjectDoesNotExist exception on " + aQueueName + " queue write", exc);

                    NetCommunicationException vExc = new NetCommunicationException(
                            exc);
                    throw vExc;
                } catch (InterruptedException exc) {
                    LogManager.error(
                            LogManager.LOGGER.ERR,
                            "Interrupted exception on " + aQueueName + " queue write", exc);

                    NetCommunicationException vExc = new NetCommunicationException(
                            exc);
                    throw vExc;
                } catch (IllegalObjectTypeException exc) {
                    LogManager.error(
                            LogManager.LOGGER.ERR,
                            "IllegalObjectType exception on " + aQueueName + " queue write", exc);

                    NetCommunicationException vExc = new NetCommunicationException(
                            exc);
                    throw vExc;
                } catch (IOException exc) {
                    LogManager.error(
                            LogManager.LOGGER.ERR, "IOexception on " + aQueueName + " queue write", exc);

                    NetCommunicationException vExc = new NetCommunicationException(
                            exc);
                    throw vExc;
                } catch (ErrorCompletingRequestException exc) {
                    LogManager.error(
                            LogManager.LOGGER.ERR,
                            "ErrorCompletingRequest exception on " + aQueueName + " queue write",
                            exc);

                    NetCommunicationException vExc = new NetCommunicationException(
                            exc);
                    throw vExc;
                } catch (AS400SecurityException exc) {
                    LogManager.error(
                            LogManager.LOGGER.ERR,
                            "AS400Security exception on " + aQueueName + " queue write", exc);

                    NetCommunicationException vExc = new NetCommunicationException(
                            exc);
                    throw vExc;
                }
            } else {
                LogManager.error(
                        "Logic error in readFromQueue method of MultipleNetServer class");
                LogManager.error("Queue " + aQueueName + " do not exists");
            }
        } else {
            LogManager.error(
                    "Logic error in readFromQueue method of MultipleNetServer class");
            LogManager.error("Cannot use a queue on a not existing AS400 object");
        }

        return vResult;
    }

    /**
     * Returns the first entry with key aQueueKey without removing it, or null when there is none,
     * so repeated peeks see the same entry until a read takes it. The parameter order differs from
     * readFromKeyedQueue: aQueueLib comes before aQueueKey here, so callers must pass them in this
     * order. Failures throw NetCommunicationException, as in the read methods.
     */
    @Override
	public String peekFromKeyedQueue(String aConnectionKey, String aQueueLib,
                              String aQueueKey, String aQueueName)
            throws NetCommunicationException {
        String vResult = null;
        KeyedDataQueue vKeyedQueue = null;

        if (sConnectionObjectLists.containsKey(aConnectionKey)) {
            AS400ConnectionObject vConnObj = (AS400ConnectionObject) sConnectionObjectLists.get(
                    aConnectionKey);
            if ((vConnObj.isQueueRegistered(aQueueName)) && (vConnObj.getQueueFromList(aQueueName) instanceof KeyedDataQueue)) {
                vKeyedQueue = (KeyedDataQueue) vConnObj.getQueueFromList(aQueueName);
                DataQueueEntry vRead = null;
    
                try {
                    // peek with a key does not wait; it looks for an entry whose key equals
                    // aQueueKey, and its result is null if there is none.
                    vRead = vKeyedQueue.peek(aQueueKey);
                    if(vRead != null) {
                    	vResult = vRead.getString();
                    }
                } catch (ObjectDoesNotExistException exc) {
                    LogManager.error(
                            LogManager.LOGGER.ERR,
                            "ObjectDoesNotExist exception on " + aQueueName + " queue write", exc);

                    NetCommunicationException vExc = new NetCommunicationException(
                            exc);
                    throw vExc;
                } catch (InterruptedException exc) {
                    LogManager.error(
                            LogManager.LOGGER.ERR,
                            "Interrupted exception on " + aQueueName + " queue write", exc);

                    NetCommunicationException vExc = new NetCommunicationException(
                            exc);
                    throw vExc;
                } catch (IllegalObjectTypeException exc) {
                    LogManager.error(
                            LogManager.LOGGER.ERR,
                            "IllegalObjectType exception on " + aQueueName + " queue write", exc);

                    NetCommunicationException vExc = new NetCommunicationException(
                            exc);
                    throw vExc;
                } catch (IOException exc) {
                    LogManager.error(
                            LogManager.LOGGER.ERR, "IOexception on " + aQueueName + " queue write", exc);

                    NetCommunicationException vExc = new NetCommunicationException(
                            exc);
                    throw vExc;
                } catch (ErrorCompletingRequestException exc) {
                    LogManager.error(
                            LogManager.LOGGER.ERR,
                            "ErrorCompletingRequest exception on " + aQueueName + " queue write",
                            exc);

                    NetCommunicationException vExc = new NetCommunicationException(
                            exc);
                    throw vExc;
                } catch (AS400SecurityException exc) {
                    LogManager.error(
                            LogManager.LOGGER.ERR,
                            "AS400Security exception on " + aQueueName + " queue write", exc);

                    NetCommunicationException vExc = new NetCommunicationException(
                            exc);
                    throw vExc;
                }
            } else {
                LogManager.error(
                        "Logic error in readFromQueue method of MultipleNetServer class");
                LogManager.error("Queue " + aQueueKey + " do not exists");
            }
        } else {
            LogManager.error(
                    "Logic error in peekFromQueue method of MultipleNetServer class");
            LogManager.error(
                    "Cannot use a queue on a not existing AS400 object");
        }

        return vResult;
    }

    /**
     * Removes entries from a registered queue. A plain queue is emptied completely and aQueueKey
     * is ignored. A keyed queue loses only the entries with key aQueueKey, and nothing happens
     * when StringUtility.isNotEmptyString rejects the key. An unknown connection or an
     * unregistered name is a no-op. Failures are only logged, so callers cannot tell whether
     * anything was cleared.
     */
    @Override
	public void clearQueue(String aConnectionKey, String aQueueLib, String aQueueName, String aQueueKey) {
        BaseDataQueue vQueue = null;

        if (sConnectionObjectLists.containsKey(aConnectionKey)) {
            AS400ConnectionObject vConnObj = (AS400ConnectionObject) sConnectionObjectLists.get(
                    aConnectionKey);

            if (vConnObj.isQueueRegistered(aQueueName)) {
            	// DataQueue and KeyedDataQueue are separate subclasses of BaseDataQueue, so at
            	// most one of the two branches matches a registered object.
            	if (vConnObj.getQueueFromList(aQueueName) instanceof DataQueue) {
            		vQueue = (DataQueue) vConnObj.getQueueFromList(aQueueName);
                    
                    try {
                        vQueue.clear();
                    } catch (AS400SecurityException vExc) {
                        LogManager.error(vExc);
                    } catch (ErrorCompletingRequestException vExc) {
                        LogManager.error(vExc);
                    } catch (IOException vExc) {
                        LogManager.error(vExc);
                    } catch (IllegalObjectTypeException vExc) {
                        LogManager.error(vExc);
                    } catch (InterruptedException vExc) {
                        LogManager.error(vExc);
                    } catch (ObjectDoesNotExistException vExc) {
                        LogManager.error(vExc);
                    }
            	}
            	else if (vConnObj.getQueueFromList(aQueueName) instanceof KeyedDataQueue && StringUtility.isNotEmptyString(aQueueKey)) {
            		// The object is held in a BaseDataQueue variable and cast back, because clear
            		// with a key exists only on KeyedDataQueue.
            		vQueue = (KeyedDataQueue) vConnObj.getQueueFromList(aQueueName);
                    
                    try {
                        ((KeyedDataQueue) vQueue).clear(aQueueKey);
                    } catch (AS400SecurityException vExc) {
                        LogManager.error(vExc);
                    } catch (ErrorCompletingRequestException vExc) {
                        LogManager.error(vExc);
                    } catch (IOException vExc) {
                        LogManager.error(vExc);
                    } catch (IllegalObjectTypeException vExc) {
                        LogManager.error(vExc);
                    } catch (InterruptedException vExc) {
                        LogManager.error(vExc);
                    } catch (ObjectDoesNotExistException vExc) {
                        LogManager.error(vExc);
                    }
            	}
            }
        }
    }

    /**
     * Registers an existing queue, trying first the keyed type and then the
     * plain one.
     */
    @Override
	public void preloadQueue(String aConnectionKey, String aQueueLib, String aQueueName) {
        if (sConnectionObjectLists.containsKey(aConnectionKey)) {
            AS400ConnectionObject vConnObj = (AS400ConnectionObject) sConnectionObjectLists.get(
                    aConnectionKey);
            
            // A name that is already registered keeps its current object, so preloading it again
            // does nothing.
            if (!vConnObj.isQueueRegistered(aQueueName)) {
                AS400 vAS400Obj = vConnObj.getAS400();
                QSYSObjectPathName vQueuePath = new QSYSObjectPathName(
                        aQueueLib, aQueueName, "DTAQ");
                boolean found = false;
                
                // The keyed probe runs first. Any exception from exists(), including a security or
                // connection error, counts as not found, so a queue that could not be checked is
                // not registered.
                BaseDataQueue vQueue = new KeyedDataQueue(vAS400Obj, vQueuePath.getPath());
                
                try {
                	found = vQueue.exists();
                } catch (Exception vExc) {
                	found = false;
                }
                
                if (found == false) {
                	// The plain probe runs only when the keyed probe found nothing or failed, and
                	// it replaces vQueue, so the object registered below is the one whose probe
                	// succeeded.
                	vQueue = new DataQueue(vAS400Obj, vQueuePath.getPath());
                	
                	try {
                    	found = vQueue.exists();
                    } catch (Exception vExc) {
                    	found = false;
                    }
                }
                
                if (found) {
                	// When neither probe succeeds nothing is registered, and later reads or writes
                	// on this name take their queue-missing branch.
                	vConnObj.addQueueToList(aQueueName,vQueue);
                }
            }
        }
    }

    /**
     * Drops only the local registration under aQueueName; the queue stays on the server, unlike
     * with deleteQueue. An unknown key or an unregistered name is a no-op, and aQueueLib is not
     * used.
     */
    @Override
	public void unloadQueue(String aConnectionKey, String aQueueLib, String aQueueName) {
        if (sConnectionObjectLists.containsKey(aConnectionKey)) {
            AS400ConnectionObject vConnObj = (AS400ConnectionObject) sConnectionObjectLists.get(
                    aConnectionKey);

            if (vConnObj.isQueueRegistered(aQueueName)) {
                vConnObj.removeQueueFromList(aQueueName);
            }
        }
    }

    
    /**
     * True only when the object registered under aQueueName is a KeyedDataQueue. For an unknown
     * connection key the result is false; for an unregistered name the result is false as long as
     * getQueueFromList returns null, because instanceof yields false on null.
     */
    @Override
	public boolean isKeyedQueue(String aConnectionKey, String aQueueLib, String aQueueName) {
        boolean vResult = false;
        
        if (sConnectionObjectLists.containsKey(aConnectionKey)) {
            AS400ConnectionObject vConnObj = (AS400ConnectionObject) sConnectionObjectLists.get(
                    aConnectionKey);

            if (vConnObj.getQueueFromList(aQueueName) instanceof KeyedDataQueue) {
                vResult =  true;
            }
        }
        
        return vResult;
    }

    /**
     * Returns the flag that connectToServer stored from aIsGuiEnvironment. The key is not checked
     * first, so it must be a registered connection key; disconnect calls this while the entry is
     * still in the map.
     */
    @Override
	public boolean isGuiEnvironment(String aConnectionKey) {
        AS400ConnectionObject vConnObj = (AS400ConnectionObject) sConnectionObjectLists.get(
                aConnectionKey);

        return vConnObj.isGuiEnv();
    }

    /**
     * Runs RCLRSC *CALLER on the server of the connection.
     */
    @Override
	public void releaseResources(String aConnectionKey) {
        // No key check is made, so this must be called with a registered connection key.
        AS400ConnectionObject vConnObj = (AS400ConnectionObject) sConnectionObjectLists.get(
        		aConnectionKey);
        AS400 vAS400 = vConnObj.getAS400();
        CommandCall vCmdCall = new CommandCall(vAS400);

        try {
            // Only an exception leads to the log line; a false return from run, meaning the
            // command ended in error, is not checked.
            vCmdCall.run("RCLRSC *CALLER");
        } catch (Exception exc) {
            LogManager.logSYSOUT("Comando RCLSRC non riuscito");
        }
    }

    /**
     * Opens and registers the connection for aConnectionKey and returns its connection object, or
     * null when the key is already registered. The order is: Kerberos SSO sign-on if requested,
     * otherwise password sign-on through AS400ConnectorDataManager; the last sign-on display for
     * GUI sessions; the ProgramCall for aLib/aPgm; then registration and the CCSID initialisation.
     * Any failure reaches the caller as NetServerConnectionFailedException.
     */
    @Override
	public AbstractConnectionObject connectToServer(String aConnectionKey,
    		String aSystem,
                                         String aUserCode,
                                         String aPassword,
                                         String aEnvironment,
                                         String aLib, String aPgm,
                                         boolean aIsGuiEnvironment,
                                         int    aCcsid)
    		throws NetServerConnectionFailedException {
        AS400ConnectionObject           vConObj        = null;
        String                          vSystem        = null;
        String                          vUserCode      = null;
        String                          vPassword      = null;
        String                          vEnvironment   = null;
        GregorianCalendar               vLastConnectionDate = null;
        AS400                           vAS400         = null;
        boolean                         vKerbAut       = false;

        // An existing entry for the key is left untouched and the method returns null, so a caller
        // must disconnect before it reconnects with the same key.
        if (!sConnectionObjectLists.containsKey(aConnectionKey)) {
             // Null arguments become empty strings, so the tests below can call equalsIgnoreCase
             // and isEmpty without null checks.
             vSystem      = (aSystem == null ? "" : aSystem);
            vUserCode    = (aUserCode == null ? "" : aUserCode);
            vPassword    = (aPassword == null ? "" : aPassword);
            vEnvironment = (aEnvironment == null ? "" : aEnvironment);
            String vSignonUser = vUserCode;
            // SSO is tried only when a system name is given, and either the user is the literal
            // *SSO or the user is empty and KerberosConnManager reports SSO on for that system.
            // Example: system set and user *SSO go to ssoConnect; system set and user ABC go
            // straight to password validation.
            if ( (StringUtility.isNotEmpty(vSystem)) &&
                  (vUserCode.equalsIgnoreCase("*SSO") || 
                   (StringUtility.isEmpty(vUserCode) && KerberosConnManager.isSSOEnabled(vSystem)))
               ) {
                try {
                	vAS400 = ssoConnect(vSystem, vEnvironment, aIsGuiEnvironment);
                    vUserCode = vAS400.getUserId();
                    vKerbAut = true;
                } catch (Exception exc) {
                    // After a failed SSO attempt a *SSO user is reset to empty, so the password
                    // sign-on does not use *SSO as a profile name. The error is logged and shown
                    // in a warning dialog, and control falls through to validate.
                    if (vUserCode.equalsIgnoreCase("*SSO")) {
                    	vUserCode = "";
                    }
                    LogManager.error(LogManager.LOGGER.ERR,
                    		AS400ConnectorDataManager.getMsg("S23"), exc);
                    ExtendedOptionPane.showMessageDialog(null, exc.getLocalizedMessage(), "", JOptionPane.WARNING_MESSAGE,10000L);
                }
            }
            
            try {
            	// Validation is skipped only after SSO succeeded. Otherwise
            	// AS400ConnectorDataManager signs on with the requested CCSID. Its last argument
            	// repeats the empty-user SSO test from above, and a false result becomes an
            	// exception marked as refused by the user, which the outer catch passes on
            	// unchanged.
            	if(!vKerbAut) {
            		AS400ConnectorDataManager vConnManager = new AS400ConnectorDataManager(aCcsid);
            		if (!vConnManager.validate(vSystem, vUserCode, vPassword,
            				vEnvironment, aIsGuiEnvironment,
            				(StringUtility.isEmpty(vUserCode) && KerberosConnManager.isSSOEnabled(vSystem)))) {
            			LogManager.error(LogManager.LOGGER.ERR,
            			"AS400 user autentication failed");
            			NetServerConnectionFailedException exc = new NetServerConnectionFailedException("AS400 connection failed");
            			exc.setConnctionRefusedByUser(true);
            			throw exc;
            		}
            		
            		// The locals are replaced by the values the manager ended with; these, not the
            		// arguments, are what the connection object stores below.
            		vAS400 = vConnManager.getAS400();
            		vSystem = vConnManager.getSystem();
            		vUserCode = vConnManager.getUSer();
            		vPassword = vConnManager.getPassword();
            		vEnvironment = vConnManager.getEnvironment();
            		vLastConnectionDate = vConnManager.getPreviousSignonDate();
            		boolean vUserIsEmpty = StringUtility.isEmpty(vUserCode); 
            		
            		// in caso di client non utente connesso con SMEUI
            		if (vUserIsEmpty) {
            			vKerbAut = true;
            			if (vConnManager.isSSOEnabled())
            				KerberosConnManager.activateSSO(vSystem);
            			else
            				KerberosConnManager.deactivateSSO(vSystem);
            		}
            	
            	}
            		
            	// This is reached on both sign-on paths, so the setting applies to SSO and to
            	// password connections.
            	vAS400.setShowCheckboxes(false);
            		// Prelevo il "Valore last Signon" del profilo (DSPSGNINF):
            if(aIsGuiEnvironment) {	//only when an interactive session with gui began
            	boolean vViewLastSignon = false;
            			
            	User vUser = new User(vAS400, vUserCode);
            	String vSignOnStatus = vUser.getDisplaySignOnInformation();			//DSPSGNINF
            	if("*YES".equalsIgnoreCase(vSignOnStatus) || "*SYSVAL".equalsIgnoreCase(vSignOnStatus)) {	
            				
            		vViewLastSignon = true;
            		if(vSignOnStatus.equalsIgnoreCase("*SYSVAL")) {
            			SystemValue vSysVal = new SystemValue(vAS400,"QDSPSGNINF");
            			// if = 0 then *NO 1 then *YES
            			if("0".equals(vSysVal.getValue()))
            				vViewLastSignon=false;
            		}
            	}
            				
            	if(vViewLastSignon && vLastConnectionDate != null) {
            		String vMessage = "Last connection: " +
            					DateFormat.getDateTimeInstance(DateFormat.LONG,DateFormat.LONG).format(vLastConnectionDate.getTime())	;
            		ExtendedOptionPane.showInfoDialog(null,"Last connection info",vMessage,5000L);
            	}
            }
            				
            LogManager.logSYSOUT(
            		"Connection to system " + vAS400.getSystemName()
                    + " requested by user " + vAS400.getUserId() 
                    + " with CCSID="+vAS400.getCcsid() + " "
                    + "\n at time: "
                    + DateFormat.getDateTimeInstance(DateFormat.LONG,DateFormat.LONG).format(Calendar.getInstance().getTime()));

            /**
             * Prepare the ProgramCall for start the inzjac
             */
            QSYSObjectPathName programName = new QSYSObjectPathName(
            		aLib, aPgm, "PGM");

            // The ProgramCall is bound to aLib/aPgm once here and stored; executeProgram reuses it
            // for every call on this connection and only changes the parameter list.
            ProgramCall vPgmCall = new ProgramCall(vAS400);
            vPgmCall.setProgram(programName.getPath());

            // For non-GUI connections the server job of this program call gets inquiry message
            // reply *RQD, and commitChanges sends the change to the server.
            if (!aIsGuiEnvironment) {
            	Job vJob = vPgmCall.getServerJob();
                vJob.setInquiryMessageReply("*RQD");
                vJob.commitChanges();
            }

            vConObj = new AS400ConnectionObject(aConnectionKey);
            vConObj.setSystemName(vAS400.getSystemName());
            // The user stored is the one the AS400 object reports, while setLinkUser keeps
            // vUserCode from the sign-on step.
            vConObj.setUser(vAS400.getUserId());
            vConObj.setLinkUser(vUserCode);
            vConObj.setPassword(vPassword);
            vConObj.setEnvironmentCode(vEnvironment);
            vConObj.setLib(aLib);
            vConObj.setProgram(aPgm);
            vConObj.setAS400(vAS400);
            vConObj.setProgramCall(vPgmCall);
            vConObj.setGuiEnv(aIsGuiEnvironment);
            vConObj.setConnectionTypeSSO(vKerbAut);
            // The CCSID is stored as a decimal string, for example 280 becomes "280";
            // convertString parses it back with Integer.parseInt.
            vConObj.setCcsid("" + aCcsid);
            SessionManager.getInstance().updateSessionInfo(vConObj);

            // The connection is registered before InzjacManager runs. If initCCSID throws, the
            // entry is removed, the services are disconnected and the caller gets
            // NetServerConnectionFailedException.
            sConnectionObjectLists.put(aConnectionKey, vConObj);
            try {
                new InzjacManager(aConnectionKey).initCCSID(aCcsid);
            } catch (Exception exc) {
                sConnectionObjectLists.remove(aConnectionKey);
                // All services opened by the sign-on are closed, so a failed initialisation leaves
                // no open server connections under a key that is no longer registered.
                vAS400.disconnectAllServices();
                throw exc;
            }
            LogManager.logSYSOUT("Connection established");
            } catch (NetServerConnectionFailedException exc){
            // An exception built above passes through unchanged, so its refused-by-user flag
            // reaches the caller.
            throw exc;
            } catch (Exception exc) {
            // Any other failure is logged and replaced by a new exception that carries only the
            // message text, without the original as cause and without the refused-by-user flag.
            LogManager.error(LogManager.LOGGER.ERR, "Connection failed", exc);
            throw new NetServerConnectionFailedException(exc.getMessage());
            }
        }

        // vConObj is null when the key was already registered, and non-null only after the whole
        // sequence succeeded.
        return vConObj;
    }

    /**
     * Signs on through Kerberos without a password. With a krb5 configuration, it logs in through
     * the JAAS entry "JaasKrbConf" and lets KerberosConnManager build the AS400 object under the
     * logged-in subject. Otherwise it uses TelbetixGSSManager directly. A failed authentication
     * throws LoginException with message S23, and an IOException passes through.
     */
    public AS400 ssoConnect(String aSystem, String aEnvironment,
        boolean aIsGuiEnvironment) throws LoginException, IOException {
        AS400 vAS400 = null;

        if (KerberosUtility.checkKrb5Conf()) {
            // The SSO environment is prepared before the LoginContext is built, and the JAAS entry
            // named here must exist in the JAAS configuration, or the LoginContext constructor
            // throws LoginException.
            KerberosConnManager.prepareSSOEnvironment();
            LoginContext lc = new LoginContext("JaasKrbConf",
                             new TextCallbackHandler());

            lc.login();
            
            Subject subject = lc.getSubject();
            PrivilegedAction<?> action = new KerberosConnManager(lc, aSystem,
            	    aEnvironment, aIsGuiEnvironment);
            // doAs runs the KerberosConnManager action under the logged-in subject and its result
            // is cast to AS400. Success is decided by isKerbAutOK, not by the object that comes
            // back.
            vAS400 = (AS400) Subject.doAs(subject, action);
            boolean vKerbAut = ((KerberosConnManager) action).isKerbAutOK();
            
            if (!vKerbAut) {
                throw new LoginException(AS400ConnectorDataManager.getMsg("S23"));
            }
        } else {
            String vSystem = KerberosUtility.getCanonicalHostName(aSystem);

            vAS400 = new AS400(vSystem);
            // setGSSManager is a static setting of the JT400 AS400 class, so it affects every
            // AS400 object in this JVM, not only the one built here.
            AS400.setGSSManager(new TelbetixGSSManager());

            vAS400.setGSSOption(0);

            try {
                // Services connect one by one in this order; if a later one fails, the ones before
                // it stay connected on vAS400, which the caller does not receive, because the
                // exception leaves the method.
                vAS400.connectService(AS400.SIGNON);
                vAS400.connectService(AS400.DATAQUEUE);
                vAS400.connectService(AS400.COMMAND);
                vAS400.connectService(AS400.DATABASE);
                vAS400.connectService(AS400.RECORDACCESS);
                vAS400.connectService(AS400.FILE);
                vAS400.connectService(AS400.PRINT);
            } catch (AS400SecurityException e) {
                throw new LoginException(AS400ConnectorDataManager.getMsg("S23"));
            }
        }

        return vAS400;
    }

    /**
     * Ends the master and secondary sessions of the connection, disconnects the server services of
     * non-GUI connections and removes the entry. An unknown key only produces the first log line.
     */
    @Override
	public void disconnect(String aConnectionKey, boolean aEndSession) {
        LogManager.logSYSOUT("Closing requested for connection "+aConnectionKey);

        if (sConnectionObjectLists.containsKey(aConnectionKey)) {
            AS400ConnectionObject vConnObj = (AS400ConnectionObject) sConnectionObjectLists.get(
            		aConnectionKey);

            if (vConnObj != null) {
                /*
                 * If a session is present, it closes.
                 */
                GestoreDatSes vGesSess = new GestoreDatSes(aConnectionKey);

                String vMasterSessionCode = vConnObj.getMasterSessionID();

                // The master key is set before the loop, so the handler has it while the secondary
                // sessions are stopped.
                if (StringUtility.isNotEmptyString(vMasterSessionCode)) {
                    vGesSess.setMasterKey(vMasterSessionCode);
                }

                Vector<String> vSecSessionsID = vConnObj.getSecSessionsIDList();

                // Each non-empty secondary ID is stopped with the connection's user. The
                // communication log line is written for every list element, including empty IDs
                // that were not stopped.
                for (int i = 0; i < vSecSessionsID.size(); i++) {
                    String vSecSessionCode = vSecSessionsID.elementAt(i);

                    if (!StringUtility.isEmptyString(vSecSessionCode)) {
                        vGesSess.stopSessioneSecondaria(
                                vSecSessionCode, vConnObj.getUser());
                    }

                    if (LogManager.isLogComEnabled()) {
                        LogLoocup.log("INFO", "1.1",
                                      "MultipleNetServer", "Exit         ",
                                      "CHIUSURA LOOCUP               ",
                                      "Secondary session " +
                            vSecSessionCode + " closed");
                    }
                }

                // The master session is stopped only after all secondary sessions, and only if its
                // ID is not empty.
                if (!StringUtility.isEmptyString(
                        vMasterSessionCode)) {
                    vGesSess.stopSessioneMaster(
                            vMasterSessionCode, vConnObj.getUser());

                    if (LogManager.isLogComEnabled()) {
                        LogLoocup.log("INFO", "1.1",
                                      "MultipleNetServer", "Exit         ",
                                      "CHIUSURA LOOCUP               ",
                                      "Master session " + vMasterSessionCode +
                            " closed");
                    }
                }
            }

            // GUI connections keep their AS400 services open here; only non-GUI connections call
            // disconnectAllServices. This test runs before the entry is removed, which
            // isGuiEnvironment needs.
            if (!isGuiEnvironment(aConnectionKey)) {
                AS400 vAS400 = vConnObj.getAS400();
                vAS400.disconnectAllServices();
            }

            // Removal comes last, so every call above that looks up the key still finds the entry.
            sConnectionObjectLists.remove(aConnectionKey);

            if (LogManager.isLogComEnabled()) {
                LogLoocup.log("INFO", "1.1", "MultipleNetServer",
                              "Exit         ", "CHIUSURA LOOCUP               ",
                              "Connection " + aConnectionKey + " closed");
            }

            LogManager.logSYSOUT("Connection " + aConnectionKey + " closed");
        }
    }

    /**
     * Non-throwing peek on a registered plain queue: it returns the next entry without removing it
     * and without waiting, or null when the queue is empty or anything fails. An unknown
     * connection is logged; an unregistered or keyed name returns null with no log line.
     */
    @Override
	public String peekFromQueue(String aConnectionKey, String aQueueLib, String aQueueName) {
        String vResult = null;
        DataQueue vQueue = null;

        if (sConnectionObjectLists.containsKey(aConnectionKey)) {
            AS400ConnectionObject vConnObj = (AS400ConnectionObject) sConnectionObjectLists.get(
                    aConnectionKey);
            if ((vConnObj.isQueueRegistered(aQueueName)) && (vConnObj.getQueueFromList(aQueueName) instanceof DataQueue)) {
                vQueue = (DataQueue) vConnObj.getQueueFromList(aQueueName);

                DataQueueEntry vRead = null;

                try {
                    vRead = vQueue.peek();
                    if(vRead != null) {
                    	vResult = vRead.getString();
                    }
                } catch (ObjectDoesNotExistException exc) {
                    LogManager.error(
                            LogManager.LOGGER.ERR,
                            "ObjectDoesNotExist exception on " + aQueueName + " queue write", exc);
                } catch (InterruptedException exc) {
                    LogManager.error(
                            LogManager.LOGGER.ERR,
                            "Interrupted exception on " + aQueueName + " queue write", exc);
                } catch (IllegalObjectTypeException exc) {
                    LogManager.error(
                            LogManager.LOGGER.ERR,
                            "IllegalObjectType exception on " + aQueueName + " queue write", exc);
                } catch (IOException exc) {
                    // An IOException also sends an action string to the main GUI frame, with one
                    // string in CLIENT mode and another in SERVER mode; with neither flag set the
                    // exception is only logged.
                    if (MainApplication.CLIENT) {
                        MainGuiFrame.getFramePrincipale().
                                guiActionRequested("F(INT;BC_CLIENT;EVT.ASLOST)");
                    } else if (MainApplication.SERVER) {
                        MainGuiFrame.getFramePrincipale().
                                guiActionRequested(
                                "F(INT;BC_SERVER;EVT.ASLOST) 1(;;SERVER)");
                    }

                    LogManager.error(
                            LogManager.LOGGER.ERR, "IOexception on " + aQueueName + " queue write", exc);
                } catch (ErrorCompletingRequestException exc) {
                    LogManager.error(
                            LogManager.LOGGER.ERR,
                            "ErrorCompletingRequest exception on " + aQueueName + " queue write",
                            exc);
                } catch (AS400SecurityException exc) {
                    LogManager.error(
                            LogManager.LOGGER.ERR,
                            "AS400Security exception on " + aQueueName + " queue write", exc);
                }
            }
        } else {
            LogManager.error(
                    "Logic error in peekFromQueue method of MultipleNetServer class");
            LogManager.error(
                    "Cannot use a queue on a not existing AS400 object");
        }

        return vResult;
    }

    /**
     * Deletes the registered queue on the server and removes its registration only when the delete
     * succeeds. Any failure, including a queue that is already gone, returns false and keeps the
     * registration, so a later call can try again or unloadQueue can drop it. An unknown key or an
     * unregistered name returns false.
     */
    @Override
	public boolean deleteQueue(String aConnectionKey, String aQueueLib, String aQueueName) {
        boolean vResult = false;
        BaseDataQueue vQueue = null;

        if (sConnectionObjectLists.containsKey(aConnectionKey)) {
            AS400ConnectionObject vConnObj = (AS400ConnectionObject) sConnectionObjectLists.get(
                    aConnectionKey);

            if (vConnObj.isQueueRegistered(aQueueName) && (vConnObj.getQueueFromList(aQueueName) != null)) {
                vQueue = vConnObj.getQueueFromList(aQueueName);

                try {
                    vQueue.delete();
                    vResult = true;
                    vConnObj.removeQueueFromList(aQueueName);
                } catch (AS400SecurityException vExc) {
                    vResult = false;
                    LogManager.error(vExc);
                } catch (ErrorCompletingRequestException vExc) {
                    vResult = false;
                    LogManager.error(vExc);
                } catch (IOException vExc) {
                    vResult = false;
                    LogManager.error(vExc);
                } catch (IllegalObjectTypeException vExc) {
                    vResult = false;
                    LogManager.error(vExc);
                } catch (InterruptedException vExc) {
                    vResult = false;
                    LogManager.error(vExc);
                } catch (ObjectDoesNotExistException vExc) {
                    vResult = false;
                    LogManager.error(vExc);
                }
            }
        }

        return vResult;
    }

    /**
     * Return the active AS400 object
     */
    public AS400 getAS400(String aConnectionKey) {
        // The key is not checked, so it must be registered; logSystemStatus(String) relies on this
        // method.
        AS400ConnectionObject vConnObj = (AS400ConnectionObject) sConnectionObjectLists.get(
                aConnectionKey);

        return vConnObj.getAS400();
    }

    /**
     * Return the ProgramCall object
     */
    public ProgramCall getProgramCall(String aConnectionKey) {
        // executeProgram calls this only after its isConnected check, so the lookup finds a
        // connection there.
        AS400ConnectionObject vConnObj = (AS400ConnectionObject) sConnectionObjectLists.get(
                aConnectionKey);

        return vConnObj.getProgramCall();
    }

    /**
     * Prompts for a new password until it is changed on the server or the
     * dialog is cancelled.
     */
    public void changePassword(String aConnectionKey, Frame aFather) {
        AS400ChangePasswordDialog vCpd = null;
        AS400ConnectionObject vConnObj = (AS400ConnectionObject) sConnectionObjectLists.get(
                aConnectionKey);

        // An unknown key does nothing. The outer loop repeats until the server accepts the change,
        // so leaving the dialog is the only way out without changing the password.
        if (vConnObj != null) {
            String vOldPassword = null;
            String vNewPassword = null;
            String vConfirmPassword = null;
            boolean vFinished = false;

            do {
                // Show action dialog and prompt for new password.
                // Collect input from the user.
                boolean vPwdAttempt = false;
                boolean vChangeInformationInvalid = true;

                do {
                    vCpd = new AS400ChangePasswordDialog(
                            aFather, vConnObj.getSystemName(), vConnObj.getUser());
                    // A false result from prompt ends the method at once, with no change made.
                    vPwdAttempt = vCpd.prompt();

                    if (!vPwdAttempt) {
                        return;
                    }

                    vOldPassword = vCpd.getOldPassword();
                    vNewPassword = vCpd.getNewPassword();
                    vConfirmPassword = vCpd.getConfirmPassword();

                    // The checks run in order and only the first failing one is shown: an empty
                    // field gives S06, a new password that differs from the confirmation gives
                    // S07, an old password over 128 characters gives S08, and a new one over 128
                    // gives S09. Example: old a, new b, confirm c gives S07.
                    if (vOldPassword.equals("") || vNewPassword.equals("") ||
                        vConfirmPassword.equals("")) {
                        ExtendedOptionPane.showWarningDialog(
                        		aFather, AS400ConnectorDataManager.getMsg("WARNING"),
                                AS400ConnectorDataManager.getMsg("S06"));
                    } else if (!vNewPassword.equals(vConfirmPassword)) {
                        ExtendedOptionPane.showWarningDialog(
                        		aFather, AS400ConnectorDataManager.getMsg("WARNING"),
                                AS400ConnectorDataManager.getMsg("S07"));
                    } else if (vOldPassword.length() > 128) {
                        ExtendedOptionPane.showWarningDialog(
                        		aFather, AS400ConnectorDataManager.getMsg("WARNING"),
                                AS400ConnectorDataManager.getMsg("S08"));
                    } else if (vNewPassword.length() > 128) {
                        ExtendedOptionPane.showWarningDialog(
                        		aFather, AS400ConnectorDataManager.getMsg("WARNING"),
                                AS400ConnectorDataManager.getMsg("S09"));
                    } else {
                        vChangeInformationInvalid = false;
                    }
                } while (vPwdAttempt && vChangeInformationInvalid);

                // When control gets here vPwdAttempt is true, because a cancelled prompt already
                // returned, so the inner loop ended only on valid input.
                AS400 vAS400 = vConnObj.getAS400();

                try {
                    vAS400.changePassword(vOldPassword, vNewPassword);
                    // The stored password is updated only after the server accepted the change, so
                    // the connection object keeps the password the server has.
                    vConnObj.setPassword(vNewPassword);

                    vFinished = true;
                } catch (Exception e) {
                    // A failed change shows the exception message and the outer loop opens a fresh
                    // dialog.
                    ExtendedOptionPane.showWarningDialog(
                    		aFather, AS400ConnectorDataManager.getMsg("WARNING"), e.getMessage());
                    vFinished = false;
                }
            } while (!vFinished);
        }
    }

    /**
     * Runs the program stored for the connection with the parameters from
     * aNetComObj.prepareParameters and passes the converted outputs to processResponse in the same
     * order. processResponse is not called when the connection is missing, the parameter list
     * cannot be set, the call fails or output conversion fails; these cases are only logged.
     */
    @Override
	public void executeProgram(String aConnectionKey, NetBaseObject aNetComObj) {
        String[] vOutputParamList = null;

        // The connection test goes through the AbstractNetServer.getInstance() singleton, not
        // through this object.
        if (AbstractNetServer.getInstance().isConnected(aConnectionKey) == false) {
            LogManager.error("Errore di comunicazione");
            LogManager.error(
                    "Richiamato il metodo execute() senza prima aver creato la connessione con AS/400");

            return;
        }

        ProgramCall vPgmCall = getProgramCall(aConnectionKey);
        // The AS400 object comes from the stored program call, so the text conversions below use
        // that connection's settings.
        AS400 vAS400 = vPgmCall.getSystem();

        // La lista di parametri e' impostata.
        // Ottengo la lista di parametri dell'oggetto per richiamare il
        // programCall
        String[] vInputParamList = aNetComObj.prepareParameters();

        // Prepara la lista dei parametri per il programma RPG
        ProgramParameter[] vProgramParameter = new ProgramParameter[vInputParamList.length];

        // Converte i dati inviati dall'oggetto in array di byte comprensibile
        // all'RPG.
        for (int i = 0; i < vInputParamList.length; i++) {
            // Each parameter is a fixed-length text field as long as its Java string, and the same
            // length is used for its output buffer. Example: "AB   " (5 characters) becomes a
            // 5-byte input and expects 5 bytes back, so a parameter meant for longer output must
            // be padded by the caller's prepareParameters.
            AS400Text vTxt = new AS400Text(vInputParamList[i].length(), vAS400);
            byte[] vPar = vTxt.toBytes(vInputParamList[i]);
            vProgramParameter[i] = new ProgramParameter(
                    vPar, vInputParamList[i].length());
        }

        // Esegue il programma
        // catch per eccezioni 1 - Impostazione di lista dei parametri
        boolean vRisultatoRun;
        // try.....catch - impostazione della lista parametri da passare al
        // programma
        try {
            vPgmCall.setParameterList(vProgramParameter);
            // The assignment is needed because Java requires vRisultatoRun to be definitely
            // assigned before it is tested below, and run may throw before it assigns.
            vRisultatoRun = false;
        } catch (Exception exc) {
            LogManager.error(
                    LogManager.LOGGER.ERR,
                    "Errore: Classe NetCommunicationObject, Punto di controllo 1", exc);

            return;
        }

        // Esegue il run()
        try {
            // If run throws, vRisultatoRun keeps false and the message-list branch below logs what
            // the call returned.
            vRisultatoRun = vPgmCall.run();
        } catch (Exception exc) {
            LogManager.error(
                    LogManager.LOGGER.ERR,
                    "NetCommunicationObject: errore nella esecuzione del programCall", exc);
        }

        // Gestione della query in caso di errore RUN()
        if (vRisultatoRun == false) {
            // Every message from the failed call is logged, one per line, and the method then
            // returns without a response.
            AS400Message[] vMsgList = vPgmCall.getMessageList();
            LogManager.error(
                    "Classe NetCommunicationObject: il programma AS/400 chiamato ha risposto con un messaggio di errore");

            for (int i = 0; i < vMsgList.length; i++) {
                LogManager.error(vMsgList[i].getText());
            }

            return;
        }

        // Acquisisce le risposte del programma.
        boolean vLetturaCorretta = false;

        try {
            // The output array has one slot per input parameter, and each slot is decoded with
            // that parameter's input length.
            vOutputParamList = new String[vInputParamList.length];

            for (int i = 0; i < vInputParamList.length; i++) {
                int vLength = vInputParamList[i].length();
                AS400Text vOutText = new AS400Text(vLength, vAS400);
                byte[] vOutByte = vProgramParameter[i].getOutputData();
                vOutputParamList[i] = (String) vOutText.toObject(vOutByte);
            }

            vLetturaCorretta = true;
        } catch (Exception exc) {
            LogManager.error(
                    LogManager.LOGGER.ERR,
                    "Classe NetCommunicationObject: errore nella conversione dati", exc);

            return;
        }

        if (vLetturaCorretta) {
            aNetComObj.processResponse(vOutputParamList);
        } else {
            LogManager.error("Esecuzione del comando execute() fallita");
        }
    }

    /**
     * A null key does nothing; any other key must be registered, because getAS400 does not check
     * it.
     */
    public void logSystemStatus(String aConnectionKey) {
        if (aConnectionKey != null) {
            AS400 as400 = getAS400(aConnectionKey);
            logSystemStatus(as400);
        }
    }

    /**
     * Logs server state at startup. Every public method of SystemStatus whose name starts with
     * "get" is called with no arguments, including the inherited getClass. A getter that needs
     * arguments, fails or returns null (toString then throws) is logged on its own, so one failure
     * does not stop the others.
     */
    public static void logSystemStatus(AS400 as400) {
        if (as400 != null) {
            SystemStatus ss = new SystemStatus(as400);

            try {
                Method m[] = ((Object) ss).getClass().getMethods();

                for (int i = 0; i < m.length; i++) {
                    try {
                        if (StringUtility.startsWith(m[i].getName(), "get")) {
                            LogManager.logStartup(
                                    "ENV",
                                    m[i].getName(),
                                    "",
                                    m[i].invoke(ss, null).toString());
                        }
                    } catch (Exception exc) {
                        LogManager.error(exc);
                    }
                }
            } catch (Exception exc) {
                LogManager.error(exc);
            }

            try {
                // The four system values share one try, so a failure stops the ones after it.
                // Example: if QDATE fails, QCCSID and QPWDLVL are not logged.
                SystemValue value;
                value = new SystemValue(as400, "QTIME");
                LogManager.logStartup(
                        "ENV", "QTIME", "", value.getValue().toString());
                value = new SystemValue(as400, "QDATE");
                LogManager.logStartup(
                        "ENV", "QDATE", "", value.getValue().toString());
                value = new SystemValue(as400, "QCCSID");
                LogManager.logStartup(
                        "ENV", "QCCSID", "", value.getValue().toString());
                value = new SystemValue(as400, "QPWDLVL");
                LogManager.logStartup(
                        "ENV", "QPWDLVL", "Password Level",
                        value.getValue().toString());
            } catch (Exception exc) {
                LogManager.error(exc);
            }
        }
    }

    @Override
	public boolean pingServer(String aConnectionKey, int aTimeout) {
        // The host comes from the inherited getSystem lookup for the key, and the result of ping()
        // is returned directly.
        AS400JPing vPingObj = new AS400JPing(getSystem(aConnectionKey));

        // A timeout of -1 selects the default 3000L; any other value, including 0, is passed to
        // setTimeout unchanged.
        if (aTimeout != -1)
         {
            vPingObj.setTimeout(aTimeout);
        } else {
            vPingObj.setTimeout(3000L);
        }

        return vPingObj.ping();
    }

	/**
	 * Converts aString to bytes in the CCSID stored on the connection, or returns null when the
	 * key is not connected. Example: a connection opened with aCcsid 280 stored "280", which gives
	 * CharConverter(280). A non-numeric stored value would make Integer.parseInt throw
	 * NumberFormatException.
	 */
	@Override
	public byte[] convertString(String aConnectionKey, String aString) throws UnsupportedEncodingException {
       byte[] result = null;
       
       if (isConnected(aConnectionKey)) {
    	   String vCcsid = getConnectionObject(aConnectionKey).getCcsid();
    	   CharConverter charConverter = new CharConverter(Integer.parseInt(vCcsid));
    	   result = charConverter.stringToByteArray(aString);
       }
       
       return result;
	}

	@Override
	public int getNetServerType() {
		return 1;
	}
}
