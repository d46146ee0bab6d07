/*
 * Solves a horizontal chain of two widgets inside a container with LinearSolver. It checks the
 * solved left and right edges for the default spread style, for packed style with a bias, and for
 * both widgets gone. Each test sets its style fields first and then calls solve(), which links the
 * anchors, registers the chain on a and minimizes.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ChainConstraintsTest {
    private final LinearSolver solver = new LinearSolver();
    private final LayoutContainer container = new LayoutContainer();
    private final ConstraintWidget a = new ConstraintWidget();
    private final ConstraintWidget b = new ConstraintWidget();

    // Container 300 wide; chain container.left - a - b - container.right of two 50-wide widgets.
    private void solve() throws Exception {
        container.setFixedSize(0, 300);
        a.setFixedSize(0, 50);
        b.setFixedSize(0, 50);
        a.anchors[0].connect(container.anchors[0], 0);
        // The a–b link is connected from both sides, a's right to b's left and b's left to a's
        // right.
        a.anchors[1].connect(b.anchors[0], 0);
        b.anchors[0].connect(a.anchors[1], 0);
        b.anchors[1].connect(container.anchors[1], 0);
        container.addChain(a, 0);
        container.addToSolver(solver);
        a.addToSolver(solver);
        b.addToSolver(solver);
        ChainConstraints.applyChains(container, solver, 0);
        solver.minimize();
    }

    private void assertX(ConstraintWidget widget, float left, float right) {
        // The 0.5 tolerance absorbs expectations rounded to two decimals, such as 66.67 for 200 /
        // 3.
        assertEquals(left, widget.anchors[0].solverVariable.computedValue, 0.5f);
        assertEquals(right, widget.anchors[1].solverVariable.computedValue, 0.5f);
    }

    @Test
    public void spreadChainHasEqualGaps() throws Exception {
        solve();
        // Spread: three equal gaps of (300 - 100) / 3.
        assertX(a, 66.67f, 116.67f);
        // b starts after a second gap: 116.67 + 66.67 = 183.33.
        assertX(b, 183.33f, 233.33f);
    }

    @Test
    public void packedChainUsesHeadBias() throws Exception {
        // Style and bias are set on a, the widget passed to addChain. With a bias of 0.25, 0.25 ×
        // 200 = 50 comes before a.
        a.horizontalChainStyle = 2;
        a.horizontalBias = 0.25f;
        solve();
        // Packed: 200 free, a quarter of it before the chain.
        assertX(a, 50, 100);
        assertX(b, 100, 150);
    }

    @Test
    public void goneChainCollapsesOntoContainerStart() throws Exception {
        container.optimizationFlags = 4;
        a.setVisibility(8);
        b.setVisibility(8);
        solve();
        // Both widgets end with left and right at 0, despite their fixed width of 50.
        assertX(a, 0, 0);
        assertX(b, 0, 0);
    }
}
