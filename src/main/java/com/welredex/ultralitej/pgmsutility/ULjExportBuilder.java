package com.welredex.ultralitej.pgmsutility;

import com.welredex.ultralitej16.implementation.ExportBuilder;

/**  
 * Command-line entry point that runs the ExportBuilder with the given arguments.
 */
public class ULjExportBuilder {
	/**
	 * 
	 * @param argv arguments passed
	 * @return 0 for success or 1 for failure
	 */
    public static int export (String[] argv) {
    	int ret = 0;
    	try{
    		ExportBuilder exporter = new ExportBuilder();
    		exporter.build(argv);
    	} catch (Exception t) {
    		System.out.println(t.toString());
    		ret = 1;
    	}
    	return(ret);
    }
    /**
     * 
     * @param argv a string array of arguments that instructs the ExportBuilder what to do.
     */
    public static void main(String[] argv) {
    	int ret = export(argv);  		
    	System.exit(ret);
    }


}
