/*
 * Collects the widgets linked end to end along one axis, starting from a given widget, and records
 * which are visible, which size to their constraints, and their summed weights. Nothing is
 * computed until ensureBuilt is called, which walks the links once and caches the result. The walk
 * also rewrites each member's next-member and next-match slots for that axis, so those per-widget
 * fields are shared state that each build overwrites.
 */
package unnamed;

import static android.support.constraint.solver.widgets.ConstraintWidget.GONE;
import static android.support.constraint.solver.widgets.ConstraintWidget.MATCH_CONSTRAINT_PERCENT;
import static android.support.constraint.solver.widgets.ConstraintWidget.MATCH_CONSTRAINT_RATIO;
import static android.support.constraint.solver.widgets.ConstraintWidget.MATCH_CONSTRAINT_SPREAD;

import java.util.ArrayList;

public class ConstraintChain {
    /**
     * Visible members sized by constraints in spread, ratio or percent mode; percent members count
     * here but are not added to matchWidgets.
     */
    protected int matchCount;
    /**
     * True when the chain holds both a negative-weight and a non-negative-weight spread or ratio
     * member.
     */
    protected boolean mixedWeights;
    protected boolean hasPositiveWeight;
    protected boolean hasNegativeWeight;
    /**
     * Sum of strictly positive weights only; for weights 2, 0 and -1 it ends at 2.
     */
    protected float totalWeight;
    protected ConstraintWidget start;
    protected ConstraintWidget end;
    /**
     * Start of the chain in layout order: the end widget for a horizontal right-to-left chain,
     * otherwise the start widget.
     */
    protected ConstraintWidget head;
    protected ConstraintWidget firstVisible;
    protected ConstraintWidget lastVisible;
    protected ConstraintWidget firstMatch;
    protected ConstraintWidget lastMatch;
    /**
     * Spread or ratio members in chain order; stays null when there are none.
     */
    protected ArrayList matchWidgets;
    /**
     * Members walked, hidden (GONE) ones included.
     */
    protected int count;
    private int orientation;
    private boolean built;
    private boolean isRtl;

    public ConstraintChain(ConstraintWidget widget, int orientation, boolean rtl) {
        this.totalWeight = 0.0f;
        this.isRtl = rtl;
        this.start = widget;
        this.orientation = orientation;
    }

    /**
     * A widget counts here when visible, constraint-sized on this axis and in spread or ratio
     * mode; percent mode is excluded.
     */
    private static boolean isMatchConstrained(ConstraintWidget widget, int orientation) {
        return widget.getVisibility() != GONE && widget.dimensionBehaviours[orientation] == DimensionBehavior.MATCH_CONSTRAINT && (widget.mResolvedMatchConstraintDefault[orientation] == MATCH_CONSTRAINT_SPREAD || widget.mResolvedMatchConstraintDefault[orientation] == MATCH_CONSTRAINT_RATIO);
    }

    // Walks the connected widgets along the orientation, recording visible and match-constraint members.
    private void buildChain() {
        // The walk reads anchorIndex as the leading anchor and anchorIndex + 1 as the trailing
        // one; for orientation 1 these are indices 2 and 3.
        int anchorIndex = this.orientation * 2;
        ConstraintWidget previous = this.start;
        ConstraintWidget host = this.start;
        ConstraintWidget next = this.start;
        boolean done = false;
        while (!done) {
            ++this.count;
            // Slots from any earlier build are cleared before the member is relinked, so stale
            // links do not survive a rebuild.
            host.nextChainMembers[this.orientation] = null;
            host.mListNextMatchConstraintsWidget[this.orientation] = null;
            if (host.getVisibility() != GONE) {
                if (this.firstVisible == null) {
                    this.firstVisible = host;
                }
                this.lastVisible = host;
                if (host.dimensionBehaviours[this.orientation] == DimensionBehavior.MATCH_CONSTRAINT) {
                    if (host.mResolvedMatchConstraintDefault[this.orientation] == MATCH_CONSTRAINT_SPREAD || host.mResolvedMatchConstraintDefault[this.orientation] == MATCH_CONSTRAINT_RATIO || host.mResolvedMatchConstraintDefault[this.orientation] == MATCH_CONSTRAINT_PERCENT) {
                        ++this.matchCount;
                        if (host.weights[this.orientation] > 0.0f) {
                            this.totalWeight += host.weights[this.orientation];
                        }
                        if (ConstraintChain.isMatchConstrained(host, this.orientation)) {
                            if (host.weights[this.orientation] < 0.0f) {
                                this.hasNegativeWeight = true;
                            } else {
                                this.hasPositiveWeight = true;
                            }
                            if (this.matchWidgets == null) {
                                this.matchWidgets = new ArrayList();
                            }
                            this.matchWidgets.add(host);
                        }
                        if (this.firstMatch == null) {
                            this.firstMatch = host;
                        }
                        // Forms a singly linked list of match members through each previous
                        // match's next-match slot.
                        if (this.lastMatch != null) {
                            this.lastMatch.mListNextMatchConstraintsWidget[this.orientation] = host;
                        }
                        this.lastMatch = host;
                    }
                }
            }
            // On the first pass previous and host are both start, so start is not linked to
            // itself.
            if (previous != host) {
                previous.nextChainMembers[this.orientation] = host;
            }
            Anchor target = host.anchors[anchorIndex + 1].target;
            if (target != null) {
                next = target.owner;
                // The next widget joins only when its leading anchor points back at this host; a
                // one-way link ends the chain.
                if (next.anchors[anchorIndex].target == null || next.anchors[anchorIndex].target.owner != host) {
                    next = null;
                }
            } else {
                next = null;
            }
            // At the end host is kept as next, so end is the last member and is never null.
            if (next == null) {
                next = host;
                done = true;
            }
            previous = host;
            host = next;
        }
        this.end = next;
        if (this.orientation == 0 && this.isRtl) {
            this.head = this.end;
        } else {
            this.head = this.start;
        }
        this.mixedWeights = this.hasPositiveWeight && this.hasNegativeWeight;
    }

    /**
     * Builds at most once per instance; after the first walk the flag stays set, so later changes
     * to the widgets are not picked up.
     */
    public void ensureBuilt() {
        if (!this.built) {
            this.buildChain();
        }
        this.built = true;
    }
}
