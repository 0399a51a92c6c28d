/*
 * Lists categories in a RecyclerView, one built-in single-text row each, and passes the tapped
 * category to the fragment's listener.
 */
package com.alberen.barbarawi.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alberen.barbarawi.data.WPAudioCategory;
import com.alberen.barbarawi.fragment.TabbedFragment;

import java.util.List;

/**
 * A row per category with its name; a tap hands the category to the listener.
 */
public class TabbedFragmentAdapter extends RecyclerView.Adapter<TabbedFragmentAdapter.ViewHolder> {

    /**
     * Held by reference, not copied. A null list is allowed and shows no rows.
     */
    private final List<WPAudioCategory> mValues;
    private final TabbedFragment.OnListFragmentInteractionListener mListener;

    public TabbedFragmentAdapter(List<WPAudioCategory> items, TabbedFragment.OnListFragmentInteractionListener listener) {
        mValues = items;
        mListener = listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(android.R.layout.simple_list_item_1, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        // The item is captured for each bind because rows are recycled. Each bind replaces the
        // click listener, so a tap always reports the category the row shows now.
        final WPAudioCategory item = mValues.get(position);
        holder.mName.setText(item.getName());
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mListener.onListFragmentInteraction(item);
            }
        });
    }

    @Override
    public int getItemCount() {
        // Null-safe, so an adapter built before any categories arrive shows an empty list instead
        // of failing.
        return mValues == null ? 0 : mValues.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        final TextView mName;

        public ViewHolder(View view) {
            super(view);
            // text1 is the TextView inside simple_list_item_1, the layout inflated in
            // onCreateViewHolder.
            mName = view.findViewById(android.R.id.text1);
        }
    }
}
