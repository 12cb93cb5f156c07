/*
 * Holds the state of one grid-infrastructure patching session: command-line options captured once
 * as final fields at construction, the bundle patch loaded by initializePatchData, and the system
 * instance of discovered targets. initializeConfigData discovers targets, writes them to an XML
 * snapshot, and sorts the local node's Oracle homes into CRS, DB and not-patchable lists. It then
 * removes targets older than 12.1.0.0.0 and records which database instance runs on this node.
 * reinitializeConfiguration rebuilds the same lists from that snapshot instead of rediscovering.
 * updateHomesList later drops homes marked skipped and prints the result. The patch getters need
 * initializePatchData to have run, and the home lists need one of the configuration methods to
 * have run.
 */
package oracle.opatchauto.gi;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

import javax.xml.bind.annotation.XmlRootElement;

import model.BaseClass;
import model.SystemInstance;
import model.common.Host;
import model.common.OUIComponent;
import model.common.OracleHome;
import model.db_crs.CRSCluster;
import model.db_crs.RACDBInstance;
import model.db_crs.RACDatabase;
import model.db_crs.SIDatabase;

import oracle.opatch.PatchObject;
import oracle.opatch.opatchlogger.OLogger;
import oracle.oplan.db.intg.DBOPlanIntgFactory;
import oracle.oplan.sdk.intg.OPlanIntgFactory;
import oracle.oplan.sdk.patch.PatchPackagesBag;
import oracle.ops.mgmt.cluster.Cluster;
import oracle.osysmodel.driver.sdk.productdriver.DummyProductDriver;
import oracle.sysman.oii.oiii.OiiiVersion;

@XmlRootElement
public class GIPatchingSessionInfo
{
    static boolean executionSession = false;

    // Command line details
    public final GIPatching.GIPatchingOperation op;

    public final Crs.CrsType CRS_TYPE;

    public final boolean ANALYZE;

    public final boolean NO_RESTART;

    public final boolean DATABASE;

    public final boolean GENERATE_STEPS;

    public final boolean OH_GIVEN;

    public final boolean INVPTR_GIVEN;

    public final boolean GENERIC_OPATCH;

    public final boolean NONROLLING;

    public final boolean IS_STACK_RUNNING;

    public final boolean JRE_GIVEN;

    public final String  OCM_RSP;

    public final String  GRID_HOME;

    public final String  PATCH_LOCN;

    public final String  NODE_NAME;

    public final String  INVPTRLOC;

    public final String  BASE_LOC;

    public final String  JRE_LOC;

    /**
     * Filled from the comma-separated home option in the constructor, so "/u01/db1,/u01/db2" gives
     * two entries; it stays empty when no home was given.
     */
    public final ArrayList<String> HOME_LIST        = new ArrayList<String>();

    /**
     * These log paths stay null until setLogFileNames copies them from GILogger.
     */
    public String                  mainLog;

    public String                  debugLog;

    public String                  stepsLog;

    public String                  configLog;

    /**
     * Path of the XML snapshot that reinitializeConfiguration reads back to rebuild sysInstance.
     */
    public String                  sysInstanceConfigXML;

    public String                  coreOPatchLog;

    /**
     * Stays null until initializePatchData succeeds, and every patch getter below dereferences it.
     */
    private BundlePatchObject      bundlePatch;

    private SystemInstance         sysInstance;

    /**
     * Homes or database names handed to GIPatchingHelper.createSystemInstance through this object
     * to limit which targets are discovered.
     */
    private ArrayList<String>      selectedHomesList = new ArrayList<String>();

    private ArrayList<OracleHome>  sessionRACHomes   = new ArrayList<OracleHome>();

    private ArrayList<OracleHome>  sessionCRSHomes   = new ArrayList<OracleHome>();

    /**
     * Local-node homes older than 12.1.0.0.0; they are only reported by logConfigData and never
     * patched here.
     */
    private ArrayList<OracleHome>  sessionNAHomes    = new ArrayList<OracleHome>();

    // key = database name, value = name of its instance on the local node
    private HashMap<String, String> localNodeInstances = new HashMap<String, String>();

    /**
     * Both maps are replaced wholesale by the setters with the helper's current maps, not merged.
     */
    public Map<String, String> skippedHomeMap = new HashMap<>();

    public Map<String, String> patchedHomeMap = new HashMap<>();

    public boolean isSQLPatchUpgradeMode;

    public GIPatchingSessionInfo()
    {
        op = null;
        ANALYZE = false;
        NO_RESTART = false;
        NONROLLING = false;
        DATABASE = false;
        GRID_HOME = null;
        BASE_LOC = null;
        CRS_TYPE = null;
        IS_STACK_RUNNING = false;
        INVPTR_GIVEN = false;
        INVPTRLOC = null;
        OH_GIVEN = false;
        GENERIC_OPATCH = false;
        OCM_RSP = null;
        PATCH_LOCN = null;
        NODE_NAME = null;
        JRE_LOC = null;
        JRE_GIVEN = false;
        GENERATE_STEPS = false;
    }

    /**
     * Reads the static GICmdLineOpt options and the grid home's CRS state. If the local node name
     * cannot be found, the constructor fails with a RuntimeException from getNodeName.
     */
    public GIPatchingSessionInfo(String GridHome, GIPatching.GIPatchingOperation op)
    {
        this.op = op;
        ANALYZE = GICmdLineOpt.isAnalyze();
        NO_RESTART = GICmdLineOpt.isNorestart();
        NONROLLING = GICmdLineOpt.isNonrolling();
        DATABASE = GICmdLineOpt.isDBNameSpecified();
        GRID_HOME = GridHome;

        // CRS type and ORACLE_BASE both come from the grid home's own Crs instance and inventory.
        Crs crsIns = Crs.getInstance(GRID_HOME);
        CRS_TYPE = crsIns.getCrsTypeOfHome(GRID_HOME);
        BASE_LOC = crsIns.getGridHomeInventory().getOUIOracleHomeInfo()
            .getPropertyValue("ORACLE_BASE");

        try
        {
            IS_STACK_RUNNING = crsIns.isStackRunning();

            if (GICmdLineOpt.isOHSpecified())
            {
                for (String oh : GICmdLineOpt.getOH().split(","))
                {
                    HOME_LIST.add(oh);
                }
            }

            INVPTR_GIVEN = GICmdLineOpt.isInvPtrLocSpecified();
            INVPTRLOC = GICmdLineOpt.getInvPtrLocn();
            JRE_LOC = GICmdLineOpt.getJRELocn();
            JRE_GIVEN = GICmdLineOpt.isJreOptionSpecified();
        }
        catch (IllegalAccessException e)
        {
            // The checked exception is rethrown unchecked, carrying only its message, so callers
            // need no throws clause.
            throw new RuntimeException(e.getMessage());
        }
        // Derived from the parsed list rather than from isOHSpecified, so it is true only if
        // splitting produced at least one entry.
        OH_GIVEN = HOME_LIST.size() > 0;
        GENERIC_OPATCH = GIPatchingHelper.isOPatchGeneric(GRID_HOME);
        OCM_RSP = GIPatchingHelper.getOcmRspFile(GRID_HOME);
        PATCH_LOCN = GICmdLineOpt.getPatchLocn();
        // Must come after GRID_HOME is assigned, because the fallback in getNodeName looks up the
        // Crs instance for GRID_HOME.
        NODE_NAME = getNodeName();
        GENERATE_STEPS = GICmdLineOpt.isGenerateSteps();
    }

    /**
     * Writes the captured options to the log. The OCM line is left out when OPatch is generic, and
     * each selected home is followed by ", ", including the last one.
     */
    public void logParamData()
    {
        StringBuilder paramData = new StringBuilder(
            "Initializing command-line Information:\n");
        paramData.append("Grid Home                     : ").append(
            GRID_HOME).append("\n");
        paramData.append("Patch Location                : ").append(
            PATCH_LOCN).append("\n");
        if (!GENERIC_OPATCH)
        {
            paramData.append("OCM Response File location    : ").append(
                OCM_RSP).append("\n");
        }
        paramData.append("Nodename                      : ").append(
            NODE_NAME).append("\n");
        paramData.append("Analyze mode                  : ").append(ANALYZE)
            .append("\n");
        paramData.append("No-restart                    : ").append(
            NO_RESTART).append("\n");
        paramData.append("Patching Home(s) selected     : ");
        for (String oh : HOME_LIST)
        {
            paramData.append(oh).append(", ");
        }
        paramData.append("\n");
        paramData.append("Database Name specified       : ").append(DATABASE)
            .append("\n");
        paramData.append("\nInitialization Successful.\n");
        GILogger.print(paramData.toString() + "\n");

        // ANALYZE is echoed to the console as well, so the user sees that nothing will be changed.
        if (ANALYZE)
            GILogger
                .console("NOTE: opatchauto is running in ANALYZE mode. There will be no change to your system.\n");
    }

    /**
     * Must run before any patch getter or logPatchData, since those dereference bundlePatch.
     */
    public void initializePatchData() throws PatchCollectionException
    {
        GILogger.log("Collect Patch Data: In Progress...");
        
        try
        {
            bundlePatch = new BundlePatchObject(PATCH_LOCN);
        }
        catch (Exception e)
        {
            // Any failure while reading the patch becomes a PatchCollectionException. Copying the
            // stack trace keeps the original frames in the logs.
            PatchCollectionException pce = new PatchCollectionException(e.getMessage());
            pce.setStackTrace(e.getStackTrace());
            throw pce;
        }

        GILogger.log("Collect Patch Data: Completed.");
    }

    /**
     * Prints the patch location, then the GI patch names and DB patch names, each list
     * space-separated, or a line saying that kind is absent.
     */
    protected void logPatchData()
    {
        StringBuilder patchData = new StringBuilder("Patch Location: ");
        patchData.append(bundlePatch.getPatchLocation()).append("\n");
        StringBuilder patchList = new StringBuilder();
        if (!bundlePatch.getCRSPatchList().isEmpty())
        {
            for (File f : bundlePatch.getCRSPatchList())
            {
                patchList.append(f.getName()).append(" ");
            }
            patchData.append("Grid Infrastructure Patch(es): ").append(
                patchList.toString()).append("\n");
        }
        else
        {
            patchData.append("It does not contain any Grid Infrastructure patch\n");
        }

        if (!bundlePatch.getRACPatchList().isEmpty())
        {
            // The builder still holds the GI names from above, so it is cleared before the DB
            // names are collected.
            patchList.setLength(0);
            for (File f : bundlePatch.getRACPatchList())
            {
                patchList.append(f.getName()).append(" ");
            }
            patchData.append("DB Patch(es): ").append(
                patchList.toString()).append("\n");
        }
        else
        {
            patchData.append("It does not contain any DB patch\n");
        }
        GILogger.console(patchData.toString());
    }

    protected void setIsSQLPatchUpgradeMode(boolean sqlPatchUpgradeMode)
    {
        isSQLPatchUpgradeMode = sqlPatchUpgradeMode;
    }

    protected boolean getIsSQLPatchUpgradeMode()
    {
        return isSQLPatchUpgradeMode;
    }

    /**
     * Builds a path that keeps the literal text "$ORACLE_HOME" for later expansion. For example,
     * PATCH_LOCN "/stage/p1" gives "$ORACLE_HOME/cfgtoollogs/opatchauto/p1/core" on a system using
     * "/".
     */
    protected String getCustomLogDir()
    {
        String customLogDir = "";
        String patchId = (new File(PATCH_LOCN)).getName();
        customLogDir = "$ORACLE_HOME" + File.separator + "cfgtoollogs" + File.separator + "opatchauto"
            + File.separator + patchId + File.separator + "core";
        return customLogDir;
    }

    /**
     * Returns the live list, so changes made by callers affect this session.
     */
    protected ArrayList<OracleHome> getSessionRacHomes()
    {
        return sessionRACHomes;
    }

    protected ArrayList<OracleHome> getSessionCrsHomes()
    {
        return sessionCRSHomes;
    }

    protected void setSkippedHomeMap()
    {
        skippedHomeMap = GIPatchingHelper.getSkippedHomeMap();
    }

    protected void setPatchedHomeMap()
    {
        patchedHomeMap = GIPatchingHelper.getPatchedHomeMap();
    }

    /**
     * @return the skippedHomeMap
     */
    protected Map<String, String> getSkippedHomeMap()
    {
        return skippedHomeMap;
    }

    /**
     * @return the patchedHomeMap
     */
    protected Map<String, String> getPatchedHomeMap()
    {
        return patchedHomeMap;
    }

    /**
     * The order matters: the snapshot is written right after discovery so
     * reinitializeConfiguration can reload it. Homes are then classified before
     * filterNotApplicableTargets strips old targets from sysInstance.
     */
    protected void initializeConfiguration() throws ConfigCollectionException
    {
        createSystemInstance();
        try
        {
            // Writes to GILogger's static snapshot path, not this object's copy. A write failure
            // is only logged, so collection carries on without the snapshot.
            this.getSystemInstance().writeFile(
                new File(GILogger.sysInstanceConfigXML));
        }
        catch (Exception e)
        {
            GILogger.printStackTrace(e);
        }

        // Only a hint to the JVM to reclaim memory after target discovery; it has no effect on the
        // results.
        System.gc();

        populateHomesList();

        filterNotApplicableTargets();
    }

    /**
     * Rebuilds the system instance from the XML snapshot named by sysInstanceConfigXML rather than
     * discovering targets again, so setLogFileNames must run first or the file path is null. The
     * CRS, RAC and not-applicable lists are not cleared here; the path checks in populateHomesList
     * keep a home from being listed twice.
     */
    public void reinitializeConfiguration() throws FileNotFoundException,
        ConfigCollectionException
    {
        GILogger.log("Recollecting Target Data: In Progress...");
        OPlanIntgFactory m_intgFactory = new DBOPlanIntgFactory();
        DummyProductDriver dummyProductDriver = m_intgFactory
            .getDummyProductDriver();
        dummyProductDriver.setDummyConfigFile(
            new File(sysInstanceConfigXML));
        sysInstance = dummyProductDriver.constructSystemInstance();
        GILogger.log("Recollecting Target Data: Completed.");

        populateHomesList();
        filterNotApplicableTargets();
        return;
    }
    
    public void initializeConfigData() throws ConfigCollectionException
    {
        GILogger.log("Collect Target Data: In Progress...");
        initializeConfiguration();
        GILogger.log("Collect Target Data: Completed.");
    }

    /**
     * An explicit home list takes precedence over a database selection. With neither given,
     * selectedHomesList gains nothing here.
     */
    private void createSystemInstance() throws ConfigCollectionException
    {
        try
        {
            if (OH_GIVEN)
            {
                for (String home : HOME_LIST)
                {
                    selectedHomesList.add(home);
                }
            }
            else if (DATABASE)
            {
                selectedHomesList.addAll(GIEnv.getSelectedDatabases());
            }
            sysInstance = GIPatchingHelper.createSystemInstance(this);
        }
        finally
        {
            // Runs even if creation throws, so OPatch console output is turned back on in every
            // case.
            OLogger.enableConsoleOutput();
        }
    }

    public SystemInstance getSystemInstance()
    {
        return sysInstance;
    }

    public ArrayList<String> getSelectedHomesList()
    {
        return selectedHomesList;
    }

    /**
     * Considers only OracleHome entities whose hosts include the local node, comparing names in
     * lower case. It sorts them by type and version into the CRS, DB and not-patchable lists. Any
     * error, including the checks below, is logged and rethrown as ConfigCollectionException.
     */
    private void populateHomesList() throws ConfigCollectionException
    {
        StringBuffer buff = new StringBuffer("GIPatchingSessionInfo::populateHomesList() called");
        GILogger.debug(buff);
        try
        {
            OiiiVersion minVersionSpt = new OiiiVersion("12.1.0.0.0");

            for (BaseClass b : sysInstance.getEntities())
            {

                if (b instanceof OracleHome)
                {
                    OracleHome oh = (OracleHome) b;

                    List<Host> hosts = oh.getHosts();
                    ArrayList<String> hostNames = new ArrayList<String>();
                    for (Host host : hosts)
                    {
                        // Host names are lowercased here and NODE_NAME below, so "NODE1" matches
                        // "node1".
                        hostNames.add(host.getNodeName().toLowerCase());
                    }
                    buff = new StringBuffer("Collected hosts names are " + hostNames.toString());
                    buff.append(" Local node name is [ ");
                    buff.append(NODE_NAME);
                    buff.append(" ]\n");
                    GILogger.debug(buff);
                    if (hostNames.contains(NODE_NAME.toLowerCase()))
                    {
                        String path = oh.getPath();
                        String hometype = oh.getHomeType();
                        String owner = oh.getOwner();
                        List topLevelComps = oh.getTopLevelOUI();
                        StringBuffer configInfo = new StringBuffer();
                        OUIComponent comp = null;
                        if (topLevelComps.size() > 0) 
                        {
                            // Only the first top-level component is used for the version.
                            comp = (OUIComponent) topLevelComps.get(0);
                        }
                        configInfo.append(hometype + "_home" + path + "\t");
                        // A home with no readable version stops the whole collection instead of
                        // being skipped.
                        if ((comp == null) || (comp.getVersion() == null) || (comp.getVersion().equals("")))
                        {
                            throw new RuntimeException(
                                "Cannot collect top-level component of Oracle Home \"" + path
                                + "\" or it has no version.");
                        }
                        else
                        {
                            configInfo.append("version=" + comp.getVersion() + "\t");
                            configInfo.append("owner=" + owner);
                            GILogger.config(configInfo.toString());
                        }

                        // laterThan is true when the home is earlier than the minimum, as the log
                        // text says. For example, a 11.2.0.4.0 home is recorded as not patchable
                        // and skipped by continue.
                        if (minVersionSpt.laterThan(new OiiiVersion(comp.getVersion())))
                        {
                            buff = new StringBuffer("Oracle Home \"" + path + "\"");
                            buff.append(" version [ ");
                            buff.append(comp.getVersion());
                            buff.append(" ] is earlier than ");
                            buff.append("12.1.0.0.0");
                            buff.append(" and it is not supported by 'opatchauto'. ");
                            buff.append("Please patch this home manually and separately.");
                            GILogger.log(buff.toString());
                            // listed once, like the CRS and RAC homes
                            if (sessionNAHomes.stream().noneMatch(na -> na.getPath().equals(path)))
                                sessionNAHomes.add(oh);
                            continue;
                        }

                        // "crs" and "siha" homes go to the CRS list and "rac" and "sidb" homes to
                        // the DB list, ignoring case. Any other home type is left out of every
                        // list.
                        if (hometype.equalsIgnoreCase("crs")
                            || hometype.equalsIgnoreCase("siha"))
                        {
                            // Homes are compared by path, so a second entity for the same path is
                            // ignored. This keeps lists stable when reinitializeConfiguration runs
                            // again without clearing them.
                            if (!sessionCRSHomes.isEmpty())
                            {
                                // add the home only once
                                boolean alreadyListed = false;
                                ListIterator<OracleHome> iterator = sessionCRSHomes.listIterator();
                                while (iterator.hasNext())
                                {
                                    OracleHome oh1 = iterator.next();
                                    if (oh1.getPath().equals(oh.getPath()))
                                    {
                                        alreadyListed = true;
                                    }
                                }
                                if (!alreadyListed)
                                {
                                    sessionCRSHomes.add(oh);
                                }
                            }
                            else
                            {
                                sessionCRSHomes.add(oh);
                            }
                        }
                        else if (hometype.equalsIgnoreCase("rac")
                            || hometype.equalsIgnoreCase("sidb"))
                        {

                            if (!sessionRACHomes.isEmpty())
                            {
                                // add the home only once
                                boolean alreadyListed = false;
                                ListIterator<OracleHome> iterator = sessionRACHomes.listIterator();
                                while (iterator.hasNext())
                                {
                                    OracleHome oh1 = iterator.next();
                                    if (oh1.getPath().equals(oh.getPath()))
                                    {
                                        alreadyListed = true;
                                    }
                                }
                                if (!alreadyListed)
                                {
                                    sessionRACHomes.add(oh);
                                }

                            }
                            else
                            {
                                sessionRACHomes.add(oh);
                            }
                        }
                    }
                }
            }

            // Not-patchable homes do not count. A session whose only local home is 11.2 fails here
            // with no target.
            if ((sessionCRSHomes.size() + sessionRACHomes.size()) < 1)
            {
                throw new RuntimeException("There isn't any patchable target for this session. Please refer to log file for more details.");
            }

        }
        catch (Exception e)
        {
            GILogger.printStackTrace(e);
            ConfigCollectionException cce = new ConfigCollectionException(e);
            cce.setStackTrace(e.getStackTrace());
            throw cce;
        }
    }

    /**
     * Removes from the CRS and DB lists every home whose path maps to the exact status "skipped",
     * then prints the remaining lists. For example, {"/u01/db1" -> "skipped"} drops that DB home,
     * while any other status or an absent key keeps it. A null map only prints.
     */
    public void updateHomesList(HashMap<String, String> ohHomeStatusMap) 
        throws ConfigCollectionException
    {
        StringBuffer buff = new StringBuffer("GIPatchingSessionInfo::updateHomesList() called");
        GILogger.debug(buff);
        
        if (ohHomeStatusMap != null)
        {
            // An iterator's remove is used because removing through the list while looping over it
            // would throw ConcurrentModificationException.
            Iterator<OracleHome> iterator = sessionCRSHomes.iterator();
            while (iterator.hasNext())
            {
                OracleHome oh = iterator.next();
                if (ohHomeStatusMap.containsKey(oh.getPath()))
                {
                    if (ohHomeStatusMap.get(oh.getPath()) != null && 
                            ohHomeStatusMap.get(oh.getPath()).equals("skipped"))
                    {
                        iterator.remove();
                    }
                }
            }

            Iterator<OracleHome> iterator1 = sessionRACHomes.iterator();
            while (iterator1.hasNext())
            {
                OracleHome oh = iterator1.next();
                if (ohHomeStatusMap.containsKey(oh.getPath()))
                {
                    if (ohHomeStatusMap.get(oh.getPath()) != null && 
                            ohHomeStatusMap.get(oh.getPath()).equals("skipped"))
                    {
                        iterator1.remove();
                    }
                }
            }
        }

        logConfigData();
        return;
    }

    /**
     * Collects every target whose version is below 12.1.0.0.0 and removes it from the entity list
     * and from each cluster's RAC and single-instance lists. On the same pass it records which
     * database instance runs on this node. Any Throwable becomes a ConfigCollectionException.
     */
    private void filterNotApplicableTargets() throws ConfigCollectionException
    {
        try
        {
            ArrayList<BaseClass> naTargets = new ArrayList<BaseClass>();

            OiiiVersion minVersionSpt = new OiiiVersion("12.1.0.0.0");

            for (BaseClass b : sysInstance.getEntities())
            {
                // Entity types other than the four handled below keep the empty version and are
                // never removed.
                String version = "";
                if (b instanceof OracleHome)
                {
                    // Takes the first top-level component's version. An empty component list
                    // throws, and the outer catch turns that into a ConfigCollectionException.
                    version = ((OracleHome) b).getTopLevelOUI().get(0).getVersion();
                }
                else if (b instanceof RACDatabase)
                {
                    version = ((RACDatabase)b).getVersion();
                    // construct local_node_instance list
                    RACDatabase rac = (RACDatabase)b;
                    List<RACDBInstance> insts = rac.getDbInstances();
                    for(RACDBInstance inst : insts)
                    {
                        // Host names are compared ignoring case. If two databases share a name,
                        // the later one overwrites the instance recorded for it.
                        if(NODE_NAME.equalsIgnoreCase(inst.getHost().getHostName()))
                        {
                            localNodeInstances.put(rac.getDatabaseName(),
                                inst.getInstanceName());
                        }
                    }
                }
                else if (b instanceof SIDatabase)
                {
                    version = ((SIDatabase)b).getVersion();
                    // construct local_node_instance list
                    SIDatabase sidb = (SIDatabase)b;
                    
                    if(NODE_NAME.equalsIgnoreCase(sidb.getHost().getHostName()))
                    {
                        localNodeInstances.put(sidb.getDatabaseName(),
                            sidb.getInstanceName());
                    }
                }
                else if (b instanceof RACDBInstance)
                {
                    version = ((RACDBInstance)b).getVersion();
                }

                // A null or empty version cannot be compared, so that target is kept.
                if (version != null && !version.equals(""))
                {

                    OiiiVersion targetVersion = new OiiiVersion(version);

                    if (minVersionSpt.laterThan(targetVersion))
                    {
                        naTargets.add(b);
                    }
                }
            }
            // clean-up system instance for not applicable targets
            sysInstance.getEntities().removeAll(naTargets);

            // The clusters still hold their own references to databases, so removing targets from
            // the entity list alone would leave old databases reachable through them.
            for (CRSCluster cluster : sysInstance
                .getTargetsOfType(CRSCluster.class))
            {
                cluster.getDbRAC().removeAll(naTargets);
                cluster.getDbSI().removeAll(naTargets);
            }
        }
        catch (Throwable t)
        {
            ConfigCollectionException cce = new ConfigCollectionException(t);
            cce.setStackTrace(t.getStackTrace());
            throw cce;
        }
    }

    /**
     * Tries the cluster API first and falls back to asking the grid home's Crs instance only if
     * that throws. A null or empty result from either source is rejected.
     */
    private String getNodeName()
    {
        String nodeName = "";
        try
        {
            nodeName = Cluster.getLocalNode();
        }
        catch (Exception e)
        {
            try
            {
                nodeName = Crs.getInstance(GRID_HOME).getLocalNode();
            }
            catch (Throwable t)
            {
                throw new RuntimeException("Unable to detect local node name", t);
            }
        }

        if (nodeName == null || nodeName.equals(""))
        {
            throw new RuntimeException("Unable to detect any valid local node name.");
        }
        return nodeName;
    }

    /**
     * The headings depend on the flags. DB homes are called user-specified when a database name or
     * an explicit home list was given, while GI homes only when an explicit home list was given.
     */
    private void logConfigData()
    {
        StringBuilder configData = new StringBuilder("");
        if (!sessionCRSHomes.isEmpty())
        {
            if (OH_GIVEN)
            {
                configData.append(
                    "User specified following Grid Infrastructure home:\n");
            }
            else
            {
                configData.append("Grid Infrastructure home:\n");
            }

            for (OracleHome oh : sessionCRSHomes)
            {
                configData.append(oh.getPath() + "\n");
            }
        }

        if (!sessionRACHomes.isEmpty())
        {

            if (DATABASE || OH_GIVEN)
            {
                configData
                    .append("User specified the following DB home(s) for this session:\n");
            }
            else
            {
                configData.append("DB home(s):\n");
            }

            for (OracleHome oh : sessionRACHomes)
            {
                configData.append(oh.getPath() + "\n");
            }
        }

        if (!sessionNAHomes.isEmpty())
        {
            configData
                .append("Following home(s) are not patchable as its version is less than 12.1.0.0.0:\n");
            for (OracleHome oh : sessionNAHomes)
            {
                configData.append(oh.getPath() + "\n");
            }
        }

        GILogger.console(configData.toString());
    }

    /**
     * Prints to standard output rather than the session logs, and needs initializePatchData to
     * have run first.
     */
    public void printPatchAndHomeInfo()
    {
        System.out.println("RAC Info");
        for (PatchObject pobj : getRACPatches())
        {
            System.out.println(pobj.getPatchLocation());
        }

        for (OracleHome oh : getSessionRacHomes())
        {
            System.out.println(oh.getPath());
        }

        System.out.println("CRS Info");
        for (PatchObject pobj : getCRSPatches())
        {
            System.out.println(pobj.getPatchLocation());
        }

        for (OracleHome oh : getSessionCrsHomes())
        {
            System.out.println(oh.getPath());
        }
    }

    /**
     * Maps each database name to its instance on this node. It stays empty until
     * filterNotApplicableTargets has run.
     */
    public HashMap<String, String> getLocalNodeInstances()
    {
        return localNodeInstances;
    }

    /**
     * These getters forward to bundlePatch and throw NullPointerException if initializePatchData
     * has not yet succeeded.
     */
    public File getPatchAsFile()
    {
        return bundlePatch.getPatchLocation();
    }

    public File getBundleXML()
    {
        return bundlePatch.getBundleXML();
    }

    public List<File> getRACPatchList()
    {
        return bundlePatch.getRACPatchList();
    }

    public List<File> getCRSPatchList()
    {
        return bundlePatch.getCRSPatchList();
    }

    public List<PatchObject> getCRSPatches()
    {
        return bundlePatch.getCRSPatches();
    }

    public List<PatchObject> getRACPatches()
    {
        return bundlePatch.getRACPatches();
    }

    public PatchPackagesBag getPatchPackagesBag()
    {
        return bundlePatch.getPatchPackagesBag();
    }

    public boolean isSystemPatch()
    {
        return bundlePatch.isSystemPatch();
    }

    /**
     * Returns null for a database with no instance on this node, or before targets are collected.
     */
    protected String getInstNameOnLocalByDbName(String dbname)
    {
        return localNodeInstances.get(dbname);
    }

    /**
     * Copies GILogger's current static paths once, so later changes to GILogger are not seen here.
     * coreOPatchLog comes from OLogger instead.
     */
    public void setLogFileNames()
    {
        mainLog = GILogger.mainLog;
        debugLog = GILogger.debugLog;
        stepsLog = GILogger.stepsLog;
        configLog = GILogger.configLog;
        sysInstanceConfigXML = GILogger.sysInstanceConfigXML;
        coreOPatchLog = OLogger.getLogFileLocation();
    }

}
