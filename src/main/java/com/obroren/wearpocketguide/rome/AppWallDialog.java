/*
 * Builds a list of AppData entries inside an AlertDialog with an OK button, all in the
 * constructor, and shows it on request. A private adapter turns each entry into a row with icon,
 * name and info text. Tapping a row passes that entry to the caller's AppWallDialogListener and
 * then dismisses the dialog, while OK only dismisses it. All view and dialog setup happens once at
 * construction, so show() just displays the prebuilt dialog.
 */
package com.obroren.wearpocketguide.rome;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

public class AppWallDialog {
    /**
     * Read only once, when the constructor builds the dialog; setTitle afterwards changes what
     * getTitle returns but not the title shown.
     */
    private String title = "Other city guides";
    private ListView appWall = null;
    private AlertDialog alertDialog = null;
    private Activity mActivity = null;
    private List<AppData> apps = null;
    private AppWallDialogListener listener = null;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * The apps list is shared, not copied: the adapter and the click handler index into the same
     * list, and the row count is fixed at its size at this point. A null listener is allowed; a
     * null apps list throws when the adapter reads its size.
     */
    public AppWallDialog(Activity activity, final List<AppData> apps, final AppWallDialogListener listener) {
        if (activity == null) {
            throw new IllegalArgumentException("Activity cannot be NULL!");
        }

        this.mActivity = activity;
        this.apps = apps;
        this.listener = listener;

        View rootView = LayoutInflater.from(activity).inflate(R.layout.app_wall_layout, null);
        appWall = (ListView) rootView.findViewById(R.id.appWall);

        WallItemAdapter adapter = new WallItemAdapter(activity, R.layout.app_wall_item, apps);
        appWall.setAdapter(adapter);
        appWall.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                AppData selApp = apps.get(position);
                if (listener != null)
                    listener.onAppSelected(selApp);
                // alertDialog is assigned at the end of the constructor, before the dialog can be
                // shown, so a tap finds it set; the check only covers the field's initial null.
                if (alertDialog != null)
                    alertDialog.dismiss();
            }
        });

        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
        builder.setTitle(title);
        builder.setView(rootView);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
            }
        });

        this.alertDialog = builder.create();
    }

    public void show(){
        if(this.alertDialog != null){
            this.alertDialog.show();
        }
    }

    public interface AppWallDialogListener {
        abstract void onAppSelected(AppData app);
    }

    /**
     * Typed on Integer but backed by its own AppData list; the base class is given no items, so
     * getCount supplies the count and getView reads the list directly, inflating a new row on each
     * call.
     */
    private class WallItemAdapter extends ArrayAdapter<Integer> {
        private List<AppData> apps = null;
        private int appCount = 0;

        public WallItemAdapter(Context context, int resource, List<AppData> apps) {
            super(context, resource);
            this.apps = apps;
            this.appCount = apps.size();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            AppData appData = apps.get(position);
            View rootView = LayoutInflater.from(getContext()).inflate(R.layout.app_wall_item, null);

            ImageView iconView = (ImageView) rootView.findViewById(R.id.app_wall_item_icon);
            iconView.setImageResource(appData.appIconResId);

            TextView nameView = (TextView) rootView.findViewById(R.id.app_wall_item_name);
            nameView.setText(appData.appName);

            TextView infoView = (TextView) rootView.findViewById(R.id.app_wall_item_info);
            infoView.setText(appData.appInfo);

            return rootView;
        }

        @Override
        public int getCount() {
            return this.appCount;
        }
    }
}
