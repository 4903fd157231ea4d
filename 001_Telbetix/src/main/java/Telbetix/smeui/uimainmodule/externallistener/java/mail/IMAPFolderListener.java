/*
 * Watches one mailbox folder through javax.mail and turns each newly arrived message into a UI
 * function event for the main frame. initialize reads the listener's parameters, may ask the user
 * for the password, and starts the thread. run connects the store, opens the folder read-only,
 * registers a UIMessageCountAdapter built on this instance, and then loops: it sleeps, compares
 * message counts and sends a ping when no message was handled in that cycle. messagesAdded and
 * messagesAdded_gestione_interna build either an event for the configured service or a contact
 * lookup function, and hand it to sendEvt. The polling thread and the handlers share
 * iEventHappened, iStoreImap and iFolder; destroy interrupts the loop and closes the store.
 */
package Telbetix.smeui.uimainmodule.externallistener.java.mail;

import Telbetix.smec_s.utility.DateTimeUtility;
import Telbetix.smec_s.utility.FileUtility;
import Telbetix.smec_s.utility.LogManager;
import Telbetix.smec_s.utility.StringUtility;
import Telbetix.smeui.uicommand.uimessage.UIMessageObject;
import Telbetix.smeui.uicommand.uimessage.UIMessageShower;
import Telbetix.smeui.uicommon.uiexternalservices.UILoocupSession;
import Telbetix.smeui.uicommon.uixmlservice.UIXmlService;
import Telbetix.smeui.uimailer.SimpleAuthenticator;
import Telbetix.smeui.uimailer.UIMessageCountAdapter;
import Telbetix.smeui.uimainmodule.EncodingManager;
import Telbetix.smeui.uimainmodule.MainApplication;
import Telbetix.smeui.uimainmodule.MainGuiFrame;
import Telbetix.smeui.uimainmodule.UIFunInputStructure;
import Telbetix.smeui.uimainmodule.events.FunctionToGuiEventDecoder;
import Telbetix.smeui.uimainmodule.events.GenericGuiEvent;
import Telbetix.smeui.uimainmodule.externallistener.java.UIJavaExternalListener;
import Telbetix.smeui.uimainmodule.externallistener.java.UIJavaExternalListenerInterface;
import Telbetix.smeui.uimainmodule.session.SessionManager;
import Telbetix.smeui.uiutilities.UIFunctionDecoder;
import Telbetix.smeui.uiutilities.UIXmlUtilities;

import java.awt.Dimension;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Properties;
import java.util.regex.Pattern;

import javax.mail.Address;
import javax.mail.BodyPart;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Session;
import javax.mail.Store;
import javax.mail.URLName;
import javax.mail.internet.InternetAddress;
import javax.swing.Box;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.text.BadLocationException;

import org.dom4j.Document;
import org.dom4j.Element;

/**
 * Gestione delle caselle di posta.
 *
 */
public class IMAPFolderListener extends Thread implements UIJavaExternalListenerInterface {
    private javax.mail.event.MessageCountAdapter iMessageCounterAdapter = null;
    private UILoocupSession iLoocupSession;
    private String iLookupDirURL;
    /**
     * Supplies every configuration value, the listener code, the enabled flag and the managing
     * event service. initialize stores it only when it is not null, and run, ping and the message
     * handlers dereference it, so they depend on initialize having succeeded.
     */
    private UIJavaExternalListener iListener = null;
    private String iCod;
    /**
     * Filled from the "Server", "Account" and "Pass" parameters in initialize, then overwritten by
     * connect or connectImaps from the store's URLName.
     */
    private String iServer = "", iAccount = "", iPassword = "";
    /**
     * Replaced by the "Folder" parameter when that parameter is non-empty.
     */
    private String iFolderName = "Inbox";
    /**
     * Interval in milliseconds, kept as text; run parses it and falls back to 5000 when it is not
     * a number.
     */
    private String iPolling = "5000"; // polling ogni 5 sec
    /**
     * run resets this to false at the start of each cycle, and a handler sets it for every message
     * it processes. If it is still false after the sleep and the count check, run sends a ping.
     */
    boolean iEventHappened = false;

    private javax.mail.Session iSessionImap = null;
    /**
     * Stays null until run connects. Both connect helpers reuse a non-null store as it is, without
     * connecting it again.
     */
    private javax.mail.Store iStoreImap = null;
    /**
     * Opened read-only in run, which then reads its message count on every cycle.
     */
    javax.mail.Folder iFolder = null;

    /**
     * Becomes true only when the "Echo" parameter equals "1". It selects the dialog path in
     * messagesAdded_gestione_interna and is cleared when the user picks "*HIDE" there.
     */
    boolean iEchoActive = false;
    /**
     * The value "imaps" (any case) makes run use connectImaps; any other value goes through
     * connect and becomes the URLName protocol.
     */
    private String iProtocol = "imap";
    private String iSaveDir;
    /**
     * Each of these stays null unless its parameter is non-empty. messagesAdded acts on one only
     * when it equals "Yes" (any case): ParamInInput moves the built text from the parameter into
     * the input, AllInfo adds header and folder details, and Body adds the plain-text content.
     */
    private String iParamInInput, iAllInfo, iBody;

    /**
     * Standalone check: it prints OK or NOOK for each sample string against the alias pattern. The
     * IMAP connection attempt after it runs only if manageSystemExit returns.
     */
    public static void main(String[] args) {
        String[] t = {
                "PW.FF@gmail", "wsertwert", "3425t089werjiokwerqbdf", "PW.gggrrrr", "PW.gggrrrr@",
                "@PW.gggrrrr@dd"
        };

        for (int i = 0; i < t.length; i++) {
            // This pattern needs at least one character after '@', and matches() must cover the
            // whole string. "PW.FF@gmail" prints OK, "PW.gggrrrr@" prints NOOK because nothing
            // follows '@', and "@PW.gggrrrr@dd" prints NOOK because it does not start with "PW.".
            if (Pattern.matches("PW[.].*?[@].+", t[i]))
                System.out.println("OK");
            else
                System.out.println("NOOK");
        }
        // t holds six entries, so this condition is always true.
        if (t.length > 0)
            SessionManager.getInstance().manageSystemExit(-1);


        String vServer = "imap.gmail.com";
        String vAccount = "mailbox.user@mail.example";
        String vPassword = "bbbbbbbb";
        String vProtocol = "imap";

        javax.mail.Store iStoreImap = null;


        try {
            // System.getProperties returns the live JVM-wide properties, so each put below also
            // changes the system properties for the rest of the process.
            Properties props = System.getProperties();

            props.put("mail.imap.host", vServer);
            props.put("mail.imap.socketFactory.class", "javax.net.ssl.SSLSocketFactory");
            props.put("mail.imap.socketFactory.fallback", "false");
            props.put("mail.transport.protocol", vProtocol);
            props.put("mail.imap.auth", "true");
            props.put("mail.imap.port", "993");
            props.put("mail.imap.class", "com.sun.mail.imap.IMAPSSLStore");
            props.put("mail.debug", "true");

            javax.mail.URLName vUrln = new URLName(vProtocol, vServer, 993, "/", vAccount, vPassword);
            Session session = javax.mail.Session.getDefaultInstance(props, null);
            session.setDebug(true);

            Store store = session.getStore(vProtocol);
            System.out.println(store);

            iStoreImap = store;
            // Connects with explicit host, user and password rather than reading them from a
            // URLName.
            if (iStoreImap != null)
                iStoreImap.connect(vServer, vAccount, vPassword);

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public void destroy() {
        // Interrupting first makes the Thread.sleep in run throw InterruptedException, which
        // breaks the polling loop; the store is closed afterwards.
        interrupt();
        disconnect(iStoreImap);
    }

    @Override
    public boolean initialize(UILoocupSession aLoocupSession, UIJavaExternalListener aListener) {
        // Without a listener nothing is configured and the thread is never started.
        if (aListener == null)
            return false;
        iListener = aListener;
        // Prende i paramentri da listener
        iServer = iListener.getParameterValue("Server");
        iAccount = iListener.getParameterValue("Account");
        iPassword = iListener.getParameterValue("Pass");
        // Uses ".*" after '@', so a value with nothing after '@', such as "PW.box@", counts as an
        // alias as well. A matching value is logged and cleared, so the prompt below asks for the
        // real password.
        if (iPassword != null && Pattern.matches("PW[.].*?[@].*", iPassword)) {
            // se la password letta è un alias, perchè non è stata recuperata, la
            // resetto
            LogManager.warn(
                    LogManager.LOGGER.ALL, "Attenzione: è stata specificata la password di accesso alla casella di mail "
                            + iPassword + ", ma non è stata recuperata dal sistema.");
            iPassword = "";
        }
        // The prompt appears only for an empty password while UI messages are enabled; in any
        // other case the password is left as it is.
        if (StringUtility.isEmpty(iPassword) && !MainApplication.isMessagesDisabled()) {
            // se la password è vuota oppure è stata impostata con l'alias
            // compilato senza recupero, la richiedo (a meno che i messaggi non siano
            // disabilitati)
            final JPasswordField vPasswordField = new JPasswordField(24);
            JLabel jl = new JLabel("Immetti la password");

            Box box = Box.createHorizontalBox();
            box.setMinimumSize(new Dimension(600, 20));
            box.setMaximumSize(new Dimension(600, 20));
            box.setPreferredSize(new Dimension(600, 20));

            box.add(jl);
            box.add(vPasswordField);

            // The dialog is modal, so initialize blocks here. On cancel the password keeps the
            // value it had before the dialog.
            int x = JOptionPane.showConfirmDialog(MainGuiFrame.getFramePrincipale(), box,
                    "Collegamento alla casella di posta " + iAccount, JOptionPane.OK_CANCEL_OPTION);
            if (x == JOptionPane.OK_OPTION) {
                // Reads the whole text of the field's document; if that read fails, the password
                // becomes "".
                int vPasswordLength = vPasswordField.getDocument().getLength();
                try {
                    iPassword = vPasswordField.getDocument().getText(0, vPasswordLength);
                } catch (BadLocationException ble) {
                    iPassword = "";
                }

            } // if
        }
        String vTempFolder = iListener.getParameterValue("Folder");
        iCod = iListener.getCodice();
        // A missing or empty "Folder" keeps the default "Inbox"; the same rule applies to "Poll"
        // below.
        if (!(vTempFolder == null || "".equalsIgnoreCase(vTempFolder))) {
            iFolderName = vTempFolder;
        }
        String vTempPoll = iListener.getParameterValue("Poll");
        if (!(vTempPoll == null || "".equalsIgnoreCase(vTempPoll))) {
            iPolling = vTempPoll;
        }
        String vEcho = iListener.getParameterValue("Echo");
        // Any non-empty value other than "1" turns echo off; a missing value leaves the default
        // false.
        if (!(vEcho == null || "".equalsIgnoreCase(vEcho))) {
            iEchoActive = "1".equalsIgnoreCase(vEcho);
        }
        String vProtocol = iListener.getParameterValue("Protocol");
        if (StringUtility.isNotEmpty(vProtocol)) {
            iProtocol = vProtocol;
        }

        String vSaveDir = iListener.getParameterValue("SaveDir");
        if (StringUtility.isNotEmpty(vSaveDir)) {
            iSaveDir = vSaveDir;
        }

        String vParamInInput = iListener.getParameterValue("ParamInInput");
        if (StringUtility.isNotEmpty(vParamInInput)) {
            iParamInInput = vParamInInput;
        }

        String vAllInfo = iListener.getParameterValue("AllInfo");
        if (StringUtility.isNotEmpty(vAllInfo)) {
            iAllInfo = vAllInfo;
        }
        String vBody = iListener.getParameterValue("Body");
        if (StringUtility.isNotEmpty(vBody)) {
            iBody = vBody;
        }


        // The thread is started only after every field is set. Writes made before Thread.start are
        // visible to the started thread, so run sees the complete configuration.
        this.start();
        return true;
    }

    private void disconnect(javax.mail.Store aStore) {
        // Closes the store only when it is connected, and logs a failure to close instead of
        // throwing.
        if (aStore.isConnected()) {
            try {
                aStore.close();
            } catch (MessagingException exc) {
                LogManager.error(exc);
            }
        }
        // This clears only the local parameter; the caller's field keeps its reference to the
        // closed store.
        aStore = null;
    }

    @Override
    public void run() {
        // "IMAPS" in any case selects the SSL setup; values such as "imap" or "pop3" go through
        // connect.
        if ("imaps".equalsIgnoreCase(iProtocol)) {
            iStoreImap = connectImaps(iStoreImap);
        } else {
            iStoreImap = connect(iStoreImap);
        }
        // The helpers log connection errors and return the store whether or not it connected. When
        // it is null or not connected, only the message below is logged and the thread ends.
        if (iStoreImap != null && iStoreImap.isConnected()) {

            try {
                // A failure to get or open the folder is logged, and the polling loop below still
                // starts.
                iFolder = iStoreImap.getFolder(iFolderName);
                if (iFolder != null) {
                    iFolder.open(javax.mail.Folder.READ_ONLY);
                    iFolder.addMessageCountListener(new UIMessageCountAdapter(this));
                }
            } catch (MessagingException exc) {
                LogManager.error(exc);
            } catch (Exception exc) {
                LogManager.error(exc);
            }

            int vFreqCheckMs = 5000;
            try {
                // For example, Poll "10000" gives a 10-second cycle, while "abc" falls back to
                // 5000.
                vFreqCheckMs = Integer.parseInt(iPolling);
            } catch (NumberFormatException e) {
                vFreqCheckMs = 5000;
            }
            LogManager.logSYSOUT("Attivo polling su casella " + iAccount + " con timeout " + vFreqCheckMs);

            // This baseline is taken before the loop, so the first cycle logs only growth. When
            // the listener is disabled at this point the baseline stays -1, and a folder of 3
            // messages then logs 4 arrivals on the first enabled cycle.
            int vMessageCount = -1;
            if (iListener.isEnabled()) {
                try {
                    vMessageCount = iFolder.getMessageCount();
                } catch (MessagingException e1) {
                    LogManager.error(e1);
                } catch (Exception e1) {
                    LogManager.error(e1);
                }
            }
            // The loop ends only on InterruptedException. Every other exception is logged and
            // polling goes on.
            while (true) {
                try {
                    // gestione eventi
                    iEventHappened = false;
                    // The sleep comes before the first check, so the first count is read one
                    // interval after start.
                    Thread.sleep(vFreqCheckMs);

                    // recupero il contatore dei messaggi
                    if (iListener.isEnabled()) {
                        int vCurrMessageCount = iFolder.getMessageCount();
                        if (vCurrMessageCount != vMessageCount) {
                            // A change from 10 to 12 messages logs "arrivati 2"; a shrinking
                            // folder logs a negative number. The count only feeds this log line,
                            // and the messages themselves are handled by the message handlers.
                            LogManager.logSYSOUT(DateTimeUtility.getDataOra(false) + ", arrivati " + (vCurrMessageCount - vMessageCount));
                            vMessageCount = vCurrMessageCount;
                        }
                    }

                    // invio un ping se non ci sono state attività
                    if (!iEventHappened) {
                        ping(UILoocupSession.MAINFRAME);
                    }
                } catch (InterruptedException exc) {
                    // Reached through destroy. The store is closed by destroy, not here.
                    LogManager.error(exc);
                    break;
                } catch (MessagingException exc) {
                    LogManager.error(exc);
                } catch (Exception exc) {
                    LogManager.error(exc);
                }
            } // while(true)
        } // if connesso
        else {
            LogManager.logSYSOUT("Listener su casella IMAP NON CONNESSO!");
        }
    }

    @Override
    public String ping(MainGuiFrame aFrame) {
        // Builds "F(EVT;service;PNG) LISTENER(code)" with the input "Effettuato ping" and
        // dispatches it to the given frame. It returns "PING", or "" with nothing sent when the
        // store is not connected.
        if (iStoreImap.isConnected()) {
            String vFun = "F(EVT;" + iListener.getManagingEvtService() + ";PNG) LISTENER(" + iCod + ")";
            UIFunInputStructure vStruct = new UIFunctionDecoder(vFun).getFunInput();
            vStruct.setInput("Effettuato ping");
            GenericGuiEvent vEvt = new FunctionToGuiEventDecoder(this).getGuiEvent(vStruct);
            aFrame.guiActionRequested(vEvt, false);
            return "PING";
        } else {
            return "";
        }
    }

    @Override
    public String sendEvt(MainGuiFrame aFrame, UIFunInputStructure aFunInput) {
        // A null input, or one that yields no GUI event, is ignored; the return value is always
        // null.
        if (aFunInput != null) {
            GenericGuiEvent vEvt = new FunctionToGuiEventDecoder(this).getGuiEvent(aFunInput);
            if (vEvt != null)
                aFrame.guiActionRequested(vEvt);
        }
        return null;
    }

    private javax.mail.Store connect(javax.mail.Store aStoreToConnect) {
        URLName vUrln = null;
        // With an existing store only its URLName is read, so the connection fields are refreshed
        // from that store and no new connection is attempted.
        if (aStoreToConnect != null) {
            // Se l'inizializzazione è già stata eseguita allora restituisco il mio oggetto
            // senza istanziare niente
            vUrln = aStoreToConnect.getURLName();
        } else {
            try {
                Properties props = System.getProperties();
                // This sets the store protocol in the JVM-wide system properties, not in a private
                // copy.
                props.setProperty("mail.store.protocol", iProtocol);
                SimpleAuthenticator auth = new SimpleAuthenticator(null);

                javax.mail.Session session = null;
                session = javax.mail.Session.getInstance(props, auth);

                javax.mail.Store vStore = null;

                // Port -1 selects the protocol's default port. The URLName is built before
                // getStore and connect, so the fields can still be read from it when either of
                // those calls fails.
                vUrln = new URLName(iProtocol, iServer, -1, "/", iAccount, iPassword);
                vStore = session.getStore(vUrln);
                aStoreToConnect = vStore;
                if (aStoreToConnect != null) {
                    // The no-argument connect uses the host, user and password carried by the
                    // URLName of the store.
                    aStoreToConnect.connect();
                } // if
            } catch (Exception e) {
                LogManager.error(e);
            }
        } // else
        // Overwrites the three connection fields, so after a reuse they reflect the credentials
        // the existing store was created with.
        iServer = vUrln.getHost();
        iAccount = vUrln.getUsername();
        iPassword = vUrln.getPassword();

        return aStoreToConnect;
    }

    /**
     * Same contract as connect, but sets up SSL on port 993 through the system properties and
     * connects with explicit host, account and password.
     */
    private javax.mail.Store connectImaps(javax.mail.Store aStoreToConnect) {
        URLName vUrln = null;
        if (aStoreToConnect != null) {
            // Se l'inizializzazione è già stata eseguita allora restituisco il mio oggetto
            // senza istanziare niente
            vUrln = aStoreToConnect.getURLName();
        } else {
            try {
                Properties vProp = System.getProperties();
                vProp.put("mail.imap.host", iServer);
                vProp.put("mail.imap.socketFactory.class", "javax.net.ssl.SSLSocketFactory");
                // Disables falling back to a plain socket when the SSL socket cannot be created.
                vProp.put("mail.imap.socketFactory.fallback", "false");
                vProp.put("mail.transport.protocol", iProtocol);
                vProp.put("mail.imap.auth", "true");
                vProp.put("mail.imap.port", "993");
                // Sets the provider class for the "imap" protocol, so the "imap" store obtained
                // below comes from that class and uses the SSL socket factory set above.
                vProp.put("mail.imap.class", "com.sun.mail.imap.IMAPSSLStore");
                // Together with setDebug(true), this makes the session print its protocol trace.
                vProp.put("mail.debug", "true");
                vUrln = new URLName(iProtocol, iServer, 993, "/", iAccount, iPassword);

                javax.mail.Session vSession = javax.mail.Session.getDefaultInstance(vProp, null);
                vSession.setDebug(true);

                Store vStore = vSession.getStore("imap");
                LogManager.info(LogManager.LOGGER.ALL, "Store IMAP:" + vStore);
                aStoreToConnect = vStore;
                if (aStoreToConnect != null) {
                    aStoreToConnect.connect(iServer, iAccount, iPassword);
                } // if
            } catch (Exception e) {
                LogManager.error(e);
            }
        } // else
        // vUrln is assigned inside the try, so it is null only when an exception occurs before its
        // construction; the fields are then left unchanged.
        if (vUrln != null) {
            iServer = vUrln.getHost();
            iAccount = vUrln.getUsername();
            iPassword = vUrln.getPassword();
        }
        return aStoreToConnect;
    }

    /**
     * Variant of connectImaps that sets only mail.store.protocol and asks the default session for
     * a store of iProtocol itself. The URLName serves only to refresh the fields afterwards.
     */
    private javax.mail.Store connectImaps_OK_con_javax_mail_recenti(javax.mail.Store aStoreToConnect) {
        URLName vUrln = null;
        if (aStoreToConnect != null) {
            // Se l'inizializzazione è già stata eseguita allora restituisco il mio oggetto
            // senza istanziare niente
            vUrln = aStoreToConnect.getURLName();
        } else {
            try {

                Properties props = System.getProperties();
                props.setProperty("mail.store.protocol", iProtocol);

                vUrln = new URLName(iProtocol, iServer, 993, "/", iAccount, iPassword);

                Session session = javax.mail.Session.getDefaultInstance(props, null);

                Store store = session.getStore(iProtocol);
                LogManager.info(LogManager.LOGGER.ALL, "Store IMAP:" + store);

                aStoreToConnect = store;

                if (aStoreToConnect != null) {
                    // The connection uses the explicit arguments; the URLName above does not take
                    // part in it.
                    aStoreToConnect.connect(iServer, iAccount, iPassword);
                } // if
            } catch (Exception e) {
                LogManager.error(e);
            }
        } // else
        iServer = vUrln.getHost();
        iAccount = vUrln.getUsername();
        iPassword = vUrln.getPassword();

        return aStoreToConnect;
    }

    /**
     * Replaces the three connection fields. The change affects only a store created later, because
     * the connect helpers reuse a non-null store.
     */
    private void setConnectionData(String aSystem, String aUser, String aPassword) {
        iServer = aSystem;
        iAccount = aUser;
        iPassword = aPassword;
    }

    /**
     * Handles each message of the event. With echo on, it shows a modal question dialog and sends
     * the prepared function only if the user picks "*HIDE". With echo off, it builds the same kind
     * of function and sends it at once.
     */
    public void messagesAdded_gestione_interna(javax.mail.event.MessageCountEvent e) {
        javax.mail.Message[] vMessages = e.getMessages();
        for (int i = 0; i < vMessages.length; i++) {
            // Set for each message, so an event carrying no messages leaves the flag false and run
            // still pings.
            iEventHappened = true;
            String vFun = "";
            UIFunInputStructure vFunInput = null;
            Message vMessage = vMessages[i];
            try {
                if (iEchoActive) {
                    String vContact = null;
                    String vService = iListener.getManagingEvtService();
                    String vMethod = iListener.getManagingEvtMethod();
                    // A service counts as configured only when it is non-null, non-empty and not
                    // the literal "NULL" in any case.
                    if (vService != null && !"".equalsIgnoreCase(vService) && !"NULL".equalsIgnoreCase(vService)) {
                        vFun = "F(EVT;" + vService + ";" + (vMethod != null ? vMethod : "EML.ADD") + ")P(From("
                                + toParamValue(vMessage.getFrom()[0].toString()) + ") Subj(" + toParamValue(vMessage.getSubject()) + ")LST("
                                + iListener.getCodice() + "))LISTENER(" + iListener.getCodice() + ")";
                        vFunInput = new UIFunctionDecoder(vFun).getFunInput();
                    } else {
                        Address vFrom = vMessage.getFrom()[0];
                        if (vFrom != null) {
                            // Parses the sender's text to get the bare address used for the
                            // contact lookup.
                            InternetAddress[] vAddr = InternetAddress.parse(vFrom.toString());
                            if (vAddr != null) {

                                String vRawAddr = vAddr[0].getAddress();
                                if (vRawAddr != null) {

                                    String[] vInfos = getContactFromMail(vRawAddr);
                                    // When the lookup finds nothing, no function is built, and the
                                    // dialog below then has no "Ente collegato" option.
                                    if (vInfos != null) {
                                        String vEnte = vInfos[0];
                                        vContact = vInfos[2];

                                        // Uses the first returned value as the entity and the
                                        // third as the contact.
                                        vFun = "F(EXD;*SCO;) 1(CN;" + vEnte + ";" + vContact + ")";
                                        vFunInput = new UIFunctionDecoder(vFun).getFunInput();
                                    }
                                }
                            }
                        }
                    }

                    // Apro la finestra di dialogo per l'avvertimento
                    Address vFrom = vMessage.getFrom()[0];
                    InternetAddress[] vAddr = InternetAddress.parse(vFrom.toString());
                    String vRawAddr = null;
                    if (vAddr != null) {
                        vRawAddr = vAddr[0].getAddress();
                    }
                    Element vMsgEl = UIXmlUtilities
                            .buildMessageElement(
                                    "Arrivata mail da " + vMessage.getFrom()[0], "Arrivata una mail da " + vMessage.getFrom()[0]
                                            + " con Oggetto: " + vMessage.getSubject(),
                                    65, UIMessageObject.TYPE.QUESTION);
                    // Option order: the optional linked-entity function, then hide, cancel, and
                    // the function that disables the listener.
                    Element vOpzioniEl = vMsgEl.addElement("Opzioni");
                    if (vFunInput != null) {
                        Element vOpzioneSch = vOpzioniEl.addElement("Opzione");
                        vOpzioneSch = vOpzioneSch.addAttribute("Nome", "Ente collegato");
                        vOpzioneSch = vOpzioneSch.addAttribute("Funzione", vFunInput.toString());
                    }
                    Element vOpzioneOK = vOpzioniEl.addElement("Opzione");
                    vOpzioneOK = vOpzioneOK.addAttribute("Nome", "Disabilita avvertimento");
                    vOpzioneOK = vOpzioneOK.addAttribute("Funzione", "*HIDE");
                    Element vOpzioneCancel = vOpzioniEl.addElement("Opzione");
                    vOpzioneCancel = vOpzioneCancel.addAttribute("Nome", "Esc");
                    vOpzioneCancel = vOpzioneCancel.addAttribute("Funzione", "*ANNULLA");

                    // The listener's code is placed in the third slot of input 1.
                    String vDisabilitaListFun = "F(FBK;JA_00_16;SET.DIS) 1(;;" + iListener.getCodice() + ")";
                    Element vOpzioneDoNothing = vOpzioniEl.addElement("Opzione");
                    vOpzioneDoNothing = vOpzioneDoNothing.addAttribute("Nome", "Disalbilita listener");
                    vOpzioneDoNothing = vOpzioneDoNothing.addAttribute("Funzione", vDisabilitaListFun);

                    UIMessageShower vMsgShower = new UIMessageShower(MainGuiFrame.getFocusedGuiFrame());
                    // Only a returned "*HIDE" is acted on in this method.
                    String vNewXml = vMsgShower.displaySingleMessage(vMsgEl);

                    // Se è stato disabilitato l'avvertimento, disattivo l'eco e invio l'evento
                    if ("*HIDE".equalsIgnoreCase(vNewXml)) {
                        // Turns echo off for every later message, so those take the direct branch
                        // below without a dialog.
                        iEchoActive = false;
                        if (vFunInput != null) {
                            LogManager.logSYSOUT("IMAPFolder listener: inviato evento " + vFunInput.toString());
                            sendEvt(MainGuiFrame.getFramePrincipale(), vFunInput);
                        }
                    }
                }
                // FINE DELLA GESTIONE INTERNA DEI MESSAGGI
                else {
                    // GESTIONE ESTERNA, DELEGATA AI SERVIZI
                    String vContact = null;
                    // Same service test as above. This string has a space before P(...) and no LST
                    // entry, and it is dispatched without asking the user.
                    if (iListener.getManagingEvtService() != null && !"".equalsIgnoreCase(iListener.getManagingEvtService())
                            && !"NULL".equalsIgnoreCase(iListener.getManagingEvtService())) {
                        String vService = iListener.getManagingEvtService();
                        String vMethod = iListener.getManagingEvtMethod();
                        vFun = "F(EVT;" + vService + ";" + (vMethod != null ? vMethod : "EML.ADD") + ") P(From("
                                + toParamValue(vMessage.getFrom()[0].toString()) + ") Subj(" + toParamValue(vMessage.getSubject()) + "))LISTENER(" + iListener.getCodice()
                                + ")";
                        vFunInput = new UIFunctionDecoder(vFun).getFunInput();
                    } else {
                        // NON c'è un evento di risposta ma impostiamo il contact sulla funzione.
                        // Recupero il mittente della mail...
                        Address vFrom = vMessage.getFrom()[0];
                        if (vFrom != null) {
                            InternetAddress[] vAddr = InternetAddress.parse(vFrom.toString());
                            if (vAddr != null) {
                                // ...e compongo la funzione per recuperare l'ente ed il contatto
                                // corrispondente
                                // alla mail
                                String vRawAddr = vAddr[0].getAddress();
                                if (vRawAddr != null) {
                                    String[] vInfos = getContactFromMail(vRawAddr);
                                    // Unlike the echo branch, a failed lookup still sends a
                                    // function, with empty entity and contact: "F(EXD;*SCO;)
                                    // 1(CN;;)".
                                    String vEnte = (vInfos != null) ? vInfos[0] : "";
                                    vContact = (vInfos != null) ? vInfos[2] : "";

                                    vFun = "F(EXD;*SCO;) 1(CN;" + vEnte + ";" + vContact + ")";
                                    vFunInput = new UIFunctionDecoder(vFun).getFunInput();
                                }
                            }
                        }
                    }
                    if (vFunInput != null)
                        sendEvt(UILoocupSession.MAINFRAME, vFunInput);

                }
            } catch (MessagingException ex) {
                LogManager.error(ex);
            }
        }
    }

    /**
     * For each message, when a service is configured, it fills a UIFunInputStructure directly and
     * builds a text of NAME(value) entries about the message, optionally saving it as an .eml
     * file. Without a service it sends a contact lookup function for the sender instead.
     */
    public void messagesAdded(javax.mail.event.MessageCountEvent e) {
        javax.mail.Message[] vMessages = e.getMessages();
        for (int i = 0; i < vMessages.length; i++) {
            iEventHappened = true;
            String vFun = "";
            UIFunInputStructure vFunInput = null;
            javax.mail.Message vMessage = vMessages[i];
            try {
                // GESTIONE ESTERNA, DELEGATA AI SERVIZI
                String vContact = null;

                String vService = iListener.getManagingEvtService();
                if (StringUtility.isNotEmpty(vService) && !"NULL".equalsIgnoreCase(vService)) {
                    String vMethod = iListener.getManagingEvtMethod();

                    vFunInput = new UIFunInputStructure();
                    // When no method is configured, the method defaults to "EML.ADD".
                    vFunInput.setCompServFunMetodo("EVT", vService, (vMethod != null) ? vMethod : "EML.ADD");

                    StringBuilder b = new StringBuilder();
                    String vFrom = vMessage.getFrom()[0].toString();
                    int p1 = vFrom.indexOf("<");
                    int p2 = vFrom.indexOf(">");
                    if (p1 >= 0 && p2 > p1) {
                        vFrom = vFrom.substring(p1 + 1, p2);
                    }

                    b.append("From(").append(toParamValue(vFrom)).append(") ");
                    b.append("Subj(").append(toParamValue(vMessage.getSubject())).append(") ");
                    b.append("LST(").append(iListener.getCodice()).append(") ");

                    String vDestDir = iListener.getParameterValue("DestDir");
                    if (StringUtility.isEmpty(vDestDir)) {
                        // Without a "DestDir" parameter the file goes under the application data
                        // subpath "EML".
                        vDestDir = FileUtility.getLoocupAPPDATASubpath("EML");
                    }
                    File f = FileUtility.getFileWithMkDirs(FileUtility.validateStringAsCompletePath(
                            vDestDir + File.separator + toFileNamePart(toParamValue(vFrom)) + "_" + vMessage.getReceivedDate().getTime() + ".eml"));
                    // EmlFile is present only when the write succeeded, so consumers must allow
                    // for it to be missing.
                    if (writeMailMessage(f, vMessage)) {
                        b.append("EmlFile(").append(f.getAbsolutePath()).append(") ");
                    }

                    // Month before day, 24-hour clock, used for both the received and the sent
                    // date.
                    DateFormat df = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
                    b.append("RcvDate(").append(df.format(vMessage.getReceivedDate())).append(") ");
                    b.append("SntDate(").append(df.format(vMessage.getSentDate())).append(") ");

                    if ("Yes".equalsIgnoreCase(iAllInfo)) {
                        b.append("ContType(").append(toParamValue(vMessage.getContentType())).append(") ");
                        b.append("Desc(").append(toParamValue(vMessage.getDescription())).append(") ");
                        // Disp, Flags and the folder values are appended without toParamValue,
                        // unlike the other fields.
                        b.append("Disp(").append(vMessage.getDisposition()).append(") ");
                        b.append("FileName(").append(toParamValue(vMessage.getFileName())).append(") ");
                        b.append("Flags(").append(vMessage.getFlags().toString()).append(") ");
                        b.append("Folder_FullName(").append(vMessage.getFolder().getFullName()).append(") ");
                        b.append("Folder_MessageCount(").append(vMessage.getFolder().getMessageCount()).append(") ");
                        b.append("Folder_NewMessageCount(").append(vMessage.getFolder().getNewMessageCount()).append(") ");

                        b.append("Recipients(");
                        Address[] recipients = vMessage.getAllRecipients();
                        // Each recipient is escaped on its own and joined with commas, with no
                        // trailing comma.
                        for (int j = 0; j < recipients.length; j++) {
                            b.append(toParamValue(recipients[j].toString()));
                            if (j + 1 < recipients.length) {
                                b.append(",");
                            }
                        }
                        b.append(") ");
                        b.append("LineCount(").append(vMessage.getLineCount()).append(") ");
                        b.append("MessageNumber(").append(vMessage.getMessageNumber()).append(") ");
                        b.append("Size(").append(vMessage.getSize()).append(") ");
                    }

                    if ("Yes".equalsIgnoreCase(iBody)) {
                        try {
                            Object vContent = vMessage.getContent();
                            // A text/plain message gives one Body entry. For a multipart message,
                            // each direct text/plain part adds its own Body entry, and nested
                            // multiparts are not entered.
                            if (vMessage.isMimeType("text/plain")) {
                                b.append(" Body(").append(toParamValue((String) vContent)).append(") ");
                            } else if (vContent instanceof Multipart) {
                                Multipart multipart = (Multipart) vContent;
                                for (int j = 0; j < multipart.getCount(); j++) {
                                    BodyPart bodyPart = multipart.getBodyPart(j);
                                    if (bodyPart.isMimeType("text/plain")) {
                                        String s = (String) bodyPart.getContent();
                                        b.append(" Body(").append(toParamValue(s)).append(") ");
                                    }
                                }
                            }
                        } catch (IOException e1) {
                            e1.printStackTrace();
                        }
                    }

                    // "Yes" puts the text in the input, and any other value puts it in the
                    // parameter; the listener code is set either way.
                    if ("Yes".equalsIgnoreCase(iParamInInput))
                        vFunInput.setInput(b.toString());
                    else
                        vFunInput.setParametro(b.toString());
                    vFunInput.setListener(iListener.getCodice());

                } else {
                    // NON c'è un evento di risposta ma impostiamo il contact sulla funzione.
                    // Recupero il mittente della mail...
                    Address vFrom = vMessage.getFrom()[0];
                    if (vFrom != null) {
                        InternetAddress[] vAddr = InternetAddress.parse(vFrom.toString());
                        if (vAddr != null) {
                            // ...e compongo la funzione per recuperare l'ente ed il contatto
                            // corrispondente
                            // alla mail
                            String vRawAddr = vAddr[0].getAddress();
                            if (vRawAddr != null) {
                                String[] vInfos = getContactFromMail(vRawAddr);
                                String vEnte = (vInfos != null) ? vInfos[0] : "";
                                vContact = (vInfos != null) ? vInfos[2] : "";

                                vFun = "F(EXD;*SCO;) 1(CN;" + vEnte + ";" + vContact + ")";
                                vFunInput = new UIFunctionDecoder(vFun).getFunInput();
                            }
                        }
                    }
                }
                // A null function, which occurs when the sender could not be parsed, sends
                // nothing.
                if (vFunInput != null)
                    sendEvt(UILoocupSession.MAINFRAME, vFunInput);

            } catch (MessagingException ex) {
                LogManager.error(ex);
            }
        }
    }

    private static String toFileNamePart(String aValue) {
        // null becomes "". "C:\a/b" becomes "C__a_b".
        if (aValue == null) {
            return "";
        }
        return aValue.replaceAll("[\\\\/:]", "_");
    }

    /**
     * Testo esterno (mittente, oggetto, corpo...) da scrivere come valore NOME(valore): se le sue parentesi
     * non sono bilanciate diventano quadre, altrimenti chiuderebbero o allungherebbero il valore.
     */
    private static String toParamValue(String aValue) {
        if (aValue == null) {
            // A null result is appended by StringBuilder as the text "null".
            return null;
        }
        int vDepth = 0;
        // Stops as soon as the depth goes below zero, which happens when a ')' comes before its
        // '('. So "x)y(" ends at -1 and is converted.
        for (int i = 0; i < aValue.length() && vDepth >= 0; i++) {
            if (aValue.charAt(i) == '(') {
                vDepth++;
            } else if (aValue.charAt(i) == ')') {
                vDepth--;
            }
        }
        // Balanced text, such as "a(b)c", is returned unchanged.
        if (vDepth == 0) {
            return aValue;
        }
        // Every parenthesis is replaced, including the balanced ones: "(a" becomes "[a" and "x)y("
        // becomes "x]y[".
        return aValue.replace('(', '[').replace(')', ']');
    }

    /**
     * Writes the message in its full wire form. It returns true only when both the write and the
     * flush succeed; every failure is logged and gives false, and a partly written file may
     * remain.
     */
    private boolean writeMailMessage(File f, javax.mail.Message vMessage) {
        Boolean vResult = false;
        FileOutputStream outputStream = null;
        try {
            outputStream = new FileOutputStream(f);
            vMessage.writeTo(outputStream);
            outputStream.flush();
            vResult = true;
        } catch (FileNotFoundException e) {
            LogManager.error(e);
        } catch (IOException e) {
            LogManager.error(e);
        } catch (MessagingException e) {
            LogManager.error(e);
        } finally {
            // The stream is closed on every path, and a close failure only gets logged.
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException e) {
                    LogManager.error(e);
                }
            }
        }
        return vResult;
    }

    /**
     * Removals are ignored here; they show up only in the count logged by run.
     */
    public void messagesRemoved(javax.mail.event.MessageCountEvent e) {
    }

    /**
     * Restituisce l'ente a cui appartiene una determinata mail, concatenata al contatto che utilizza quella mail.
     *
     * @param aMailAddress stringa rappresentante la mail da cercare
     * @return un array di almeno tre stringhe: la prima è il codice dell'ente e la terza il codice
     *         contatto; null se non trovato
     */
    public String[] getContactFromMail(String aMailAddress) {
        String vRet = "";
        // The address goes through toParamValue, so unbalanced parentheses in it cannot end the
        // Cdin value early.
        String vFunToCall = "F(EXB;" + EncodingManager.filterForbiddenChars("B£SER_13") + ";IMP) 1(;;) 2(IN;;) "
                + "P(Tpin(IN) Pain(MAIL) Cdin(" + toParamValue(aMailAddress) + "))";

        UIFunctionDecoder vDecoder = new UIFunctionDecoder(vFunToCall);
        UIFunInputStructure vStruct = vDecoder.getFunInput();
        if (vStruct != null) {
            UIXmlService vService = new UIXmlService(vStruct);
            // Synchronous request made with the current connection code and session ID.
            String vResult = vService.requestXML(MainGuiFrame.getCodiceConnessione(), MainGuiFrame.getSessionID(), true);

            Document vResultDoc = UIXmlUtilities.buildDocumentFromXmlString(vResult);
            if (vResultDoc != null) {
                Element vResultEl = vResultDoc.getRootElement();
                // Cerco l'elemento Righe.
                Element vRigheEl = vResultEl.element("Righe");
                if (vRigheEl != null) {
                    // Cerco il figlio.
                    Element vRigaEl = vRigheEl.element("Riga");
                    if (vRigaEl != null) {
                        // A questo punto recupero il risultato che mi interessa
                        String vField = vRigaEl.attributeValue("Fld", "");
                        // String.split drops trailing empty strings, so "E1|x|C7" returns three
                        // values with entity E1 and contact C7, while "E1|x|" and "E1|C7" have
                        // only two and lead to null.
                        String[] vValues = vField.split("\\|");
                        // Ho quindi tutti i dati.
                        if (vValues.length > 2) {
                            return vValues;
                        }
                    }
                }
            }
        }
        return null;
    }

}
