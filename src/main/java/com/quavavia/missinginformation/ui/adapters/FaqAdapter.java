package com.quavavia.missinginformation.ui.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.quavavia.missinginformation.model.FaqEntry;
import com.quavavia.missinginformation.nysoh.R;

import kotlin.jvm.internal.Intrinsics;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Accordion list of FAQ entries where a tap opens or closes a row's answer. The tap calls toggle,
 * which updates expandedPosition, notifies the previous and tapped rows and scrolls to the tapped
 * one. The rebinds that follow compare each position with expandedPosition and call expand or
 * collapse on the holder. Every holder ever bound is kept in viewHolders, so expand can collapse
 * any other open holder directly.
 */
public final class FaqAdapter extends RecyclerView.Adapter<FaqAdapter.FaqViewHolder> {
    /**
     * Set in onAttachedToRecyclerView; toggle needs it to scroll.
     */
    private RecyclerView recyclerView;
    private final List<FaqEntry> data;
    /**
     * Position of the open row, or -1 when none is open.
     */
    private int expandedPosition;
    /**
     * Position of the last tapped row, not necessarily the open one; -1 before the first tap.
     */
    private int previousPosition;
    /**
     * Grows by each distinct holder bound and is never cleared, so it ends up holding every holder
     * the list has created.
     */
    private List<FaqViewHolder> viewHolders;

    @Override 
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        Intrinsics.checkNotNullParameter(recyclerView, "recyclerView");
        super.onAttachedToRecyclerView(recyclerView);
        this.recyclerView = recyclerView;
    }

    @Override 
    public void onBindViewHolder(FaqViewHolder viewHolder, final int i) {
        Intrinsics.checkNotNullParameter(viewHolder, "viewHolder");

        // The contains check keeps a recycled holder from being added twice.
        if (!this.viewHolders.contains(viewHolder)) {
            this.viewHolders.add(viewHolder);
        }

        // Text and ids are set before the expand state, so the row shows the new entry whatever
        // its state.
        viewHolder.bind(i);

        if (this.expandedPosition == i) {
            viewHolder.expand();
        } else {
            viewHolder.collapse();
        }

        viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override // android.view.View.OnClickListener
            public final void onClick(View view) {
                // The row tapped last is passed as previous so it is redrawn too, then this row
                // becomes the previous one for the next tap.
                FaqAdapter.this.toggle(i, FaqAdapter.this.previousPosition);
                FaqAdapter.this.previousPosition = i;
            }
        });
    }

    @Override 
    public FaqViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        Intrinsics.checkNotNullParameter(viewGroup, "parent");
        // Rows use the parent's context, so the adapter needs no activity.
        View inflate = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_faq, viewGroup, false);
        Intrinsics.checkNotNullExpressionValue(inflate, "v");
        return new FaqViewHolder(inflate);
    }

    public final List<FaqEntry> getData() {
        return this.data;
    }

    @Override
    public int getItemCount() {
        return this.getData().size();
    }

    /**
     * One question row that tracks its own expanded flag and finds its views by tag, not by id,
     * because bind changes their ids.
     */
    public final class FaqViewHolder extends RecyclerView.ViewHolder {
        /**
         * False at construction, so the constructor's collapse only sets the arrow rotation.
         */
        private boolean expanded;
        private final View rootView;
        private TextView questionView;
        private TextView answerView;
        private ImageView arrowView;

        public FaqViewHolder(View view) {
            super(view);
            Intrinsics.checkNotNullParameter(view, "view");
            this.rootView = view;
            View findViewWithTag = view.findViewWithTag("tvQuestion");
            Intrinsics.checkNotNullExpressionValue(findViewWithTag, "view.findViewWithTag(\"tvQuestion\")");
            this.questionView = (TextView) findViewWithTag;
            View findViewWithTag2 = view.findViewWithTag("tvAnswer");
            Intrinsics.checkNotNullExpressionValue(findViewWithTag2, "view.findViewWithTag(\"tvAnswer\")");
            this.answerView = (TextView) findViewWithTag2;
            View findViewWithTag3 = view.findViewWithTag("ivExpandArrow");
            Intrinsics.checkNotNullExpressionValue(findViewWithTag3, "view.findViewWithTag(\"ivExpandArrow\")");
            this.arrowView = (ImageView) findViewWithTag3;
            collapse();
        }

        private final void animateArrow(float fromDegrees, float toDegrees) {
            // Rotates about the arrow's centre for 500 ms; setFillAfter keeps the end angle once
            // the animation stops.
            RotateAnimation rotateAnimation = new RotateAnimation(fromDegrees, toDegrees, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            rotateAnimation.setDuration(500);
            rotateAnimation.setFillAfter(true);
            this.arrowView.startAnimation(rotateAnimation);
        }

        public final void collapse() {
            // An already collapsed holder only has its arrow forced to 180 degrees. An expanded
            // one animates 180 to 0 and hides its answer.
            if (!this.expanded) {
                if (this.arrowView.getRotation() != 180.0f) {
                    this.arrowView.setRotation(180.0f);
                }
            } else {
                this.expanded = false;
                animateArrow(180.0f, 0.0f);
                this.answerView.setVisibility(View.GONE);
            }
        }

        public final void expand() {
            // The loop walks every tracked holder, this one included, and collapses each one that
            // is expanded.
            Iterator it = FaqAdapter.this.viewHolders.iterator();
            while (it.hasNext()) {
                FaqViewHolder faqViewHolder = (FaqViewHolder) it.next();
                if (faqViewHolder.expanded) {
                    faqViewHolder.collapse();
                }
            }
            // The guard stops a second expand call from replaying the animation.
            if (!this.expanded) {
                this.expanded = true;
                animateArrow(0.0f, 180.0f);
                this.answerView.setVisibility(View.VISIBLE);
            }
        }

        public final void bind(int i) {
            // The question and answer views take the ids FaqIds gives for this position; positions
            // past the end of its lists reuse the first pair.
            FaqEntry faqEntry = FaqAdapter.this.getData().get(i);
            FaqIds faqIds = FaqIds.INSTANCE;
            this.questionView.setId(faqIds.getQuestionId(i));
            this.questionView.setText(faqEntry.getQuestion());
            this.answerView.setId(faqIds.getAnswerId(i));
            this.answerView.setText(faqEntry.getAnswer());
        }
    }

    public FaqAdapter(List<? extends FaqEntry> list) {
        Intrinsics.checkNotNullParameter(list, "data");
        // The list is held as given, not copied, and only cast to the element type.
        this.data = (List<FaqEntry>) list;
        this.expandedPosition = -1;
        this.previousPosition = -1;
        this.viewHolders = new ArrayList();
    }


    /**
     * Tapping the open row clears expandedPosition, and any other tap makes that row the open one.
     * For example, with 2 open, tapping 2 gives -1 and tapping 4 gives 4. notifyItemChanged runs for the previous
     * row (skipped at -1) and the tapped row, then smoothScrollToPosition is called with the tapped position.
     */
    private final void toggle(int position, int previous) {
        int newExpanded;
        // Example: with row 3 open, a tap on 3 gives -1 and a tap on 7 gives 7.
        int expanded = this.expandedPosition;
        if (expanded == position) {
            newExpanded = -1;
        } else {
            newExpanded = position;
        }
        this.expandedPosition = newExpanded;
        if (previous != -1) {
            notifyItemChanged(previous);
        }
        notifyItemChanged(position);
        RecyclerView recyclerView = this.recyclerView;
        // If onAttachedToRecyclerView has not run, the field is unset and an
        // UninitializedPropertyAccessException is thrown.
        if (recyclerView != null) {
            recyclerView.smoothScrollToPosition(position);
        } else {
            Intrinsics.throwUninitializedPropertyAccessException("recyclerView");
            throw null;
        }
    }
}
