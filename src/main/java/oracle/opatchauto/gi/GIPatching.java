/*
 * Runs one opatchauto session against a home, using the session object held in the static
 * giSessionInfo field, which each argument-taking constructor replaces. process() either generates
 * steps through a utility method found by reflection on GIPatchingUtil, or validates the session
 * and collects patch and configuration data, then writes the session as XML.
 * generatePatchingSteps() asks OPlan for an execution plan and keeps only the steps for this
 * node's host in execSteps. processPatchingSteps() then runs those steps through RunExecutionSteps
 * with the checkpoint manager, so it must follow generatePatchingSteps() on the same instance.
 */
package oracle.opatchauto.gi;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.Marshaller;

import model.SystemInstance;
import model.common.OracleHome;

import oracle.opatch.ExitOPatchException;
import oracle.opatch.OPatchEnv;
import oracle.opatch.opatchlogger.OLogger;
import oracle.opatch.system.automation.jaxb.DeploymentSubType;
import oracle.opatch.system.automation.jaxb.DeploymentType;
import oracle.opatch.system.automation.jaxb.Operation;
import oracle.opatch.system.automation.jaxb.Strategy;
import oracle.opatchauto.gi.checkpoint.OPatchCheckPointManager;
import oracle.opatchauto.gi.checkpoint.OPatchGIPatchingCheckPointManager;
import oracle.oplan.db.cmdtranslator.DBCommandUtils;
import oracle.oplan.db.intg.DBOPlanIntgFactory;
import oracle.oplan.sdk.ExecutionMode;
import oracle.oplan.sdk.OPlanAccess;
import oracle.oplan.sdk.OPlanAccessOptParamKeys;
import oracle.oplan.sdk.OPlanFacade;
import oracle.oplan.sdk.exec.api.ExecutionPhase;
import oracle.oplan.sdk.exec.api.ExecutionPlan;
import oracle.oplan.sdk.exec.api.ExecutionStep;
import oracle.oplan.sdk.exec.api.GroupByHost;
import oracle.oplan.sdk.intg.OPlanIntgFactory;
import oracle.oplan.sdk.patch.PatchPackagesBag;
import oracle.osysmodel.driver.sdk.productdriver.OUIDriver;
import oracle.osysmodel.validation.Cause;
import oracle.sysman.oii.oiix.OiixEnvironmentOps;

public class GIPatching {
  private final String GRID_HOME;
  /**
   * Filled only by generatePatchingSteps() and never cleared, so steps from each call are added
   * after those already held.
   */
  private ArrayList<ExecutionStep> execSteps = new ArrayList<ExecutionStep>();

  /**
   * Static, so every instance reads the session set by the most recently run argument-taking
   * constructor; the no-arg constructor leaves it as it was.
   */
  private static GIPatchingSessionInfo giSessionInfo;
  private GIPatchingOperation opt;
  private OPatchGIPatchingCheckPointManager checkPointMgr;
  /** The whole plan of the last generatePatchingSteps, for every node. */
  ExecutionPlan plan;

  public  enum GIPatchingOperation {
    APPLY,
    ROLLBACK
  }

  /**
   * Builds a new session object from the home and operation and makes it the shared session; the
   * manager must be an OPatchGIPatchingCheckPointManager or the cast throws ClassCastException.
   */
  public GIPatching(String oracleHome, GIPatchingOperation op, OPatchCheckPointManager checkPointMgr) {
    this.GRID_HOME = oracleHome;
    this.opt = op;
    this.checkPointMgr = (OPatchGIPatchingCheckPointManager) checkPointMgr;

    giSessionInfo = new GIPatchingSessionInfo(GRID_HOME, op);
  }

  /**
   * Reuses an existing session, taking the home and operation from it so the fields and the shared
   * session agree.
   */
  public GIPatching(GIPatchingSessionInfo giPatchingSessionInfo, OPatchCheckPointManager checkPointMgr) {
    this.GRID_HOME = giPatchingSessionInfo.GRID_HOME;
    this.opt = giPatchingSessionInfo.op;
    this.checkPointMgr = (OPatchGIPatchingCheckPointManager) checkPointMgr;
    this.giSessionInfo = giPatchingSessionInfo;
  }                                             

  /**
   * Leaves opt and checkPointMgr null, so generatePatchingSteps() on such an instance reaches the
   * unknown-operation exception.
   */
  public GIPatching() {
    GRID_HOME = "";    
  }

  /**
   * Chooses a static method of GIPatchingUtil by session name and invokes it with the shared
   * session as its only argument. For example, session "apply" selects "generateapplysteps"; any
   * session other than apply or rollback leaves the name empty, nothing matches, and defaultOption
   * runs.
   */
  public void processOPatchAutoUtility() throws Exception {
    String sessionType = GICmdLineOpt.getSession();
    try {
      String functionName = "";
      if(sessionType.equals("apply"))
        functionName = "generateapplysteps";
      else if(sessionType.equals("rollback"))
        functionName = "generaterollbacksteps";

      String className = "oracle.opatchauto.gi.GIPatchingUtil";

      StringBuffer buff = new StringBuffer(" Checking on class ");
      buff.append(className);
      GILogger.debug(buff.toString());
      Class utilClass = Class.forName(className);
      // Get list of methods implemented by the class
      buff = new StringBuffer(" Get list of methods implemented by the class ");
      buff.append(className);
      GILogger.debug(buff.toString());

      Method[] methods = utilClass.getMethods();
      String defaultMethodName = "defaultOption";


      Class parameterTypes[] = new Class[1];
      String giSessionInfoTypeName = "oracle.opatchauto.gi.GIPatchingSessionInfo";
      buff = new StringBuffer(" Get a class of type ");
      buff.append(giSessionInfoTypeName);
      GILogger.debug(buff.toString());

      parameterTypes[0] = Class.forName(giSessionInfoTypeName);
             
      // Get the default method of the utility class
      buff = new StringBuffer(" Get the default method of the class ");
      buff.append(className);
      GILogger.debug(buff.toString());
      // Looked up before the search, so a missing defaultOption fails with NoSuchMethodException
      // even when the named method exists.
      Method defaultMethod = utilClass.getMethod(defaultMethodName, parameterTypes);

      // The utility methods are static, so no instance is needed
      Object obj = null;
      Object args[] = new Object[1];
      args[0] = giSessionInfo;

      boolean invoked = false;
      buff = new StringBuffer(" Begin searching for method ");
      GILogger.debug(buff.toString());

      // The loop ends at the first public method whose name matches.
      for (int i = 0; i < methods.length && !invoked; i++) {
        Method method = methods[i];
        String methodName = method.getName();
        if(methodName.equals(functionName)) {
          // A matching name that checkMethod rejects is an error; it does not fall back to
          // defaultOption.
          if (! GIPatchingUtil.checkMethod(functionName)) {
            throw new RuntimeException("opatchauto util session does not support the method \"" + functionName + "\".");
          }    
          else {
            System.out.println("Invoking opatchauto utility \"" + methodName + "\"");
            method.invoke(obj, args);
            invoked = true;
          }
        }

      }
      if (!invoked)
        defaultMethod.invoke(obj, args);
    }
    catch (ClassNotFoundException e) {
      throw new RuntimeException(e);
    }
    catch (InvocationTargetException e) {
      Throwable t = e.getTargetException();
      // These two types are rethrown unchanged so that process() can report them with its own
      // messages. Any other target becomes a generic RuntimeException, with the target as its
      // cause, that carries the reflection wrapper's stack trace.
      if (t instanceof PatchCollectionException)
        throw (PatchCollectionException)t;
      if (t instanceof ConfigCollectionException)
        throw (ConfigCollectionException)t;
      RuntimeException re = new RuntimeException("Unknown exception occured.", t);
      re.setStackTrace(e.getStackTrace());
      throw re;
    }
    catch (IllegalAccessException e) {
      throw new RuntimeException(e);
    }
    catch (NoSuchMethodException e) {
      throw new RuntimeException(e);
    }

  }

  /**
   * In step-generation mode, generates steps and returns. For the "resume" session it only prints
   * a notice. Otherwise it validates the session and records it. Every path that opens log files
   * closes them in a finally block.
   */
  public void process() throws Exception {
    String sType = GICmdLineOpt.getSession();
    if (giSessionInfo.GENERATE_STEPS) {
      try {

        // Log files must exist before setLogFileNames() and before the utility writes its steps
        // into them.
        GILogger.instantiateStepsLogFiles(giSessionInfo.GRID_HOME, giSessionInfo.PATCH_LOCN);
        giSessionInfo.setLogFileNames();

        processOPatchAutoUtility();
        System.out.println("Steps have been generated in the above log.");
    
        // Deletes the patch_locked entry under .patch_storage with a shell rm. It then gives the
        // whole storage tree to the owner of oraInst.loc in the home and to that owner's current
        // group.
        String patchStorageLoc = giSessionInfo.GRID_HOME + File.separator + ".patch_storage";
        GISystemCall.process("rm -rf " + patchStorageLoc + File.separator + "patch_locked");
        
        String oracleHomeOwner = OUIDriver.checkFileOwner(new File(giSessionInfo.GRID_HOME, "oraInst.loc"));
        String group = OiixEnvironmentOps.ssgetCurrentGroupOfUserux(oracleHomeOwner);
        GISystemCall.chownRecurse(patchStorageLoc, oracleHomeOwner, group);

      }
      catch (PatchCollectionException e) {
        GILogger.printStackTrace(e);
        GILogger.print("Patch Collection failed: " + e.getMessage());
        throw e;
      }
      catch (ConfigCollectionException e) {
        GILogger.printStackTrace(e);
        GILogger.print("System Configuration Collection failed: " + e.getMessage());
        throw e;
      }
      catch (Throwable t) {
        OPatchEnv.getUtilOption();
        throw new RuntimeException(t.getMessage(), t);
      }
      finally {
        // A failure to close the logs only prints a warning, so it never replaces the exception
        // already in flight.
        try {
          GILogger.closeLogFiles();
        }catch (Exception e){
          System.out.println("Warning: Unable to close the log files");
        }
      }                                                                        
      return;
    }    

    // Resume opens no log files and does no validation here.
    if(sType.equals("resume")) {      
      GILogger.console("OPatchauto will attempt to resume the last run session. This might take several minutes...\n");
      return;
    }else {
    try {
      // The order matters. Parameters are validated and patch storage is checked before any data
      // is collected, and the configuration is validated only after initializeConfigData() has
      // filled it.
      GILogger.instantiateLogFiles(giSessionInfo.GRID_HOME, giSessionInfo.PATCH_LOCN);
      giSessionInfo.setLogFileNames();
      giSessionInfo.logParamData();
      GISessionValidator.validateParams(giSessionInfo);
      GISessionValidator.checkPatchStorage(giSessionInfo);

      giSessionInfo.initializePatchData();
      giSessionInfo.initializeConfigData();
      
      GISessionValidator.validateConfigData(giSessionInfo);
      
      giSessionInfo.logPatchData();

      GISessionValidator.isPatchASystemPatch(giSessionInfo);

      // The session is marshalled twice: to the session XML file whose path
      // instantiateSessionInfoXML sets, and appended to the debug log between banner lines.
      GILogger.instantiateSessionInfoXML(giSessionInfo);
      JAXBContext jaxbContext = JAXBContext.newInstance(GIPatchingSessionInfo.class);
      Marshaller jaxbMarshaller = jaxbContext.createMarshaller();
      jaxbMarshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, true);
      jaxbMarshaller.marshal(giSessionInfo, new File(GILogger.giSessionInfoXML));
      // Opened in append mode, so earlier debug-log content is kept.
      FileWriter fw = new FileWriter(GILogger.debugLog, true);
      synchronized(fw) {
      fw.write("------------------------OPatchauto Session Info-------------------------\n");
      jaxbMarshaller.marshal(giSessionInfo, fw);
      fw.write("------------------------------------------------------------------------\n");
      
      }
      fw.close();

      return;
    }
    catch (PatchCollectionException e) {
      GILogger.console("Patch Collection failed: " + e.getMessage());
      throw e;
    }
    catch (ConfigCollectionException e) {
      GILogger.console("System Configuration Collection failed: " + e.getMessage());
      throw e;
    }
    catch (CommandFailureException e) {
      throw e;
    }
    catch (ExitOPatchException e) {
      throw e;
    }
    catch (Exception e) {
      GILogger.console("Opatchauto Session failed: " + e.getMessage());
      throw e;
    }          
    finally {
      try {
          GILogger.closeLogFiles();
      }catch (Exception e){
          System.out.println("Warning: Unable to close the log files");
      }
    }   

    }
  }

  /**
   * Builds the OPlan execution plan for the shared session and keeps in execSteps only the steps
   * whose host group matches NODE_NAME.
   */
  void generatePatchingSteps() throws IOException {
    StringBuffer buff = new StringBuffer("GIPatching::generatePatchingSteps() called");
    OLogger.debug(buff);

    giSessionInfo.getPatchAsFile();
    // Opening the bundle XML makes a missing file fail here with FileNotFoundException, before any
    // OPlan work starts; it is closed at once.
    new FileInputStream(giSessionInfo.getBundleXML()).close();
    SystemInstance sysInstance  = giSessionInfo.getSystemInstance();

    Operation operation;
    if (this.opt == GIPatchingOperation.APPLY)
      operation = Operation.APPLY;
    else if (this.opt == GIPatchingOperation.ROLLBACK)
      operation = Operation.ROLLBACK;
    else {
      // Reached only when opt is null, as after the no-arg constructor; it sits outside the try,
      // so it is not wrapped.
      throw new RuntimeException("Unknow GI Patching operation");
    }

    try	{
      
      
      OPlanIntgFactory intgFact = new DBOPlanIntgFactory();
      
      // Requests an in-place, rolling, manually driven plan whose steps run in OPatch mode.
      OPlanAccess access = new OPlanAccess(intgFact, sysInstance, DeploymentType.IN_PLACE, DeploymentSubType.ROLLING_UPGRADE, operation, Strategy.MANUAL, ExecutionMode.OPATCH);
      PatchPackagesBag bag = giSessionInfo.getPatchPackagesBag();
       
      access.setPatches(bag);
      access.setOptionalParamForPatching(OPlanAccessOptParamKeys.opatchCustomLogDir, giSessionInfo.getCustomLogDir());
      // If the system property is unset, this passes null as the value.
      access.setOptionalParamForPatching(OPlanAccessOptParamKeys.rootCrsPlTempLoc,System.getProperty("OPatchauto.ROOTCRS_PL_FILE_TEMP_LOC"));

      OPlanFacade opFacade = access.getOplanFacade();
      // The inventory pointer is passed on only when the session says one was given.
      if (giSessionInfo.INVPTR_GIVEN) {
        opFacade.setOPlanEnvProperty("invPtrLoc", giSessionInfo.INVPTRLOC);
      }
      giSessionInfo.setIsSQLPatchUpgradeMode(DBCommandUtils.isSQLPatchUpgradeMode());

      // Kept in the field for every node, while execSteps keeps only this node's steps.
      plan = opFacade.generateExecutionPlan();

      // Fetching Oracle Home Patching Status Map from OPlan and passing information to giSessionInfo for updating whether Oracle Home were already patched or not
      HashMap<String, String>ohHomeStatusMap = (HashMap)opFacade.getPatchingStatusOfOracleHome();
      giSessionInfo.updateHomesList(ohHomeStatusMap);

      for (ExecutionPhase phase : plan.getExecutionPhase()) {
        GroupByHost gbh = GroupByHost.getInstance(phase);
        for (GroupByHost.HostGroup hostGroup : gbh.getHostGrouping()) {
          for (ExecutionStep step : hostGroup.getExecSteps()) {
            OracleHome home = step.getRunsOnOracleHome();
            // Both branches require the same case-insensitive host match, so the shared flag does
            // not change the outcome. For example, NODE_NAME "node1" keeps every step grouped
            // under host "NODE1", whether its home is shared or not.
            if( (  !(home.getIsShared())  && giSessionInfo.NODE_NAME.equalsIgnoreCase(hostGroup.getHost().getHostName())) 
              || (  home.getIsShared()    && giSessionInfo.NODE_NAME.equalsIgnoreCase(hostGroup.getHost().getHostName())))	{
              execSteps.add(step);
            }
          }  
        }
      }

    }
    catch(OPlanAccess.ConfigSupportValidationException csve) {
      // Joins each non-null cause message on its own line, indented by two spaces, and trims the
      // result. The new exception copies the original stack trace but chains no cause.
      buff = new StringBuffer("Configuration support validation failed. The detail(s) are as below:\n");
      OPlanAccess.ConfigSupportResult result = csve.getConfigSupportResult();
      List<Cause> failureCauses = result.getFailureCauses();
      for (Cause cause : failureCauses) {
        if (cause.getMessage() != null)
          buff.append("  " + cause.getMessage() + "\n");
        }
      RuntimeException re = new RuntimeException(buff.toString().trim());
      re.setStackTrace(csve.getStackTrace());
      throw re;
    }
    catch(Exception e) {
      // Wrapped with the original as cause and with its stack trace, so the log points at the real
      // failure site.
      GILogger.log("Failed to generate Patching steps\n");
      RuntimeException re = new RuntimeException("Failed to generate Patching steps", e);
      re.setStackTrace(e.getStackTrace());
      throw re;
    } finally {
      // Console output is re-enabled on every path, success or failure.
      OLogger.enableConsoleOutput();
    }
  }

  int processPatchingSteps() throws CommandFailureException {
    // Logs each raw OPlan command only when the property is exactly "true".
    if (System.getProperty("OPatchauto.OPATCHAUTO_LOG_OPLAN_STEPS") != null && System.getProperty("OPatchauto.OPATCHAUTO_LOG_OPLAN_STEPS").equals("true")) {
      for (int i=0; i<this.execSteps.size(); i++) {
        ExecutionStep step = this.execSteps.get(i);
        for (ExecutionStep.Command cmd : step.getCommand()) {
          GILogger.steps("ORIGINAL CMD: " + cmd.getValue() + "\n");
        }
      }
    }
    int status = 0;

    RunExecutionSteps res = new RunExecutionSteps(giSessionInfo, this.execSteps, checkPointMgr);
    String oracleHome = System.getProperty("OPatchauto.GI_INFO_LOC");
    // The storage path comes from the OPatchauto.GI_INFO_LOC system property, not from GRID_HOME.
    String patchStorageLoc = oracleHome + File.separator + ".patch_storage";
    String oracleHomeOwner = OUIDriver.checkFileOwner(new File(oracleHome, "oraInst.loc"));
    String group = OiixEnvironmentOps.ssgetCurrentGroupOfUserux(oracleHomeOwner);
    // If the directory cannot be created, only a message is printed and the steps still run.
    // Ownership is reset whether the directory existed or was just made.
    if(!new File(patchStorageLoc).exists()){
      boolean ok = GIPatchingHelper.mkdirs(patchStorageLoc, oracleHomeOwner);
      if(!ok) {
        GILogger.console("Failed to create directory \"" + patchStorageLoc + "\".");
      }
      else {
        GISystemCall.chownRecurse(patchStorageLoc, oracleHomeOwner, group);      
      }
    }
    else {
        GISystemCall.chownRecurse(patchStorageLoc, oracleHomeOwner, group);
    }
                       
    try {
      status = res.processAllSteps();
    }
    catch (CommandFailureException e) {
      GILogger.console(e.getMessage());

      String debug_msg = "For more details, please refer to the log file \"" + GILogger.getDebugLog() + "\".";
      System.out.println(debug_msg);
      GILogger.logOnly(debug_msg);
      res.printSummaryInfo();
      throw e;
    }

    // The summary is printed on success too, and the status from processAllSteps is returned
    // unchanged.
    res.printSummaryInfo();
    return status;
  }

}
