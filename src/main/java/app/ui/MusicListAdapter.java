/*
 * Lists chosen music tracks with a delete button on each and a trailing add button that broadcasts
 * a request when tapped. Positions 0 to size-1 are track rows of view type 0 and position size is
 * the add row of type 1, and counting, creating and binding holders all rely on that layout.
 * Tracks start empty, are added through addTrack and removed from a row's delete button through
 * removeTrack, both of which notify the RecyclerView.
 */
package app.ui;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import model.MusicTrack;

import com.raltania.videocallrecorder.MainApplication;
import com.raltania.videocallrecordergurusohag.R;

import java.util.ArrayList;
import java.util.List;

public class MusicListAdapter extends RecyclerView.Adapter {
    private List<MusicTrack> tracks = new ArrayList<>();

    @Override
    public int getItemCount() {
        // Example: two tracks give a count of three, positions 0 and 1 for tracks and 2 for the
        // add row; an empty list still shows the add row.
        return tracks.size() + 1;
    }

    @Override
    public int getItemViewType(int position) {
        // The last position holds the add button
        if(position == tracks.size())return 1;
        return 0;
    }

    class MusicViewHolder extends RecyclerView.ViewHolder{
        private TextView nameView;
        private TextView durationView;
        private ImageView actionView;
        private MusicTrack track;
        public int viewType;
        /**
         * Held per holder, so the 1500 ms window carries over when the holder is rebound to
         * another track.
         */
        private long lastClickTime = 0;
        private boolean clickPending = false;

        private ImageView addView;

        public MusicViewHolder(final View itemView, int viewType) {
            super(itemView);

            this.viewType = viewType;
            if(viewType == 0) {
                nameView = (TextView) itemView.findViewById(R.id.imi_txt_name);
                durationView = (TextView) itemView.findViewById(R.id.imi_txt_duration);
                actionView = (ImageView) itemView.findViewById(R.id.imi_img_delete);
                actionView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        long now = System.currentTimeMillis();
                        if((now - lastClickTime) >= 1500) {
                            lastClickTime = now;
                            // Removal goes by the track bound at tap time and looks up its current
                            // index again, so positions shifted by earlier removals do not matter.
                            removeTrack(track);
                        }
                    }
                });
            }else {
                addView = (ImageView) itemView.findViewById(R.id.ima_img_add);
                addView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        long now = System.currentTimeMillis();
                        if((now - lastClickTime) >= 1500) {
                            lastClickTime = now;

                            MainApplication.getBroadcastManager().sendBroadcast(new Intent("com.eaglemobi.gamerecorder.selectemusic"));
                        }
                    }
                });
            }
        }

        public void bind(MusicTrack track) {
            clickPending = false;
            nameView.setText(track.title);
            // Duration is in milliseconds and truncated to whole seconds: 125000 gives 125 s,
            // shown as 02:05; minutes are not capped, so 3725000 shows 62:05.
            int duration = track.duration / 1000;
            int second = duration % 60;
            int minute = duration / 60;
            durationView.setText(String.format("%02d:%02d", minute, second));

            this.track = track;
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createMusicHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindMusicHolder((MusicViewHolder) holder, position);
    }

    public void bindMusicHolder(MusicViewHolder holder, int position) {
        // The add row has no name or duration views, so it is never bound.
        if(holder.viewType == 0)
        {
            holder.bind(tracks.get(position));
        }
    }

    public void addTrack(MusicTrack data){
        tracks.add(data);
        // The new track lands just before the add row: with two tracks it goes to index 2 and the
        // add row moves to 3.
        notifyItemInserted(tracks.size() - 1);
    }

    public void removeTrack(MusicTrack track){
        int pos = tracks.indexOf(track);
        if(pos != -1){
            tracks.remove(pos);
            notifyItemRemoved(pos);
        }else {
            Log.e("Recorder", "MusicData is not in Adapter");
        }
    }

    public MusicViewHolder createMusicHolder(final ViewGroup parent, final int viewType) {
        View view=null;
        if(viewType == 0){
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_music_item, parent, false);
        }else {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_music_add, parent, false);
        }

        return new MusicViewHolder(view, viewType);
    }

    public List<MusicTrack> getTracks() {
        // Returns a view backed by tracks, not a copy; changes made through it reach the list
        // without any adapter notification.
        return tracks.subList(0, tracks.size());
    }

    public MusicTrack[] getTracksArray() {
        // Unlike getTracks, this is a new array that later edits to the list do not affect.
        return tracks.toArray(new MusicTrack[tracks.size()]);
    }
}
