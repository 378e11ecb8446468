/*
 * Lets the user browse external storage for folders and audio files, tick entries, and then scan
 * the ticked paths for playable audio in the background. Browsing state lives in currentPath and
 * currentFiles. Ticks are kept per row position in checkedPaths, and they move into earlierPaths
 * as plain paths when the user leaves a folder, so restoreChecks can re-tick them on return. The
 * find button starts ScanThread, which walks the union of both collections, posts each visited
 * file path to the UI handler and collects audio with a positive duration into foundItems. A
 * FindDialog shows progress; its action either raises the shared cancel flag or hands the found
 * paths to WSApplication and finishes with RESULT_OK.
 */
package com.cydalin.vlogit.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.cydalin.vlogit.R;
import com.cydalin.vlogit.WSApplication;
import com.cydalin.vlogit.media.MediaUtils;
import com.cydalin.vlogit.util.AppUtils;
import com.cydalin.vlogit.view.dialog.FindDialog;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

public class MusicScanActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener,
        Handler.Callback, FindDialog.FindListener {

    private View upLayout;
    private TextView pathText;
    private CheckBox selectAllCheck;
    private ListView listView;
    private Button findButton;
    private ImageView cancelButton;

    private Handler handler;
    private String currentPath;
    private File[] currentFiles;
    /**
     * Maps a row position in currentFiles to that row's path. The keys only mean something for the
     * folder now listed, which is why every folder change empties this map after saving its
     * values.
     */
    private Map<Integer, String> checkedPaths;
    /**
     * Paths ticked in folders the user has left; the scan reads them together with checkedPaths.
     */
    private HashSet<String> earlierPaths = new HashSet<>();
    /**
     * Tells the header checkbox listener whether an untick should clear every row (true) or leave
     * row ticks alone (false). Unticking a single row sets it false before unticking the header,
     * so only that one row is lost.
     */
    private boolean allSelected = false;
    private FileListAdapter adapter;
    private FindDialog progressDialog;
    /**
     * Shared by the UI thread and the scan thread: onAction sets it, each new ScanThread resets
     * it, and the scan polls it before each path, each folder entry and each file.
     */
    private boolean scanCancelled = false;
    /**
     * Filled on the scan thread and read on the UI thread for the result count and the returned
     * paths. MusicItem's equality decides which files count as the same item.
     */
    HashSet<MusicItem> foundItems = new HashSet<>();

    @Override
    protected void initViews() {
        setContentView(R.layout.activity_find);
        pathText = (TextView) findViewById(R.id.button_up);
        upLayout = findViewById(R.id.button_up_layout);
        selectAllCheck = (CheckBox) findViewById(R.id.top_button_check);
        listView = (ListView) findViewById(R.id.list_view);
        findButton = (Button) findViewById(R.id.button_find);
        cancelButton = (ImageView) findViewById(R.id.button_cancel);
    }

    @Override
    protected void initData() {
        // Browsing starts at the primary external storage root. refreshFileList runs before
        // checkedPaths and the adapter exist; it only fills currentFiles and the path label, so
        // this order works.
        currentPath = Environment.getExternalStorageDirectory().getPath();
        refreshFileList();

        checkedPaths = new HashMap<>();
        adapter = new FileListAdapter();
        listView.setAdapter(adapter);
        handler = new Handler(this);
    }

    @Override
    protected void bindListeners() {
        super.bindListeners();
        upLayout.setOnClickListener(this);
        listView.setOnItemClickListener(this);
        findButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);

        selectAllCheck.setOnClickListener(this);
        selectAllCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton v, boolean checked) {

                // currentFiles is null when the listing failed, so there is nothing to tick or
                // untick.
                if (currentFiles != null) {
                    if (checked) {
                        for (int i = 0; i < currentFiles.length; i++) {
                            // With 5 rows, keys 0 to 4 receive their paths; keys already present
                            // are overwritten with the same values.
                            checkedPaths.put(i, currentFiles[i].getPath());
                        }
                    } else {
                        // A user untick arrives with allSelected true and clears every row. An
                        // untick that follows clearing one row arrives with allSelected false; it
                        // keeps the other ticks and only rearms the flag, so the next user untick
                        // clears everything.
                        if (allSelected) {
                            for (int i = 0; i < currentFiles.length; i++) {
                                checkedPaths.remove(i);
                            }
                        } else {
                            allSelected = true;
                        }

                    }
                    adapter.notifyDataSetChanged();
                }

            }
        });
    }

    private void refreshFileList() {

        if (currentPath != null) {

            // listFiles returns null when the path is not a readable directory; getCount then
            // reports zero rows.
            currentFiles = new File(currentPath).listFiles(new FilenameFilter() {

                @Override
                public boolean accept(File directory, String fileName) {

                    String filePath = directory.getPath() + File.separator + fileName;
                    File file = new File(filePath);
                    File noMediaFile = new File(file.getPath() + File.separator + ".nomedia");
                    // Folders marked with .nomedia are hidden
                    if (file.isDirectory() && noMediaFile.exists()) {
                        return false;
                    }

                    // Keeps every directory that has no .nomedia file and any file whose name
                    // AppUtils.isAudioFile accepts; all other files are left out of the list.
                    return file.isDirectory() || AppUtils.isAudioFile(fileName);
                }
            });

            pathText.setText(currentPath);
        }

    }

    /**
     * Rows ticked on an earlier visit to this folder are ticked again under their positions here.
     */
    private void restoreChecks() {
        if (currentFiles != null) {
            for (int i = 0; i < currentFiles.length; i++) {
                // remove returns true only when the path was stored, so a restored path leaves
                // earlierPaths and is then held by checkedPaths alone.
                if (earlierPaths.remove(currentFiles[i].getPath())) {
                    checkedPaths.put(i, currentFiles[i].getPath());
                }
            }
        }
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {

            case R.id.button_cancel:
                finish();
                break;

            case R.id.top_button_check:
                // CheckBox runs its checked-change listener before this click listener, so this
                // line rearms the flag after the header has already applied the click.
                allSelected = true;
                break;

            case R.id.button_up_layout: {
                File file = new File(currentPath);
                // getParent is null at the filesystem root; that case puts the old path back in
                // the else branch.
                currentPath = file.getParent();
                // Reaching /storage disables the up control; tapping a row in onItemClick enables
                // it again.
                if ("/storage".equals(currentPath)) {
                    upLayout.setEnabled(false);
                    upLayout.findViewById(R.id.button_up_img).setEnabled(false);
                }
                if (currentPath != null) {
                    selectAllCheck.setChecked(false);
                    // Ticks in the folder being left are saved as paths before the positions are
                    // reset, and restoreChecks then re-keys those that belong to the new listing.
                    earlierPaths.addAll(checkedPaths.values());
                    checkedPaths.clear();
                    refreshFileList();
                    restoreChecks();
                    adapter.notifyDataSetChanged();
                } else {
                    currentPath = file.getPath();
                }

            }
            break;

            case R.id.button_find: {
                // The scan runs off the UI thread; its progress and final messages come back
                // through handler and update this dialog.
                ScanThread scanThread = new ScanThread();
                scanThread.start();

                progressDialog = new FindDialog(this);
                progressDialog.setListener(this);
                progressDialog.show();

            }
            break;
        }

    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        // position indexes the same currentFiles array the adapter shows. Tapping a plain file
        // only re-enables the up control.
        File file = currentFiles[position];

        upLayout.setEnabled(true);
        upLayout.findViewById(R.id.button_up_img).setEnabled(true);
        if (file != null && file.isDirectory()) {
            currentPath = file.getPath();
            selectAllCheck.setChecked(false);
            earlierPaths.addAll(checkedPaths.values());
            checkedPaths.clear();
            refreshFileList();
            restoreChecks();
            adapter.notifyDataSetChanged();
            // A newly opened folder is scrolled back to its first row.
            listView.setSelection(0);

        }

    }

    @Override
    public boolean handleMessage(Message msg) {

        switch (msg.what) {
            // Progress message: obj holds the path the scan thread has just visited, shown in the
            // dialog.
            case 1536: {
                String path = (String) msg.obj;
                if (progressDialog != null) {
                    progressDialog.setFilePath(path);
                }
            }
            break;
            // Sent once when the scan ends without a cancel; the dialog shows the number of
            // distinct found items and an OK action.
            case 1537: {
                progressDialog.setOkText(R.string.common_ok);
                String content = getString(R.string.find_result, foundItems.size());
                if (progressDialog != null) {
                    progressDialog.setFilePath(content);
                }
            }
            break;
            // Sent once when the scan stopped on a cancel; queued progress messages are dropped
            // before the partial count is shown.
            case 1538: {
                handler.removeMessages(1536);
                progressDialog.setOkText(R.string.common_ok);
                String content = getString(R.string.find_result, foundItems.size());
                if (progressDialog != null) {
                    progressDialog.setFilePath(content);
                }
            }
            break;
        }


        // Returning false lets Handler's own handleMessage run as well.
        return false;
    }

    @Override
    public void onAction(int result, Dialog dialog) {
        // Result 3 only raises the cancel flag; the dialog stays open until the thread posts its
        // stop message and the user confirms.
        if (result == 3) {
            scanCancelled = true;
        } else {
            progressDialog.dismiss();

            Intent intent = new Intent();
            ArrayList<String> data = new ArrayList<>();
            for (MusicItem item : foundItems) {
                data.add(item.path);
            }
            // Found paths travel through the application object; the result intent itself carries
            // no extras.
            WSApplication.getInstance().setPaths(data);
            setResult(Activity.RESULT_OK, intent);
            finish();
        }
    }

    class ScanThread extends Thread {

        /**
         * Anything under the app's own Vlogit folder on external storage is left out of the scan.
         */
        private String vlogitDir = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "Vlogit";

        public ScanThread() {
            // The constructor runs on the UI thread before start, so a cancel left over from an
            // earlier scan does not stop this one.
            scanCancelled = false;
        }

        @Override
        public void run() {
            super.run();

            // The legacy mount is skipped when the primary storage is also selected
            Collection<String> values = new HashSet<>(earlierPaths);
            values.addAll(checkedPaths.values());
            // With both /storage/emulated/legacy and the storage root ticked, the flag stays true
            // and the legacy entry is skipped in the loop below; with only the legacy path ticked,
            // the flag turns false and that path is scanned.
            boolean legacyPathAdded = values.contains("/storage/emulated/legacy");
            boolean rootPathAdded = values.contains(Environment.getExternalStorageDirectory().getAbsolutePath());
            if (legacyPathAdded && rootPathAdded) {
                legacyPathAdded = true;
            } else {
                legacyPathAdded = false;
            }
            for (String value : values) {
                if (legacyPathAdded && value.equals("/storage/emulated/legacy")) {
                    continue;
                }
                if (scanCancelled) {
                    break;
                }
                // A substring test, so any ticked path that contains the Vlogit folder path is not
                // scanned.
                if (!value.contains(vlogitDir)) {
                    scanFile(new File(value));
                }
            }
            // Each run sends one final message, chosen by whether a cancel was seen.
            if (scanCancelled) {
                handler.sendEmptyMessage(1538);
            } else {
                handler.sendEmptyMessage(1537);
            }
        }

        private void scanFile(File file) {
            if (scanCancelled || file.getAbsolutePath().contains(vlogitDir)) {
                return;
            }
            if (file.isDirectory()) {
                // listFiles returns null for folders that cannot be read; those are passed over.
                File[] files = file.listFiles();
                if (files != null) {
                    for (int i = 0; i < files.length; i++) {
                        if (scanCancelled) {
                            break;
                        }
                        scanFile(files[i]);
                    }
                }
            } else {
                // Every visited file is reported for progress, audio or not; only files that pass
                // the name check and get a positive duration from MediaUtils are collected.
                Message message = handler.obtainMessage(1536);
                String path = file.getPath();
                if (AppUtils.isAudioFile(path) && MediaUtils.getDuration(path) > 0) {
                    // As hashCode is constant, the HashSet relies wholly on equals; add keeps the
                    // first item and ignores any later one with the same byte length.
                    foundItems.add(new MusicItem(path));
                }
                message.obj = path;
                handler.sendMessage(message);
            }
        }
    }

    class FileListAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return currentFiles != null ? currentFiles.length : 0;
        }

        @Override
        public Object getItem(int position) {
            // With no listing, 0 is returned instead of a File.
            return (currentFiles != null) ? currentFiles[position] : 0;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            final File file = currentFiles[position];
            FileItemHolder holder;
            if (convertView == null) {
                convertView = LayoutInflater.from(MusicScanActivity.this).inflate(R.layout.list_view_file_item, null);
                holder = new FileItemHolder();
                holder.flagImage = (ImageView) convertView.findViewById(R.id.flag);
                holder.nameText = (TextView) convertView.findViewById(R.id.name);
                holder.checkBox = (CheckBox) convertView.findViewById(R.id.check);

                convertView.setTag(holder);
            } else {
                holder = (FileItemHolder) convertView.getTag();
            }

            if (file != null) {
                if (file.isDirectory()) {
                    holder.flagImage.setImageResource(R.drawable.music_folder_icon);
                } else {
                    holder.flagImage.setImageResource(R.drawable.music_n);

                }
                holder.nameText.setText(file.getName());
                // The row position is stored on the checkbox so the listener knows which row it
                // serves after the view is recycled for another position.
                holder.checkBox.setTag(position);

                // The tick state comes from checkedPaths, not from whatever the recycled view
                // showed before.
                if (checkedPaths.containsKey(position)) {
                    holder.checkBox.setChecked(true);
                } else {
                    holder.checkBox.setChecked(false);
                }

                holder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                    @Override
                    public void onCheckedChanged(CompoundButton v, boolean checked) {

                        v.setChecked(checked);
                        int rowPosition = (Integer) v.getTag();

                        if (checked) {
                            checkedPaths.put(rowPosition, currentFiles[rowPosition].getPath());

                            // Ticking the last unticked row also ticks the header, whose listener
                            // then puts every row again, leaving the map unchanged.
                            if (checkedPaths.size() == getCount()) {
                                allSelected = true;
                                selectAllCheck.setChecked(true);
                            }
                        } else {
                            // Unticking any row sets allSelected false first, so the header untick
                            // that follows keeps the remaining rows ticked.
                            checkedPaths.remove(rowPosition);
                            allSelected = false;
                            selectAllCheck.setChecked(false);
                        }

                    }
                });
            }


            return convertView;
        }

        class FileItemHolder {
            public ImageView flagImage;
            public TextView nameText;
            public CheckBox checkBox;
        }
    }

    /**
     * Wraps one found path; equality compares the two files' lengths on disk, read fresh at each
     * comparison.
     */
    private static class MusicItem {
        String path;

        public MusicItem(String path) {
            this.path = path;
        }

        // Files of the same size are treated as duplicates
        @Override
        public boolean equals(Object object) {
            if (!(object instanceof MusicItem)) {
                return false;
            }
            if (object == this) {
                return true;
            }
            File file = new File(path);
            File other = new File(((MusicItem) object).path);
            if (file.length() != other.length()) {
                return false;
            }

            return true;
        }

        @Override
        public int hashCode() {
            // Constant so that items with equal lengths, which equals treats as the same, land in
            // one hash bucket as HashSet needs.
            return 0;
        }
    }
}
