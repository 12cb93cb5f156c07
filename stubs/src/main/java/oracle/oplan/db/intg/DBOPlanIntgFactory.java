// Stand-in for the plan engine's database integration factory.
package oracle.oplan.db.intg;

import oracle.oplan.sdk.intg.OPlanIntgFactory;

public class DBOPlanIntgFactory extends OPlanIntgFactory {
}
