/*
 * Builds a grid of solid-color image clips for the album picker. loadData writes each color of a
 * fixed list to a PNG in the color resource folder, builds one clip per file, and passes the list
 * on through a volatile field. handleMessage then appends that list to the adapter's list on
 * EVENT_FETCH_COMPLETE. A click or long click passes the clip at that grid position to the
 * listener as a selection or a preview.
 */
package com.cydalin.vlogit.album;

import android.graphics.Bitmap;
import android.os.Message;
import android.support.v7.widget.GridLayoutManager;
import android.view.View;

import com.cydalin.vlogit.R;
import com.cydalin.vlogit.adapter.AlbumMediaAdapter;
import com.cydalin.vlogit.data.MediaClip;
import com.cydalin.vlogit.ui.GridSpacingDecoration;
import com.cydalin.vlogit.util.BitmapUtils;
import com.cydalin.vlogit.util.DeviceUtils;
import com.cydalin.vlogit.util.PreferenceStore;
import com.cydalin.vlogit.util.StorageUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ColorAlbumFragment extends BaseLazyListFragment {
    private AlbumMediaAdapter adapter;
    private List<MediaClip> items;
    /**
     * Set by loadData and emptied by handleMessage. It is volatile, so the list assigned in
     * loadData is seen by whichever thread handles the message.
     */
    private volatile List<MediaClip> loadedItems;
    private boolean itemClicking = false;
    
    @Override
    public void onItemLongClick(View view, int position) {
    	if(listener != null){
    		listener.onItemPreview(items.get(position));
    	}
    }
    @Override
    protected void setupViews() {
        items = new ArrayList<MediaClip>();
        GridLayoutManager gridLayoutManager = new GridLayoutManager(getApplicationContext(), 4);
        recyclerView.addItemDecoration(new GridSpacingDecoration(4,
                DeviceUtils.dpToPx(getApplicationContext(), 2), true));
        recyclerView.setLayoutManager(gridLayoutManager);
        adapter = new AlbumMediaAdapter(this, items);
        recyclerView.setAdapter(adapter);
        adapter.setListener(this);
    }

    @Override
    protected boolean loadData() {
        String saveFolder = StorageUtils.getNamedDirectory("Resource", "color");
        int[] colorList = new int[] { 0xFFFFFFFF, 0xFFD9D9D9, 0xFFA8A8A8, 0xFF545454, 0xFF262626, 0xFF000000, 0xFFA30000, 0xFFFF0000,
                0xFFFF5500, 0xFFFF8C00, 0xFFFFA300, 0xFFFF9E4F, 0xFFFFCF69, 0xFFFFFF00, 0xFFFFFF95, 0xFFCCFF2F, 0xFF8AFF00, 0xFF00C105,
                0xFF0B9836, 0xFF00621E, 0xFF004A3E, 0xFF60D380, 0xFF6BDCFF, 0xFF01C3FF, 0xFF008AFF, 0xFF0066FF, 0xFF003EBB, 0xFF002AB1,
                0xFF4500E1, 0xFF420080, 0xFF5C00B2, 0xFF9E36FF, 0xFFBE00E7, 0xFFCA00A2, 0xFFFF3ED9, 0xFFFF2F74, 0xFFFF6B91, 0xFFFF8DB8,
                0xFF796947, 0xFF683300, 0xFF401F00 };

        int duration = PreferenceStore.getInt("photo_duration", 5000000);
        List<MediaClip> loaded = new ArrayList<MediaClip>();
        for (int color : colorList) {
            StringBuilder sb = new StringBuilder(saveFolder);
            // The color is appended as a signed int, with no separator after the folder string, so
            // 0xFFFFFFFF, which is -1, becomes "color-1.png".
            sb.append("color").append(color).append(".png");
            File saveFile = new File(sb.toString());
            MediaClip item = new MediaClip();
            // A PNG is drawn and saved only when the file is missing, so later loads reuse the
            // files written by earlier ones.
            if (!saveFile.exists()) {
                Bitmap bitmap = Bitmap.createBitmap(160, 90, Bitmap.Config.ARGB_8888);
                bitmap.eraseColor(color);
                BitmapUtils.saveBitmap(bitmap, saveFile, Bitmap.CompressFormat.PNG, 100);
            }
            item.setImportRange(0, duration);
            // If the save failed and the file is still missing, File.lastModified gives 0.
            item.onTimeChanged(saveFile.lastModified());
            item.setPath(saveFile.getPath());
            item.setSourceType(1);
            loaded.add(item);
        }
        loadedItems = loaded;
        return true;
    }

    @Override
    public boolean handleMessage(Message msg) {
        progressView.setVisibility(View.GONE);
        switch (msg.what) {
        case EVENT_FETCH_COMPLETE:
            if (loadedItems != null) {
                // The list is appended, not replaced. loadedItems is then cleared, so a second
                // complete message without a new load adds nothing.
                items.addAll(loadedItems);
                loadedItems = null;
            }
            adapter.notifyDataSetChanged();
            break;

        case EVENT_FETCH_FAILED:
            messageText.setVisibility(View.VISIBLE);
            messageText.setText(R.string.album_image_data_fail);
            break;

        default:
            break;
        }
        return true;
    }

    @Override
    protected void onDestroyViewLazy() {
        if (adapter != null) {
            adapter.clear();
            adapter = null;
        }
        super.onDestroyViewLazy();
    }

    @Override
    public void onItemClick(View view, int position) {
        // The flag is set and cleared within this one call, so it only blocks a click that arrives
        // while the listener call is still running.
        if (itemClicking) {
            return;
        }
        itemClicking = true;
        if (listener != null) {
            listener.onItemSelected(items.get(position));
        }
        itemClicking = false;
    }

}
