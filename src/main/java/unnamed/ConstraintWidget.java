package unnamed;

import static android.support.constraint.solver.widgets.ConstraintWidget.GONE;

import android.support.constraint.solver.SolverVariable;

/**
 * A rectangle with four anchors (left, right, top, bottom). Orientation 0 uses anchors 0 and 1,
 * orientation 1 uses anchors 2 and 3.
 */
public class ConstraintWidget {
    public final Anchor[] anchors = { new Anchor(this), new Anchor(this), new Anchor(this), new Anchor(this) };
    public final DimensionBehavior[] dimensionBehaviours = { DimensionBehavior.FIXED, DimensionBehavior.FIXED };
    // A negative weight means unset.
    public final float[] weights = { -1.0f, -1.0f };
    public final ConstraintWidget[] nextChainMembers = new ConstraintWidget[2];
    public final ConstraintWidget[] mListNextMatchConstraintsWidget = new ConstraintWidget[2];
    public final int[] mResolvedMatchConstraintDefault = new int[2];
    // 0 spread, 1 spread inside, 2 packed; read from a chain's head.
    public int horizontalChainStyle;
    public int verticalChainStyle;
    public float horizontalBias = 0.5f;
    public float verticalBias = 0.5f;
    private final int[] size = new int[2];
    private int visibility;

    public int getVisibility() {
        return visibility;
    }

    /** GONE: the widget then has size 0 and no margins. */
    public void setVisibility(int visibility) {
        this.visibility = visibility;
    }

    public void setFixedSize(int orientation, int size) {
        this.dimensionBehaviours[orientation] = DimensionBehavior.FIXED;
        this.size[orientation] = size;
    }

    /**
     * Creates a variable for each anchor and, for each fixed orientation, ties the end anchor to
     * the start anchor plus the size. Call it for every widget before adding the chains.
     */
    public void addToSolver(LinearSolver solver) {
        for (Anchor anchor : anchors) {
            // The same steps as the library's object variables, for an anchor it does not know.
            anchor.solverVariable = solver.createSlackVariable();
            anchor.solverVariable.setType(SolverVariable.Type.UNRESTRICTED, null);
        }
        for (int orientation = 0; orientation < 2; orientation++) {
            if (dimensionBehaviours[orientation] == DimensionBehavior.FIXED) {
                solver.addEquality(anchors[orientation * 2 + 1].solverVariable, anchors[orientation * 2].solverVariable,
                        visibility == GONE ? 0 : size[orientation], SolverVariable.STRENGTH_FIXED);
            }
        }
    }
}
