/*
 * Supplies mail login credentials when a JavaMail session asks for them. The full constructor
 * stores the prompt, protocol, server, port and stored credentials, and resolves the server name
 * up front; any of these left unset falls back to what the requesting mail call reports.
 * getPasswordAuthentication always goes through buildAuthentication, a Swing dialog pre-filled
 * with the stored user and password. buildAuthenticationG30 instead collects the credentials
 * through a setup dialog seeded from IMAP variables, and it also stores what was entered in the
 * fields. A null return from either path means the user cancelled, so no credentials are supplied.
 */
package Telbetix.smeui.uimailer;

import Telbetix.smec_s.businnesObj.oggetti.Oggetto;
import Telbetix.smec_s.utility.ExtendedOptionPane;
import Telbetix.smec_s.utility.LogManager;
import Telbetix.smeui.uimainmodule.MainGuiFrame;
import Telbetix.smeui.uimainmodule.UIFunInputStructure;
import Telbetix.smeui.uimainmodule.variables.UIVariableManager;
import Telbetix.smeui.uisetup.SetupUtility;
import Telbetix.smeui.uisetup.UIDialogSetupEngine;
import Telbetix.smeui.uiutilities.UIXmlUtilities;

import java.awt.Component;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.net.InetAddress;
import java.net.UnknownHostException;

import javax.mail.Authenticator;
import javax.mail.PasswordAuthentication;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

import org.dom4j.Document;
import org.dom4j.Element;

/**
 *  A simple GUI authenticator for use with the mail API.  <p>
 *
 *  This class provides a login dialog asking for username and password.
 *
 *@see javax.mail.Authenticator
 */

public class SimpleAuthenticator extends Authenticator {
	/**
	 * -1 means unset, so the port reported by the requesting mail call is used instead.
	 */
	int iPort = -1;
	String iProtocol = null;
	String iUsername;
	String iPassword;
	/**
	 * Null when the server name could not be resolved, in which case the requesting site is used.
	 */
	InetAddress iAddress = null;
	String iServer = "localhost";
	String iPrompt = null;
	/**
	 * Only used to copy its graphic setup into the G30 setup dialog.
	 */
	private UIFunInputStructure iFunInput;

	/**
	 *  Uses the given parent frame for the login dialog.
	 */
	public SimpleAuthenticator(Frame f) {
		frame = f;
	}

	/**
	 *  Stores mail server and login information and resolves the server address.
	 */
	public SimpleAuthenticator(Frame f, String aPrompt, String aProtocol, String aServer, int aPort, String aUser, String aPassword) {
		this(f);
		iUsername = aUser;
		iPassword = aPassword;
		iPort = aPort;
		iProtocol = aProtocol;
		iServer = aServer;
		iPrompt = aPrompt;
		try {
			// The name is resolved once, here; a failure is logged and leaves the address null so
			// the fallback applies.
			iAddress = InetAddress.getByName(iServer);
		} catch (UnknownHostException ex) {
			LogManager.error(ex);
			iAddress = null;
		}
	}
	Frame frame;
	

	/**
	 * Optional; it only has an effect if called before buildAuthenticationG30.
	 */
	public void setFunInput(UIFunInputStructure aFunInput) {
		iFunInput = aFunInput;

	}

	/**
	 *  Prompts the user for a password.
	 */
	protected PasswordAuthentication getPasswordAuthentication() {
		return buildAuthentication();
	}
	
	
	protected PasswordAuthentication buildAuthenticationG30() {
		
		String prompt = iPrompt == null ? getRequestingPrompt() : iPrompt;
		if (prompt == null) prompt = "Please login...";

		String protocol = iProtocol == null ? getRequestingProtocol() : iProtocol;
		if (protocol == null) protocol = "Unknown protocol";

		Document vSuggDoc = null;
		// The suggestion document is built only when at least one IMAP variable exists, and each
		// variable that is present fills its matching Setup attribute. For example, with only
		// IMAP_USER set, Account is filled while Server and Password stay empty strings.
		if (UIVariableManager.getVariable("IMAP_SYSTEM")!=null || UIVariableManager.getVariable("IMAP_USER")!=null || UIVariableManager.getVariable("IMAP_PASSWORD")!=null) {
			String vSuggString = "<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?>\r\n" + "<Base><SecList><Setup Server=\"\" Account=\"\" Password=\"\"/></SecList></Base>";
			vSuggDoc = UIXmlUtilities.buildDocumentFromXmlString(vSuggString);
			Element vSetup = (Element) vSuggDoc.getRootElement().selectSingleNode("//Setup");
			if (vSetup!=null) {
				if (UIVariableManager.getVariable("IMAP_SYSTEM")!=null) {
					vSetup.addAttribute("Server", UIVariableManager.getVariable("IMAP_SYSTEM").getValore());
				}
				if (UIVariableManager.getVariable("IMAP_USER")!=null) {
					vSetup.addAttribute("Account", UIVariableManager.getVariable("IMAP_USER").getValore());
				}
				if (UIVariableManager.getVariable("IMAP_PASSWORD")!=null) {
					vSetup.addAttribute("Password", UIVariableManager.getVariable("IMAP_PASSWORD").getValore());
				}
			}
		}
		String vCfgConfName = "**";
		String vCfgUserName = MainGuiFrame.getUser();
		String vCfgAmbName = MainGuiFrame.getDescAmbiente();
		
		final String[] vSezArr = {"Login"};
		String vParam = SetupUtility.getG30Param(true, 8, true, false);
		// Builds the setup-editing function that drives the dialog, with a single Login section
		// and the suggestion XML (null when no IMAP variable exists).
		UIFunInputStructure vFun = SetupUtility.paramsToFun("GES.EDT", vParam, new Oggetto("RE", "U-", "G.SER.IMA", "Setup FRM"), vCfgAmbName, vCfgUserName, vCfgConfName, null, vSuggDoc!=null?vSuggDoc.asXML():null, new Oggetto("RE", "L-", "SER_IMAP", "Configuratore FRM"), vSezArr);
		if (iFunInput != null) {
			vFun.setSetupGrafico(iFunInput.getSetupGrafico());
		}
		UIDialogSetupEngine vDlg = new UIDialogSetupEngine(frame, MainGuiFrame.getFocusedGuiFrame(), vFun);
		// A null result means the dialog was cancelled, and null is returned so no credentials are
		// given.
		String vData = vDlg.getResult();
		if (vData==null) {
			return null;
		}
		
		Document vDoc = UIXmlUtilities.buildDocumentFromXmlString(vData); 
		String vUsername=null;
		String vPassword=null;
		LogManager.logSYSOUT("Dati Login ricevuti");
		Element vSetup = null;
		if (vDoc!=null) {
			// If the document or its Setup element is missing, the returned authentication carries
			// a null user and a null password. When found, the values also overwrite the stored
			// fields, so a later buildAuthentication pre-fills them.
			vSetup = (Element)vDoc.getRootElement().selectSingleNode("//Setup");
			if (vSetup!=null) {
				vUsername = vSetup.attributeValue("Account");
				vPassword = vSetup.attributeValue("Password");
				iUsername=vUsername;
				iPassword=vPassword;
			}
		}
		String vEditedUser=vUsername;
		String vEditedPwd=vPassword;
		String host = null;
	
		InetAddress inet = iAddress == null ? getRequestingSite() : iAddress;
		if (inet != null)
			host = inet.getHostName();

		if (host == null)
			host = "Unknown host";

		String port = "";
	
		int portnum = iPort > -1 ? iPort : getRequestingPort();
		if (portnum != -1)
			port = ", port " + portnum + " ";
		String info = "Connecting to "+protocol+" mail service on host "+host + port;
			
		return new PasswordAuthentication(vEditedUser, vEditedPwd);

	}

	  private PasswordAuthentication buildAuthentication() {

		String prompt = iPrompt == null ? getRequestingPrompt() : iPrompt;
		if (prompt == null) prompt = "Please login...";

		String protocol = iProtocol == null ? getRequestingProtocol() : iProtocol;
		if (protocol == null) protocol = "Unknown protocol";

		String host = null;
		InetAddress inet = iAddress == null ? getRequestingSite() : iAddress;
		if (inet != null)
			host = inet.getHostName();

		if (host == null)
			host = "Unknown host";

		String port = "";
	
		// Example: with iPort 993 the text reads ", port 993 "; if both iPort and the requesting
		// port are -1, no port is shown.
		int portnum = iPort > -1 ? iPort : getRequestingPort();
		if (portnum != -1)
			port = ", port " + portnum + " ";
		String info = "Connecting to "+protocol+" mail service on host "+host + port;
		

		final JComponent d = new JComponent() {
		};
		GridBagLayout gb = new GridBagLayout();
		GridBagConstraints c = new GridBagConstraints();
		
		d.setLayout(gb);
		// REMAINDER ends a row, so the info and prompt labels each take a full row, followed by
		// label and field pairs. Labels have weightx 0, so the fields take any extra width.
		c.insets = new Insets(2, 2, 2, 2);
		c.anchor = GridBagConstraints.WEST;
		c.gridwidth = GridBagConstraints.REMAINDER;
		c.weightx = 0;
		d.add(constrain(new JLabel(info), gb, c));
		d.add(constrain(new JLabel(prompt), gb, c));
		c.gridwidth = 1;
		c.anchor = GridBagConstraints.EAST;
		c.fill = GridBagConstraints.NONE;
		c.weightx = 0;
		d.add(constrain(new JLabel("Username:"), gb, c));
		c.anchor = GridBagConstraints.EAST;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.gridwidth = GridBagConstraints.REMAINDER;
		c.weightx = 1;
		// With no stored user, the default user name supplied by the mail session is shown.
		String user = iUsername == null ? getDefaultUserName() : iUsername;
		JTextField username = new JTextField(user, 20);
		d.add(constrain(username, gb, c));
		c.gridwidth = 1;
		c.fill = GridBagConstraints.NONE;
		c.anchor = GridBagConstraints.EAST;
		c.weightx = 0;
		d.add(constrain(new JLabel("Password:"), gb, c));
		c.anchor = GridBagConstraints.EAST;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.gridwidth = GridBagConstraints.REMAINDER;
		c.weightx = 1;
		String pwd = iPassword == null ? "" : iPassword;
		JPasswordField password = new JPasswordField(pwd, 20);
		d.add(constrain(password, gb, c));
		// Focus goes to the password when a user name is already known, otherwise to the username
		// field.
		if (user != null && user.length() > 0) {
			password.requestFocus();
		} else {
			username.requestFocus();
		}
		
		String vEditedUser = null;
		String vEditedPwd = null;
		
		// Only OK yields credentials; cancelling or closing the dialog returns null.
		int result = ExtendedOptionPane.showConfirmDialog(frame, d, "Login", JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE);
		if (result == JOptionPane.OK_OPTION) {
			vEditedUser = username.getText();
			char[] ePwd =  password.getPassword();
			vEditedPwd = new String(ePwd);
			return new PasswordAuthentication(vEditedUser, vEditedPwd);
		} else {
			return null;
		}
	}
	

	/**
	 * setConstraints keeps its own copy of the constraints, which is why the same constraints
	 * object can be changed and reused for each component.
	 */
	private Component constrain(Component cmp, GridBagLayout gb, GridBagConstraints c) {
		gb.setConstraints(cmp, c);
		return cmp;
	}
}
