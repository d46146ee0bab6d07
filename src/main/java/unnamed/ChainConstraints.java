package unnamed;

import static android.support.constraint.solver.SolverVariable.STRENGTH_EQUALITY;
import static android.support.constraint.solver.SolverVariable.STRENGTH_FIXED;
import static android.support.constraint.solver.SolverVariable.STRENGTH_HIGHEST;
import static android.support.constraint.solver.SolverVariable.STRENGTH_LOW;
import static android.support.constraint.solver.widgets.ConstraintWidget.CHAIN_PACKED;
import static android.support.constraint.solver.widgets.ConstraintWidget.CHAIN_SPREAD;
import static android.support.constraint.solver.widgets.ConstraintWidget.CHAIN_SPREAD_INSIDE;
import static android.support.constraint.solver.widgets.ConstraintWidget.GONE;
import static android.support.constraint.solver.widgets.Optimizer.OPTIMIZATION_CHAIN;

import java.util.ArrayList;
import android.support.constraint.solver.SolverVariable;

/**
 * Turns each chain of a layout container into solver constraints, one orientation at a time.
 */
class ChainConstraints
{
	/**
	 * Orientation 0 reads the horizontal chains and starts anchor indices at 0. Any other value
	 * reads the vertical chains at index 2. A widget's start anchor is at that index and its end
	 * anchor at index + 1.
	 */
	static void applyChains(LayoutContainer container, LinearSolver solver, int orientation)
	{
		int anchor, chainCount;
		ConstraintChain[] chains;
		
		if (orientation == 0)
		{
			chainCount = container.chainCount;
			anchor = 0;
			chains = container.chains;
		}
		else
		{
			chainCount = container.verticalChainCount;
			anchor = 2;
			chains = container.verticalChains;
		}
		
		for (int ci = 0; ci < chainCount; ci++)
		{
			ConstraintChain chain = chains[ci];
			// The cached chain fields (ends, visible ends, head, match widgets, weights) are read
			// below, so they must be built before either path runs.
			chain.ensureBuilt();
			if (container.hasFlag(OPTIMIZATION_CHAIN)) // If optimize chain
			{
				if (!ChainSolver.tryOptimized(container, solver, orientation, anchor, chain)) // If cannot optimize then fall back to normal
				{
					applyChain(container, solver, orientation, anchor, chain);
				}
			}
			else
			{
				applyChain(container, solver, orientation, anchor, chain);
			}
		}
	}
	
	/**
	 * Adds the constraints for one chain in this order: links between members, wrap-content
	 * bounds, weight rows between match widgets, and then centering by the head's chain style.
	 */
	static void applyChain(LayoutContainer container, LinearSolver solver, int orientation, int offset, ConstraintChain chain)
	{
		ConstraintWidget first = chain.start;
		ConstraintWidget last = chain.end;
		ConstraintWidget firstVisibleWidget = chain.firstVisible;
		ConstraintWidget lastVisibleWidget = chain.lastVisible;
		ConstraintWidget head = chain.head;
		ConstraintWidget widget = first;
		boolean done = false;
		boolean isChainSpread = false;
		boolean isChainSpreadInside = false;
		boolean isChainPacked = false;
		float totalWeight = chain.totalWeight;
		ConstraintWidget firstMatchConstraintWidget = chain.firstMatch;
		ConstraintWidget lastMatchConstraintWidget = chain.lastMatch;

		boolean isWrapContent = container.dimensionBehaviours[orientation] == DimensionBehavior.WRAP_CONTENT;

		// The chain style is taken from the head only, and the other members' styles are not read
		// here.
		if (orientation == 0)
		{
			isChainSpread = head.horizontalChainStyle == CHAIN_SPREAD;
			isChainSpreadInside = head.horizontalChainStyle == CHAIN_SPREAD_INSIDE;
			isChainPacked = head.horizontalChainStyle == CHAIN_PACKED;
		}
		else
		{
			isChainSpread = head.verticalChainStyle == CHAIN_SPREAD;
			isChainSpreadInside = head.verticalChainStyle == CHAIN_SPREAD_INSIDE;
			isChainPacked = head.verticalChainStyle == CHAIN_PACKED;
		}
		
		while (!done)
		{
			
			Anchor innerStart = widget.anchors[offset];
			
			// Default strength is 4. A wrap-content parent or a packed chain lowers it to 1, and
			// it is used only for the equality link below.
			int strength = STRENGTH_HIGHEST;
			
			if (isWrapContent || isChainPacked)
			{
				strength = STRENGTH_LOW;
			}
			
			int margin = innerStart.getMargin();
			
			// If the target of the anchor is not null
			if (innerStart.target != null) {
				
				if (widget != first) // As long as the widget is not the first
				{
					// Every member after the first adds the previous widget's end margin, so a gap
					// is the sum of both margins; 8 and 16 give 24.
					margin += innerStart.target.getMargin();
				}
				
				// In a packed chain, members after the first and after the first visible widget
				// use strength 6.
				if (isChainPacked && widget != first && widget != firstVisibleWidget) // If the widget is part of a packed chain
				{
					strength = STRENGTH_FIXED;
				}
				else if (isChainSpread && isWrapContent)
				{
					strength = STRENGTH_HIGHEST;
				}
				
				if (innerStart.target != null) {
					
					// The first visible widget is kept at or after its target at strength 5 and every
					// other member at 6. Both also get the equality at the strength chosen above.
					if (widget == firstVisibleWidget)
					{
						solver.addGreaterThan(
								innerStart.solverVariable,
								innerStart.target.solverVariable,
								margin,
								STRENGTH_EQUALITY);
					}
					else
					{
						solver.addGreaterThan(
								innerStart.solverVariable,
								innerStart.target.solverVariable,
								margin,
								STRENGTH_FIXED);
					}
					
					solver.addEquality(innerStart.solverVariable, innerStart.target.solverVariable, margin, strength);
				}
			}
			
			// If the parent is wrap content, we add the constraints to the parent to get a bound for the dangling widgets
			if (isWrapContent)
			{
				// With a wrap-content parent, a match-constraint member whose visibility is not 8
				// gets its end set equal to its start, and every member's start is tied to the
				// container's start.
				if (widget.getVisibility() != GONE && widget.dimensionBehaviours[orientation] == DimensionBehavior.MATCH_CONSTRAINT)
				{
					solver.addEquality(widget.anchors[offset+1].solverVariable, widget.anchors[offset].solverVariable, 0, STRENGTH_EQUALITY);
				}
				solver.addEquality(widget.anchors[offset].solverVariable, container.anchors[offset].solverVariable,0,STRENGTH_FIXED);
			}
			
			// Find the next widget in the chain
			ConstraintWidget nextWidget = null;
			// The next member is the owner of this widget's end target. It is kept only if its
			// start anchor points back to this widget, so a one-way link ends the chain.
			Anchor nextAnchor = widget.anchors[offset + 1].target; // Get the source anchor
			if (nextAnchor != null) // If not null
			{
				nextWidget = nextAnchor.owner; // Get the next widget in the chain
				
				if (nextWidget.anchors[offset].target == null || nextWidget.anchors[offset].target.owner != widget) // If the target of the new widget is not the current widget
				{
					nextWidget = null;
				}
			}
			
			// With no next member the loop stays on the current widget and stops.
			if (nextWidget == null)
			{
				nextWidget = widget;
				done = true;
			}
			
			widget = nextWidget;
		}
		
		// Add constraint on the last widget visible in the chain
		if (lastVisibleWidget != null && last.anchors[offset + 1].target != null)
		{
			// The end of the last visible widget is bounded by the chain's outer end target, using
			// the negated end margin.
			Anchor firstAnchor = lastVisibleWidget.anchors[offset + 1];
			// The right/bottom inner stat side of the last visible widget in the chain should be less than the right/bottom side of the last widget
			solver.addLowerThan(
					firstAnchor.solverVariable,
					last.anchors[offset + 1].target.solverVariable,
					-firstAnchor.getMargin(),
					STRENGTH_EQUALITY);
		}
		
		
		if (isWrapContent)
		{
			// Now that we have all the constraints for the inner widgets in the chain,
			// we add the constraints on both ends
			solver.addEquality(container.anchors[offset+1].solverVariable, last.anchors[offset+1].solverVariable, last.anchors[offset+1].getMargin(),STRENGTH_FIXED);
		}
		
		// Finally, apply weights on the matched constraint widgets in the chain
		ArrayList<ConstraintWidget> widgets = chain.matchWidgets;
		if (widgets != null)
		{
			int matchWidgetCount = widgets.size();
			
			// With fewer than two match widgets there is no ratio to set.
			if (matchWidgetCount > 1)
			{
				float lastWeight = 0.0f;
				
				// If every weight is unset (negative), the divisor becomes the match count. This
				// matches the weight of 1 given to unweighted widgets below.
				float totalWeight_ = (chain.hasNegativeWeight && !chain.mixedWeights) ? (chain.matchCount) : (totalWeight);
				
				ConstraintWidget lastMatch = null;
		        for (int wi = 0; wi < matchWidgetCount; wi++)
		        {
					
					ConstraintWidget match = widgets.get(wi);
					float weight_ = match.weights[orientation];
					
					// A negative weight counts as unset. When set and unset weights are mixed, such a
					// widget only gets end >= start at strength 4 and stays out of the ratio rows.
					// Otherwise it counts as weight 1.
					if (weight_ < 0.0F)
					{
						if (chain.mixedWeights)
						{
							solver.addGreaterThan(match.anchors[offset + 1].solverVariable, match.anchors[offset].solverVariable, 0, STRENGTH_HIGHEST);
							continue;
						}
						
						weight_ = 1.0F;
					}
					// A zero weight gets only end >= start at strength 6. lastMatch is not
					// advanced, so the next row skips this widget.
					if (weight_ == 0.0F)
					{
						solver.addGreaterThan(match.anchors[offset + 1].solverVariable, match.anchors[offset].solverVariable, 0, STRENGTH_FIXED);
					}
					else
					{
						// Each weighted widget is related only to the previous weighted one, so n
						// weighted widgets give n - 1 rows.
						if (lastMatch != null)
						{
							SolverVariable begin = lastMatch.anchors[offset].solverVariable;
							SolverVariable end = lastMatch.anchors[offset + 1].solverVariable;
							SolverVariable nextBegin = match.anchors[offset].solverVariable;
							SolverVariable nextEnd = match.anchors[offset + 1].solverVariable;
							
							SolverRow row = solver.createRow();
							row.setSpreadWeights(
									lastWeight,
									totalWeight_,
									weight_,
									begin,
									end,
									nextBegin,
									nextEnd);
							
							solver.addConstraint(row);
						}
						
						lastWeight = weight_;
						lastMatch = match;
					}
		        }
			}
		}
		
		// Then setup the centering constraints.
		// A packed chain, or a chain with a single visible widget, is centered as a whole using the head's bias.
		if (firstVisibleWidget != null && (firstVisibleWidget == lastVisibleWidget || isChainPacked))
		{
			// By default the chain's outer anchors are centered. With a single visible widget,
			// that widget's own anchors are centered instead, while the targets stay those of the
			// chain ends.
			Anchor begin = first.anchors[offset];
			Anchor end = last.anchors[offset + 1];
			SolverVariable beginTarget = first.anchors[offset].target != null ? first.anchors[offset].target.solverVariable : null;
			SolverVariable endTarget = last.anchors[offset + 1].target != null ? last.anchors[offset + 1].target.solverVariable : null;
			
			if (firstVisibleWidget == lastVisibleWidget)
			{
				begin = firstVisibleWidget.anchors[offset];
				end = firstVisibleWidget.anchors[offset + 1];
			}
			
			// The bias is applied only when both chain ends are attached.
			if (beginTarget != null && endTarget != null)
			{
				float bias = orientation == 0 ? head.horizontalBias : head.verticalBias;
				int beginMargin = begin.getMargin();
				int endMargin = end.getMargin();
				solver.addCentering(begin.solverVariable, beginTarget, beginMargin, bias, endTarget, end.solverVariable, endMargin, STRENGTH_EQUALITY);
			}
		}
		else if (isChainSpread && firstVisibleWidget != null)
		{
			// When every member is match-constraint, the centering below uses strength 6 instead
			// of 4.
			boolean allMatched = chain.matchCount > 0 && chain.count == chain.matchCount;
			ConstraintWidget firstMatch = firstVisibleWidget;
			ConstraintWidget lastMatch = firstVisibleWidget;
			
			// While there are widgets to center
			while (firstMatch != null)
			{
				ConstraintWidget nextParentConstraint;
				
				// Find the next in the chain that is not gone
				for (nextParentConstraint = firstMatch.nextChainMembers[orientation]; nextParentConstraint != null && nextParentConstraint.getVisibility() == GONE; )
				{
					nextParentConstraint = nextParentConstraint.nextChainMembers[orientation]; 
				}
				
				if (nextParentConstraint != null || firstMatch == lastVisibleWidget) // As long as there is a next widget or we are at the last visible widget
				{
					Anchor firstAnchor = firstMatch.anchors[offset];
					SolverVariable startVariable1 = firstAnchor.solverVariable;
					SolverVariable startTarget1 = null;
					if (firstAnchor.target != null)
					{
						startTarget1 = firstAnchor.target.solverVariable;
					}

					
					// After the first pass, lastMatch is the previous visible widget, so this
					// start is centered against that widget's end.
					if (lastMatch != firstMatch) // Means we are not at the first visible widget
					{
						startTarget1 = lastMatch.anchors[offset + 1].solverVariable; // find the constraint
					}
					else if (firstMatch == firstVisibleWidget && lastMatch == firstMatch) // At the first visible widget, use the start of the chain
					{
						Anchor startParentConstraint = first.anchors[offset].target; // The one on the chain
						startTarget1 = startParentConstraint != null ? startParentConstraint.solverVariable : null;
					}

					SolverVariable endVariable1 = null; // create end anchor
					SolverVariable endTarget1 = null;
					
					int margin = firstAnchor.getMargin();
					int margin_end = firstMatch.anchors[offset + 1].getMargin();
					Anchor anchor = null;
					
					// Between two visible widgets, this widget's end is centered against the next
					// visible widget's start.
					if (nextParentConstraint != null)
					{
						anchor = nextParentConstraint.anchors[offset];
						endVariable1 = anchor.solverVariable;
						endTarget1 = firstMatch.anchors[offset + 1].solverVariable;
					}
					else // If  there is no next widget we stop centering after this one
					{
				    	// use the end parent constraint
				    	anchor = last.anchors[offset + 1].target;
				    	
				    	if (anchor != null)
				        {
				    		endVariable1 = anchor.solverVariable;
				        }
						
						endTarget1 = firstMatch.anchors[offset + 1].solverVariable;
					}
					
					if (anchor != null)
					{
						margin_end += anchor.getMargin();
					}
					
					if (lastMatch != null)
					{
						margin += lastMatch.anchors[offset + 1].getMargin();
					}
					
					
					if (startVariable1 != null && startTarget1 != null && endVariable1 != null && endTarget1 != null) // If none of the anchors are null
					{
						// The outer ends use only the widget's own margin, replacing the neighbour
						// margin added above.
						if (firstMatch == firstVisibleWidget) // If we are at the first visible widget
						{
							margin = firstVisibleWidget.anchors[offset].getMargin(); // use the widget margin
						}
						if (firstMatch == lastVisibleWidget) // if we are at the last item in the chain
						{
							margin_end = lastVisibleWidget.anchors[offset + 1].getMargin(); // use the widget margin
						}
						
						solver.addCentering(startVariable1, startTarget1, margin, 0.5F, endVariable1, endTarget1, margin_end, allMatched ? STRENGTH_FIXED : STRENGTH_HIGHEST);
					}
				}
				// Widgets with visibility 8 never become lastMatch, so the next visible widget
				// links back to the last visible one.
				lastMatch = firstMatch.getVisibility() != GONE ? firstMatch : lastMatch;
				
				firstMatch = nextParentConstraint;
			}
		}
		else if (isChainSpreadInside && firstVisibleWidget != null)
		{
			boolean allMatched = chain.matchCount > 0 && chain.count == chain.matchCount;
			ConstraintWidget firstMatch = firstVisibleWidget;
			ConstraintWidget lastMatch = firstVisibleWidget;
			while (firstMatch != null)
			{
				ConstraintWidget nextParentConstraint;
				for (nextParentConstraint = firstMatch.nextChainMembers[orientation]; nextParentConstraint != null && nextParentConstraint.getVisibility() == GONE; )
				{
					nextParentConstraint = nextParentConstraint.nextChainMembers[orientation]; 
				}
				// The first and last visible widgets are handled after the loop
				if (firstMatch != firstVisibleWidget && firstMatch != lastVisibleWidget && nextParentConstraint != null)
				{
					// The widget before the last visible one is centered against its own end
					// target, not against the next widget.
					if (nextParentConstraint == lastVisibleWidget)
					{
						// Set inner dangling widgets to be centered between the head
						// and their respective dangling widgets only.
						nextParentConstraint = null;
					}
					
					Anchor startVariable1 = firstMatch.anchors[offset];
					SolverVariable startVariableSolver1 = startVariable1.solverVariable;
					SolverVariable startTargetSolver1 = lastMatch.anchors[offset + 1].solverVariable; // end of the previous visible widget

					SolverVariable endVariableSolver = null;
					SolverVariable endTargetSolver = null;
					
					int margin = startVariable1.getMargin();
					int margin_end = firstMatch.anchors[offset + 1].getMargin();
					Anchor anchor;
					
					if (nextParentConstraint != null)
					{
						anchor = nextParentConstraint.anchors[offset];
						endVariableSolver = anchor.solverVariable;
						endTargetSolver = anchor.target != null ? anchor.target.solverVariable : null;
					}
					else
					{
						anchor = firstMatch.anchors[offset + 1].target;
						endVariableSolver = anchor != null ? anchor.solverVariable : null;
						endTargetSolver = firstMatch.anchors[offset + 1].solverVariable;
					}
					
					if (anchor != null)
					{
						margin_end += anchor.getMargin();
					}
					
					if (lastMatch != null)
					{
						margin += lastMatch.anchors[offset + 1].getMargin();
					}
					
					
					if (startVariableSolver1 != null && startTargetSolver1 != null && endVariableSolver != null && endTargetSolver != null)
					{
						solver.addCentering(startVariableSolver1, startTargetSolver1, margin, 0.5F, endVariableSolver, endTargetSolver, margin_end, allMatched ? STRENGTH_FIXED : STRENGTH_HIGHEST);
					}
				}
				lastMatch = firstMatch.getVisibility() != GONE ? firstMatch : lastMatch;
				firstMatch = nextParentConstraint;
			}
			
			// The outer visible widgets are held against the chain ends by greater-than at
			// strength 5. A single visible widget is centered at 0.5 instead.
			Anchor startParentAnchor = firstVisibleWidget.anchors[offset];
			Anchor startParentTarget = first.anchors[offset].target;
			Anchor endParentAnchor = lastVisibleWidget.anchors[offset + 1];
			Anchor endParentTarget = last.anchors[offset + 1].target;
			
			if (startParentTarget != null)
			{
				if (firstVisibleWidget != lastVisibleWidget) // If there is not only one visible item in the chain
				{
					solver.addGreaterThan(
							startParentAnchor.solverVariable,
							startParentTarget.solverVariable,
							startParentAnchor.getMargin(),
							STRENGTH_EQUALITY);
				}
				else if (endParentTarget != null)
				{
					solver.addCentering(
							startParentAnchor.solverVariable,
							startParentTarget.solverVariable,
							startParentAnchor.getMargin(),
							0.5f,
							endParentAnchor.solverVariable,
							endParentTarget.solverVariable,
							endParentAnchor.getMargin(),
							STRENGTH_EQUALITY);
				}
			}
			
			if (endParentTarget != null && firstVisibleWidget != lastVisibleWidget)
			{
				solver.addGreaterThan(
						endParentAnchor.solverVariable,
						endParentTarget.solverVariable,
						-endParentAnchor.getMargin(),
						STRENGTH_EQUALITY);
			}
		}
		
		
		// Finally center the visible part of the chain between the chain's ends
		if ((isChainSpread || isChainSpreadInside) && firstVisibleWidget != null)
		{
			Anchor startAnchor = firstVisibleWidget.anchors[offset];
			Anchor startAnchorParent = lastVisibleWidget.anchors[offset + 1];
			
			// Get starting target if it exists
			SolverVariable startVariableSolver = startAnchor.target != null ? startAnchor.target.solverVariable : null;
			
			SolverVariable endTargetSolver = startAnchorParent.target != null ? startAnchorParent.target.solverVariable : null;

			// When trailing members are hidden, the end target comes from the chain's last widget
			// and not from the last visible one.
			if (last != lastVisibleWidget)
			{
				Anchor lastEndAnchor = last.anchors[offset + 1];
				endTargetSolver = lastEndAnchor.target != null ? lastEndAnchor.target.solverVariable : null;
			}
			
			if (firstVisibleWidget == lastVisibleWidget) // If there is only one visible widget
			{
				startAnchor = firstVisibleWidget.anchors[offset];
				startAnchorParent = firstVisibleWidget.anchors[offset+1];
			}
			
			// Finally
			if (startVariableSolver != null && endTargetSolver != null) // If there is a constraint at the start and end
			{
				
				int margin_begin = startAnchor.getMargin();
				
				int margin_end;
				ConstraintWidget mLastVisibleWidget = lastVisibleWidget != null ? lastVisibleWidget : last;
				
				margin_end = mLastVisibleWidget.anchors[offset + 1].getMargin();
				
				// Create the equation
				solver.addCentering(startAnchor.solverVariable, startVariableSolver, margin_begin, 0.5f, endTargetSolver, startAnchorParent.solverVariable, margin_end, STRENGTH_EQUALITY);
			}
		}
	}

}
