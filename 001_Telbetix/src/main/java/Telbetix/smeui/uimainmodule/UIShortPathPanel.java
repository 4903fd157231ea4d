/*
 * Lets the user type an alias followed by optional words, looks the alias up in a shared XML list
 * of ShortPath entries, completes that entry's Function attribute with the words, and sends the
 * resulting GUI event to the main frame. The alias document is static, so every panel shares it.
 * It is loaded from the server on first use, falls back to a local file, and is reloaded lazily by
 * esisteAlias after resetAliasList. Enter runs execute, Ctrl+Enter runs preview, and Ctrl+F9 or
 * the "..." button runs help. When the panel is hosted by showAsDialog, a successful run hides and
 * disposes that dialog.
 */
package Telbetix.smeui.uimainmodule;

import Telbetix.smec_s.icone.IconUtility;
import Telbetix.smec_s.utility.CursorUtility;
import Telbetix.smec_s.utility.FileUtility;
import Telbetix.smec_s.utility.LogManager;
import Telbetix.smec_s.utility.ParentModalDialog;
import Telbetix.smec_s.utility.StringUtility;
import Telbetix.smec_s.utility.SystemUtils;
import Telbetix.smec_s.utility.lang.LangManager;
import Telbetix.smeui.uicommand.uimessage.UIMessageObject;
import Telbetix.smeui.uicommand.uimessage.UIMessageShower;
import Telbetix.smeui.uicommon.FunProvider;
import Telbetix.smeui.uicommon.XmlDebug;
import Telbetix.smeui.uicommon.uixmlservice.UIXmlProvider;
import Telbetix.smeui.uimainmodule.events.FunctionToGuiEventDecoder;
import Telbetix.smeui.uimainmodule.events.GenericGuiEvent;
import Telbetix.smeui.uimainmodule.variables.UIVariableManager;
import Telbetix.smeui.uiobjectfield.UIObjectField;
import Telbetix.smeui.uiobjectselection.UITelbetixObjectSearch;
import Telbetix.smeui.uiprogramcall.UIProgramCallListener;
import Telbetix.smeui.uiutilities.UIFunctionDecoder;
import Telbetix.smeui.uiutilities.UIXmlUtilities;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.io.File;
import java.util.List;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.border.Border;
import javax.swing.border.EtchedBorder;

import org.dom4j.Document;
import org.dom4j.Element;

public class UIShortPathPanel extends JPanel implements UIProgramCallListener 
{
	private static final long serialVersionUID = 1L;
    /**
     * Function string that help() hands to the main frame to open the alias list; this class
     * passes it on without parsing it.
     */
    public final static String OPEN_SCH_ALIAS = "F(EXD;*SCO;) 2(MB;SCP_SCH;LOBASE_SP) 4(;;ALS)";
    /**
     * Local fallback alias file, resolved against the working directory as
     * ./LOOCUP_DAT/SHO/ShortPaths.xml. It is used only when the server gives no usable document.
     */
    public static File XML_DOC_FILE = FileUtility.getFile("."+SystemUtils.FILE_SEPARATOR+"LOOCUP_DAT"+SystemUtils.FILE_SEPARATOR+"SHO"+SystemUtils.FILE_SEPARATOR+"ShortPaths.xml");
    BorderLayout borderLayout1 = new BorderLayout();
    JPanel jPanel1 = new JPanel();
    GridBagLayout gridBagLayout1 = new GridBagLayout();
    JLabel jLabel1 = new JLabel();
    /**
     * Built in jbInit, so it stays null when the constructor returns early after a failed alias
     * load.
     */
    UIObjectField iAliasTextField = null;
    JButton iHelpButton = new JButton();
    Border border1;
    Border border2;
    Border border3;
    /**
     * Records whether the current alias document came from the local file (true) or from the
     * server (false).
     */
    boolean iIsAliasReadFromFile = false; 
    MainGuiFrame iMainGuiFrame = null;
    /**
     * Host dialog, assigned by showAsDialog after construction; execute and preview hide and
     * dispose it once an event has been dispatched.
     */
    public Window iFatherDialog = null;
    /**
     * Shared by all instances; null means not loaded yet or reset. After a server load its root
     * element is Root, as esisteAlias expects.
     */
    static Document ALIAS_XML_DOC = null;
    /**
     * Set by resetAliasList and cleared by esisteAlias after a successful reload.
     */
    static Boolean RELOAD_ALIAS_REQUIRED = false;
    
	public UIShortPathPanel(MainGuiFrame aMainGuiFrame)
	{
		iMainGuiFrame = aMainGuiFrame;
		// Only the first panel, or the first one after a reset, loads the list here; later panels
		// reuse the static document.
		if (ALIAS_XML_DOC == null)
		{
			try
			{
				loadAlias();
			}
			catch (Exception exc)
			{
				LogManager.error(exc);
				// Returning here skips jbInit and the key bindings, which leaves an empty panel.
				return;
			}
		}
		try
		{
			jbInit();
		}
		catch(Exception e)
		{
			LogManager.error(e);
		}
		// WHEN_IN_FOCUSED_WINDOW makes these keys fire anywhere in the window, not only when
		// jPanel1 itself has focus.
		jPanel1.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0) , "ENTER");
		jPanel1.getActionMap().put("ENTER", new UIShortPathPanel_iEnter_actionAdapter(this));
		jPanel1.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, KeyEvent.CTRL_MASK) , "Ctrl+ENTER");
		jPanel1.getActionMap().put("Ctrl+ENTER", new UIShortPathPanel_iCtrlEnter_actionAdapter(this));
	    // The action is named "F9", but the key bound is Ctrl+F9.
	    jPanel1.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_F9, KeyEvent.CTRL_MASK) , "F9");
	    jPanel1.getActionMap().put("F9", new UIShortPathPanel_iHelpButton_actionAdapter(this));
		
	}
	
	/**
	 * Does not reload at once: the next esisteAlias call sees a null document with the flag set
	 * and calls loadAlias.
	 */
	public static void resetAliasList()
	{
		ALIAS_XML_DOC = null;
		RELOAD_ALIAS_REQUIRED = true;
	}
	

	/**
	 * Fills ALIAS_XML_DOC from the server. A non-empty reply that cannot be parsed shows an error
	 * and throws. A parsed reply gets a default 'O' alias and is saved to a temp file. If no
	 * server document remains, the local file is read instead.
	 */
	public void loadAlias()
	{
		LogManager.logSYSOUT("Read alias XML document from server");
	    UIFunctionDecoder vFunDec = new UIFunctionDecoder("F(TRE;LOSER_05;LIS.ALS)");
		UIFunInputStructure vFunInputStructure = vFunDec.getFunInput();
		String vAlias = UIXmlProvider.readXml(vFunInputStructure);
		ALIAS_XML_DOC = UIXmlUtilities.buildDocumentFromXmlString(vAlias);
		// An empty reply is not an error and leads to the file fallback. Only a non-empty but
		// unparsable reply shows MSG.0470, opens the raw XML in the debug viewer and throws.
		if (StringUtility.isNotEmpty(vAlias) && ALIAS_XML_DOC == null)
		{
			UIMessageShower vMsgShower = new UIMessageShower(iMainGuiFrame);
			Element aMessageEl = UIXmlUtilities.buildMessageElement(LangManager.getMessage("MSG.0470"), "", 90, UIMessageObject.TYPE.INFORMATION);
			vMsgShower.displaySingleMessage(aMessageEl);
			new XmlDebug().showXml(vAlias);
			throw new RuntimeException(LangManager.getMessage("MSG.0470"));
		}
		if (ALIAS_XML_DOC != null)
		{
			// The check matches both cases, but the added entry uses upper-case "O", because
			// lookups upper-case the alias typed by the user.
			if ( ALIAS_XML_DOC.selectSingleNode("//ShortPath[@Alias='O' or @Alias='o']") == null)
			{
				//Aggiungo l'alias 'O' se non è definito
				Element vAliasO = ALIAS_XML_DOC.getRootElement().element("Root").addElement("ShortPath");
				vAliasO.addAttribute("Alias", "O");
				vAliasO.addAttribute("Meaning", LangManager.getMsgDef("MSG.0818","Oggetto specificato"));
				vAliasO.addAttribute("Function", "F(EXD;*SCO;) 1(#;#;#)");
			}
	    	
	    	// Writes the server document, including any added 'O' alias, to a per-session temp
	    	// file named from *NOWMILLIS. The file is removed when the JVM exits.
	    	File vTempFile = FileUtility.createTempFile(MainGuiFrame.getSessionID(), "SHO", UIVariableManager.getVarValue("*NOWMILLIS").concat(".xml"));
	    	vTempFile = FileUtility.getFileWithMkDirs(vTempFile);
	    	vTempFile.deleteOnExit();
	    	UIXmlUtilities.buildXmlFileFromDocument(ALIAS_XML_DOC, vTempFile);
	    	List vAliasList = ALIAS_XML_DOC.selectNodes("/*/Root/ShortPath");
	    	if (vAliasList.isEmpty())
	    	{
	    		ALIAS_XML_DOC = null;
	    	}
	    	else
	    	{
	    		// Promotes the inner Root element to document root, so that "Root/ShortPath"
	    		// queries work from the document. For example, <X><Root><ShortPath/></Root></X>
	    		// becomes <Root><ShortPath/></Root>.
	    		Element vRoot = (Element)ALIAS_XML_DOC.selectSingleNode("/*/Root");
	    		ALIAS_XML_DOC.getRootElement().detach();
	    		ALIAS_XML_DOC.add(vRoot);
	    		iIsAliasReadFromFile = false;
	    	}
		}
		// Reached when the server gave no document. The file is used as it is, so its root element
		// must itself be Root for lookups to match.
		if (ALIAS_XML_DOC==null)
		{
			ALIAS_XML_DOC = UIXmlUtilities.buildDocumentFromXmlFile(XML_DOC_FILE);
			iIsAliasReadFromFile = true;
		}
	}
	private void jbInit() throws Exception
	{
		border1 = new EtchedBorder(EtchedBorder.RAISED,Color.white,new Color(148, 145, 140));
		border2 = BorderFactory.createEmptyBorder();
		border3 = BorderFactory.createEtchedBorder(Color.white,new Color(148, 145, 140));
		this.setLayout(borderLayout1);
		jPanel1.setLayout(gridBagLayout1);
		jLabel1.setFont(new Font("Dialog", Font.BOLD, 12));
		jLabel1.setToolTipText("");
		jLabel1.setText(LangManager.getMessage("LAB.0302"));
		iAliasTextField = new UIObjectField(this.iFatherDialog,iMainGuiFrame,null,MainGuiFrame.getSessionID(),"V3", "ALS", 200,0,null,null,false,new UITelbetixObjectSearch(this.iFatherDialog,iMainGuiFrame,"V3","ALS",""),
				new ImageIcon(IconUtility.getIcon("LOOCUP_UISCH_FILTER_YELLOW")));
		iAliasTextField.setToolTipText("");
		iAliasTextField.setAcceptAllChar(true);
		iHelpButton.setMargin(new Insets(2, 5, 2, 5));
		iHelpButton.setText("...");
		iHelpButton.addActionListener(new UIShortPathPanel_iHelpButton_actionAdapter(this));
		jPanel1.setBorder(border1);
		this.add(jPanel1, BorderLayout.CENTER);
		// Single grid row: label in column 0, alias field in column 1 taking all extra width
		// (weightx 1.0), and the help button in column 2.
		jPanel1.add(jLabel1, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0
            ,GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(2, 2, 2, 2), 0, 0));
		jPanel1.add(iAliasTextField, new GridBagConstraints(1, 0, 1, 1, 1.0, 0.0
            ,GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(2, 2, 2, 2), 0, 0));
		jPanel1.add(iHelpButton, new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0
            ,GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(2, 2, 2, 2), 0, 0));
	}

	/**
	 * Does nothing unless MainGuiFrame.AUTH_CMDLINE is set. The modal dialog is owned by the main
	 * frame only when that frame is visible.
	 */
	public static void showAsDialog(MainGuiFrame aMainFrame)
	{
    	if (MainGuiFrame.AUTH_CMDLINE)
    	{
	        ParentModalDialog vDlg = null;
	        if (aMainFrame.isVisible())
	        	vDlg = new ParentModalDialog(aMainFrame,true);
	        else
	        	vDlg = new ParentModalDialog((Frame)null,true);
	        vDlg.setTitle("Alias");
	        Dimension vScrDim = Toolkit.getDefaultToolkit().getScreenSize();
	        // Thin strip along the bottom of the screen. On a 1920x1080 screen the bounds are x=5,
	        // y=960, width 1910, height 70.
	        vDlg.setBounds(5, vScrDim.height-120, vScrDim.width-10, 70);
			UIShortPathPanel vPathPanel = new UIShortPathPanel(aMainFrame);
			final ParentModalDialog vFinDlg = vDlg;
			AbstractAction vAction = new AbstractAction() 
			{ 
				private static final long serialVersionUID = 1L;

				public void actionPerformed(ActionEvent evt) 
				{ 
					vFinDlg.setVisible(false);
				} 
			};
			// F3, F12 and Shift+F9 (bound under the name "F21") only hide the dialog; they do not
			// dispose it.
			vPathPanel.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_F3, 0) , "F3");
		    vPathPanel.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_F12, 0) , "F12");
		    vPathPanel.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_F9, KeyEvent.SHIFT_MASK) , "F21");
		    vPathPanel.getActionMap().put("F3", vAction);
		    vPathPanel.getActionMap().put("F12", vAction);
		    vPathPanel.getActionMap().put("F21", vAction);
			// Set after the constructor has run, so jbInit built the alias field while
			// iFatherDialog was still null.
			vPathPanel.iFatherDialog = vDlg;		
		    vDlg.getContentPane().setLayout(new BorderLayout());
		    vDlg.getContentPane().add(vPathPanel, BorderLayout.CENTER);
		    
		    // The dialog is modal, so this call blocks until the dialog is hidden.
		    vDlg.show();
    	}
	}
	
	public static void main(String[] args) 
	{
	}
	
    void iSearchButton_actionPerformed(ActionEvent e)
    {
    	search();
    }
    
    void iHelpButton_actionPerformed(ActionEvent e)
    {
        help();
    }
    
    /**
     * Like execute, but the completed function is first shown in a UIFunctionPreview. The event is
     * dispatched only if the preview returns a function input. The text is not upper-cased here
     * and "*BLANK" is not translated.
     */
    void preview()
    {
        String vText = iAliasTextField.getText();
        String vAlias = null;
        String[] vAliasParam = null;
        
        // Light gray marks the text as being processed; later branches set it back to black.
        if (StringUtility.isEmptyString(vText))
        	return;
        else
        	iAliasTextField.setForeground(Color.lightGray);
        
        // The first word is the alias and the rest are its parameters. With just "ABC",
        // vAliasParam is an empty array, not null.
        String[] vWords = splitWords(vText);
        if(vWords !=null && vWords.length > 0)
        {
        	vAlias = vWords[0];
        	vAliasParam = new String[vWords.length-1];
        	for(int i=1; vWords.length>1 && i < vWords.length ; i++)
        		vAliasParam[i-1] = vWords[i];
        }

        if (!esisteAlias(vAlias))
        	return;
        
        String vFunzione = cercaAttributoPerAlias(vAlias,"Function");
        if (vFunzione == null)
        	return;
		UIFunctionCompletion vFunComp = new UIFunctionCompletion(iMainGuiFrame, iMainGuiFrame);
		UIFunInputStructure vFunInput = vFunComp.complete(vFunzione, vAliasParam, true);
		if (vFunInput == null)
		{
			iAliasTextField.setForeground(Color.BLACK);
			return;
		}
		vFunzione = vFunInput.toString();
		// The wait cursor covers only the building of the preview, not the time it is shown.
		CursorUtility.setWaitCursor(this);
        UIFunctionPreview vMod = new UIFunctionPreview(iMainGuiFrame, iMainGuiFrame, null, null, null, "", null, vFunzione);
        CursorUtility.setDefaultCursor(this);
        vMod.setParent(this);
        vMod.show();
		
        iAliasTextField.setForeground(Color.BLACK);

        // If the preview returned no function input, the panel is shown again, and setVisible puts
        // focus back on the field.
        vFunInput = vMod.getFunInputStructure();
        if (vFunInput == null)
        	setVisible(true);
        else
        {
            if (iMainGuiFrame != null)
            {
            	FunctionToGuiEventDecoder vDec = new FunctionToGuiEventDecoder(this);
            	GenericGuiEvent vEvt = vDec.getGuiEvent(vFunInput.toString());
            	iMainGuiFrame.guiActionRequested(vEvt);
            }
            if (iFatherDialog != null && iFatherDialog.isVisible())
            {
                iFatherDialog.setVisible(false);
                iFatherDialog.dispose();
            }
        }
    }

    public UIObjectField getTexfield()
    {
    	return iAliasTextField;
    }
    
    /**
     * Asks the main frame to open the alias list, then closes the host dialog if one is showing.
     */
    private void help()
    {
    	iMainGuiFrame.guiActionRequested(OPEN_SCH_ALIAS);
    	this.closePanel();
    }
    
    public void closePanel() 
    {
        if (iFatherDialog != null && iFatherDialog.isVisible())
        {
            iFatherDialog.setVisible(false);
            iFatherDialog.dispose();
        }
	}
    
    private void search()
    {
    }

	public void grabFocus() 
	{
        iAliasTextField.grabFocus();
	}

	/**
	 * Showing the panel always moves focus to the alias field, so typing can start at once.
	 */
	public void setVisible(boolean aFlag)
	{
		super.setVisible(aFlag);
		if (aFlag)
			iAliasTextField.grabFocus();
	}
	
	/**
	 * Counts the panel as focused when the panel, the alias field or the help button holds focus.
	 */
	public boolean hasFocus() 
	{
		return super.hasFocus() || iAliasTextField.hasFocus() || iHelpButton.hasFocus();
	}
	
	/**
	 * Runs the text returned by the alias field's getResponse(false).
	 */
	public boolean execute()
	{
		return execute(iAliasTextField.getResponse(false));
	}
	
	/**
	 * Returns true whenever the alias has a Function attribute, even if completion yields null and
	 * nothing is dispatched. Returns false for empty text, an unknown alias or a missing Function
	 * attribute.
	 */
	public boolean execute(String vText)
	{
    	String vAlias = null;
    	String[] vParameters = null;
    	
    	if (StringUtility.isEmptyString(vText))
    		return false;
    	else
    		iAliasTextField.setForeground(Color.lightGray);
    	
    	// Upper-cases the whole line, parameters included. For example, "abc x *blank" becomes
    	// alias "ABC" with parameters ["X", ""].
    	vText = vText.toUpperCase();
    	
    	String[] vWords = splitWords(vText);
    	if(vWords !=null && vWords.length > 0)
    	{
    		vAlias = vWords[0];
    		vParameters = new String[vWords.length-1];
    		for(int i=1; vWords.length>1 && i < vWords.length ; i++)
    		{
    			// "*BLANK" stands for an empty parameter, which could not otherwise be typed as a
    			// word.
    			if("*BLANK".equalsIgnoreCase(vWords[i]))
    				vWords[i] = "";
    			
    			vParameters[i-1] = vWords[i];
    		}
    	}

    	if (esisteAlias(vAlias))
    	{
            String vFunzione = cercaAttributoPerAlias(vAlias,"Function");
            if(vFunzione != null)
            {
            	UIFunInputStructure vFunInpStr = null;
            	UIFunctionCompletion vFunComp = new UIFunctionCompletion(iMainGuiFrame, iMainGuiFrame);
            	// vParameters is null only when splitWords returned null. In that case vAlias is
            	// also null and esisteAlias has already returned false.
            	if (vParameters != null)
            		vFunInpStr = vFunComp.complete(vFunzione, vParameters);
            	else
            		vFunInpStr = vFunComp.complete(vFunzione);
        		
        		if (vFunInpStr != null)
        		{
                    if (iMainGuiFrame != null)
                    {
                    	FunctionToGuiEventDecoder vDec = new FunctionToGuiEventDecoder(this);
                    	GenericGuiEvent vEvt = vDec.getGuiEvent(vFunInpStr.toString());
                    	iMainGuiFrame.guiActionRequested(vEvt);
                    }
                    if (iFatherDialog != null && iFatherDialog.isVisible())
                    {
                        iFatherDialog.setVisible(false);
                        iFatherDialog.dispose();
                    }
        		}
        		iAliasTextField.setForeground(Color.BLACK);
        		return true;
            }
            else
        	{
        		iAliasTextField.setForeground(Color.BLACK);
        		return false;
        	}
    	}

        else
        {
            // The error dialog is suppressed when the *SAACTIVE variable equals "Yes", ignoring
            // case.
            if (!"Yes".equalsIgnoreCase(UIVariableManager.getVarValue("*SAACTIVE")))
            	JOptionPane.showMessageDialog(this,
            			LangManager.getMessage("MSG.0174", vAlias != null ? vAlias.toUpperCase() : vText),
            			LangManager.getMessage("MSG.0002"),
            			JOptionPane.ERROR_MESSAGE);
	       	search();
        }
    	iAliasTextField.setForeground(Color.BLACK);
    	return false;
	}
	
	/**
	 * Returns null both for null input and for input that yields no words, so callers must handle
	 * null rather than an empty array.
	 */
	public static String[] splitWords(String aStr)
	{
		String[] vResult = null;
		
		if (aStr == null)
			return vResult;
		
		Vector<StringBuffer> vWords = splitWordsAsVector(aStr);
		if (vWords.size() > 0)
		{
			vResult = new String[vWords.size()];
			for(int i=0; i<vWords.size(); i++)
				vResult[i] = (vWords.elementAt(i)).toString();
		}
		return vResult;
	}
	
	/**
	 * Splits on spaces, keeping text between string markers as one word, spaces included. For
	 * example, ABC "x y" Z gives [ABC, x y, Z]. Bad quote placement stops parsing and returns only
	 * the words finished so far.
	 */
	public static Vector<StringBuffer> splitWordsAsVector(String aStr)
	{
		aStr = aStr.trim();
		Vector<StringBuffer> vWords = new Vector<StringBuffer>(0,1);
		char[] vCa = aStr.toCharArray();
		// vWord1 holds the quoted word being built and vWord2 the unquoted word being built. At
		// most one of them is normally non-null.
		StringBuffer vWord1 = null;
		StringBuffer vWord2 = null;
		if (aStr.length() == 0)
			return vWords;
		
		// Il delimitatore di stringa è l'apice se compare prima delle virgolette
		char vStringMarker = '"';
		int vPosQuote = aStr.indexOf('"');
		int vPosApos = aStr.indexOf('\'');
		// indexOf gives -1 when no double quote exists, so in that case the apostrophe is never
		// chosen and the double quote stays the marker.
		if (vPosApos >= 0 && vPosApos < vPosQuote)
			vStringMarker = '\'';
		for (int i=0; i<vCa.length; i++)
		{
			if (vCa[i] == vStringMarker)
			{
				if (vWord1 == null)
				{
					// An opening marker must be preceded by a space or start the string, and must
					// not be the last character. Otherwise parsing stops and a pending unquoted
					// word is dropped: AB"C gives no words at all.
					if (i+1 == vCa.length ||									//No characters after quote
						(i>0 && vCa[i-1] != ' '))							//No white space before quote
					{
						vWord2 = null;
						break;
					}
					else
						vWord1 = new StringBuffer();
				}
				else
				{
					// A closing marker must be followed by a space or end the string. The quoted
					// word is kept even when it is empty, as in "".
					if ((i+1 < vCa.length && vCa[i+1] != ' '))			//No white space after quote
					{
						vWord2 = null;
						break;
					}
					else
					{
						vWords.addElement(vWord1);
						vWord1 = null;
					}
				}
			}
			else if (vCa[i] == ' ')
			{
				if (vWord1 != null)
					vWord1.append(vCa[i]);
				else if (vWord2 == null)
				{
					// vCa[i+1] is always in range here: after trim the last character is never a
					// space. Consecutive spaces and spaces before a marker start no word.
					if (vCa[i+1] == vStringMarker || vCa[i+1] == ' ')
						continue;
					else
						vWord2 = new StringBuffer(); 
				}
				else
				{
					vWords.addElement(vWord2);
					vWord2 = null;
				}
			}
			else
			{
				if (vWord1 != null && vWord2 != null)
				{
					vWord2 = null;
					break;
				}
				else if (vWord1 != null)
					vWord1.append(vCa[i]);
				else
				{
					if (vWord2 == null)
						vWord2 = new StringBuffer();
					vWord2.append(vCa[i]);
				}
			}
		}
		// A pending unquoted word is kept at the end, but an unclosed quoted word is dropped. For
		// example, ABC "x y gives [ABC].
		if (vWord2 != null)
			vWords.addElement(vWord2);
		return vWords;
	}

	/**
	 * Verifica se l'alias è definito nel documento degli alias,
	 * ricaricandolo se è stato richiesto un reset.
	 */
	public boolean esisteAlias(String aAlias)
	{
		// The reload happens only after resetAliasList. If loadAlias throws, the flag stays set
		// and the next call tries again.
		if (ALIAS_XML_DOC == null && RELOAD_ALIAS_REQUIRED)
		{
			loadAlias();
			RELOAD_ALIAS_REQUIRED = false;
		}
		if (ALIAS_XML_DOC == null || aAlias == null)
			return false;
		// The alias is upper-cased before matching, so only upper-case Alias attributes in the
		// document can match.
		Element vAliasElement = ((Element)ALIAS_XML_DOC.selectSingleNode("Root/ShortPath[@Alias=\""+aAlias.toUpperCase()+"\"]"));
		if (vAliasElement == null)
			return false;
		else
			return true;
	}
	
	/**
	 * Returns null when the alias is unknown or when the entry lacks the attribute. esisteAlias
	 * may reload the document first.
	 */
	public String cercaAttributoPerAlias(String aAlias, String aAttributo)
	{
		if (!esisteAlias(aAlias))
			return null;
		Element vAliasElement = ((Element)ALIAS_XML_DOC.selectSingleNode("Root/ShortPath[@Alias=\""+aAlias.toUpperCase()+"\"]"));
		if(vAliasElement != null)
			return vAliasElement.attributeValue(aAttributo);
		else
			return null;
	}

	/**
	 * May return null before the first load or after resetAliasList.
	 */
	public static Document getAliasXmlDocument() 
	{
		return ALIAS_XML_DOC;
	}
	
    public MainGuiFrame getFather() 
    {
        return iMainGuiFrame;
    }

	public void returnedAnswerFromProgramCall(String answer) 
	{
	}
	
	/**
	 * Asks the server, via the ALIAS_SEARCH function, for the definition that matches aParametro.
	 * It decodes the Exec attribute of the Oggetto element and dispatches the event on the main
	 * frame.
	 */
	public boolean executeFromService(String aParametro) 
	{
		UIFunInputStructure vFun = FunProvider.getInstance().getFun(FunProvider.FUN.ALIAS_SEARCH,aParametro);
		String vResult = null;
		vResult = UIXmlProvider.readXml(vFun);
		String vXml = null;
		try
		{
			LogManager.log(LogManager.LOGGER.BAS, LogManager.T_INFO, "Ricerca alias: XML di definizione FUN=" + vResult);
	        Document vDoc = UIXmlUtilities.buildDocumentFromXmlString(vResult);
	        Element vFunElement = ((Element)vDoc.getRootElement().selectSingleNode("Oggetto"));
			UIFunctionDecoder vFunDec = new UIFunctionDecoder(vFunElement.attributeValue("Exec"));
			vFun = vFunDec.getFunInput();
			if (vFun != null)
			{
				FunctionToGuiEventDecoder vDecoder = new FunctionToGuiEventDecoder(this);
				GenericGuiEvent vEvt = vDecoder.getGuiEvent(vFun);
				if (vEvt != null)
				{
					MainGuiFrame.getFramePrincipale().guiActionRequested(vEvt);
					vXml = vEvt.getOriginatedResult();
				}
				else
					vXml = "<"+LangManager.getMessage("MSG.0002")+"/>";
			}
			else
				vXml = "<"+LangManager.getMessage("MSG.0002")+"/>";
			// True whenever no exception occurred, including when no event was built. Any
			// exception while parsing or dispatching is logged and gives false.
			return true;
		}
		catch(Exception e)
		{
			LogManager.error(e);
			return false;
		}
	}
}

/**
 * Shared by the "..." button and the Ctrl+F9 binding, so both routes run help().
 */
class UIShortPathPanel_iHelpButton_actionAdapter extends AbstractAction
{
	private static final long serialVersionUID = 1L;
    UIShortPathPanel adaptee;

    UIShortPathPanel_iHelpButton_actionAdapter(UIShortPathPanel adaptee)
    {
        this.adaptee = adaptee;
    }

    public void actionPerformed(ActionEvent e)
    {
        adaptee.iHelpButton_actionPerformed(e);
    }
}

class UIShortPathPanel_iEnter_actionAdapter extends AbstractAction
{
	private static final long serialVersionUID = 1L;
	UIShortPathPanel adaptee;

    UIShortPathPanel_iEnter_actionAdapter(UIShortPathPanel adaptee)
    {
        this.adaptee = adaptee;
    }

    public void actionPerformed(ActionEvent e)
    {
    	// The boolean result of execute is ignored; errors are reported by execute itself.
    	adaptee.execute();
    }
}

class UIShortPathPanel_iCtrlEnter_actionAdapter extends AbstractAction
{
	private static final long serialVersionUID = 1L;
	UIShortPathPanel adaptee;

	UIShortPathPanel_iCtrlEnter_actionAdapter(UIShortPathPanel adaptee)
    {
        this.adaptee = adaptee;
    }

    public void actionPerformed(ActionEvent e)
    {
        // Ctrl+Enter runs the preview path instead of executing directly.
        adaptee.preview();
    }
}
