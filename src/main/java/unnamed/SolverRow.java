package unnamed;

import android.support.constraint.solver.ArrayRow;
import android.support.constraint.solver.Cache;
import android.support.constraint.solver.SolverVariable;

/**
 * The library's row, with the weighted match-constraint equation under the name the chains use.
 */
public class SolverRow extends ArrayRow {
    public SolverRow(Cache cache) {
        super(cache);
    }

    /** Makes (end - begin) / weight equal to (nextEnd - nextBegin) / nextWeight. */
    public void setSpreadWeights(float weight, float totalWeight, float nextWeight, SolverVariable begin,
            SolverVariable end, SolverVariable nextBegin, SolverVariable nextEnd) {
        createRowEqualMatchDimensions(weight, totalWeight, nextWeight, begin, end, nextBegin, nextEnd);
    }
}
