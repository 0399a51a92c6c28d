/*
 * Binds WPAudio rows from row_audio. Each row's progress bar and download-button text come from
 * the audio's percent and its saved status. Taps go to the fragment listener with a flag: false
 * for a tap on the row, true for a tap on the download control.
 */
package com.alberen.barbarawi.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.alberen.barbarawi.R;
import com.alberen.barbarawi.data.Downloadable;
import com.alberen.barbarawi.data.WPAudio;
import com.alberen.barbarawi.fragment.TabbedFragment;
import com.alberen.barbarawi.utils.DarUtils;

import java.util.List;

/**
 * A row per audio: its title, a download control and, while getDownload() is 0 or more, a
 * progress bar with the percent. A tap on the row plays the audio, a tap on the control
 * downloads it.
 */
public class TabbedFragmentAudioAdapter extends RecyclerView.Adapter<TabbedFragmentAudioAdapter.ViewHolder> {

    private final List<WPAudio> mValues;
    private final TabbedFragment.OnListFragmentAudioInteractionListener mListener;

    public TabbedFragmentAudioAdapter(List<WPAudio> items, TabbedFragment.OnListFragmentAudioInteractionListener listener) {
        mValues = items;
        mListener = listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.row_audio, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        final WPAudio item = mValues.get(position);
        holder.mTitle.setText(DarUtils.fromHtml(item.getFileTitle()));

        // getStatus returns a String, so the constant is turned into one before comparing. A
        // percent of -1 means no download is running.
        int percent = item.getDownload();
        boolean downloaded = String.valueOf(Downloadable.AVAILABLE).equals(item.getStatus());
        // Example: a percent of -1 hides the bar, sets progress 0 and, unless downloaded, shows
        // "Download". A percent of 45 shows the bar at 45 and the text "45%". A downloaded audio
        // reads "Downloaded" with the button disabled, whatever the percent.
        holder.mProgress.setVisibility(percent >= 0 ? View.VISIBLE : View.GONE);
        holder.mProgress.setProgress(Math.max(percent, 0));
        holder.mDownload.setEnabled(!downloaded);
        holder.mDownload.setText(downloaded ? "Downloaded" : percent >= 0 ? percent + "%" : "Download");

        // Both listeners are set on every bind, so a recycled holder reports the item bound now,
        // not an earlier one.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mListener.onListFragmentInteraction(item, false);
            }
        });
        holder.mDownload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mListener.onListFragmentInteraction(item, true);
            }
        });
    }

    @Override
    public int getItemCount() {
        // A null list gives zero rows.
        return mValues == null ? 0 : mValues.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        final TextView mTitle;
        final ProgressBar mProgress;
        final Button mDownload;

        public ViewHolder(View view) {
            super(view);
            mTitle = view.findViewById(R.id.audio_title);
            mProgress = view.findViewById(R.id.audio_progress);
            mDownload = view.findViewById(R.id.audio_download);
        }
    }
}
