// Stand-in for the cluster stack's database (every database of the stand-in host is a cluster database).
package oracle.cluster.database;

public class Database {
    private final String oracleHome;

    public Database(String oracleHome) {
        this.oracleHome = oracleHome;
    }

    public String getOracleHome() {
        return oracleHome;
    }

    public boolean isClusterDatabase() {
        return true;
    }
}
