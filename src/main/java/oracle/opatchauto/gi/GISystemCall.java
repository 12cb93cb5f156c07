/*
 * Runs external commands for GI patching and reports each outcome as an ExecReturn that holds the
 * command, the captured stdout and stderr text, the exit code and an ok flag. The runtimeExec
 * overloads all funnel into the five-argument form. That form publishes ORACLE_HOME, PATH and the
 * caller's pairs through OUIReplacer, builds an explicit envp only when that environment cannot be
 * read back, and hands systemCommand[0] to Runtime.exec. process builds an argument list for
 * ProcessBuilder and wraps it in su when a user is given, using an su path cached in a static
 * field by checkSuCommand. The status helpers build service-control commands and judge the text
 * they print.
 */
package oracle.opatchauto.gi;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;

import oracle.opatch.OPatchACL;
import oracle.opatch.OPatchEnv;
import oracle.opatch.OUIReplacer;
import oracle.sysman.oii.oiix.OiixFileOps;

public class GISystemCall {
	static Thread mainThread  = Thread.currentThread();

	/**
	 * Starts out as a success, with empty messages and return code 0, until the setters record
	 * what really happened.
	 */
	public static class ExecReturn {
		String [] systemCommand;
		String    errorMessage;
		String    normalMessage;
		int           retCode;
		boolean           ok;

		public ExecReturn(String [] cmd) {
			systemCommand = cmd;
			errorMessage  = "";
			normalMessage = "";
			retCode       =  0;
			ok            = true;
		}

		/**
		 * Each part is followed by a newline, so {"ls","-l"} gives "ls\n-l\n". A null array gives
		 * a fixed text instead of throwing.
		 */
		public String getCommand() {
			if (systemCommand != null)
			{
				StringBuffer cmd = new StringBuffer();
				for (int i = 0; i < systemCommand.length; i++)
				{
					cmd.append(systemCommand[i]);
					cmd.append("\n");
				}
				return cmd.toString();
			}
			return "Command not intialized";
		}

		public String getErrorMessage() {
			return errorMessage;
		}

		public String getNormalMessage() {
			return normalMessage;
		}

		public int getReturnCode() {
			return retCode;
		}

		public boolean isOK() {
			return ok;
		}

		 // this set should be protected and only available from this package.
		protected void setErrorMessage(String msg) {
			errorMessage = msg;
		}

		protected void setNormalMessage(String msg) {
			normalMessage = msg;
		}


		/**
		 * Keeps ok in step with the code: only 0 counts as success, so -1 (set for exceptions
		 * below) or any nonzero exit marks a failure.
		 */
		protected void setReturnCode (int c) {
			retCode = c;
			if (retCode == 0)
				ok = true;
			else
				ok = false;
		}

		/**
		 * One-line form for logs: each non-null command part is quoted and comma separated,
		 * followed by both messages, the code and the ok flag.
		 */
		public String toString() {
			StringBuffer buff  = new StringBuffer("[GISystemCall.ExecReturn: ");
			buff.append("systemCommand= (");
			if (systemCommand == null) {
				buff.append("null");
			} else {
				for (int i = 0; i < systemCommand.length; i++) {
					String cmd = systemCommand[i];
					if (cmd != null) {
						buff.append("\"");
						buff.append(cmd);
						buff.append("\"");
						if (i != (systemCommand.length -1)) {
							buff.append(", ");
						}
					}
				}
				buff.append(")");
			}

			buff.append(", errMsg= ");
			buff.append(errorMessage);

			buff.append(", normalMsg= ");
			buff.append(normalMessage);

			buff.append(", return code= ");
			buff.append(retCode);

			buff.append(", exec. ok= ");
			buff.append(ok);
			buff.append("]");

			return buff.toString();

		}

	}


	/**
	 * Wraps the string as a one-element command with no run directory, no extra environment and no
	 * input. Runtime.exec later splits that string on whitespace.
	 */
	public static ExecReturn runtimeExec(String systemCommand) {

		String [] systemCommands = { systemCommand };

		String runDir = null;

		return runtimeExec(systemCommands, runDir);

	}

	// run the command in "runDir direcotry"
	public static ExecReturn runtimeExec(String [] systemCommand, String  runDir) {

		String[] envp = null;

		return runtimeExec(systemCommand, envp, runDir);

	}

	// run the command in "runDir direcotry"
	public static ExecReturn runtimeExec(String [] systemCommand, String [] envp, String runDir) {
		return runtimeExec(systemCommand, envp, runDir, null, false);
	}


	/**
	 * Sets up the environment, starts only systemCommand[0], drains its output, optionally feeds
	 * inputString to it, then waits. It never throws: start or wait failures are folded into the
	 * returned ExecReturn.
	 */
	public static ExecReturn runtimeExec(String [] systemCommand, String [] envp, String runDir, String inputString, boolean coroutineLogging) {
		ExecReturn ret = null;
		StringBuffer buff = new StringBuffer();

		boolean passEnvp = true;

		Properties opatchProperty = OPatchEnv.getOPatchProperties();
		String ohValue;
		try {
			ohValue = OPatchEnv.getOracleHome();
		} catch (Exception e) {
			GILogger.printStackTrace(e);
			ohValue = "";
		}
		// If the property is missing, pathValue is null, so the PATH entry below becomes the text
		// "PATH=null", while the setEnv call for PATH further down is skipped.
		String pathValue = opatchProperty.getProperty("OPatch.PATH");

		// ORACLE_HOME and PATH entries for the command's environment
		String [] specialEnvp = new String [2];
		buff = new StringBuffer("ORACLE_HOME");
		buff.append("=");
		buff.append(ohValue);
		specialEnvp[0] = buff.toString();

		buff = new StringBuffer("PATH");
		buff.append("=");
		buff.append(pathValue);
		specialEnvp[1] = buff.toString();


		// This happens before any environment change. A null command runs nothing and reports
		// success with code 0 and a placeholder command text.
		if (systemCommand == null) {
			String [] tmp = {"Null Command given by caller", };
			ret = new ExecReturn(tmp);
			ret.setErrorMessage("");
			ret.setNormalMessage("");
			ret.setReturnCode(0);
			return ret;
		}

		ret = new ExecReturn(systemCommand);

		if ((ohValue != null) && !ohValue.equals("")) {
			OUIReplacer.setEnv("ORACLE_HOME", ohValue);
		}
		if ((pathValue != null) && !pathValue.equals("")) {
			OUIReplacer.setEnv("PATH", pathValue);
		}

		// Each entry must contain '='; without one, indexOf returns -1 and substring throws. Every
		// pair is also handed to OUIReplacer.setEnv, after ORACLE_HOME and PATH, so the caller's
		// values win.
		if (envp != null) {
			for (int eIter = 0; eIter < envp.length; eIter++) {
				String src = envp[eIter];
				int index = src.indexOf("=");
				int len = src.length();
				String key = src.substring(0, index);
				String value = src.substring(index+1, len);

				buff = new StringBuffer("Setting env with key=\"");
				buff.append(key);
				buff.append(", value=\"");
				buff.append(value);
				buff.append("\"");
				GILogger.debug(buff);

				OUIReplacer.setEnv(key, value);
			}
		}

		String opatchTestOUIEnvApi = "TRUE";
		// if the OUI environment API works, the environment need not be passed explicitly
		OUIReplacer.setEnv("OPATCH_TEST_ENV_API", opatchTestOUIEnvApi);
		String opatchTestOUIEnvApiRead = OUIReplacer.getEnv("OPATCH_TEST_ENV_API");

		// Explicit passing is turned off only when the read-back is exactly "TRUE"; a null or
		// different value keeps passEnvp true.
		if (opatchTestOUIEnvApi.equals(opatchTestOUIEnvApiRead)) {
			passEnvp = false;
		}

		// Builds a full environment in this order: the GIEnv properties, then the ORACLE_HOME and
		// PATH entries, then the caller's envp, whose values win. The array is sized as the sum of
		// the three counts.
		if (passEnvp) {
			Properties p = GIEnv.getEnvInfo();
			Enumeration e;

			if (p != null) {
				e = p.propertyNames();
				int arrayCount = 0;
				int count  = 0;
				String [] newEnvp = null;
				if (envp != null)
					arrayCount = envp.length;
				if (specialEnvp != null)
					arrayCount += specialEnvp.length;

				// Example: three properties, the two special entries and a caller envp of one pair
				// give an array of six.
				arrayCount += p.size();

				newEnvp = new String[arrayCount];

				while (e.hasMoreElements()) {
					String key = "";
					try {
						// Keys that are not Strings are skipped, so they produce no entry.
						key = (String)e.nextElement();
					} catch (Exception excep) {
						continue;
					}
					String value = "";

					// Keys are compared after trimming. The stored ORACLE_HOME and PATH properties
					// are replaced by the resolved values unless those are null or empty.
					if (key.trim().equals("ORACLE_HOME") &&
						(ohValue != null) &&
						!ohValue.equals("")) {
						value = ohValue;
					} else if (key.trim().equals("PATH") &&
					(pathValue != null) &&
					!pathValue.equals("")) {
						value = pathValue;
				} else {
				value = p.getProperty(key);
}

if (value == null) {
value = "";
}
StringBuffer input = new StringBuffer(key);
input.append("=");
input.append(value);
newEnvp[count++] = input.toString();
}

if (specialEnvp != null)
{
for (int i=0; i < specialEnvp.length; i++)
newEnvp[count++] = specialEnvp[i];
}
if (envp != null)
{
for (int i=0; i < envp.length; i++)
newEnvp[count++] = envp[i];
}
				envp = newEnvp;

			} else {
				// With no GIEnv properties, envp stays the caller's own array. A null envp makes
				// Runtime.exec inherit this process's environment.
				passEnvp = true;
			}
		}

		Runtime runTime = Runtime.getRuntime();
		int retValue = -1;
		try {

			Process process = null;
			//Support for coroutines when GISystemCall API is used for creating child processes
			if (coroutineLogging) {
				OPatchACL.invokeOLogger(new GISystemCall(), "closeDiskLogFile", null);
			}
			// Only the first element runs, as one string that Runtime.exec splits on whitespace.
			// Any later elements appear only in the ExecReturn text.
			if (runDir != null) {
				File tmpF = new File(runDir);
				if (passEnvp)
					process = runTime.exec (systemCommand[0], envp, tmpF);
				else
					process = runTime.exec (systemCommand[0], null, tmpF);
			} else {
				if (passEnvp)
				{
				process = runTime.exec (systemCommand[0],envp);
				}
				else
				{
				process = runTime.exec (systemCommand[0]);
				}
			}
			InputStreamReader errorStream = new InputStreamReader(process.getErrorStream());
			InputStreamReader inputStream = new InputStreamReader(process.getInputStream());

			ReaderThread rerror	= new ReaderThread(errorStream, "ErrorStream");
			ReaderThread rinput	= new ReaderThread(inputStream, "InputStream");

			// Both pipes are drained on their own threads before waiting, so a child that fills
			// one pipe buffer cannot stall while this thread sits in waitFor.
			rinput.start();
			rerror.start();

			if (inputString != null) {
				PrintWriter pw = new PrintWriter(process.getOutputStream());

				pw.print(inputString);
				// Closing gives the child the end of its input.
				pw.close();
			}


			retValue = process.waitFor();

			// Joining after waitFor lets outputString hold everything the readers saw. If the join
			// is interrupted, the messages stay empty, but the exit code is still recorded.
			try
			{
				rerror.join();
				rinput.join();

				ret.setNormalMessage(rinput.outputString);
				ret.setErrorMessage(rerror.outputString);

			}
			catch (InterruptedException ie) {

			}

			ret.setReturnCode(retValue);

			} catch (Throwable t) {

			ret.setErrorMessage(t.getMessage());
			ret.setNormalMessage(t.getMessage());
			ret.setReturnCode(-1);


		}

		return ret;
	}

	/**
	 * Null until checkSuCommand finds su; once set, it is reused for every later call.
	 */
	private static String suCommandPath = null;

	/**
	 * Checks BIN_PATH, then USR_BIN_PATH. Failing both, it runs "which su" and, on success, stores
	 * the bare name "su" so the lookup happens when the process starts. On failure it throws and
	 * leaves the cache null, so the next call searches again.
	 */
	public static void checkSuCommand() {
		if(suCommandPath != null)
			return;

		if(new File(GIStringResource.BIN_PATH + File.separator + "su").exists()) {
			suCommandPath = GIStringResource.BIN_PATH + File.separator + "su";
		} else if(new File(GIStringResource.USR_BIN_PATH + File.separator + "su").exists()) {
			suCommandPath = GIStringResource.USR_BIN_PATH + File.separator + "su";
		} else {
			ExecReturn ret = GISystemCall.runtimeExec("which su");
			if (!ret.isOK()) {
				RuntimeException re = new RuntimeException("'su' command could not be found in system path environment, command execution will be failed.");
				throw re;
			}

			suCommandPath = "su";
		}
	}

	public static ExecReturn process(String command) {
		return process(command, null);
	}

	/**
	 * ORACLE_HOME and PATH reach the child only through OUIReplacer; ProcessBuilder starts with
	 * its default environment, and no input is written to the child.
	 */
	public static ExecReturn process(String command, String username) {
		ExecReturn ret = null;
		StringBuffer buff = new StringBuffer();

		Properties opatchProperty = OPatchEnv.getOPatchProperties();
		String ohValue;
		try {
			ohValue = OPatchEnv.getOracleHome();
		} catch (Exception e) {
			GILogger.printStackTrace(e);
			ohValue = "";
		}
		String pathValue = opatchProperty.getProperty("OPatch.PATH");

		// ORACLE_HOME and PATH entries for the command's environment
		String [] specialEnvp = new String [2];
		buff = new StringBuffer("ORACLE_HOME");
		buff.append("=");
		buff.append(ohValue);
		specialEnvp[0] = buff.toString();

		buff = new StringBuffer("PATH");
		buff.append("=");
		buff.append(pathValue);
		specialEnvp[1] = buff.toString();

		if ((ohValue != null) && !ohValue.equals(""))
			OUIReplacer.setEnv("ORACLE_HOME", ohValue);
		if ((pathValue != null) && !pathValue.equals(""))
			OUIReplacer.setEnv("PATH", pathValue);

		// su is looked for only when the command runs as another user; this runs before the
		// null-command check, so a missing su throws here then.
		if (username != null && suCommandPath == null) {
			checkSuCommand();
		}

		if (command == null) {
			String [] tmp = {"Null Command given by caller", };
			ret = new ExecReturn(tmp);
			ret.setErrorMessage("");
			ret.setNormalMessage("");
			ret.setReturnCode(0);
			return ret;
		}

		List<String> cmds = new ArrayList<String>();
		String osname = GIEnv.getOsName();
		// With a user, the whole command is one argument after -c, for su's shell to parse.
		// Example: user oracle on Linux gives [su, oracle, -m, -c, cmd], on HP-UX [su, oracle, +m,
		// -c, cmd], on SunOS [su, oracle, -c, cmd].
		if (username != null) {
			cmds.add(suCommandPath);
			cmds.add(username);
			if(!osname.equalsIgnoreCase("SunOS") && !osname.equalsIgnoreCase("HP-UX")) {
				// su <Oracle User> -m -c "command"
				cmds.add("-m");
			} else if (osname.equalsIgnoreCase("HP-UX")) {
				// su <Oracle User> +m -c "command"
				cmds.add("+m");
			}
			cmds.add("-c");
			cmds.add(command);
		} else {
			// Without a user, the command is split on whitespace with no quote handling, so "echo
			// 'a b'" becomes echo, 'a and b'.
			cmds.addAll(Arrays.asList(command.split("\\s+")));
		}

		ret = new ExecReturn(cmds.toArray(new String[cmds.size()]));

		ProcessBuilder pb = new ProcessBuilder(cmds);

		int retValue = -1;
		try {

			Process process = pb.start();

			InputStreamReader errorStream = new InputStreamReader(process.getErrorStream());
			InputStreamReader inputStream = new InputStreamReader(process.getInputStream());

			ReaderThread rerror	= new ReaderThread(errorStream, "ErrorStream");
			ReaderThread rinput	= new ReaderThread(inputStream, "InputStream");

			rinput.start();
			rerror.start();

			retValue = process.waitFor();

			try
			{
				rerror.join();
				rinput.join();

				ret.setNormalMessage(rinput.outputString);
				ret.setErrorMessage(rerror.outputString);

			}
			catch (InterruptedException ie) {

			}

			ret.setReturnCode(retValue);

			} catch (Throwable t) {

			ret.setErrorMessage(t.getMessage());
			ret.setNormalMessage(t.getMessage());
			ret.setReturnCode(-1);


		}
		return ret;
	}




	/**
	 * Returns false and does nothing when the file already exists. Otherwise it creates missing
	 * parent directories and then the file, and returns true. Any failure, including the mkdirs
	 * one, ends up in the catch below and is rethrown with the "failed to create file" text.
	 */
	public static boolean createNewFile(String filePath) throws RuntimeException {


		File newFile = new File(filePath);
		String parentDirName = newFile.getParent();
		File parentFile = new File(parentDirName);

		if (!newFile.exists()) {
			try {
				if (!parentFile.exists()) {
				boolean ok = parentFile.mkdirs();
				if (!ok) {
					StringBuffer buff = new StringBuffer("GISystemCall::createNewFile(String) cannot mkdirs on ");
					buff.append(parentFile.getPath());
					GILogger.debug(buff);
					throw new RuntimeException(buff.toString());
				}
				}

				newFile.createNewFile();
				return true;

			} catch (Exception e) {
				StringBuffer buff = new StringBuffer("GISystemCall::createNewFile(String) failed to create file  ");
				buff.append(filePath);
				GILogger.debug(buff);
				throw new RuntimeException(buff.toString());
			}

		}

		return false;
	}

	/**
	 * Removes any earlier status file, then runs the home status command with -o home, -s status
	 * file, and -n node when one is given, with ORACLE_HOME set for the child. The home counts as
	 * up when the exit code is 0 and stdout has any text at all.
	 */
	public static boolean isDatabaseUp(String oracleHomePath, String nodeName) {
		boolean isUp = false;
		String stfile = oracleHomePath + File.separator + GIStringResource.HOME_STATUS_FILE;
		File statf = new File(stfile);
		if (statf.exists()) {
			statf.delete();
		}

		String srvctlCmd = oracleHomePath  + File.separator + GIStringResource.HOME_STATUS_COMMAND;

		if (nodeName != null && !nodeName.equals(""))
		srvctlCmd += (" -o " + oracleHomePath + " -s " + stfile + " -n " + nodeName);
		else
		srvctlCmd += (" -o " + oracleHomePath + " -s " + stfile);

		String [] cmds = { srvctlCmd };

		String[] env = { "ORACLE_HOME=" + oracleHomePath };

		ExecReturn rt = GISystemCall.runtimeExec(cmds, env, null, null, false);

		if (rt.isOK() && !rt.getNormalMessage().equals("")) {
			isUp = true; // this does not check if the status is open or closed.
		}

		return isUp;
	}

	/**
	 * ORACLE_HOME=home is put before the command as a shell assignment, and the line is formatted
	 * by formatBashCommand and run as user. The database counts as up only if the exit code is 0
	 * and "is running" appears after position 0. On failure, stderr is logged, or stdout when
	 * stderr is empty.
	 */
	public static boolean isDBUpOnSIHA(String oracleHome, String dbname, String user) {
		boolean up = false;
		StringBuffer command = new StringBuffer("");
		command.append("ORACLE_HOME=").append(oracleHome).append(" ");
		command.append(oracleHome).append(File.separator).append(GIStringResource.DATABASE_STATUS_COMMAND);
		command.append(" -db ").append(dbname);

		ExecReturn rt = GISystemCall.process(GIPatchingHelper.formatBashCommand(command.toString()), user);
		if (rt.isOK()) {
			int index = rt.getNormalMessage().indexOf("is running");
			if (index > 0) {
				up = true;
			}
		} else {
			if (null != rt.getErrorMessage() && rt.getErrorMessage().length() != 0) {
				GILogger.debug("ERROR : " + rt.getErrorMessage());
			} else {
				GILogger.debug("ERROR : " + rt.getNormalMessage());
			}
		}
		return up;
	}

	/**
	 * Same check as isDBUpOnSIHA, but the node name must also appear in stdout after position 0.
	 */
	public static boolean isRaconeDBUp(String oracleHome, String dbname, String nodename, String user) {
		boolean up = false;
		StringBuffer command = new StringBuffer("");
		command.append("ORACLE_HOME=").append(oracleHome).append(" ");
		command.append(oracleHome).append(File.separator).append(GIStringResource.DATABASE_STATUS_COMMAND);
		command.append(" -db ").append(dbname);
		
		ExecReturn rt = GISystemCall.process(GIPatchingHelper.formatBashCommand(command.toString()), user);
		if (rt.isOK()) {
			int index = rt.getNormalMessage().indexOf("is running");
			int indexnode = rt.getNormalMessage().indexOf(nodename);
			if (index > 0 && indexnode > 0) {
				up = true;
			}
		} else {
			if (null != rt.getErrorMessage() && rt.getErrorMessage().length() != 0) {
				GILogger.debug("ERROR : " + rt.getErrorMessage());
			} else {
				GILogger.debug("ERROR : " + rt.getNormalMessage());
			}
		}
		return up;
	}

	/**
	 * The reverse test: the instance counts as up when the exit code is 0 and "not running"
	 * appears nowhere in stdout.
	 */
	public static boolean isDBInstanceUp(String oracleHome, String dbname, String nodename, String user) {
		boolean up = false;
		StringBuffer command = new StringBuffer("");
		command.append("ORACLE_HOME=").append(oracleHome).append(" ");
		command.append(oracleHome).append(File.separator).append(GIStringResource.INSTANCE_STATUS_COMMAND);
		command.append(" -db ").append(dbname);
		command.append(" -node ").append(nodename);

		ExecReturn rt = GISystemCall.process(GIPatchingHelper.formatBashCommand(command.toString()), user);
		if (rt.isOK()) {
			int index = rt.getNormalMessage().indexOf("not running");
			if (index < 0) {
				up = true;
			}
		} else {
			if (null != rt.getErrorMessage() && rt.getErrorMessage().length() != 0) {
				GILogger.debug("ERROR : " + rt.getErrorMessage());
			} else {
				GILogger.debug("ERROR : " + rt.getNormalMessage());
			}
		}
		return up;
	}

	/**
	 * Writes a static field of ReaderThread, shared by every reader thread.
	 */
	public static void setOPatchLogOutput(boolean value)
	{
		ReaderThread.printOnLog = value;
	}

	public static void setConsoleOutput(boolean value)
	{
		ReaderThread.printConsole = value;
	}

	/**
	 * Returns true without any change on Windows. Only a failed chown of the top path returns
	 * false; failures below it, and a directory that cannot be listed, are ignored.
	 */
	public static boolean chownRecurse(String dir, String owner, String group) { // on unix  only
	if (OPatchEnv.isWindows())
	{
		return true;
	}

	File top = new File(dir);
	try {
	OiixFileOps.chown(dir, owner, group);
	} catch (IOException e) {
	return false;
	}

	// A plain file ends the walk. Each directory entry, file or subdirectory, gets its own
	// recursive call.
	if (top.isFile()) return true;

	File[] subFiles = top.listFiles();
	// null for a directory that cannot be read, a named pipe or a broken link
	if (subFiles == null) return true;
	for (int i=0; i < subFiles.length; i++)
	{
	chownRecurse(subFiles[i].getAbsolutePath(),owner,group);
	}

	return true;

}

}
