/*
 * Fills a RecyclerView from RecordStore, with Recording holders as rows. Each bind asks
 * MediaInfoCache for the file's details, which come back either at once or later through
 * setMediaInfo. The records list is shared by the adapter and the delete handler, and it is
 * replaced whenever the record-updated broadcast arrives. The openFirst flag is read once per view
 * creation and cleared when the first row's details arrive.
 */
package ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.raltania.videocallrecorder.MainApplication;
import com.raltania.videocallrecorder.activity.VideoEditActivity;
import com.raltania.videocallrecorder.activity.VideoPreviewActivity;
import com.raltania.videocallrecordergurusohag.R;

import app.util.MediaInfoCache;
import app.util.MediaUtils;
import app.util.RecordStore;
import model.MediaInfo;
import model.RecordInfo;

import java.io.File;
import java.util.List;

/**
 * The recordings, newest modified first: a tap plays one, edit opens the editor, delete removes
 * the file and its entry. With the activity's openFirst extra the first row opens as if tapped.
 */
public class RecordFragment extends Fragment {

    private List<RecordInfo> records;
    private RecyclerView.Adapter adapter;
    private BroadcastReceiver receiver;
    /**
     * Cleared once the first row plays, so later rebinds of row 0 do not play it again.
     */
    private boolean openFirst;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        RecyclerView listView = (RecyclerView) inflater.inflate(R.layout.fragment_record, container, false);
        listView.setLayoutManager(new LinearLayoutManager(getActivity()));
        records = RecordStore.getInstance().getVideos();
        // Taken from the hosting activity's intent rather than from fragment arguments.
        openFirst = getActivity().getIntent().getBooleanExtra("openFirst", false);
        adapter = new RecyclerView.Adapter<Recording>() {
            @Override
            public Recording onCreateViewHolder(ViewGroup parent, int viewType) {
                return new Recording(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_record, parent, false));
            }

            @Override
            public void onBindViewHolder(Recording holder, int position) {
                holder.bind(records.get(position));
            }

            @Override
            public int getItemCount() {
                return records.size();
            }
        };
        listView.setAdapter(adapter);

        // The edit screen rewrote a recording: its row is read again from the store.
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The whole list is reread and redrawn, not just the changed row.
                records = RecordStore.getInstance().getVideos();
                adapter.notifyDataSetChanged();
            }
        };
        MainApplication.getBroadcastManager().registerReceiver(receiver, new IntentFilter("com.eaglemobi.gamerecorder.recordupdated"));
        return listView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Paired with the registration in onCreateView, so a recreated view registers a fresh
        // receiver.
        MainApplication.getBroadcastManager().unregisterReceiver(receiver);
    }

    /**
     * One row. The click handlers read recordInfo when clicked, so they act on whichever recording
     * was bound last.
     */
    public class Recording extends RecyclerView.ViewHolder {
        private ImageView thumbView;
        private TextView nameView;
        private TextView durationView;
        private TextView sizeView;
        private RecordInfo recordInfo;
        private MediaInfo mediaInfo;

        public Recording(View itemView) {
            super(itemView);
            thumbView = (ImageView) itemView.findViewById(R.id.ir_img_thumb);
            nameView = (TextView) itemView.findViewById(R.id.ir_txt_name);
            durationView = (TextView) itemView.findViewById(R.id.ir_txt_duration);
            sizeView = (TextView) itemView.findViewById(R.id.ir_txt_size);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The end of the range is known once the file has been read.
                    if (mediaInfo != null) {
                        play();
                    }
                }
            });
            itemView.findViewById(R.id.ir_img_edit).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getActivity(), VideoEditActivity.class);
                    recordInfo.writeToIntent(intent);
                    startActivity(intent);
                }
            });
            itemView.findViewById(R.id.ir_img_delete).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The file, its store entry and its cached details are all removed before the
                    // row goes.
                    new File(recordInfo.path).delete();
                    RecordStore.getInstance().deleteVideo(recordInfo.id);
                    MediaInfoCache.getInstance().removeMediaInfo(recordInfo.id);
                    // RecordInfo does not override equals, so indexOf matches by identity; this
                    // works because bind stores the very object taken from records.
                    int position = records.indexOf(recordInfo);
                    records.remove(position);
                    // Removes only this row, leaving the other holders in place.
                    adapter.notifyItemRemoved(position);
                    // Announces the deletion to the rest of the app.
                    MainApplication.getBroadcastManager().sendBroadcast(new Intent("com.eaglemobi.gamerecorder.deletevideo"));
                }
            });
        }

        private void play() {
            Intent intent = new Intent(getActivity(), VideoPreviewActivity.class);
            intent.putExtra("videoPath", recordInfo.path);
            // The preview covers the whole file; a 2000 ms recording passes begin 0 and end 2000.
            intent.putExtra("videoBegin", 0);
            intent.putExtra("videoEnd", mediaInfo.durationMs);
            startActivity(intent);
        }

        public RecordInfo getRecordInfo() {
            return recordInfo;
        }

        void bind(RecordInfo info) {
            recordInfo = info;
            // Cleared first so a reused holder never shows or plays the previous recording's
            // details.
            mediaInfo = null;
            nameView.setText(MediaUtils.getFileBaseName(info.path));
            thumbView.setImageBitmap(null);
            durationView.setText("");
            sizeView.setText("");
            // Null while the file is read; the loader then calls setMediaInfo.
            MediaInfo loaded = MediaInfoCache.getInstance().getMediaInfo(info, this);
            if (loaded != null) {
                setMediaInfo(loaded);
            }
        }

        /**
         * Ignored when the row was bound to another recording while the file was read.
         */
        public void setMediaInfo(MediaInfo info) {
            if (!info.id.equals(recordInfo.id)) {
                return;
            }
            mediaInfo = info;
            thumbView.setImageBitmap(info.thumbnail);
            durationView.setText(info.durationText);
            sizeView.setText(info.sizeText);
            // Runs whenever row 0's details arrive, whether synchronously from bind or later from
            // the loader.
            if (openFirst && getAdapterPosition() == 0) {
                openFirst = false;
                play();
            }
        }
    }
}
