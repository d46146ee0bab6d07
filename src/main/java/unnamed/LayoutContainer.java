package unnamed;

import java.util.Arrays;

/**
 * The root widget holding the chains. Its own anchors are the outer targets of its chains.
 */
public class LayoutContainer extends ConstraintWidget {
    public int chainCount;
    public ConstraintChain[] chains = new ConstraintChain[4];
    public int verticalChainCount;
    public ConstraintChain[] verticalChains = new ConstraintChain[4];
    // OPTIMIZATION_CHAIN lets ChainSolver try a chain before the general constraints.
    public int optimizationFlags;

    public boolean hasFlag(int flag) {
        return (optimizationFlags & flag) == flag;
    }

    public void addChain(ConstraintWidget head, int orientation) {
        ConstraintChain chain = new ConstraintChain(head, orientation, false);
        if (orientation == 0) {
            if (chainCount == chains.length) {
                chains = Arrays.copyOf(chains, chainCount * 2);
            }
            chains[chainCount++] = chain;
        } else {
            if (verticalChainCount == verticalChains.length) {
                verticalChains = Arrays.copyOf(verticalChains, verticalChainCount * 2);
            }
            verticalChains[verticalChainCount++] = chain;
        }
    }

    /** Like a widget's, and the container's left and top are placed at 0. */
    @Override
    public void addToSolver(LinearSolver solver) {
        super.addToSolver(solver);
        solver.addEquality(anchors[0].solverVariable, 0);
        solver.addEquality(anchors[2].solverVariable, 0);
    }
}
