/*
 * Runs one GI patching session in its own JVM. Unless "-generateSteps" appears among the
 * arguments, it reads this node's saved session XML with JAXB and sets up the environment from the
 * grid home. It then either resumes from the checkpoint file or generates and processes fresh
 * patching steps. The static exitCode is written by each path and by each catch block. The finally
 * block reads exitCode to decide whether to remove the checkpoint directory and the session XML,
 * and always ends the process with it.
 */
package oracle.opatchauto.gi;

import java.io.File;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Map;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.Unmarshaller;

import oracle.opatch.ExitOPatchException;
import oracle.opatch.OPatchEnv;
import oracle.opatchauto.gi.checkpoint.OPatchGIPatchingCheckPointManager;

class OPatchautoExecution {

  /**
   * Shared by try, catch and finally. Each catch sets 2, and finally passes the final value to
   * System.exit, so it is the process exit status.
   */
  static int exitCode = 0;

  /**
   * Launches patching for GI, either resuming a prior session or running the
   * session described in the saved GI session info file.
   * 
   * @param args "resume" as first argument resumes a prior session
   */
  public static void main(String[] args) throws Exception {
    OPatchGIPatchingCheckPointManager checkPointMgrMain = null;
    boolean resume = false;
    GIPatchingSessionInfo giSessionInfo = null;
    // args[0] is read before the try block, so at least one argument is required; an empty array
    // throws here.
    if ("resume".equals(args[0]))
      resume = true;

    try {

      // With "-generateSteps" anywhere in args the whole body is skipped. finally then sees a null
      // checkpoint manager, so it only closes the logs and exits with 0.
      if (!Arrays.asList(args).contains("-generateSteps")) {

        String oracleHome = System.getProperty("OPatchauto.GI_INFO_LOC");
        // A missing OPatchauto.HOSTNAME property makes toLowerCase throw, which the generic catch
        // turns into exit code 2. For host "NODE1" the file is
        // <GI_INFO_LOC>/cfgtoollogs/opatchauto/giSessionInfo_node1.xml.
        String nodeName = System.getProperty("OPatchauto.HOSTNAME").toLowerCase();
        File giSessionInfoXML =
            new File(oracleHome + File.separator + "cfgtoollogs" + File.separator + "opatchauto" +
                File.separator + "giSessionInfo_" + nodeName + ".xml");

        // File.length() is 0 both for an empty file and for one that does not exist. System.exit
        // never returns, so finally does not run here; deleteOnExit removes the file during
        // shutdown.
        if (giSessionInfoXML.length() == 0) {
          GILogger
              .console("\nOPatchauto resume could not proceed since there is no enough data about the prior failed session. Please fix the reported issues, if any, and retry your apply or rollback session.");
          giSessionInfoXML.deleteOnExit();
          exitCode = 0;
          System.exit(exitCode);
        }

        JAXBContext jaxbContext = JAXBContext.newInstance(GIPatchingSessionInfo.class);
        Unmarshaller jaxbUnmarshaller = jaxbContext.createUnmarshaller();
        giSessionInfo = (GIPatchingSessionInfo) jaxbUnmarshaller.unmarshal(giSessionInfoXML);
        if (giSessionInfo.INVPTR_GIVEN) {
          // The pointer given with -invPtrLoc is the one that OPatchEnv answers with.
          System.setProperty("OPatch.INVPTR_LOC", giSessionInfo.INVPTRLOC);
        }
        GIPatchingSessionInfo.executionSession=true;
        GIPatchingUtil.setupEnvironment(giSessionInfo.GRID_HOME);

        if (resume) {
          // Resuming takes the central inventory path from the inventory pointer and hands the
          // locks directory to root. It deletes writer.lock as root before the log files are
          // opened.
          String invPtrLoc = OPatchEnv.getInvPtrLoc();
          String ctrInvLoc = OPatchEnv.getCentralInvLoc(invPtrLoc);
          GIPatchingHelper.chownRunAsRoot(ctrInvLoc, ctrInvLoc + File.separator + "locks");
          String invLocCommand = "rm -rf " + ctrInvLoc + File.separator + "locks" + File.separator + "writer.lock";
          GISystemCall.process(invLocCommand, "root");
          GILogger.instantiateLogFiles(giSessionInfo.GRID_HOME, giSessionInfo.PATCH_LOCN);

          giSessionInfo.setLogFileNames();
          OPatchGIPatchingCheckPointManager checkPointMgr =
              new OPatchGIPatchingCheckPointManager(giSessionInfo.GRID_HOME, giSessionInfo.BASE_LOC, "resume");

          checkPointMgrMain = checkPointMgr;
          String checkPointFile = checkPointMgrMain.getCheckPointSessionFile();
          // A missing checkpoint file still leaves exitCode at 0 with a manager set. The finally
          // block therefore deletes the checkpoint directory and the session XML.
          if (!(new File(checkPointFile)).exists()) {
            GILogger
                .console("\nOPatchauto resume could not proceed since there is no enough data about the prior failed session. Please fix the reported issues, if any, and retry your apply or rollback session.");
          } else {
            checkPointMgr.resumeFromReboot(giSessionInfo);
            GILogger.console("\nOPatchauto was able to resume from the previous patching session and complete successfully.");
          }
          exitCode = 0;
        } else {
          // A fresh run reopens the logs, rebuilds patch data and configuration, and validates
          // them. It names the checkpoint session after the operation, generates the steps and
          // only then processes them.
          GILogger.reinstantiateLogFiles(giSessionInfo);

          giSessionInfo.initializePatchData();

          giSessionInfo.reinitializeConfiguration();

          StringBuilder message = new StringBuilder();

          GISessionValidator.validatePatchData(giSessionInfo, message);
          OPatchGIPatchingCheckPointManager checkPointMgr =
              new OPatchGIPatchingCheckPointManager(giSessionInfo.GRID_HOME, giSessionInfo.BASE_LOC,
                  giSessionInfo.op.toString());

          checkPointMgrMain = checkPointMgr;

          GIPatching giPatching = new GIPatching(giSessionInfo, checkPointMgr);
          giPatching.generatePatchingSteps();

          exitCode = giPatching.processPatchingSteps();

        }
        // Reached only when neither branch threw, so the skipped-database warning never follows a
        // failure message.
        handlePatchingError(giSessionInfo);
      }

    } catch (PatchCollectionException e) {
      GILogger.printStackTrace(e);
      GILogger.console("Patch Collection failed: " + e.getMessage());
      exitCode = 2;
    } catch (ConfigCollectionException e) {
      GILogger.printStackTrace(e);
      GILogger.console("System Configuration Collection failed: " +
          e.getMessage());
      exitCode = 2;
    } catch (CommandFailureException e) {
      System.out.println("Command failure exception");
      GILogger.printStackTrace(e);
      exitCode = 2;
    } catch (ExitOPatchException e) {
      System.out.println("ExitOPatch Exception");
      e.printStackTrace();
      exitCode = 2;
    } catch (Exception e) {
      if (resume)
        e.printStackTrace();
      e.printStackTrace();
      GILogger.printStackTrace(e);
      GILogger.console("Opatchauto Session failed: " + e.getMessage());
      exitCode = 2;
    } finally {
      try {
        // Cleanup runs only when a checkpoint manager was created and the code is 0 or 8. After a
        // failure (2) the checkpoint directory and session XML stay for a later resume, which
        // reads both. giSessionInfo is non-null whenever checkPointMgrMain is set.
        if (checkPointMgrMain != null && (exitCode == 0 || exitCode == 8)) {
          String nodeName = System.getProperty("OPatchauto.HOSTNAME").toLowerCase();

          String opatchautoChkPntDir = giSessionInfo.BASE_LOC + File.separator + "opatchauto_" + nodeName;

          GISystemCall.process("rm -rf " + opatchautoChkPntDir, "root");

          String oracleHome = System.getProperty("OPatchauto.GI_INFO_LOC");

          File giSessionInfoXML =
              new File(oracleHome + File.separator + "cfgtoollogs" + File.separator + "opatchauto" +
                  File.separator + "giSessionInfo_" + nodeName + ".xml");
          // Deletion is deferred to JVM shutdown, which the System.exit below triggers.
          giSessionInfoXML.deleteOnExit();
        }
        GILogger.closeLogFiles();
      } catch (Exception e) {
        e.printStackTrace();
        GILogger.printStackTrace(e);
        System.out.println("Unable to close log files.");
      }
      // Exiting from finally ends the JVM on every path through the try, including one where a
      // catch block itself throws.
      System.exit(exitCode);
    }
  }


  /**
   * Prints one warning line per skipped database; a null or empty map prints nothing. The value
   * "adminManagedDB" maps to "admin" and any other value to "policy". For {orcl=adminManagedDB}
   * the line reads: The "admin" managed database "orcl" is down and has been skipped.
   */
  private static void handlePatchingError(GIPatchingSessionInfo giSessionInfo) {
    Map<String, String> skippedHomeMap = giSessionInfo.getSkippedHomeMap();
    if (skippedHomeMap == null || skippedHomeMap.size() == 0) {
      return;
    }
    giSessionInfo.getPatchedHomeMap();

    Iterator<String> skippedItr = skippedHomeMap.keySet().iterator();
    String skippeddb = "";
    StringBuffer buff = new StringBuffer();
    buff.append("\n[Warning]: ");
    while (skippedItr.hasNext()) {
      String key = skippedItr.next();
      skippeddb = skippedHomeMap.get(key).equals("adminManagedDB") ? "admin" : "policy";
      buff.append("\nThe \"" + skippeddb + "\" managed database \"" + key + "\" is down and has been skipped.");
    }
    buff.append("\nIf you want to patch the homes of the skipped database(s), then run opatchauto apply/rollback with -oh option.");
    // trim strips the buffer's leading newline, and the prefix puts exactly one back.
    GILogger.console("\n" + buff.toString().trim());

  }
}
