/*
 * Builds a settings list: a heading row followed by option rows titled from the resolution, fps,
 * bitrate and countdown strings. Rows of type 102 use the info layout with icon, description,
 * current value and arrow; any other type uses the title layout with only a title. Tapping an
 * option row asks OptionHelper for a choice dialog; picking a choice stores it through
 * OptionHelper and redraws that row's value, and for some options with no dialog a broadcast is
 * sent instead.
 */
package app.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import app.model.OptionHelper;
import app.model.OptionItem;

import com.raltania.videocallrecorder.MainApplication;
import com.raltania.videocallrecordergurusohag.R;

import java.util.ArrayList;
import java.util.List;

public class OptionListAdapter extends RecyclerView.Adapter {
    private Context context;
    private List<OptionItem> optionDatas = new ArrayList<>();

    public OptionListAdapter(Context context){
        this.context = context;
        // The list is fixed here and no method changes it; the context is kept to build dialogs on
        // later clicks.
        optionDatas.add(new OptionItem(101, 0, context.getString(R.string.label_video_setting), null, false, 0));
        optionDatas.add(new OptionItem(102, 0, context.getString(R.string.label_resolution), context.getString(R.string.label_resolution_desc), true, R.mipmap.ic_resolution));
        optionDatas.add(new OptionItem(102, 1, context.getString(R.string.label_fps), context.getString(R.string.label_fps_desc), true, R.mipmap.ic_fps));
        optionDatas.add(new OptionItem(102, 2, context.getString(R.string.label_bitrate), context.getString(R.string.label_bitrate_desc), true, R.mipmap.ic_bitrate));
        optionDatas.add(new OptionItem(102, 6, context.getString(R.string.label_countdown), context.getString(R.string.label_countdown_desc), true, R.mipmap.ic_time));
    }

    @Override
    public int getItemCount() {
        return optionDatas.size();
    }

    @Override
    public int getItemViewType(int position) {
        // The item's own viewType doubles as the RecyclerView view type, so createOptionHolder
        // receives the item's value.
        return optionDatas.get(position).viewType;
    }

    class OptionViewHolder extends RecyclerView.ViewHolder {
        private OptionItem option;
        private ImageView iconView;
        private TextView titleView;
        private TextView descView;
        private TextView infoView;
        private ImageView arrowView;

        public OptionViewHolder(View itemView, int viewType) {
            super(itemView);
            // Title rows get no click listener and leave the info-row views null, which bind
            // checks before setting the icon.
            if(viewType == 101){
                titleView = (TextView) itemView.findViewById(R.id.iot_txt_title);
            }else{
                titleView= (TextView) itemView.findViewById(R.id.ioi_txt_title);
                descView=(TextView) itemView.findViewById(R.id.ioi_txt_desc);
                infoView = (TextView) itemView.findViewById(R.id.ioi_txt_info);
                iconView = (ImageView) itemView.findViewById(R.id.ioi_img_icon);
                arrowView = (ImageView) itemView.findViewById(R.id.ioi_img_arrow);
                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        AlertDialog.Builder builder = OptionHelper.showOptionDialog(context, option.optionId, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                OptionHelper.setOption(option.optionId, which);
                                // Redraws only this row's value rather than notifying the adapter.
                                refreshInfo();
                            }
                        });
                        // A null builder means the option has no choice dialog; ids 3 and 5 then
                        // send broadcasts and other ids do nothing.
                        if(builder != null){
                            builder.show();
                        }else {
                            if(option.optionId == 3) {
                                MainApplication.getBroadcastManager().sendBroadcast(new Intent("com.eaglemobi.gamerecorder.showrate"));
                            }else if(option.optionId == 5) {
                                MainApplication.getBroadcastManager().sendBroadcast(new Intent("com.eaglemobi.gamerecorder.showfacebook"));
                            }
                        }
                    }
                });
            }
        }

        private void refreshInfo() {
            // values[0] goes to setText(int), which Android reads as a string resource id, so the
            // first value must be one; a null result clears the text so a recycled row does not
            // show a stale value.
            int[] values = OptionHelper.getOptionValues(option.optionId);
            if(values != null){
                infoView.setText(values[0]);
            }else {
                infoView.setText("");
            }
        }

        public void bind(OptionItem option) {
            this.option = option;
            // Title rows have no icon view.
            if(iconView != null) {
                iconView.setImageResource(option.iconRes);
            }
            titleView.setText(option.title);
            // Only info rows show a description and value; the description is hidden with GONE
            // when absent so it takes no space, and set back to VISIBLE when a recycled row gets
            // one.
            if(option.viewType == 102) {
                if (option.info != null) {
                    descView.setText(option.info);
                    descView.setVisibility(View.VISIBLE);
                } else {
                    descView.setVisibility(View.GONE);
                }
                refreshInfo();
            }
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createOptionHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindOption((OptionViewHolder) holder, position);
    }

    public void bindOption(OptionViewHolder holder, int position) {
        holder.bind(optionDatas.get(position));
    }

    public OptionViewHolder createOptionHolder(ViewGroup parent, int viewType) {
        View itemView = null;
        // Only 102 selects the info layout; any other value, including 101, falls back to the
        // title layout.
        if(viewType == 102)
            itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_option_info, parent, false);
        else
            itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_option_title, parent, false);
        return new OptionViewHolder(itemView, viewType);
    }
}
