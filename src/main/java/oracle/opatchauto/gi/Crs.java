/*
 * Detects what kind of Grid Infrastructure setup the host has and answers questions about it
 * through one shared instance. getInstance first resolves the central inventory from the inventory
 * pointer and requires an "oui" directory under the running home. It then classifies the
 * environment as a configured clusterware stack or high-availability stack through
 * ClusterwareInfo, or as an unconfigured grid home found by scanning the inventory for a crsctl
 * binary. The detected type, the grid home and a home-to-type cache are static and are set only as
 * a side effect of that classification, so the instance methods rely on getInstance having run.
 * Later getInstance calls return the cached object and ignore their arguments.
 */
package oracle.opatchauto.gi;

import java.io.File;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Vector;

import oracle.cluster.common.CommonFactory;
import oracle.cluster.common.ManageableEntityException;
import oracle.cluster.database.Database;
import oracle.cluster.deployment.ClusterwareInfo;
import oracle.cluster.install.InstallException;
import oracle.cluster.util.NotExistsException;
import oracle.opatch.GenericInventory;
import oracle.opatch.InstalledComponent;
import oracle.opatch.InventorySession;
import oracle.opatch.InventorySessionManager;
import oracle.opatch.OPatchEnv;
import oracle.opatch.OPatchSession;
import oracle.opatch.OUIInstallAreaControl;
import oracle.opatch.OUIInstallInventory;
import oracle.opatch.OUIInventorySession;
import oracle.opatch.OUIOracleHomeInfo;
import oracle.opatch.OUIReplacer;
import oracle.opatch.OUISessionManager;
import oracle.opatch.OracleHomeInventory;
import oracle.opatch.SystemCall;
import oracle.ops.mgmt.cluster.Cluster;
import oracle.ops.mgmt.database.ConfigurationException;
import oracle.sysman.oii.oiip.oiipg.OiipgClusterOps;
import oracle.sysman.oii.oiip.oiipg.OiipgRemoteOpsException;

/**
 * This class is a wrapper for the CRS inventory and class APIs for opatch
 * specific use.
 * 
 * 
 */
public class Crs {
    /**
     * Static grid home path, empty until getCrsType finds a home; it stays empty when the type is
     * NONE.
     */
    private static String gridHome = "";

    /**
     * Shared ClusterwareInfo used for the configuration, release version, node role and
     * running-state queries.
     */
    private static ClusterwareInfo info = new ClusterwareInfo();
    /**
     * Cached singleton; once it is set, getInstance returns it without reading any inventory
     * again.
     */
    private static Crs crsInstance = null;
    /**
     * Result of the last classification; the instance methods branch on it to choose their
     * behaviour.
     */
    private static CrsType type = CrsType.NONE;
    /**
     * Maps each home directory found during detection, compared as a File pathname, to its type;
     * getCrsTypeOfHome consults it before scanning the inventory.
     */
    private static HashMap<File, CrsType> homeMap = new HashMap<File, CrsType>();

    /**
     * Grid home inventory; it is null when the type is NONE or when OPatchEnv.isSrvmUtil() is
     * true, so the methods that dereference it need a loaded inventory.
     */
    private OracleHomeInventory homeInv = null;

    /**
     * Enum crstype A simple type - it is used to distinguish the CRS home type.
     */
    public static enum CrsType {
        /**
         * No crs evrionment detected on the current system
         */
        NONE,
        /**
         * For CRS enviroment, most clusters will be of this kind.
         */
        CRS,
        /**
         * Standalone enviroment without CRS
         */
        SIHA,
        /**
         * Software in stalled but not configued env.
         */
        SOFTWARE_INSTALLATION_ONLY
    };

    /**
     * Private so that instances come only from getInstance, which passes the inventory it loaded,
     * or null.
     */
    private Crs(final OracleHomeInventory homeInventory) {
        homeInv = homeInventory;
    }

    /**
     * 
     * @param runningOracleHome
     * @return Crs
     */
    public static synchronized Crs getInstance(final String runningOracleHome) {
        // An empty pointer makes the two-argument overload fall back to OPatchEnv's default
        // inventory pointer location.
        return getInstance(runningOracleHome, "");
    }

    /**
     * 
     * @param runningOracleHome
     * @param invPtr
     * @return Crs
     * @throws NullPointerException
     */
    public static synchronized Crs getInstance(final String runningOracleHome,
            final String invPtr) throws NullPointerException {

        // The first successful call fixes the result, so a later call with a different home or
        // pointer still gets the same object.
        if (crsInstance != null) {
            return crsInstance;
        }

        /* Iitialize the inventory */

        String invPtrLoc = "";
        // A null or empty pointer argument means use the environment's pointer location.
        if ((null == invPtr) || (invPtr.equals(""))) {
            invPtrLoc = OPatchEnv.getInvPtrLoc();
        } else {
            invPtrLoc = invPtr;
        }

        // Starts as invalid and stays so when the pointer is empty or its central inventory
        // resolves to "n/a".
        boolean badInvPtrFlag = true;
        // check if there is a inventory pointer file existed on current system.
        if ((invPtrLoc != null) && !(invPtrLoc.equals(""))) {
            String ctrInvLoc = OPatchEnv.getCentralInvLoc(invPtrLoc);
            if (!(ctrInvLoc.equals("n/a"))) {
                // OK, if you get the valid Central Inventory
                badInvPtrFlag = false;
                // Publishes the resolved central inventory as a system property before any
                // inventory session below is opened.
                System.setProperty(
                        "oracle.installer.custom_inventory",
                        ctrInvLoc);
            }
        }

        // quit when inventory is not valid.
        if (badInvPtrFlag) {
            // invalid -invPtrLoc option.
            throw new RuntimeException(
                    "Oralce Home's central inventory pointer location \""
                            + OPatchEnv.getUserSpecifiedInvPtrLoc()
                            + "\" is not valid.");
        }

        // to initialize the grid home inventory.
        String ouiLoc = runningOracleHome + File.separator + "oui";
        // The running home must contain an "oui" directory; otherwise the NullPointerException
        // declared in the throws clause is raised on purpose.
        File ouiPath = new File(ouiLoc);
        if (!ouiPath.exists()) {
            throw new NullPointerException(
                    "The Oracle Home opatch runs from is not an OUI based home.");
        }

        // OUI enabled Grid Infrastructure
        // Proceed to look for the grid home
        try {
            // Besides returning the type, this call sets gridHome and homeMap; any failure becomes
            // a RuntimeException carrying the cause's message.
            type = getCrsType(runningOracleHome);
        } catch (final Exception e) {
            GILogger.printStackTrace(e);
            throw new RuntimeException("Failed to detect Grid Infrastructure.  "
                    + e.getMessage());
        }

        OracleHomeInventory homeInv = null;

        // An inventory is loaded only when some grid home was found, and never under the srvm
        // utility, where homeInv stays null.
        if (type != CrsType.NONE && !OPatchEnv.isSrvmUtil()) {
            try {
                // Loads the detected grid home, which need not be the home opatch runs from.
                homeInv = (OracleHomeInventory) GenericInventory.createInstance(gridHome, "", OPatchSession.APPLY);
                homeInv.load();
            } catch (final Throwable t) {
                GILogger.printStackTrace(t);
                throw new RuntimeException("Failed to load home inventory for "
                        + '"' + gridHome + '"', t);
            }
        }

        // Cached only after every check has passed, so a call that throws leaves crsInstance null
        // and the next call repeats full detection.
        crsInstance = new Crs(homeInv);
        return crsInstance;

    }

    /**
     * Get inventory of grid home
     * 
     * @return
     */
    public OracleHomeInventory getGridHomeInventory() {
        return this.homeInv;
    }

    /**
     * Check if current host is configured as Grid-Infrastructure, RAC
     * environment.
     * 
     * @return
     */
    public boolean isGridEnv() {
        // True for CRS, SIHA and SOFTWARE_INSTALLATION_ONLY alike.
        if (type != CrsType.NONE) {
            return true;
        }
        return false;
    }

    /**
     * Get Crs type infomation. It shows what kind of enviroment it is
     * configured.
     * 
     * @return
     */
    public CrsType getCrsType() {
        return type;
    }

    /**
     * Get Grid-Ifrastructure Home
     * 
     * @return
     */
    public String getGridHome() {
        return gridHome;
    }

    /**
     * Retrieve Cluster software configuration from machine
     * 
     * @param runningOracleHome
     * @return
     * @throws InstallException
     */
    private static CrsType getCrsType(final String runningOracleHome)
            throws InstallException {

        StringBuffer buff = new StringBuffer();

        String ouiLoc = runningOracleHome + File.separator + "oui";
        CrsType crstype = CrsType.NONE;
        String olrLoc = OPatchEnv.getOLRLocation();

        // On Windows the OLR file check is skipped; elsewhere the configured checks run only if
        // the OLR location file exists. CRS is tested before HA, so a home answering both is
        // classed CRS.
        if (OPatchEnv.isWindows() || (new File(olrLoc)).exists()) {
            /* Check Cluster Infrastructure configuration. */
            if (info.isCRSConfigured(runningOracleHome)) {
                crstype = CrsType.CRS;
                gridHome = info.getCRSHome(ouiLoc);
                homeMap.put(new File(gridHome), crstype);
            } else if (info.isHAConfigured(runningOracleHome)) {
                crstype = CrsType.SIHA;
                gridHome = info.getHAHome(ouiLoc);
                homeMap.put(new File(gridHome), crstype);
            }
        }

        // Configured types return here without opening an inventory session.
        if ((crstype == CrsType.CRS) || (crstype == CrsType.SIHA)) {
            // CRS, SIHA situation
            return crstype;
        }

        // look for an installed but unconfigured grid home in the inventory
        InventorySession is = null;
        try {
            // This session is only checked for null here and is closed in finally, whatever the
            // home scan throws.
            is = InventorySessionManager
                    .getInventorySession(runningOracleHome, true,
                            OPatchEnv.getCallerName(),
                            OPatchEnv.getCallerVersion());
            // Each null check throws a NullPointerException, which the catch below turns into the
            // generic "cannot load inventory" message.
            if (is == null) {
                buff = new StringBuffer("Crs::getCrsType() gets a null "
                        + "InventorySession object");
                throw new NullPointerException(buff.toString());
            }

            OUIInventorySession ois = OUISessionManager
                    .getOUIInventorySession(runningOracleHome, true,
                            OPatchEnv.getCallerName(),
                            OPatchEnv.getCallerVersion());
            if (ois == null) {
                buff = new StringBuffer("Crs::getCrsType() gets a null "
                        + "OUIInventorySession object");
                throw new NullPointerException(buff.toString());
            }
            OUIInstallAreaControl insCtr = ois.getInstallAreaControl();
            if (insCtr == null) {
                buff = new StringBuffer("Crs::getCrsType() gets a null "
                        + "OUIInstallAreaControl object");
                throw new NullPointerException(buff.toString());
            }
            OUIInstallInventory insInv = insCtr.getInstallInventory();
            if (insInv == null) {
                buff = new StringBuffer("Crs::getCrsType() gets a null "
                        + "OUIInstallInventory object");
                throw new NullPointerException(buff.toString());
            }

            // Homes are scanned in inventory order and the first one holding a crsctl binary wins.
            Vector homes = insInv.getHomes();

            for (int i = 0; i < homes.size(); i++) {
                OUIOracleHomeInfo home = (OUIOracleHomeInfo) homes.get(i);
                if (isGridHome(home.getLocation())) {
                    gridHome = home.getLocation();
                    crstype = CrsType.SOFTWARE_INSTALLATION_ONLY;
                    homeMap.put(new File(gridHome), crstype);
                    break;// exit for loop
                }
            }

        } catch (NullPointerException e) {
            // Any NullPointerException, including one raised inside the home scan, is replaced by
            // this message and its cause is not attached.
            buff = new StringBuffer(
                    "GIPatching cannot load inventory from the given Oracle Home.\n");
            buff.append("Possible causes are:\n");
            buff.append("    Oracle Home dir. path does not exist in Central Inventory\n");
            buff.append("    Oracle Home is a symbolic link\n");
            buff.append("    Oracle Home inventory is corrupted");
            throw new RuntimeException(buff.toString());
        } catch (Exception e) {
            // Any other exception is logged and rewrapped with its cause kept.
            GILogger.printStackTrace(e);
            throw new RuntimeException(e.getMessage(), e);
        } finally {
            // End a local session
            if (is != null) {
                // The session is ended and then released under the same caller name and version
                // used to acquire it.
                InventorySessionManager.endInventorySession();
                InventorySessionManager.releaseInventorySession(
                        OPatchEnv.getCallerName(),
                        OPatchEnv.getCallerVersion());
            }
        }

        // NONE when no configured stack and no inventory home with crsctl were found.
        return crstype;

    }

    /**
     * A path counts as a grid home if the crsctl command file exists under it, with ".exe" added
     * on Windows and ".bin" elsewhere; only existence is checked, not whether the file runs.
     */
    public static boolean isGridHome(final String oracleHomePath) {

        String crsctlCmd = oracleHomePath + File.separator
                + GIStringResource.CRSCTL_COMMAND;
        if (OPatchEnv.isWindows()) {
            crsctlCmd = crsctlCmd + ".exe";
        } else {
            crsctlCmd = crsctlCmd + ".bin";
        }
        File crsctl = new File(crsctlCmd);
        if (crsctl.exists()) {
            return true;
        }
        return false;
    }

    /**
     * Get Crs type of specified directory.
     * 
     * @param oracleHomePath
     * @return
     */
    public CrsType getCrsTypeOfHome(final String oracleHomePath) {

        File ghome = new File(oracleHomePath);

        // A hit requires the same pathname as recorded at detection, because File.equals compares
        // path strings and does not resolve links.
        if (homeMap.get(ghome) != null) {
            return homeMap.get(ghome);
        }

        /*
         * for some non-configured clusterware homes
         */
        OUIInstallInventory inv = homeInv.getOUIInstallInventory();
        if (inv == null) {
            throw new RuntimeException("Home inventory gets a null "
                    + "OUIInstallInventory Object.");
        }

        CrsType type = CrsType.NONE;
        final Vector homes = inv.getHomes();
        // A home yields SOFTWARE_INSTALLATION_ONLY only if its path matches and it holds crsctl;
        // results found here are not added to homeMap.
        for (final Object home : homes) {

            OUIOracleHomeInfo oh = (OUIOracleHomeInfo) home;

            if (((new File(oh.getLocation())).equals(ghome) && isGridHome(oh
                    .getLocation()))) {

                type = CrsType.SOFTWARE_INSTALLATION_ONLY;
                break;

            }
        }

        // NONE also when the home is registered but lacks crsctl.
        return type;
    }

    /**
     * Get Crs version
     * 
     * @return
     * @throws IllegalAccessException
     */
    public String getCrsVersion() throws IllegalAccessException {
        // Rejects the NONE type with a checked exception before any lookup.
        if (type == CrsType.NONE) {
            throw new IllegalAccessException(
                    "No CRS Enviroment detected on current system.");
        }

        // This initial value is what comes back whenever a lookup below throws, since exceptions
        // are logged and swallowed.
        String version = "12.1.0.0.0";

        try {
            if (type == CrsType.CRS) {
                version = info.getCRSReleaseVersionString(this.gridHome);
            } else if (type == CrsType.SIHA) {
                version = info.getSIHAReleaseVersionString(this.gridHome);
            } else {
                // For an install-only home, the version is that of the first top-level component;
                // an empty array throws, which the catch swallows, so the initial value is
                // returned.
                final InstalledComponent[] topComps =
                        homeInv.getTopLevelInstalledComponents();
                if (topComps.length < 1) {
                    throw new RuntimeException(
                            "No top-level component detected in current Oracle Home.");
                }
                version = topComps[0].getVersion();
            }

        } catch (Exception e) {
            GILogger.printStackTrace(e);
        }
        return version;
    }

    /**
     * Get local node name.
     * 
     * @return
     */
    public String getLocalNode() {
        String local = "";
        try {
            // OUI's record of the local node comes first; a failure here aborts with a
            // RuntimeException rather than falling back.
            local = homeInv.getOUIOracleHomeInfo()
                    .getLocalNode();
        } catch (Exception e) {
            throw new RuntimeException(
                    "Failed to fetch the local node name by OUI.");
        }

        // When OUI gives nothing, the host name is used in short form, so "host1.domain" becomes
        // "host1".
        if ((local == null) || (local.equals(""))) {
            try {
                final InetAddress ia = InetAddress.getLocalHost();

                local = ia.getHostName().trim();
            } catch (final UnknownHostException e) {
                GILogger.printStackTrace(e);
                throw new RuntimeException("Failed to detect local node name.");
            }

            final int dotPos = local.indexOf('.');

            if (dotPos != -1) {
                local = local.substring(0, dotPos);
            }
        }

        return local;
    }

    /**
     * Node comparator
     * 
     * 
     */
    class NodeComparator implements Comparator<String> {

        /**
         * Must be set through setLocalNode before sorting; with the empty default, no node is
         * moved to the front.
         */
        String localNode = "";

        /**
         * The local node sorts before any other node; the rest follow natural String order. For a
         * local node n2, the list [n3, n1, n2] sorts to [n2, n1, n3].
         */
        public int compare(final String node1, final String node2) {
            if (node1.equalsIgnoreCase(localNode)) {
                return -1;
            }
            if (node2.equalsIgnoreCase(localNode)) {
                return 1;
            }

            return node1.compareTo(node2);
        }

        protected void setLocalNode(final String localNode) {
            this.localNode = localNode;
        }

    }

    /**
     * Get the cluster node list for the given Oracle Home.
     * 
     * @param oracleHomePath
     * @return
     */
    public String[] getClusterNodeList(final String oracleHomePath) {
        // Stays empty unless the type is CRS and the stack is running.
        String[] nodes = {};

        try {
            // isStackRunning is evaluated only when the type is CRS, because the || short-circuits
            // first.
            if (type != CrsType.CRS || !isStackRunning()) {
                return nodes;
            }
        } catch (IllegalAccessException e) {
        }

        String localNode = "";
        try {
            // The node names are the keys of the active-roles map for the grid home.
            final HashMap nodeMap = info.getClusterNodeActiveRoles(gridHome);
            nodes = new String[nodeMap.keySet().size()];
            nodeMap.keySet().toArray(nodes);

            // The local node name comes from Cluster here, not from getLocalNode.
            localNode = Cluster.getLocalNode();
        } catch (Exception e) {
            throw new RuntimeException("Failed to retrieve the clusterware nodes.");
        }

        // for gridhome and configured dbhome check
        try {
            // The grid home itself keeps all cluster nodes; any other home is narrowed to the
            // nodes where its path exists.
            if (!(new File(oracleHomePath)).equals(new File(gridHome))) {
                CommonFactory cf = CommonFactory.getInstance();
                oracle.cluster.common.Cluster cluster = cf.getCluster();

                List<Database> databases = null;
                try {
                    // NotExistsException leaves databases null, which skips the single-instance
                    // check below.
                    databases = cluster.fetchDatabases();
                } catch (NotExistsException nee) {
                    // no configured databases; ignore this exception
                }

                HashSet<String> filterNodes = new HashSet<String>();
                // Each node is checked remotely for the home path; the HashSet drops the original
                // order, and the sort below restores one.
                for (int i = 0; i < nodes.length; i++) {
                    if (OiipgClusterOps.fileExistsOnNode(nodes[i],
                            oracleHomePath)) {
                        filterNodes.add(nodes[i]);
                    }
                }

                nodes = new String[filterNodes.size()];
                filterNodes.toArray(nodes);

                /*
                 * for single instance database, return no nodes
                 */
                if (databases != null) {
                    // Only the first database whose home matches decides: a non-cluster database
                    // empties the list, while a cluster database keeps the filtered nodes.
                    for (Database sdb : databases) {
                        if (new File(sdb.getOracleHome()).equals(new File(
                                oracleHomePath))) {
                            if (!sdb.isClusterDatabase()) {
                                nodes = new String[0];
                            }
                            break;
                        }
                    }
                }
            }
        } catch (ManageableEntityException e) {
            throw new RuntimeException("Failed to handle configured databases.", e);
        } catch (OiipgRemoteOpsException e) {
            throw new RuntimeException(
                    "Failed to detect if Oracle Home exists in specific node or not.",
                    e);
        }

        /*
         * local node first, then the rest sorted
         */
        NodeComparator nc = new NodeComparator();
        // Both the local name and the node names are lowered, so the comparator's case-insensitive
        // match and its case-sensitive ordering agree.
        nc.setLocalNode(localNode.toLowerCase());
        for (int i = 0; i < nodes.length; i++) {
            // normalize to lower case
            nodes[i] = nodes[i].toLowerCase();
        }
        Arrays.sort(nodes, nc);

        return nodes;
    }

    /**
     * To check if there's any Cluster instance that is up and running.
     * 
     * @return
     * @throws IllegalAccessException
     */
    public boolean isStackRunning() throws IllegalAccessException {
        boolean isStackRunning = false;
        // NONE throws, and SOFTWARE_INSTALLATION_ONLY reports false without querying anything.
        switch (type) {
        case NONE:
            throw new IllegalAccessException(
                    "No CRS Enviroment detected on current system.");
        case CRS:
        case SIHA:
            try {
                // A null node name asks about the stack as seen from the local node.
                isStackRunning = isClusterwareRunning(null);
            } catch (IllegalAccessException e) {
                throw e;
            }
            break;

        case SOFTWARE_INSTALLATION_ONLY:
            break;
        }

        return isStackRunning;
    }

    /**
     * To check if Clusterware is running. To check SIHA is running if there is
     * no clusterware configurated.
     * 
     * @param nodeName
     * @return
     * @throws IllegalAccessException
     */
    public boolean isClusterwareRunning(final String nodeName)
            throws IllegalAccessException {
        boolean isRunning = false;

        if (type != CrsType.CRS && type != CrsType.SIHA) {
            throw new IllegalAccessException(
                    "There is no clusterware env detected on current platform.");
        }

        try {

            // For a remote node with root access, the answer comes from SystemCall and returns
            // early; for the local node or without root access, control falls through to
            // ClusterwareInfo.
            if ((nodeName != null)) {
                String localNode = this.getLocalNode();
                // remote nodes only
                if (!(nodeName.equalsIgnoreCase(localNode))) {
                    if (OUIReplacer.isRootAccess(gridHome)) {
                        return SystemCall.isClusterwareUp(this.gridHome,
                                nodeName);
                    }
                }
            }
        } catch (Exception e) {
            // A failure while reading the local node or the root-access check is wrapped here.
            throw new RuntimeException(
                    "Unable to identify if cluster is up and running.", e);
        }

        // The release string is parsed into a Version, which the CRS running checks need; SIHA
        // checks do not use it.
        final String crsVerStr = getCrsVersion();
        oracle.ops.mgmt.cluster.Version crsV = null;
        try {
            crsV = oracle.ops.mgmt.cluster.Version.getVersion(crsVerStr);
        } catch (final ConfigurationException e) {
            throw new RuntimeException("Failed to get cluster version.", e);
        }
        try {
            // A null or empty node name queries the local stack, and any other name queries that
            // node.
            if ((nodeName == null) || (nodeName.equals(""))) {
                if (type == CrsType.CRS) {
                    isRunning = info.isCRSRunning(this.gridHome, crsV);
                } else {
                    isRunning = info.isHARunning(this.gridHome);
                }
            } else {
                if (type == CrsType.CRS) {
                    isRunning = info.isCRSRunning(this.gridHome, nodeName,
                            crsV);
                } else {
                    isRunning = info.isHARunning(this.gridHome, nodeName);
                }
            }
        } catch (InstallException e) {
            // An InstallException from the query is reported as not running rather than
            // propagated.
            isRunning = false;
        }
        return isRunning;
    }

}
