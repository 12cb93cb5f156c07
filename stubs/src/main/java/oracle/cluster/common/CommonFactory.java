// Stand-in for the cluster stack's factory.
package oracle.cluster.common;

public class CommonFactory {
    public static CommonFactory getInstance() {
        return new CommonFactory();
    }

    public Cluster getCluster() {
        return new Cluster();
    }
}
