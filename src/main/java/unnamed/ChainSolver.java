package unnamed;

import static android.support.constraint.solver.SolverVariable.STRENGTH_FIXED;

/**
 * Places the chains that need no general constraints.
 */
class ChainSolver
{
	/**
	 * A chain whose members are all GONE collapses onto its start target: each
	 * member's start and end equal that target. Returns false for any other chain, which is then
	 * left to ChainConstraints.applyChain.
	 */
	static boolean tryOptimized(LayoutContainer container, LinearSolver solver, int orientation, int offset, ConstraintChain chain)
	{
		Anchor startTarget = chain.start.anchors[offset].target;
		if (chain.firstVisible != null || startTarget == null)
		{
			return false;
		}
		
		for (ConstraintWidget widget = chain.start; widget != null; widget = widget.nextChainMembers[orientation])
		{
			solver.addEquality(widget.anchors[offset].solverVariable, startTarget.solverVariable, 0, STRENGTH_FIXED);
			solver.addEquality(widget.anchors[offset + 1].solverVariable, startTarget.solverVariable, 0, STRENGTH_FIXED);
		}
		return true;
	}
}
