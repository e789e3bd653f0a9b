/*
 * Feeds the drawer's RecyclerView from its own copy of the given DrawerRowObject list. It binds
 * each row's icon and title string, and marks the row at mSelectedPosition as activated. Row
 * clicks reach the registered listener as adapter positions. The Context used to look up title
 * strings comes from the RecyclerView the adapter is attached to, so rows are bound only while it
 * is attached.
 */
package com.garlano.ituner.application.fragments.drawer;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.garlano.itunerlib.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter for the custom icons and text contained on the {@link NavigationDrawerFragment}'s {@link RecyclerView}.
 */
public class DrawerArrayAdapter extends RecyclerView.Adapter<DrawerArrayAdapter.DrawerRowHolder> {

    /**
     * Filled once by the constructor. Changes to the caller's list after construction are not seen
     * here.
     */
    private final List<DrawerRowObject> mData = new ArrayList<>();
    /**
     * Starts at 0, so the first row shows as activated until setSelected is called.
     */
    private int mSelectedPosition = 0;
    private OnItemClickListener mOnItemClickListener;
    private RecyclerView mParent;

    /**
     * @param objects Rows for the view. May be null.
     */
    public DrawerArrayAdapter(List<DrawerRowObject> objects) {
        super();
        if (objects != null) {
            mData.addAll(objects);
        }
    }

    /**
     * Both the old and the new rows are refreshed, so the old one loses its activated state and
     * the new one gains it. When the two positions are equal, that row is simply rebound twice.
     */
    public void setSelected(int position) {
        int previousSelectedPosition = mSelectedPosition;
        mSelectedPosition = position;
        notifyItemChanged(previousSelectedPosition);
        notifyItemChanged(mSelectedPosition);
    }

    public void setOnItemClickedListener(OnItemClickListener listener) {
        mOnItemClickListener = listener;
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        mParent = recyclerView;
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
        mParent = null;
    }

    /**
     * Returns null between onDetachedFromRecyclerView and the next attach.
     */
    private Context getContext() {
        return mParent != null ? mParent.getContext() : null;
    }

    @Override
    public DrawerRowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        return new DrawerRowHolder(inflater.inflate(R.layout.drawer_row, parent, false));
    }

    @Override
    public void onBindViewHolder(DrawerRowHolder holder, int position) {
        Context context = getContext();
        // With no context, the holder is left unbound and keeps whatever it last showed.
        if (context != null) {
            holder.itemView.setActivated(position == mSelectedPosition);
            DrawerRowObject object = mData.get(position);
            holder.mIvIcon.setImageResource(object.getImageId());
            holder.mTvText.setText(context.getString(object.getTitleId()));
        }
    }

    @Override
    public int getItemCount() {
        return mData.size();
    }

    public DrawerRowObject getItem(int position) {
        return mData.get(position);
    }

    /**
     * An interface to handle click actions on this adapter.
     */
    public interface OnItemClickListener {
        void onItemClicked(int position);
    }

    /**
     * Our custom drawer's row holder.
     */
    class DrawerRowHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        final ImageView mIvIcon;
        final TextView mTvText;

        DrawerRowHolder(View itemView) {
            super(itemView);
            itemView.setOnClickListener(this);
            mIvIcon = (ImageView) itemView.findViewById(R.id.drawer_row_icon);
            mTvText = (TextView) itemView.findViewById(R.id.drawer_row_text);
        }

        @Override
        public void onClick(View v) {
            // getAdapterPosition can return RecyclerView.NO_POSITION while layout changes are
            // pending. The listener receives that value as it is.
            if (mOnItemClickListener != null)
                mOnItemClickListener.onItemClicked(getAdapterPosition());
        }
    }
}
