/*
 * Shows a small dialog that checks rule text line by line with a RuleParser and reports the
 * outcome. The constructor gets the rules either directly or from the DATI node of an XML reply,
 * and decodes XML entities in them. It builds the rule environment from a local XML file when no
 * key is given, or otherwise from a server request keyed by the UISaveInfo fields of aKey.
 * compileRules then runs the parser, reusing cached output for lines already checked, colours the
 * message area red or green, and stores the outcome in iResult. Callers read that outcome through
 * getResult after either button hides the dialog.
 */
package Telbetix.smeui.uiparg30;

import Telbetix.smec_s.utility.LogManager;
import Telbetix.smec_s.utility.ParentModalDialog;
import Telbetix.smec_s.utility.StringUtility;
import Telbetix.smec_s.utility.lang.LangManager;
import Telbetix.smeui.uicommand.UISaveInfo;
import Telbetix.smeui.uicommon.uixmlservice.UIXmlService;
import Telbetix.smeui.uidoc.rulesbuild.RuleEnviroment;
import Telbetix.smeui.uidoc.rulesbuild.RuleParser;
import Telbetix.smeui.uimainmodule.MainGuiFrame;
import Telbetix.smeui.uiutilities.UIXmlUtilities;
import Telbetix.smeui.uiutilities.cache.UICacheUtility;

import com.borland.jbcl.layout.VerticalFlowLayout;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.ActionEvent;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.SwingConstants;

import org.dom4j.Document;
import org.dom4j.Element;

public class UIG30ValRuleDialog extends ParentModalDialog 
{
	private static final long serialVersionUID = 772648347223925347L;

	/**
	 * Passed to RuleParser as its owner frame.
	 */
	Frame iFather = null;
	
	String iConfiguration = null;
	Element iKey = null;
	/**
	 * This and iRuleParser stay null when no rule environment could be built; compileRules then
	 * shows MSG.0269 instead of parsing.
	 */
	RuleEnviroment iRuleEnviroment = null;
	RuleParser iRuleParser = null;
	String iXmlFormStruct = null;
	
    /**
     * After a parse this holds a single entry: "OK|" plus the processed rules on success, or the
     * parser's error message on failure.
     */
    private String iResult[] = null;
    
    JPanel jPanelMain = new JPanel();
	JLabel jLabel1 = new JLabel();
	JPanel jPanelCenter = new JPanel();
	JPanel jPanelbottom = new JPanel();
	JButton jButtonCancel = new JButton();
	VerticalFlowLayout verticalFlowLayout1 = new VerticalFlowLayout();
	JButton jButtonOK = new JButton();
	BorderLayout borderLayout1 = new BorderLayout();
	JTextArea iMessageArea = new JTextArea();
	JLabel jLabel3 = new JLabel();
	
    public UIG30ValRuleDialog(Frame aFrame, String aConfiguration, Document aXmlCfg, Element aKey)
    {
        // Created non-modal; compileRules later switches it to modal.
        super(aFrame, "Validatore regole", false);
        
    	iFather = aFrame;
    	iConfiguration = aConfiguration;
    	if(iConfiguration == null && aXmlCfg != null)
    	{
    		// Read only when no configuration string is passed; a missing DATI node leaves an
    		// empty configuration.
    		Element vDATI = (Element)aXmlCfg.selectSingleNode("/*/Risposte/DATI");
    		if(vDATI != null) iConfiguration = vDATI.getText();
    		else iConfiguration = "";
    	}
    	// Entities are decoded in this order; since "&amp;" goes last, "&amp;lt;" ends up as "&lt;".
    	iConfiguration = StringUtility.replace(iConfiguration, "&lt;", "<");
    	iConfiguration = StringUtility.replace(iConfiguration, "&gt;", ">");
    	iConfiguration = StringUtility.replace(iConfiguration, "&apos;", "'");
    	iConfiguration = StringUtility.replace(iConfiguration, "&quot;", "\"");
    	iConfiguration = StringUtility.replace(iConfiguration, "&amp;", "&");
    	iKey = aKey;
    	
    	if(aKey == null)
    	{
    		Document vDoc = UIXmlUtilities.buildDocumentFromXmlFile("W:/Demo User/xmlRegola.xml");
    		// Without the demo file the parser stays null, as with an empty reply.
    		if(vDoc != null)
    		{
    			// The file is serialised back with asXML, so both paths hand RuleEnviroment an XML
    			// string.
    			iRuleEnviroment = new RuleEnviroment(vDoc.asXML());
    			iRuleParser = new RuleParser(iFather, iRuleEnviroment);
    		}
    	}
    	
    	if(iKey != null)
    	{
    		// UISaveInfo splits aKey into the three type, parameter and code triples that are
    		// copied into the request below.
    		UISaveInfo vSaveInfo = new UISaveInfo(iKey);

    		UIXmlService vService = new UIXmlService();
    		
            vService.setTipoMessaggio("JC");
            vService.setMessaggio("FUN");
            vService.setProgramma("DOC");
            vService.setFunzione("*DOCLET");
            vService.setMetodo("");
           	vService.setTipo1(vSaveInfo.getTipo1());
           	vService.setParametro1(vSaveInfo.getParametro1());
           	vService.setCodice1(vSaveInfo.getCodice1());
           	vService.setTipo2(vSaveInfo.getTipo2());
           	vService.setParametro2(vSaveInfo.getParametro2());
           	vService.setCodice2(vSaveInfo.getCodice2());
           	vService.setTipo3(vSaveInfo.getTipo3());
           	vService.setParametro3(vSaveInfo.getParametro3());
           	vService.setCodice3(vSaveInfo.getCodice3());

    		// The request uses the current connection code and session ID from MainGuiFrame.
    		String vXml = vService.requestXML(MainGuiFrame.getCodiceConnessione(), MainGuiFrame.getSessionID(), true); 
    		if(!StringUtility.isEmpty(vXml))
    		{
    			iRuleEnviroment = new RuleEnviroment(vXml);
            	iRuleParser = new RuleParser(iFather, iRuleEnviroment);    			
    		}
    	}
    	
        try 
        {
            jbInit();
        }
        catch (Exception e) 
        {
        	LogManager.error(LogManager.LOGGER.G30, e);
        }
        
        // pack lays out the components, then setSize fixes the window at 400 by 300 whatever the
        // packed size was.
        pack();
        this.setSize(400, 300);
    }

    private void jbInit() throws Exception 
    {
    	jPanelMain.setLayout(borderLayout1);
    	jLabel1.setFont(new java.awt.Font("Dialog", 1, 12));
    	jLabel1.setMaximumSize(new Dimension(128, 20));
    	jLabel1.setMinimumSize(new Dimension(128, 20));
    	jLabel1.setPreferredSize(new Dimension(128, 20));
    	jLabel1.setHorizontalAlignment(SwingConstants.CENTER);
    	jLabel1.setText("Compilazione in corso:");
    	jPanelCenter.setLayout(verticalFlowLayout1);
        jButtonCancel.setText(LangManager.getMessage("MSG.0001"));
        jButtonCancel.addActionListener(new UIG30ValRuleDialog_jButtonCancel_actionAdapter(this));
        // OK stays hidden and disabled until compileRules ends, which enables and shows it on
        // every path.
        jButtonOK.setEnabled(false);
        jButtonOK.setVisible(false);
    	jButtonOK.setText("   OK    ");
        jButtonOK.setName("BTN_OK");
        jButtonOK.addActionListener(new UIG30ValRuleDialog_jButtonOK_actionAdapter(this));
        iMessageArea.setBorder(BorderFactory.createEtchedBorder());
        iMessageArea.setMinimumSize(new Dimension(74, 80));
        iMessageArea.setPreferredSize(new Dimension(74, 80));
        jLabel3.setMaximumSize(new Dimension(54, 40));
        jLabel3.setMinimumSize(new Dimension(54, 40));
        jLabel3.setPreferredSize(new Dimension(54, 40));
        jLabel3.setHorizontalAlignment(SwingConstants.CENTER);
        jLabel3.setText(LangManager.getMessage("LAB.0074"));
        jLabel3.setVerticalAlignment(SwingConstants.BOTTOM);
        getContentPane().add(jPanelMain, BorderLayout.CENTER);
        jPanelMain.add(jLabel1, BorderLayout.NORTH);
        jPanelCenter.add(jLabel3, null);
        jPanelCenter.add(iMessageArea, null);
        jPanelMain.add(jPanelbottom, BorderLayout.SOUTH);
        jPanelbottom.add(jButtonOK, null);
        jPanelbottom.add(jButtonCancel, null);
        jPanelMain.add(jPanelCenter, BorderLayout.CENTER);
    }
    
    
    /**
     * Parses the configuration and fills both the message area and iResult, then reveals the OK
     * button.
     */
    public void compileRules()
    {
    	// Setting modality here, before the caller shows the dialog, makes setVisible block until
    	// a button hides it.
    	this.setModal(true);

    	if(iRuleEnviroment != null && iRuleParser != null)
    	{
    		// Stored rules use <br> as the line separator. The extra trailing newline is dropped
    		// again by split, since String.split removes trailing empty strings. For example,
    		// "A<br>B" becomes "A\nB\n" and splits into "A" and "B".
    		String vRules = StringUtility.replace(iConfiguration, "<br>", "\n") + "\n";

    		String vTestRules = StringUtility.replace(vRules, "\n", "");
        	// A configuration made only of line breaks counts as valid with nothing to compile,
        	// giving "OK|" alone.
        	if(StringUtility.isEmpty(vTestRules))
        	{
        		iResult = new String[1];
        		iResult[0] = "OK|";
        	}
    		else
    		{
    			boolean use_cache = true;

    			if(use_cache) 
    			{
    				// Parse line by line, skipping lines already validated in the cache
    				String vRuleArr[] = vRules.split("[\n]");
    				
    				StringBuilder vRegolaElaborata = null;
        			boolean vCompileOk = true;
    				for(int i=0; i<vRuleArr.length; i++)
    				{
    					// The cache key includes the line index as well as the text, so the same
    					// rule on a different line is parsed again; blank lines between rules are
    					// also looked up and parsed.
    					String vCachedRuleCheck = UICacheUtility.getInstance().get("", ""+i, vRuleArr[i], UICacheUtility.TYPE.RULE);
    					if(vCachedRuleCheck == null)
    					{
    		        		iRuleParser.doParse(vRuleArr[i]);
    		            	if(iRuleParser.hasError()) 
    		                {
    		                	iMessageArea.setForeground(Color.red);
    		                	iMessageArea.setText(iRuleParser.getErrorMessage());
    		                	iResult = new String[1];
    		                	iResult[0] = iRuleParser.getErrorMessage();
    		                	vCompileOk = false;
    		                	// The first failing line stops the loop: lines after it are
    		                	// neither parsed nor cached, while earlier ones keep their cache
    		                	// entries.
    		                	break;
    		                }

    		            	// Only lines that parsed without error reach the cache.
    		            	UICacheUtility.getInstance().put("", ""+i, vRuleArr[i], iRuleParser.getRegolaElaborata(), UICacheUtility.TYPE.RULE);
    		            	
    		            	if(vRegolaElaborata == null) vRegolaElaborata = new StringBuilder();
    		                vRegolaElaborata.append(iRuleParser.getRegolaElaborata());	 
    		                vRegolaElaborata.append("\n");
    					}
    					else
    					{
					     	if(vRegolaElaborata == null) vRegolaElaborata = new StringBuilder();
			                // A cached line is appended as its stored parser output.
			                vRegolaElaborata.append(vCachedRuleCheck);
    		                vRegolaElaborata.append("\n");
    					}
    				}
	            	// The builder is non-null here. A non-empty test string means at least one
	            	// line went through the loop, and each pass creates the builder if needed.
	            	if(vCompileOk)
	            	{
	                	iMessageArea.setForeground(new Color(0, 184, 0));
	                	iMessageArea.setText(LangManager.getMessage("TIT.0057") + ":\n");
	                	iResult = new String[1];
	                	// Newlines go back to <br>, so lines parsed to "a" and "b" give
	                	// "OK|a<br>b<br>".
	                	iResult[0] = "OK|" + StringUtility.replace(vRegolaElaborata.toString(), "\n", "<br>");
	            	}
    			}
    			else
    			{
    	        	iRuleParser.doParse(vRules);
    	        	if(iRuleParser.hasError()) 
    	            {
    	            	iMessageArea.setForeground(Color.red);
    	            	iMessageArea.setText(iRuleParser.getErrorMessage());
    	            	iResult = new String[1];
    	            	iResult[0] = iRuleParser.getErrorMessage();
    	            }
    	            else
    	            {
    	            	iMessageArea.setForeground(new Color(0, 184, 0));
    	            	iMessageArea.setText(LangManager.getMessage("TIT.0057") + ":\n");
    	            	iResult = new String[1];
    	            	iResult[0] = "OK|" + StringUtility.replace(iRuleParser.getRegolaElaborata(), "\n", "<br>");
    	            }
    			}
    		}
    	}
    	else
    	{
    		// Without a parser only OK can close the dialog, and iResult keeps whatever value it
    		// already had.
    		jButtonCancel.setEnabled(false);
        	iMessageArea.setText(LangManager.getMessage("MSG.0269"));
    	}

    	jButtonOK.setEnabled(true);
    	jButtonOK.setVisible(true);
    }
    
    /**
     * Returns null if compileRules has not run yet or had no parser to run.
     */
    public String[] getResult()
    {
    	return iResult;
    }

    /**
     * Cancel and OK both only hide the dialog and leave iResult unchanged.
     */
    void jButtonCancel_actionPerformed(ActionEvent e) 
    {
    	this.setVisible(false);
    }

    void jButtonOK_actionPerformed(ActionEvent e) 
    {
    	// Hiding the dialog returns control from the blocking setVisible call in the caller once
    	// compileRules has made it modal.
    	this.setVisible(false);
    }
    
}
