/*
 * Shows app entries plus special desktop and select entries in a RecyclerView, and broadcasts the
 * chosen entry when a row is tapped. The list is supplied by setApps and edited in place by
 * addApp, removeApp and the two entry helpers; the adapter works on that same list object. Each
 * click sends the entry's package name, type and the adapter's tag through the app's broadcast
 * manager, so listeners can tell which list the selection came from.
 */
package app.ui;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import model.AppInfo;
import model.AppItemType;
import app.util.MediaInfoCache;

import com.raltania.videocallrecorder.MainApplication;
import com.raltania.videocallrecordergurusohag.R;

import java.util.List;

public class AppListAdapter extends RecyclerView.Adapter {
    private List<AppInfo> apps;
    /**
     * Value sent with every click broadcast; the adapter does not read it otherwise.
     */
    private int tag;
    protected PackageManager packageManager = MainApplication.getContext().getPackageManager();

    public AppListAdapter(int tag){
        this.tag = tag;
    }

    @Override
    public int getItemCount() {
        // setApps must run before the adapter is attached, since this reads the list directly.
        return apps.size();
    }

    class AppViewHolder extends RecyclerView.ViewHolder{
        private ImageView iconView;
        private TextView nameView;

        private AppInfo app;
        private long lastClickTime = 0;


        public AppViewHolder(final View itemView) {
            super(itemView);

            iconView = (ImageView) itemView.findViewById(R.id.appIcon);
            nameView = (TextView) itemView.findViewById(R.id.appName);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Ignore repeated clicks within three seconds
                    long now = System.currentTimeMillis();
                    if((now - lastClickTime) >= 3000) {
                        lastClickTime = now;

                        Intent data = new Intent("com.eaglemobi.gamerecorder.selectapp");
                        data.putExtra("packageName", app.packageName);
                        data.putExtra("type", app.type.toString());
                        data.putExtra("tag", tag);

                        MainApplication.getBroadcastManager().sendBroadcast(data);
                    }
                }
            });
        }

        public void bind(AppInfo app) {
            // Resetting the click time lets a recycled holder respond at once to its new entry.
            lastClickTime = 0;
            this.app = app;
            // Normal entries take their label and a cached icon looked up by package name; the
            // other two types use fixed resources and ignore those fields.
            if(app.type == AppItemType.NORMAL)
            {
                nameView.setText(app.label);
                iconView.setImageDrawable(MediaInfoCache.getInstance().getIcon(app.packageName));
            }else if(app.type == AppItemType.DESKTOP)
            {
                iconView.setImageResource(R.mipmap.ic_desktop);
                nameView.setText(R.string.label_desktop);
            }else if(app.type == AppItemType.SELECT){
                iconView.setImageResource(R.mipmap.ic_add_app);
                nameView.setText(R.string.label_select_app);
            }
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createAppHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindAppHolder((AppViewHolder) holder, position);
    }

    public void bindAppHolder(AppViewHolder holder, int position) {
        holder.bind(apps.get(position));
    }

    public void addApp(AppInfo app){
        // Insert right after the last normal app entry
        for(int i=apps.size()-1;i>=0;i--){
            if(apps.get(i).type == AppItemType.NORMAL){
                apps.add(i+1, app);
                notifyItemInserted(i + 1);
                return;
            }
        }
        apps.add(0, app);
        notifyItemInserted(0);
    }

    public void setApps( List<AppInfo> apps) {
        this.apps = apps;
    }

    public void removeApp(AppInfo appInfo){
        // Lookup uses equals, so an equal AppInfo matches even if it is a different instance; only
        // the first match is removed.
        int pos = apps.indexOf(appInfo);
        if(pos != -1){
            apps.remove(pos);
            notifyItemRemoved(pos);
        }else {
            Log.e("Error", "appInfo is not added yet!");
        }
    }

    public AppViewHolder createAppHolder(final ViewGroup parent, final int viewType) {
        return new AppViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.app_item, parent, false));
    }

    public void addDesktopEntry() {
        // Appended at the tail; since it is not NORMAL, later addApp calls still insert ahead of
        // it.
        AppInfo info = new AppInfo();
        info.type = AppItemType.DESKTOP;
        apps.add(info);
    }

    public void addSelectEntry() {
        AppInfo info = new AppInfo();
        info.type = AppItemType.SELECT;
        apps.add(info);
    }
}
