/*
 * Shows one ListView row per track, where each track is a list of NLEClip. Each row's TrackView
 * receives only its index and the total duration from NLECallerImpl, and getView never reads the
 * clip lists. Every row is disabled, getItemId always returns 0, and data set observers are
 * dropped on registration.
 */
package com.cydalin.vlogit.adapter;

import android.content.Context;
import android.database.DataSetObserver;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.cydalin.vlogit.R;
import com.cydalin.vlogit.nle.NLECallerImpl;
import com.cydalin.vlogit.nle.NLEClip;
import com.cydalin.vlogit.view.TrackView;

import java.util.ArrayList;

/**
 * The track adapter
 */
public class TrackAdapter extends ArrayAdapter<ArrayList<NLEClip>> {

    private ArrayList<ArrayList<NLEClip>> items;
    private long selectedId;

    /**
     * Constructs a new instance.
     *
     * @param context the context
     * @param items   the items
     */
    public TrackAdapter(Context context, ArrayList<ArrayList<NLEClip>> items) {
        super(context, R.layout.list_item_track, items);

        this.items = items;
    }

    /**
     * Set selected id
     */
    public void setSelectedId(long selectedId) {
        // Returns early for an unchanged id, so no invalidation is sent.
        if (this.selectedId == selectedId)
            return;

        this.selectedId = selectedId;
        // Data set observers are never registered with this adapter, so this invalidation reaches
        // no attached list view.
        notifyDataSetInvalidated();
    }

    @Override
    public int getCount() {
        return this.items.size();
    }

    @Override
    public ArrayList<NLEClip> getItem(int position) {
        return items.get(position);
    }

    /**
     * Every row reports id 0, which matches hasStableIds returning false.
     */
    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ArrayList<NLEClip> model = getItem(position);

        // Check if an existing view is being reused, otherwise inflate the view
        if (convertView == null) {
            // Inflates only when there is no recycled row; a reused row keeps its TrackView and is
            // just given a new index and duration.
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.list_item_track, parent, false);
        }

        TrackView trackView = (TrackView) convertView.findViewById(R.id.track);
        trackView.setTrackIndex(position);
        // The duration comes from the NLECallerImpl singleton, not from the track's clips, so
        // every row gets the same value.
        trackView.setDuration(NLECallerImpl.getInstance().getDuration());

        return convertView;
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public int getItemViewType(int position) {
        return 0;
    }

    @Override
    public int getViewTypeCount() {
        return 1;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    /**
     * Always false, even with no tracks.
     */
    @Override
    public boolean isEmpty() {
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        return false;
    }

    // Data set observers are ignored.
    @Override
    public void registerDataSetObserver(DataSetObserver observer) {}

    @Override
    public void unregisterDataSetObserver(DataSetObserver observer) {}

}
