/*
 * Lists the audio tracks returned by MediaUtils.queryAudioFiles, each with an add button. Tapping
 * add removes the track from this list and broadcasts its title, path, duration, artist and id, so
 * a picked track cannot be offered twice from the same list.
 */
package app.ui;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import model.MusicTrack;
import app.util.MediaUtils;

import com.raltania.videocallrecorder.MainApplication;
import com.raltania.videocallrecordergurusohag.R;

import java.util.List;

public class MusicSelectAdapter  extends RecyclerView.Adapter {
    private List<MusicTrack> tracks;

    public MusicSelectAdapter(){
        // The query runs once, on the thread that builds the adapter; the list is not refreshed
        // afterwards.
        tracks = MediaUtils.queryAudioFiles();
    }


    @Override
    public int getItemCount() {
        return tracks.size();
    }

    class SelectViewHolder extends RecyclerView.ViewHolder {
        private TextView nameView;
        private TextView durationView;
        private ImageView addButton;

        private MusicTrack track;
        /**
         * Stops a second tap from sending the same track again before the row is rebound; bind
         * clears it.
         */
        private boolean added = false;

        public SelectViewHolder(View itemView) {
            super(itemView);

            nameView = (TextView) itemView.findViewById(R.id.ims_txt_name);
            durationView = (TextView) itemView.findViewById(R.id.ims_txt_duration);
            addButton = (ImageView) itemView.findViewById(R.id.ims_img_add);
            addButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(!added){
                        added = true;
                        // The extras below still read from the holder's own track reference after
                        // it leaves the list.
                        removeTrack(track);

                        Intent data = new Intent("com.eaglemobi.gamerecorder.addbgm");
                        data.putExtra("name", track.title);
                        data.putExtra("path", track.path);
                        data.putExtra("duration", track.duration);
                        data.putExtra("artist", track.artist);
                        data.putExtra("id", track.id);
                        MainApplication.getBroadcastManager().sendBroadcast(data);
                    }
                }
            });
        }

        public void bind(MusicTrack track) {
            added = false;
            nameView.setText(track.title);
            // Milliseconds truncated to seconds: 61000 gives 61 s, shown as 01:01.
            int time = track.duration / 1000;
            int second = time % 60;
            int minute = time / 60;
            durationView.setText(String.format("%02d:%02d", minute, second));
            this.track = track;
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createSelectHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindSelectHolder((SelectViewHolder) holder, position);
    }

    public void bindSelectHolder(SelectViewHolder holder, int position) {
        // Positions map straight to list indices; there is no header or footer row.
        holder.bind(tracks.get(position));
    }

    public void removeTrack(MusicTrack track){
        // Precondition: track must be in the list, since indexOf gives -1 for a missing one and
        // remove(-1) throws an IndexOutOfBoundsException.
        int pos = tracks.indexOf(track);
        tracks.remove(pos);
        notifyItemRemoved(pos);
    }

    public SelectViewHolder createSelectHolder(ViewGroup parent, int viewType) {
        return new SelectViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_music_select, parent, false));
    }
}
