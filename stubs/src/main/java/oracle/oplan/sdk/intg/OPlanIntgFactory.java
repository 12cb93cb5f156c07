// Stand-in for the plan engine's product integration factory.
package oracle.oplan.sdk.intg;

import oracle.osysmodel.driver.sdk.productdriver.DummyProductDriver;

public abstract class OPlanIntgFactory {
    public DummyProductDriver getDummyProductDriver() {
        return new DummyProductDriver();
    }
}
