/*
 * Font picker page that lists a default entry followed by each .ttf and .otf file in the app's
 * font resource directory, each as a TextStyle whose subtitle holds the file path. Picking an
 * entry stores that path in the clip's typeface (an empty string for the default), refreshes the
 * player and notifies the listener. setCaptionClip marks the entry whose file name matches the
 * clip's typeface and opens its page.
 */
package com.cydalin.vlogit.captionstyle;

import android.content.Context;
import android.graphics.Typeface;

import com.cydalin.vlogit.R;
import com.cydalin.vlogit.activity.MainActivity;
import com.cydalin.vlogit.activity.ThumbnailActivity;
import com.cydalin.vlogit.data.TextStyle;
import com.cydalin.vlogit.nle.NLECaptionClip;
import com.cydalin.vlogit.util.StorageUtils;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;

public class CaptionFontPanel extends PagedPanel {

    public interface OnFontItemClickListener {
        public void onFontItemClick(NLECaptionClip captionClip);
    }

    /**
     * Typeface of the clip last set; loadStyleItems uses it to mark the matching font while the
     * list is built.
     */
    private String currentTypeface;
    private OnFontItemClickListener fontListener;

    public CaptionFontPanel(Context context) {
        super(context);
    }

    @Override
    protected void onStyleItemSelected(int position, int page, TextStyle style) {
        if (captionClip != null) {
            // The default entry is recognised by its display name and stored as an empty typeface.
            if(context.getString(R.string.default_text).equals(style.getName())){
                captionClip.setTextTypeface("");
            }else {
                captionClip.setTextTypeface(style.getSubtitle());
            }

            if (context instanceof ThumbnailActivity) {
                ((ThumbnailActivity) context).getMediaView().getMediaPlayer().requestUpdate();
            } else if (context instanceof MainActivity) {
                ((MainActivity) context).startPlayback();
            }

            if (fontListener != null) {
                fontListener.onFontItemClick(captionClip);
            }
        }

        // Runs even without a clip, so the adapter's selection still follows the tap.
        adapter.selectItem(position, page);
    }

    @Override
    protected void loadStyleItems() {
        String fonts = StorageUtils.getNamedDirectory("Resource", "fonts");

        File fontfile = new File(fonts);
        // list returns null when the directory can't be listed; then only the default entry is
        // shown.
        String paths[] = fontfile.list(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String filename) {
               return filename.endsWith(".ttf") || filename.endsWith(".otf");
            }
        });

        TextStyle style;
        styleItems = new ArrayList<TextStyle>();

        style = new TextStyle();
        style.setKind(1);
        style.setName(context.getString(R.string.default_text));
        style.setTypeface(Typeface.DEFAULT);
        style.setSubtitle("");
        styleItems.add(style);

        if (paths != null) {

            for (int i = 0; i < paths.length; i++) {
                style = new TextStyle();

                // Drops the extension for display, so "Serif.ttf" is shown as "Serif"; the full
                // path stays in the subtitle.
                String name = paths[i].substring(0, paths[i].lastIndexOf("."));
                // Built by plain concatenation, so the directory string must end with a separator.
                String path = fonts + paths[i];
                style.setName(name);
                style.setKind(1);
                style.setTypeface(Typeface.createFromFile(path));
                style.setSubtitle(path);

                if (currentTypeface != null && currentTypeface.equals(style.getSubtitle())) {
                    // The italic flag marks the entry that matches the clip's typeface;
                    // setCaptionClip sets it the same way.
                    style.setItalic(true);
                }

                styleItems.add(style);
            }
        }
    }

    @Override
    public void setCaptionClip(NLECaptionClip clip) {
        this.captionClip = clip;

        if(captionClip == null){
            return;
        }

        currentTypeface = captionClip.getTextTypeface();

        if (styleItems != null) {
            int index = 0;
            for (int i = 0; i < styleItems.size(); i++) {
                TextStyle style = styleItems.get(i);
                String path = style.getSubtitle();

                // Only file names are compared, so "/a/fonts/Serif.ttf" matches "/b/Serif.ttf",
                // and the default entry's empty subtitle matches an empty typeface. If several
                // entries match, the last one decides the page.
                if (currentTypeface.substring(currentTypeface.lastIndexOf("/") + 1,currentTypeface.length()).equals(
                        path.substring(path.lastIndexOf("/") + 1,path.length()))) {
                    style.setItalic(true);
                    index = i;
                } else {
                    style.setItalic(false);
                }
            }

            // Converts the item index to a page number by integer division: item 9 with a page
            // size of 8 opens page 1.
            index = index / adapter.getPageSize();
            adapter.setCurrentPage(index);
        }
    }

    public void setOnTitleFontItemClickListener(OnFontItemClickListener listener) {
        fontListener = listener;
    }

}
