package com.welredex.ultralitej.pgmsutility;

import com.welredex.ultralitej16.ULjException;
import com.welredex.ultralitej16.support.ULjuParameters;
import com.welredex.ultralitej16.support.UtException;
import com.welredex.ultralitej16.support.UtMsgs;

import java.io.File;
import java.io.IOException;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.SAXException;

/**
 * ULjLoad reads an XML file and loads its contents into an UltraLiteJ database.
 * 
 */
public class ULjLoad {

	/**
	 * 
	 * @param args command line parameters
	 * @throws IOException if the XML file cannot be read
	 */
	public static void main(String args[])
	throws IOException
	{

		UtMsgs.correctSTDIOStreamEncoding();

		try
		{
            //--------------------------------------------
            // Process arguments, check values
            //--------------------------------------------
            ULjuParameters parms = new ULjuParameters(args); // parse parameters
            if ( parms.isSwitchDefined("q")<0 )
            	System.out.println(UtMsgs.getText("USAGE_ULJLOAD")); 

            if ( parms.isSwitchDefined("?")>= 0 )
            {
            	getUsageText(); // explains commands
                return;
            }  
            boolean overwrite = parms.isSwitchDefined("y")>-1;
            boolean append = parms.isSwitchDefined("a")>-1;
                                        
            parms.isSwitchDefined("d");
            if ( parms.isSwitchDefined("f")>-1 )
            	parms.getSwitchValue("f");
            if ( parms.isSwitchDefined("z")>-1 )
            	parms.getSwitchValue("z");
            
         	parms.isSwitchDefined("i");
            parms.isSwitchDefined("n");			
			parms.isSwitchDefined("v");

            String strTargetDBName = parms.getRequiredValue("c");
            if ( parms.isSwitchDefined("p")>= 0 )
            	parms.getRequiredValue("p");

            String strSrcFilename = null;
            strSrcFilename = parms.getNextBareValue();
            if ( strSrcFilename == null ) {
            	UtException.throwException(-13);
            }
            //check XML file exists
           	File xmlFile = new File(strSrcFilename);
            if ( !xmlFile.exists() ) {
            	UtException.throwException(-12, strSrcFilename);
            }
            File targetFile = null;

		  	if(overwrite || append) {
		  //don't check if file exists since we want to overwrite (or add to) it
		  	}
		  	else {
		  		//check if target file exists
		  		targetFile = new File(strTargetDBName);
		  		if ( targetFile.exists() ) {
		  			UtException.throwException(-10, strTargetDBName);
		  		}
		  	}

	        XMLParser xparser = new XMLParser(parms);
	        xparser.createDatabase(strTargetDBName);

        
	        SAXParserFactory spf = SAXParserFactory.newInstance();
	        // do not resolve external entities from the input file
	        spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
	        spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);

		      SAXParser sxp = spf.newSAXParser();
		      sxp.parse( xmlFile, xparser );
		}
		catch (UtException utex)
		 {
			 System.out.println( utex.getMessage() );
		 }
		catch (ParserConfigurationException e) 
		{
			System.out.println( e.getMessage() );
		}
		catch (SAXException e)
		{
			 System.out.println( e.getMessage() );
		}
		catch ( ULjException e)
		{
			 System.out.println( e.getMessage() );
		}
		

	}

    /**
     * Prints the command line switches to the console window.
     * 
     * @throws UtException if a usage message cannot be retrieved
     */
    public static void getUsageText()
	throws UtException
	{
    	String strMsg = UtMsgs.getText("USAGE_LOADCLI");
    	System.out.println(strMsg + "\n");
        System.out.println(UtMsgs.getText("USAGE_OPTHEAD"));
        System.out.println(UtMsgs.getText("USAGE_ARG_A"));
        System.out.println(UtMsgs.getText("USAGE_ARG_C"));
        System.out.println(UtMsgs.getText("USAGE_ARG_D"));
      	System.out.println(UtMsgs.getText("USAGE_ARG_EK"));
      	System.out.println(UtMsgs.getText("USAGE_ARG_F_LOAD"));
      	System.out.println(UtMsgs.getText("USAGE_ARG_I"));
      	System.out.println(UtMsgs.getText("USAGE_ARG_N"));
        System.out.println(UtMsgs.getText("USAGE_ARG_P"));
        System.out.println(UtMsgs.getText("USAGE_ARG_Q"));
        System.out.println(UtMsgs.getText("USAGE_ARG_V"));
        System.out.println(UtMsgs.getText("USAGE_ARG_Y"));
        System.out.println(UtMsgs.getText("USAGE_ARG_Z"));
	}
}
