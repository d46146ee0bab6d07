package unnamed;

import static android.support.constraint.solver.widgets.ConstraintWidget.GONE;

import android.support.constraint.solver.SolverVariable;

/**
 * One side of a widget. It may be connected to a side of another widget, with a margin.
 */
public class Anchor {
    public final ConstraintWidget owner;
    public Anchor target;
    public SolverVariable solverVariable;
    private int margin;

    public Anchor(ConstraintWidget owner) {
        this.owner = owner;
    }

    public void connect(Anchor target, int margin) {
        this.target = target;
        this.margin = margin;
    }

    /** A gone owner has no margin. */
    public int getMargin() {
        return owner.getVisibility() == GONE ? 0 : margin;
    }
}
