package com.quavavia.missinginformation.ui.adapters;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.quavavia.missinginformation.ResourceIds;
import com.quavavia.missinginformation.model.CodeEntry;
import com.quavavia.missinginformation.nysoh.R;

import kotlin.jvm.internal.Intrinsics;

import java.util.List;

/**
 * Adapter that lists CodeEntry items as cards showing each entry's value. A tap on a card
 * refreshes every row and then passes the entry at that row's bound position to the listener. The
 * list is kept as given, not copied, and item count and lookups read it each time, so later
 * changes to it show after a notify.
 */
public final class DocumentSubtypeAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private Activity activity;
    private OnSubtypeSelectedListener listener;
    /**
     * Read by getItemCount, onBindViewHolder and each card's click listener.
     */
    private List<? extends CodeEntry> documentSubtypes;

    /**
     * Receives the entry whose card was tapped.
     */
    public interface OnSubtypeSelectedListener {
        void onSubtypeSelected(CodeEntry codeEntry);
    }

    /**
     * activity is not checked for null, but onCreateViewHolder inflates rows from it, so it has to be set before
     * rows are created.
     */
    public DocumentSubtypeAdapter(Activity activity, OnSubtypeSelectedListener onSubtypeSelectedListener, List<? extends CodeEntry> list) {
        // A null listener or list fails here with an exception that names onClickListener or
        // documentSubtypes.
        Intrinsics.checkNotNullParameter(onSubtypeSelectedListener, "onClickListener");
        Intrinsics.checkNotNullParameter(list, "documentSubtypes");
        this.listener = onSubtypeSelectedListener;
        this.documentSubtypes = list;
        this.activity = activity;
    }

    /**
     * Plain holder for one inflated document_type_item row; views are looked up again on every
     * bind.
     */
    public final class SubtypeViewHolder extends RecyclerView.ViewHolder {
        public SubtypeViewHolder(View view) {
            super(view);
            Intrinsics.checkNotNullParameter(view, "itemView");
        }
    }

    /**
     * Fills one row and replaces the card's click listener, so each rebind points the click at the
     * position given here.
     */
    private final void bind(SubtypeViewHolder subtypeViewHolder, CodeEntry codeEntry, final int position) {
        View view = subtypeViewHolder.itemView;
        Intrinsics.checkNotNullExpressionValue(view, "viewHolder.itemView");
        // Fails with an exception if the row layout has no view with this id.
        TextView textView = (TextView) view.findViewById(ResourceIds.name);
        Intrinsics.checkNotNullExpressionValue(textView, "viewHolder.itemView.name");
        textView.setText(codeEntry.getValue());
        View view2 = subtypeViewHolder.itemView;

        Intrinsics.checkNotNullExpressionValue(view2, "viewHolder.itemView");

        ((CardView) view2.findViewById(ResourceIds.card)).setOnClickListener(new View.OnClickListener() {
            @Override // android.view.View.OnClickListener
            public final void onClick(View view3) {
                // notifyDataSetChanged() runs before the listener hears of the selection.
                DocumentSubtypeAdapter.this.notifyDataSetChanged();
                listener.onSubtypeSelected(documentSubtypes.get(position));
            }
        });
    }

    @Override 
    public int getItemCount() {
        // An empty list gives zero rows, so bind and the click listener never run.
        return this.documentSubtypes.size();
    }

    @Override 
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        Intrinsics.checkNotNullParameter(holder, "holder");
        CodeEntry codeEntry = this.documentSubtypes.get(position);
        // The cast holds because onCreateViewHolder only ever creates SubtypeViewHolder.
        bind((SubtypeViewHolder) holder, codeEntry, position);
    }

    @Override 
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        Intrinsics.checkNotNullParameter(viewGroup, "parent");
        // Rows are inflated from the activity's context and not attached to the parent;
        // RecyclerView adds them itself.
        View inflate = LayoutInflater.from(this.activity).inflate(R.layout.document_type_item, viewGroup, false);
        Intrinsics.checkNotNullExpressionValue(inflate, "v");
        return new SubtypeViewHolder(inflate);
    }
}
