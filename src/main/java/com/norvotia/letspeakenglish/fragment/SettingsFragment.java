/*
 * Shows a settings list with one entry: the size of the downloaded-audio folder under the app's
 * external files directory, with a Delete button. The button removes that folder's files after a
 * confirmation dialog. LoadSettingsTask builds the entries on a background thread through
 * loadSettingsItems, shows loadingText while it runs and sets the adapter on the UI thread. The
 * task runs when the view is created and again after each confirmed delete. Deleting needs
 * WRITE_EXTERNAL_STORAGE; without it the permission is requested and nothing is deleted, but the
 * list is still reloaded.
 */
package com.norvotia.letspeakenglish.fragment;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.norvotia.letspeakenglish.R;
import com.norvotia.letspeakenglish.activity.MainActivity;
import com.norvotia.letspeakenglish.util.AppUtils;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.io.File;
import java.util.ArrayList;

public class SettingsFragment extends Fragment {
    /**
     * Shared by every row's action button, and reads the row's item type from the button tag that
     * getView sets. Taps are ignored while loadingText is visible, which is while a load is in
     * progress.
     */
    private View.OnClickListener deleteClickListener = new View.OnClickListener() {
        @Override
        public void onClick(final View view) {
            if (loadingText.getVisibility() == View.VISIBLE) {
                return;
            }

            DialogInterface.OnClickListener dialog_listener = new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            // Type 1 is the Downloaded Audios entry. Other types skip the delete
                            // but still trigger a reload.
                            int type = (int) view.getTag();

                            if (type == 1) {
                                // This is the same path that loadSettingsItems measures, and the
                                // delete runs before the reload starts, so the new size reflects
                                // the deletion.
                                File storage_dir = new File(activity.getExternalFilesDir(null).getPath() + "/" + AppUtils.audioFolder);
                                deleteDownloadedAudios(storage_dir);
                            }

                            // A new task is created each time because an AsyncTask instance can
                            // run only once.
                            new LoadSettingsTask().execute("");
                            break;

                        case DialogInterface.BUTTON_NEGATIVE:
                            dialog.dismiss();
                            break;
                    }
                }
            };

            AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.MyAlertDialogStyle);
            builder.setMessage("Do you want to delete downloaded audios?").setPositiveButton("Yes", dialog_listener).setNegativeButton("No", dialog_listener).show();
        }
    };
    private AdView bannerAd;

    private FragmentActivity activity;
    private ArrayList<SettingsItem> settingsItems;
    private ListView listView;
    private TextView loadingText;

    private void requestStoragePermission() {
        // The request is made through ActivityCompat with the activity, so the result is delivered
        // to the activity under request code 1.
        String[] permissions = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE,};
        if (!AppUtils.hasPermissions(activity, permissions)) {
            ActivityCompat.requestPermissions(activity, permissions, 1);
        }
    }

    /**
     * Deletes the plain files directly inside directory and leaves subfolders and their contents
     * alone. It does nothing when the permission is missing or the path is not a directory.
     */
    private void deleteDownloadedAudios(File directory) {
        if (!AppUtils.hasPermissions(activity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE})) {
            requestStoragePermission();
            return;
        }

        if (directory.isDirectory()) {
            String[] children = directory.list();

            for (int i = 0; i < children.length; i++) {
                File child_file = new File(directory, children[i]);

                if (child_file.isFile()) {
                    // Just delete it, but don't worry about the return value!
                    child_file.delete();
                }
            }
        }
    }

    /**
     * Adds a banner to adViewContainer. The banner is visible while loading or after a successful
     * load, and hidden when the load fails or setup throws.
     */
    private void loadBannerAd(View view) {
        try {
            LinearLayout adViewContainer = view.findViewById(R.id.adViewContainer);

            bannerAd = new AdView(activity);

            bannerAd.setAdUnitId("YOUR_BANNER_AD_UNIT_ID");
            bannerAd.setAdListener(new AdListener() {
                @Override
                public void onAdFailedToLoad(int errorCode) {
                    bannerAd.setVisibility(View.GONE);
                }

                @Override
                public void onAdLoaded() {
                    bannerAd.setVisibility(View.VISIBLE);
                }
            });
            bannerAd.setVisibility(View.VISIBLE);
            adViewContainer.addView(bannerAd);

            AdRequest adRequest = new AdRequest.Builder().build();
            AdSize adSize = AppUtils.getAdSize(activity);

            bannerAd.setAdSize(adSize);
            bannerAd.loadAd(adRequest);

        } catch (NoClassDefFoundError ex) {
            if (bannerAd != null) {
                bannerAd.setVisibility(View.GONE);
            }

        } catch (Exception ex) {
            if (bannerAd != null) {
                bannerAd.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Runs on the task's worker thread. It measures the folder there and moves to the UI thread
     * only to set the adapter. Each call builds a new list, so a reload replaces the old entries
     * instead of adding to them.
     */
    private void loadSettingsItems() {
        settingsItems = new ArrayList<>();

        // Size
        File storage_dir = new File(activity.getExternalFilesDir(null).getPath() + "/" + AppUtils.audioFolder);

        long folder_size_bytes = AppUtils.getFolderSize(storage_dir);
        String formatted_folder_size = AppUtils.formatFileSize(folder_size_bytes, true);

        // Type 1 links this row's button to the audio-delete branch in deleteClickListener.
        settingsItems.add(new SettingsItem(1, "Downloaded Audios", formatted_folder_size, "Delete"));

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                SettingsAdapter adapter = new SettingsAdapter(activity, R.layout.row_settings, settingsItems);
                listView.setAdapter(adapter);
            }
        });
    }

    @Override
    public void onAttach(Context activity) {
        this.activity = (FragmentActivity) activity;

        super.onAttach(activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_settings, container, false);

        ((MainActivity) activity).setToolbarTitle("Settings");

        listView = view.findViewById(R.id.lstList);
        loadingText = view.findViewById(R.id.txtLoading);

        // listView and loadingText are found first because the task's callbacks use both.
        new LoadSettingsTask().execute("");

        loadBannerAd(view);
        return view;
    }

    @Override
    public void onDestroyView() {
        if (bannerAd != null) bannerAd.destroy();
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    /**
     * Caches a row's views in the row's tag so that recycled rows skip findViewById.
     */
    private static class ViewHolder {
        public TextView titleView;
        public TextView subtitleView;
        public Button actionButton;
    }

    private class SettingsItem {
        public int type;
        public String title;
        public String subtitle;
        public String actionLabel;

        public SettingsItem(int type, String title, String subtitle, String actionLabel) {
            this.type = type;
            this.title = title;
            this.subtitle = subtitle;
            this.actionLabel = actionLabel;
        }
    }

    private class SettingsAdapter extends ArrayAdapter<SettingsItem> {
        private ArrayList<SettingsItem> items;

        public SettingsAdapter(Context context, int textViewResourceId, ArrayList<SettingsItem> items) {
            super(context, textViewResourceId, items);
            this.items = items;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            ViewHolder holder;

            if (view == null) {
                LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = inflater.inflate(R.layout.row_settings, null);

                holder = new ViewHolder();

                holder.titleView = view.findViewById(R.id.txtTitle);
                holder.subtitleView = view.findViewById(R.id.txtSubtitle);
                holder.actionButton = view.findViewById(R.id.btnAction);
                // The listener is attached once per inflated row; the per-item type travels in the
                // button tag, which is set on every bind.
                holder.actionButton.setOnClickListener(deleteClickListener);

                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }

            SettingsItem item = items.get(position);
            if (item != null) {
                // Reset on each bind, because a recycled row's button may have belonged to a
                // different item.
                holder.actionButton.setTag(Integer.valueOf(item.type));

                holder.titleView.setText(item.title);
                holder.subtitleView.setText(item.subtitle);
                holder.actionButton.setText(item.actionLabel);
            }
            return view;
        }

    }

    /**
     * doInBackground returns "ok" whether or not loading threw, and onPostExecute hides
     * loadingText in both cases.
     */
    private class LoadSettingsTask extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... params) {
            try {
                loadSettingsItems();

            } catch (Exception ex) {
                // On failure no adapter is set, so the list keeps whatever it showed before.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        loadingText.setVisibility(View.GONE);
                    }
                });
            }

            return "ok";
        }

        @Override
        protected void onProgressUpdate(Void... values) {
        }

        @Override
        protected void onPreExecute() {
            // onPreExecute already runs on the UI thread, so runOnUiThread runs this action
            // immediately.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    loadingText.setVisibility(View.VISIBLE);
                }
            });
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    loadingText.setVisibility(View.GONE);
                }
            });
        }
    }

}
