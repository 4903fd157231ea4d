/*
 * Builds an about dialog and computes a module version string. getJavaModuleVersion fills a static
 * cache on its first call. When "beta" appears in the lowercased build string past its first
 * character, it scans the classpath for one named jar and appends that jar's modification date;
 * later calls return the cached text. The constructor puts a bottom strip of controls (single
 * sign-on toggle, optional hint toggle, hint, system-info and OK buttons) and a centre area
 * holding an image and an info panel, then packs and centres the dialog. main runs both the
 * version lookup and the dialog on their own.
 */
package Telbetix.smeui.uimainmodule;

import Telbetix.smec_s.icone.IconUtility;
import Telbetix.smec_s.net.as400.KerberosConnManager;
import Telbetix.smec_s.utility.FileUtility;
import Telbetix.smec_s.utility.FrameUtilites;
import Telbetix.smec_s.utility.LogManager;
import Telbetix.smec_s.utility.ParentModalDialog;
import Telbetix.smec_s.utility.StringUtility;
import Telbetix.smec_s.utility.lang.LangManager;
import Telbetix.smeui.uimainmodule.session.SessionManager;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.jar.JarFile;

import javax.swing.AbstractAction;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

public class MainGuiFrame_AboutBox extends ParentModalDialog {
	private static final long serialVersionUID = 1L;

	/**
	 * Release identifier; the compatibility dialog shows it after the word "Release".
	 */
	public static String VERSION = "V4R1M140701";

	public static String INSTALLED_VERSION = "UNKNOWN";
	
	static{
		// The class initializer overwrites the "UNKNOWN" default with whatever
		// FileUtility.readFileInVar returns for version.info when the class loads.
		INSTALLED_VERSION = FileUtility.readFileInVar("version.info");
	}
	
	/**
	 * Base build string; getJavaModuleVersion copies it into the cache and may append a date to
	 * that copy.
	 */
	private static String JAVA_MODULE_VERSION = "V4R1M140701-01A Beta";
	
	/**
	 * Cache for getJavaModuleVersion: null means not yet computed, and after the first call it is
	 * never null again, so the classpath scan runs only once.
	 */
	private static String iJavaModuleVersion = null;
	
	public static String getJavaModuleVersion(){
		if(iJavaModuleVersion==null){
			iJavaModuleVersion= JAVA_MODULE_VERSION; 
			// beta builds append the modification date of Loocup.jar
			if(iJavaModuleVersion.toLowerCase().indexOf("beta")>0){
					// File.pathSeparator differs by platform, so "a.jar:b.jar" on Unix or
					// "a.jar;b.jar" on Windows each yield two entries.
					String vClassPath = System.getProperty("java.class.path");
					// Classpath entries are split on the platform path separator.
					String[] vJarPaths = vClassPath.split(File.pathSeparator);
					for(int i=0;i<vJarPaths.length;i++){
						JarFile jar = null;
						try{
							// Opening an entry that is not a jar, such as a class directory,
							// throws; the catch prints the trace and the loop moves to the next
							// entry.
							jar = new JarFile(vJarPaths[i]);
							if(jar!=null){
						        if(StringUtility.endsWith(jar.getName(), "Loocup.jar", true)){
									// The file's last-modified time is formatted as dd/MM/yyyy, so
									// the result reads as the base string, a space, then a
									// two-digit day, two-digit month and four-digit year.
									File f = new File(vJarPaths[i]);
									Date d = new Date(f.lastModified());
									SimpleDateFormat df = new SimpleDateFormat("dd/MM/yyyy");
									iJavaModuleVersion+=(" "+df.format(d));
									break;//solo la prima volta
						        }
							}
						}catch(Exception exc){
							exc.printStackTrace();
						}finally{
							// The finally block closes the jar on every path, including the break
							// after a match and after an exception.
							if(jar!=null){
								try{
									jar.close();
								}catch(Exception exc){
									exc.printStackTrace();
								}
							}
						}
					}
			}
		}
		return iJavaModuleVersion;
	}
	
	/**
	 * Prints the computed version and calls the session manager's exit handling with -1. It then
	 * opens the dialog with no parent; closing its window calls the same handling with 0, and
	 * construction errors go to LogManager.
	 */
	public static void main(String[] args) {
		System.out.println(MainGuiFrame_AboutBox.getJavaModuleVersion());
		
		SessionManager.getInstance().manageSystemExit(-1);
		
		try {
			MainGuiFrame_AboutBox dialog = new MainGuiFrame_AboutBox(null);
			dialog.addWindowListener(new WindowAdapter() {
				public void windowClosing(WindowEvent e) {
					SessionManager.getInstance().manageSystemExit(0);
				}
			});
			dialog.setVisible(true);
		} catch (Exception e) {
			LogManager.error(e);
		}
	}

	/**
	 * Every widget is a local variable, so after construction the dialog changes only through the
	 * listeners attached here.
	 */
	public MainGuiFrame_AboutBox(Frame aParent) {
		super(aParent, true);
		
		this.setTitle(LangManager.getMessage("TIT.0018"));
		
		// -----------------------------------------------------------------------------------------------------
		// BorderLayout principale
		getContentPane().setLayout(new BorderLayout());

		// iSouthPanel
		JPanel iSouthPanel = new JPanel();
		iSouthPanel.setLayout(new BorderLayout());
		getContentPane().add(iSouthPanel, BorderLayout.SOUTH);

		// iButtonPanel
		{
			JPanel iButtonPanel = new JPanel();
			iSouthPanel.add(iButtonPanel, BorderLayout.EAST);

			{
				// The box starts from the single sign-on state KerberosConnManager reports for
				// MainGuiFrame.getSystem(); each click activates or deactivates it for that same
				// system.
				JCheckBox iSSOCheckBox = new JCheckBox(LangManager.getMessage("MSG.0399"),KerberosConnManager.isSSOEnabled(MainGuiFrame.getSystem()));
				iSSOCheckBox.setHorizontalTextPosition(SwingConstants.LEFT);
				iSSOCheckBox.addActionListener(new AbstractAction() {
					private static final long serialVersionUID = 310610463029448698L;
					
					@Override
					public void actionPerformed(ActionEvent evt) {
						JCheckBox vCheck = (JCheckBox)evt.getSource();
						if(vCheck.isSelected()){
							KerberosConnManager.activateSSO(MainGuiFrame.getSystem());
						}
						else{
							KerberosConnManager.deactivateSSO(MainGuiFrame.getSystem());
						}
						
					}
				});
				iButtonPanel.add(iSSOCheckBox);
			}
			// The hint checkbox is added only when MainApplication.SHOW_HINT_DIALOG is set. Its
			// text falls back to a built-in Italian label when the message lookup is empty, and
			// each toggle writes straight to UIHintDialog.setVisualizableState.
			if(MainApplication.SHOW_HINT_DIALOG){
				{
					String vMsg = LangManager.getMessage("MSG.0398");
					if(StringUtility.isEmpty(vMsg)){
						vMsg = "Mostra suggerimenti all'avvio";
					}
					JCheckBox iHintCheckBox = new JCheckBox(vMsg,UIHintDialog.getVisualizableState());
					iHintCheckBox.setHorizontalTextPosition(SwingConstants.LEFT);
					iHintCheckBox.addActionListener(new AbstractAction() {
						private static final long serialVersionUID = 310610463029448698L;
						
						@Override
						public void actionPerformed(ActionEvent evt) {
							JCheckBox vCheck = (JCheckBox)evt.getSource();
							UIHintDialog.setVisualizableState(vCheck.isSelected());
						}
					});
					iButtonPanel.add(iHintCheckBox);
				}
			}
			{
				JButton iShowHintButton = new JButton();
				iButtonPanel.add(iShowHintButton);
				iShowHintButton.addActionListener(new java.awt.event.ActionListener() {
					public void actionPerformed(java.awt.event.ActionEvent e) {
						// Each press creates a new hint dialog owned by this one.
						UIHintDialog vDlg = new UIHintDialog(MainGuiFrame_AboutBox.this,true);
						vDlg.setVisible(true);
					}
				});
				iShowHintButton.setText(LangManager.getMessage("MSG.0400"));
			}
			{
				JButton iSystemInfoButton = new JButton();
				iButtonPanel.add(iSystemInfoButton);
				iSystemInfoButton.addActionListener(new java.awt.event.ActionListener() {
					public void actionPerformed(java.awt.event.ActionEvent e) {
						// Passes a fixed command string to the main frame's guiActionRequested, so
						// it needs MainGuiFrame.getFramePrincipale() to return a frame.
						MainGuiFrame.getFramePrincipale().guiActionRequested("F(INT;JA_00_10;SER.VAR) 1(J1;MNU;SER.VAR)");
						
					}
				});
				iSystemInfoButton.setText(LangManager.getMessage("LAB.0306"));
			}
			
			{
				JButton iOkButton = new JButton();
				iButtonPanel.add(iOkButton);
				iOkButton.addActionListener(new java.awt.event.ActionListener() {
					public void actionPerformed(java.awt.event.ActionEvent e) {
						// Hides the dialog and then disposes it, releasing its native resources.
						setVisible(false);
						MainGuiFrame_AboutBox.this.dispose();
					}
				});
				iOkButton.setText("OK");
				iOkButton.setIcon(new ImageIcon(IconUtility.getIcon("LOOCUP_ENTER")));
			}
		}

		// iCopyrightPanel
		{
			JPanel iCopyrightPanel = new JPanel();
			FlowLayout flowLayout = new FlowLayout();
			flowLayout.setAlignment(FlowLayout.LEFT);
			iCopyrightPanel.setLayout(flowLayout);
			iSouthPanel.add(iCopyrightPanel);

			{
				JLabel vCopyrightSmeaSrlLabel = new JLabel();
				// Font style 1 is Font.BOLD, at 12 points.
				vCopyrightSmeaSrlLabel.setFont(new java.awt.Font("", 1, 12));
				iCopyrightPanel.add(vCopyrightSmeaSrlLabel);
			}
		}
		// iCenterPanel
		{
			JPanel iCenterPanel = new JPanel();
			iCenterPanel.setLayout(new GridBagLayout());
			getContentPane().add(iCenterPanel);
			// iImagePanel
			{
				JPanel iImagePanel = new JPanel();
				iImagePanel.setLayout(new BorderLayout());
				GridBagConstraints gridBagConstraints = new GridBagConstraints();
				gridBagConstraints.fill = GridBagConstraints.BOTH;
				gridBagConstraints.weighty = 1;
				gridBagConstraints.weightx = 1;
				// The image panel sits in row 1 under the info panel at row 0; both have weight 1
				// and fill BOTH, so extra space is split between them.
				gridBagConstraints.gridy = 1;
				gridBagConstraints.gridx = 0;
				iCenterPanel.add(iImagePanel, gridBagConstraints);

				// iImageLabel
				{
					JLabel iImageLabel = new JLabel();
					iImageLabel.setHorizontalTextPosition(SwingConstants.CENTER);
					iImageLabel.setHorizontalAlignment(SwingConstants.CENTER);
					// The icon is loaded from the loocup.jpg resource next to this class.
					iImageLabel.setIcon(new ImageIcon(MainGuiFrame_AboutBox.class.getResource("loocup.jpg")));
					iImagePanel.add(iImageLabel, java.awt.BorderLayout.CENTER);
				}
			}
			// iInfoPanel
			{
				JPanel iInfoPanel = new JPanel();
				iInfoPanel.setLayout(new GridBagLayout());
				{
					GridBagConstraints gridBagConstraints = new GridBagConstraints();
					// Gives the info panel a 5-pixel margin on every side.
					gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
					gridBagConstraints.fill = GridBagConstraints.BOTH;
					gridBagConstraints.weighty = 1;
					gridBagConstraints.weightx = 1;
					gridBagConstraints.gridy = 0;
					gridBagConstraints.gridx = 0;
					iCenterPanel.add(iInfoPanel, gridBagConstraints);
				}

			}

		}
		// pack() must run first, because before it the dialog has no computed size to centre by.
		pack();
		FrameUtilites.centraFinestra(this);
	}

}
