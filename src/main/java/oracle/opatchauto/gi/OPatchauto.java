/*
 * Command-line entry point: it parses the arguments, then shows help, prints versions, or runs the
 * prerequisites followed by GI patching. Exit codes: 236 for no arguments, 234 when root is
 * required but missing, 1 for any Throwable, 0 otherwise; help returns without calling
 * System.exit. Patching resolves the grid home through Crs, reads ORACLE_BASE from its inventory,
 * builds a checkpoint manager for the session and hands the operation to GIPatching.
 */
package oracle.opatchauto.gi;

import java.io.File;

import oracle.opatch.OUIReplacer;
import oracle.opatchauto.gi.checkpoint.OPatchGIPatchingCheckPointManager;

public class OPatchauto {
	
	static final String ILLEGAL_ARGUMENT    = "Illegal Argument: "; 
	static final String ILLEGAL_ACCESS      = "Illegal Access: "; 
	static final String INVOCATION_EXCEPTION= "Invocation Exception: "; 

	static final int ERROR = 1;
	static final int OK = 0;
	static final int OUI_VERSION_NOTAPPLICABLE_ERROR = 19;


	public static void main (String [] args) {
		System.getProperties();

		if( args == null || args.length < 1 ) {
			GIEnv.printOPatchAutoHeader();
			System.out.println("ERROR: No command line arguments provided.");
			System.exit(236);
		}
		
		GICmdLineOpt cmdLineOptions = new GICmdLineOpt(args);  
		cmdLineOptions.parseArguments();

		int exitCode = OK;
		try { 
			GIPatchingUtil giPatchingUtil = new GIPatchingUtil();
			if (GICmdLineOpt.isHelpRequested()) {
				giPatchingUtil.displayHelp();
				return; 
			} 

			if (GICmdLineOpt.isVersionCommand())
			{
				giPatchingUtil.printVersions();
			}
			else
			{
				GIEnv.printOPatchAutoHeader();
				
				runInitialPrereqs();

				// Execute GI patching
				invokeGIPatching();
			}
		}
		catch (Throwable t)
		{
			GILogger.printStackTrace(t);
			// Before the logs are named the debug log is nowhere, so the reason goes to the screen.
			if (GILogger.getDebugLog() == null) {
				System.out.println(t.getMessage());
			}
			exitCode = ERROR;
		}
		
		System.exit(exitCode);
	}

	/**
	 * Order: applicability of the initial home list, then the root check against the first home
	 * (only when the options need root), then the home path check. A failing root probe becomes a
	 * RuntimeException, which main turns into exit 1.
	 */
	private static void runInitialPrereqs()
	{
		String firstOH = GIPatchingUtil.getFirstOH();
		String[] ohList = GIPatchingUtil.getInitialOHList();
		GIPatchingPrereq.checkApplicableForGIPatching(ohList);

		try
		{
			if (GICmdLineOpt.needsRootAccess()
				&& !OUIReplacer.isRootAccess(firstOH))
			{
				System.out.println("The user is not root. OPatchauto cannnot continue if the user is not root.");
				System.exit(234);
			}
		}
		catch (Exception e)
		{
			throw new RuntimeException("ERROR: ", e);
		}

		GIPatchingPrereq.isOHPathOK(ohList);
	}

	private static void invokeGIPatching() throws Throwable
	{
		String oracleHomePath   = GIPatchingUtil.getFirstOH();

		// Removes one trailing separator, so "/u01/grid/" becomes "/u01/grid".
		if ( (oracleHomePath != null) && oracleHomePath.endsWith(File.separator)) {
			oracleHomePath = oracleHomePath.substring(0,oracleHomePath.length()-1);
		}

		Crs crs = Crs.getInstance(oracleHomePath);
		
		String gridHome 	= crs.getGridHome();

		String baseLoc = crs.getGridHomeInventory().getOUIOracleHomeInfo().getPropertyValue("ORACLE_BASE");

		OPatchGIPatchingCheckPointManager checkPointMgr = new OPatchGIPatchingCheckPointManager(gridHome, baseLoc, GICmdLineOpt.getSession());

		GIPatching.GIPatchingOperation opt = null;
		
		// A session other than apply or rollback leaves opt null, and it is passed on unchanged.
		if (GICmdLineOpt.getSession().equals("apply")) {
			opt = GIPatching.GIPatchingOperation.APPLY;
		}
		else if (GICmdLineOpt.getSession().equals("rollback")) {
			opt = GIPatching.GIPatchingOperation.ROLLBACK;
		}

		GIPatching giPatching = new GIPatching(gridHome, opt,checkPointMgr);
		giPatching.process();
	}

}
