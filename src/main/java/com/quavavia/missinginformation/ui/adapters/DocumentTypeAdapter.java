package com.quavavia.missinginformation.ui.adapters;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.quavavia.missinginformation.ResourceIds;
import com.quavavia.missinginformation.model.CodeGroup;
import com.quavavia.missinginformation.nysoh.R;

import kotlin.jvm.internal.Intrinsics;

import java.util.List;

/**
 * Adapter that lists CodeGroup items as cards showing each group's value. A tap refreshes all rows
 * and then reports the group at that row's bound position to the listener. It keeps the list it
 * was handed, not a copy, and reads its size and items live, so changes to the list appear after
 * the next notify.
 */
public final class DocumentTypeAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private Activity activity;
    private OnDocumentTypeSelectedListener listener;
    /**
     * Source for the row count, each row's text and the group passed on a tap.
     */
    private List<? extends CodeGroup> documentTypes;

    /**
     * Told which group's card the user tapped.
     */
    public interface OnDocumentTypeSelectedListener {
        void onDocumentTypeSelected(CodeGroup codeGroup);
    }

    /**
     * activity is not checked for null, but onCreateViewHolder uses it as the inflater context, so it has to be set
     * before rows are created.
     */
    public DocumentTypeAdapter(Activity activity, OnDocumentTypeSelectedListener onDocumentTypeSelectedListener, List<? extends CodeGroup> list) {
        // Null arguments fail here; the exception names onClickListener or documentTypes.
        Intrinsics.checkNotNullParameter(onDocumentTypeSelectedListener, "onClickListener");
        Intrinsics.checkNotNullParameter(list, "documentTypes");
        this.listener = onDocumentTypeSelectedListener;
        this.documentTypes = list;
        this.activity = activity;
    }

    /**
     * Holder with no cached views; bind looks up the name and card views each time.
     */
    public final class TypeViewHolder extends RecyclerView.ViewHolder {
        public TypeViewHolder(View view) {
            super(view);
            Intrinsics.checkNotNullParameter(view, "itemView");
        }
    }

    /**
     * Each call sets a new click listener on the card, so a recycled row reports the position it
     * was bound to most recently.
     */
    private final void bind(TypeViewHolder typeViewHolder, CodeGroup codeGroup, final int position) {
        View view = typeViewHolder.itemView;
        Intrinsics.checkNotNullExpressionValue(view, "viewHolder.itemView");
        // An exception is thrown if the inflated row has no view with this id.
        TextView textView = (TextView) view.findViewById(ResourceIds.name);
        Intrinsics.checkNotNullExpressionValue(textView, "viewHolder.itemView.name");
        textView.setText(codeGroup.getValue());
        View view2 = typeViewHolder.itemView;

        Intrinsics.checkNotNullExpressionValue(view2, "viewHolder.itemView");

        ((CardView) view2.findViewById(ResourceIds.card)).setOnClickListener(new View.OnClickListener() {
            @Override // android.view.View.OnClickListener
            public final void onClick(View view3) {
                // notifyDataSetChanged() runs before the listener is notified.
                DocumentTypeAdapter.this.notifyDataSetChanged();
                listener.onDocumentTypeSelected(documentTypes.get(position));
            }
        });
    }

    @Override 
    public int getItemCount() {
        // With an empty list the adapter shows no rows and creates no holders.
        return this.documentTypes.size();
    }

    @Override 
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        Intrinsics.checkNotNullParameter(holder, "holder");
        CodeGroup codeGroup = this.documentTypes.get(position);
        // The cast holds because onCreateViewHolder only ever returns TypeViewHolder.
        bind((TypeViewHolder) holder, codeGroup, position);
    }

    @Override 
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        Intrinsics.checkNotNullParameter(viewGroup, "parent");
        // The row shares its layout with the subtype list and is inflated without being attached;
        // RecyclerView attaches it.
        View inflate = LayoutInflater.from(this.activity).inflate(R.layout.document_type_item, viewGroup, false);
        Intrinsics.checkNotNullExpressionValue(inflate, "v");
        return new TypeViewHolder(inflate);
    }
}
