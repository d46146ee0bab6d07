package unnamed;

import android.support.constraint.solver.LinearSystem;

/**
 * The library's solver, making SolverRow rows.
 */
public class LinearSolver extends LinearSystem {
    @Override
    public SolverRow createRow() {
        return new SolverRow(getCache());
    }
}
