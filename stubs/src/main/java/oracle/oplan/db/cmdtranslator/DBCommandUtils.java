// Stand-in for the plan engine's SQL patch mode setting.
package oracle.oplan.db.cmdtranslator;

public class DBCommandUtils {
    public static boolean isSQLPatchUpgradeMode() {
        return Boolean.getBoolean("OPlan.SQLPATCH_UPGRADE_MODE");
    }
}
