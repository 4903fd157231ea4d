/*
 * Builds a second about dialog that lists version details in a two-column grid beside an image,
 * with the same strip of controls along the bottom. The constructor reads each shown value once:
 * the release from MainGuiFrame_AboutBox.VERSION, three module versions from UIVariableManager
 * variables, and the JVM version from the java.version system property, so the labels do not
 * refresh while the dialog is open. The bottom controls toggle single sign-on and the startup hint
 * setting, open the hint dialog, request the system-info action from the main frame, and close the
 * dialog. main shows it on its own with no parent.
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
import Telbetix.smeui.uimainmodule.variables.UIVariableManager;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.AbstractAction;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

@SuppressWarnings("deprecation")
public class MainGuiFrame_AboutBox_Compatibility extends ParentModalDialog {
	private static final long serialVersionUID = 1L;

	public static String INSTALLED_VERSION = "UNKNOWN";
	
	static{
		// Overwrites the "UNKNOWN" default at class load with whatever FileUtility.readFileInVar
		// returns for version.info; this read is separate from the one in MainGuiFrame_AboutBox.
		INSTALLED_VERSION = FileUtility.readFileInVar("version.info");
	}
	
	/**
	 * Opens the dialog with no parent; closing its window calls the session manager's exit
	 * handling with 0, and construction errors are logged through LogManager rather than rethrown.
	 */
	public static void main(String[] args) {
		try {
			MainGuiFrame_AboutBox_Compatibility dialog = new MainGuiFrame_AboutBox_Compatibility(null);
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
	public MainGuiFrame_AboutBox_Compatibility(Frame aParent) {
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
			// The hint checkbox is added only when MainApplication.SHOW_HINT_DIALOG is set. If the
			// message lookup is empty it uses its own Italian fallback text, which differs from
			// the one in MainGuiFrame_AboutBox, and each toggle writes straight to
			// UIHintDialog.setVisualizableState.
			if(MainApplication.SHOW_HINT_DIALOG){
				{
					String vMsg = LangManager.getMessage("MSG.0398");
					if(StringUtility.isEmpty(vMsg)){
						vMsg = "Mostra finestra suggerimenti all'avvio";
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
						// Uses the one-argument UIHintDialog constructor, while
						// MainGuiFrame_AboutBox also passes true; each press creates a new dialog.
						UIHintDialog vDlg = new UIHintDialog(MainGuiFrame_AboutBox_Compatibility.this);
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
						MainGuiFrame_AboutBox_Compatibility.this.dispose();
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
				// The image cell has insets but no weights, so it keeps its preferred size while
				// the east panel at column 1 takes all extra width and height.
				gridBagConstraints.insets = new Insets(5, 5, 5, 5);
				gridBagConstraints.fill = GridBagConstraints.BOTH;
				gridBagConstraints.gridy = 0;
				gridBagConstraints.gridx = 0;
				iCenterPanel.add(iImagePanel, gridBagConstraints);

				// iImageLabel
				{
					JLabel iImageLabel = new JLabel();
					iImageLabel.setHorizontalTextPosition(SwingConstants.CENTER);
					iImageLabel.setHorizontalAlignment(SwingConstants.CENTER);
					// The icon is loaded from the loocup.jpg resource next to this class.
					iImageLabel.setIcon(new ImageIcon(MainGuiFrame_AboutBox_Compatibility.class.getResource("loocup.jpg")));
					iImagePanel.add(iImageLabel, java.awt.BorderLayout.CENTER);
				}
			}
			// iEastPanel
			{
				JPanel iEastPanel = new JPanel();
				iEastPanel.setLayout(new GridBagLayout());
				{
					GridBagConstraints gridBagConstraints = new GridBagConstraints();
					gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
					gridBagConstraints.fill = GridBagConstraints.BOTH;
					gridBagConstraints.weighty = 1;
					gridBagConstraints.weightx = 1;
					gridBagConstraints.gridy = 0;
					gridBagConstraints.gridx = 1;
					// Column 1 of the centre grid holds the version grid; weight 1 on both axes
					// lets it grow with the dialog.
					iCenterPanel.add(iEastPanel, gridBagConstraints);
				}
				{
					JLabel iLoocupLabel = new JLabel();
					iLoocupLabel.setForeground(Color.red);
					iLoocupLabel.setFont(new java.awt.Font("dialog", 1, 22));
					// The title spans both columns (gridwidth 2) on row 0 in bold 22-point red;
					// its 20-pixel top inset sets it apart from the panel edge.
					iLoocupLabel.setText("Looc.UP - Graphic interface module");
					GridBagConstraints gridBagConstraints2 = new GridBagConstraints();
					gridBagConstraints2.insets = new java.awt.Insets(20, 5, 5, 5);
					gridBagConstraints2.fill = GridBagConstraints.HORIZONTAL;
					gridBagConstraints2.anchor = GridBagConstraints.WEST;
					gridBagConstraints2.gridwidth = 2;
					gridBagConstraints2.gridy = 0;
					gridBagConstraints2.gridx = 0;
					iEastPanel.add(iLoocupLabel, gridBagConstraints2);
				}
				{
					JLabel iLoocupVersionLabel = new JLabel();
					iLoocupVersionLabel.setFont(new java.awt.Font("dialog", 1, 12));
					// Row 1 also spans both columns and concatenates the VERSION constant of
					// MainGuiFrame_AboutBox, so changing that constant changes this text.
					iLoocupVersionLabel.setText("Release " + MainGuiFrame_AboutBox.VERSION);
					GridBagConstraints gridBagConstraints3 = new GridBagConstraints();
					gridBagConstraints3.insets = new java.awt.Insets(0, 5, 5, 5);
					gridBagConstraints3.fill = GridBagConstraints.HORIZONTAL;
					gridBagConstraints3.anchor = GridBagConstraints.WEST;
					gridBagConstraints3.gridwidth = 2;
					gridBagConstraints3.gridy = 1;
					gridBagConstraints3.gridx = 0;
					iEastPanel.add(iLoocupVersionLabel, gridBagConstraints3);
				}
				{
					JLabel iJavaLabel = new JLabel();
					iJavaLabel.setFont(new java.awt.Font("dialog", 1, 12));
					iJavaLabel.setText("Looc.UP Base Module: ");
					GridBagConstraints gridBagConstraints41 = new GridBagConstraints();
					gridBagConstraints41.insets = new java.awt.Insets(15, 5, 5, 5);
					gridBagConstraints41.fill = GridBagConstraints.HORIZONTAL;
					gridBagConstraints41.anchor = GridBagConstraints.WEST;
					// Row 2 is never used; GridBagLayout gives an empty row no height, so the
					// 15-pixel top inset on row 3 makes the gap instead.
					gridBagConstraints41.gridy = 3;
					gridBagConstraints41.gridx = 0;
					iEastPanel.add(iJavaLabel, gridBagConstraints41);
				}
				{
					JLabel iJavaVersionLabel = new JLabel();
					iJavaVersionLabel.setForeground(Color.blue);
					iJavaVersionLabel.setFont(new java.awt.Font("Courier", 1, 12));
					// Shows the value of variable LO.CLIBAS as read at construction. weightx 1 on
					// this cell makes column 1 take any extra width, while column 0 stays at its
					// preferred width.
					iJavaVersionLabel.setText(UIVariableManager.getVarValue("LO.CLIBAS"));
					GridBagConstraints gridBagConstraints = new GridBagConstraints();
					gridBagConstraints.insets = new java.awt.Insets(15, 5, 5, 5);
					gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
					gridBagConstraints.anchor = GridBagConstraints.WEST;
					gridBagConstraints.weightx = 1;
					gridBagConstraints.gridy = 3;
					gridBagConstraints.gridx = 1;
					iEastPanel.add(iJavaVersionLabel, gridBagConstraints);
				}
				{
					JLabel iGSLabel = new JLabel();
					iGSLabel.setFont(new java.awt.Font("dialog", 1, 12));
					// The trailing spaces in this and the other column-0 captions count toward
					// label width, which sets how wide column 0 is.
					iGSLabel.setText("Looc.UP Graphic Module:  ");
					GridBagConstraints gridBagConstraints = new GridBagConstraints();
					gridBagConstraints.insets = new java.awt.Insets(5, 5, 5, 5);
					gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
					gridBagConstraints.anchor = GridBagConstraints.WEST;
					gridBagConstraints.gridy = 4;
					gridBagConstraints.gridx = 0;
					iEastPanel.add(iGSLabel, gridBagConstraints);
				}
				{
					JLabel iGSLabelVersion = new JLabel();
					iGSLabelVersion.setForeground(Color.blue);
					iGSLabelVersion.setFont(new java.awt.Font("Courier", 1, 12));
					// Shows the value of variable LO.CLISCH, read once here.
					iGSLabelVersion.setText(UIVariableManager.getVarValue("LO.CLISCH"));
					GridBagConstraints gridBagConstraints4 = new GridBagConstraints();
					gridBagConstraints4.insets = new java.awt.Insets(5, 5, 5, 5);
					gridBagConstraints4.fill = GridBagConstraints.HORIZONTAL;
					gridBagConstraints4.anchor = GridBagConstraints.WEST;
					gridBagConstraints4.gridy = 4;
					gridBagConstraints4.gridx = 1;
					iEastPanel.add(iGSLabelVersion, gridBagConstraints4);
				}
				{
					JLabel iEmuLabel = new JLabel();
					iEmuLabel.setFont(new java.awt.Font("dialog", 1, 12));
					iEmuLabel.setText("Looc.UP Emulator Module:    ");
					GridBagConstraints gridBagConstraints5 = new GridBagConstraints();
					gridBagConstraints5.insets = new java.awt.Insets(5, 5, 5, 5);
					gridBagConstraints5.fill = GridBagConstraints.HORIZONTAL;
					gridBagConstraints5.anchor = GridBagConstraints.NORTHWEST;
					// weighty 0 is also the default, so row 5 gets no extra height.
					gridBagConstraints5.weighty = 0;
					gridBagConstraints5.gridy = 5;
					gridBagConstraints5.gridx = 0;
					iEastPanel.add(iEmuLabel, gridBagConstraints5);
				}
				{
					JLabel iEmuVersionLabel = new JLabel();
					iEmuVersionLabel.setForeground(Color.blue);
					iEmuVersionLabel.setFont(new java.awt.Font("Courier", 1, 12));
					// Shows the value of variable LO.CLIEMU, read once here.
					iEmuVersionLabel.setText(UIVariableManager.getVarValue("LO.CLIEMU"));
					GridBagConstraints gridBagConstraints6 = new GridBagConstraints();
					gridBagConstraints6.insets = new java.awt.Insets(5, 5, 5, 5);
					gridBagConstraints6.fill = GridBagConstraints.HORIZONTAL;
					gridBagConstraints6.anchor = GridBagConstraints.NORTHWEST;
					gridBagConstraints6.gridy = 5;
					gridBagConstraints6.gridx = 1;
					iEastPanel.add(iEmuVersionLabel, gridBagConstraints6);
				}
				{
					JLabel iJVMLabel = new JLabel();
					iJVMLabel.setFont(new java.awt.Font("dialog", 1, 12));
					iJVMLabel.setText("JVM version:        ");
					GridBagConstraints gridBagConstraints7 = new GridBagConstraints();
					gridBagConstraints7.insets = new java.awt.Insets(25, 5, 5, 5);
					gridBagConstraints7.fill = GridBagConstraints.HORIZONTAL;
					gridBagConstraints7.anchor = GridBagConstraints.NORTHWEST;
					// weighty 1 on row 6 gives all spare height to the last row, and the NORTHWEST
					// anchor keeps its labels at the top, so the rows above stay packed together.
					gridBagConstraints7.weighty = 1;
					gridBagConstraints7.gridy = 6;
					gridBagConstraints7.gridx = 0;
					iEastPanel.add(iJVMLabel, gridBagConstraints7);
				}
				{
					JLabel iJVMVersionLabel = new JLabel();
					iJVMVersionLabel.setForeground(Color.blue);
					iJVMVersionLabel.setFont(new java.awt.Font("Courier", 1, 12));
					// Shows the running JVM's version from the java.version system property.
					iJVMVersionLabel.setText(System.getProperty("java.version"));
					GridBagConstraints gridBagConstraints8 = new GridBagConstraints();
					gridBagConstraints8.insets = new java.awt.Insets(25, 5, 5, 5);
					gridBagConstraints8.fill = GridBagConstraints.HORIZONTAL;
					gridBagConstraints8.anchor = GridBagConstraints.NORTHWEST;
					gridBagConstraints8.gridy = 6;
					gridBagConstraints8.gridx = 1;
					iEastPanel.add(iJVMVersionLabel, gridBagConstraints8);
				}

			}

		}
		// pack() must run first, because before it the dialog has no computed size to centre by.
		pack();
		FrameUtilites.centraFinestra(this);
	}

}
