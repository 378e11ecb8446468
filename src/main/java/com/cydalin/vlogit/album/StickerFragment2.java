/*
 * Shows eight built-in stickers in a horizontally paged grid, plus a lock overlay that starts
 * login. loadStickers turns three parallel arrays into TextStyle entries, storing each sticker's
 * drawable id in size and its file path in subtitle. StickerPagerAdapter slices that list into
 * pages of computed columns times columnCount rows, and each page gets a StickerGridAdapter over
 * its slice. Grid cells report clicks with their index in the full list, the same index getSticker
 * and scrollToPage use. indexOfSticker maps a sticker file path back to its drawable id.
 */
package com.cydalin.vlogit.album;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.PagerAdapter;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.duolingo.open.rtlviewpager.RtlViewPager;
import com.shizhefei.view.indicator.IndicatorViewPager;
import com.shizhefei.view.indicator.ScrollIndicatorView;
import com.cydalin.vlogit.R;
import com.cydalin.vlogit.activity.SettingActivity;
import com.cydalin.vlogit.adapter.EffectPagerAdapter;
import com.cydalin.vlogit.data.TextStyle;
import com.cydalin.vlogit.editor.ItemListener;
import com.cydalin.vlogit.editor.panel.EffectViewHolder;
import com.cydalin.vlogit.ui.GridSpacingDecoration;
import com.cydalin.vlogit.util.AppUtils;
import com.cydalin.vlogit.util.BitmapUtils;
import com.cydalin.vlogit.util.DeviceUtils;
import com.cydalin.vlogit.util.StorageUtils;
import com.cydalin.vlogit.view.LayerProgressView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class StickerFragment2 extends Fragment {

    private static final String TAG = StickerFragment2.class.getSimpleName();

    /**
     * ICONS, NAMES and FILE_NAMES are parallel: entry i of each describes the same sticker.
     * loadStickers indexes NAMES and FILE_NAMES by ICONS positions, so the three arrays must keep
     * the same length and order.
     */
    private static final int[] ICONS = new int[]{
            R.drawable.follow, R.drawable.glasses, R.drawable.vlogger, R.drawable.omg,
            R.drawable.star, R.drawable.streamer, R.drawable.subscribe, R.drawable.wtf};
    private static final String[] NAMES = new String[]{"Follow", "Glasses", "Vlogger", "OMG",
            "Star", "Streamer", "Subscribe", "WTF"};
    private static final String[] FILE_NAMES = new String[]{"Follow Sticker.flv", "Glasses 1 Sticker.flv",
            "I\'m a Vlogger Sticker.flv", "OMG Sticker.flv",
            "Star Sticker.flv", "Streamer Sticker.flv", "Subscribe Sticker.flv", "WTF Sticker.flv"};

    private RtlViewPager viewPager;

    private IndicatorViewPager indicatorPager;

    private ScrollIndicatorView indicator;

    private View lockView;

    private StickerPagerAdapter stickerAdapter;

    private ItemListener listener;
    /**
     * Passed to StickerPagerAdapter as the number of rows per page; the column count comes from
     * EffectPagerAdapter.computeColumnCount.
     */
    protected int columnCount = 2;
    protected final ArrayList<TextStyle> stickers = new ArrayList<>();

    /**
     * Requires viewPager, indicator and lockView to be assigned already, since resetStickers hides
     * the lock view and the pager is wired to both views here.
     */
    private void initPager() {
        resetStickers();
        indicatorPager = new IndicatorViewPager(indicator, viewPager);
        stickerAdapter = new StickerPagerAdapter(getContext(), stickers, columnCount);
        indicatorPager.setAdapter(stickerAdapter);
        lockView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentActivity activity = getActivity();
                if (activity != null) {
                    AppUtils.startLoginIfOnline(activity, 1, 1);
                }
            }
        });
        // Notifies the freshly set adapter so its pages are rebuilt from the reloaded list.
        refreshAdapter();
    }

    public static ArrayList<TextStyle> loadStickers() {
        ArrayList<TextStyle> styles = new ArrayList<>(ICONS.length);
        for (int i = 0; i < ICONS.length; i++) {
            TextStyle style = new TextStyle();
            style.setName(NAMES[i]);
            // The subtitle holds the sticker's file in the Resource/sticker directory. The size
            // holds the drawable id, which the grid shows instead of loading a file.
            style.setSubtitle(StorageUtils.getNamedDirectory("Resource", "sticker") + FILE_NAMES[i]);
            style.setSize(ICONS[i]);
            styles.add(style);
        }
        return styles;
    }

    public void setLockVisible(boolean visible) {
        lockView.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public void scrollToPage(int index) {
        // Page size is computed columns times columnCount rows. Example: 4 columns and 2 rows give
        // 8 per page, so index 9 scrolls to page 1.
        int page = index / (EffectPagerAdapter.computeColumnCount(getContext()) * columnCount);
        String message = "scroll to index=" + index + ", page=" + page;
        viewPager.setCurrentItem(page);
    }

    public void refreshAdapter() {
        if (stickerAdapter != null) {
            stickerAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Replaces the contents of the shared list in place, so an adapter already holding the list
     * sees the new entries after notifyDataSetChanged.
     */
    protected void resetStickers() {
        stickers.clear();
        stickers.addAll(loadStickers());
        setLockVisible(false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The adapter exists by now because onCreateView builds it; a listener stored through
        // setListener before this point is handed to it here.
        stickerAdapter.setListener(listener);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_view_pager, container, false);

        viewPager = (RtlViewPager) view.findViewById(R.id.view_pager);
        indicator = (ScrollIndicatorView) view.findViewById(R.id.scroll_indicator);
        lockView = view.findViewById(R.id.lock);

        initPager();

        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        stickerAdapter.setListener(null);
    }

    /**
     * Returns the drawable id for a path made of the Resource/sticker directory plus one of
     * FILE_NAMES, and 0 otherwise. Example: that directory plus "OMG Sticker.flv" gives
     * R.drawable.omg, while a path outside the directory gives 0.
     */
    public static int indexOfSticker(String path) {
        String directory = StorageUtils.getNamedDirectory("Resource", "sticker");
        int index = -1;
        String fileName = null;
        if (path.startsWith(directory)) {
            fileName = path.substring(directory.length());
            for (int i = 0; i < FILE_NAMES.length; i++) {
                if (fileName.equals(FILE_NAMES[i])) {
                    index = i;
                }
            }
        }
        if (index == -1) {
            String message = "missing resource for sticker " + fileName;
            return 0;
        } else {
            return ICONS[index];
        }
    }

    /**
     * Only stored here; it reaches the pager adapter in onActivityCreated.
     */
    public void setListener(ItemListener listener) {
        this.listener = listener;
    }

    /**
     * The index is the full-list position reported by grid clicks; ArrayList throws for
     * out-of-range values.
     */
    public TextStyle getSticker(int index) {
        return stickers.get(index);
    }

    /**
     * Adapter for one page of the sticker grid. Its rowCount argument receives the row count from
     * StickerPagerAdapter.
     */
    private static class StickerGridAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private ItemListener listener;
        private final int rowCount;
        private final int spanCount;
        private List<TextStyle> items;
        /**
         * Page number of this slice. Together with rowCount and spanCount, it converts slice
         * positions back to full-list indices.
         */
        private int pageIndex;

        public StickerGridAdapter(List<TextStyle> items, int rowCount, int spanCount, int pageIndex) {
            this.items = items;
            this.rowCount = rowCount;
            this.spanCount = spanCount;
            this.pageIndex = pageIndex;
        }

        public void setListener(ItemListener listener) {
            this.listener = listener;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.recycler_effect_item, parent, false);
            // The overlay and caption text are hidden for every sticker cell.
            view.findViewById(R.id.effect_image_overlay).setVisibility(View.GONE);
            view.findViewById(R.id.effect_text).setVisibility(View.GONE);
            return new EffectViewHolder(view);
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            if (holder instanceof EffectViewHolder) {
                EffectViewHolder effectViewHolder = (EffectViewHolder) holder;
                final TextStyle sticker = items.get(position);
                final String directory = StorageUtils.getNamedDirectory("Web", "sticker");
                int size = sticker.getSize();
                final String path = sticker.getPath();
                // A nonzero size is a drawable id, as set by loadStickers, and is shown directly;
                // the file branches run only for entries with size 0.
                if (size != 0) {
                    effectViewHolder.showImageResource(size, position);
                } else {
                    // Absolute paths are loaded as they are. Other paths are treated as remote,
                    // and their last segment names a cached copy in the Web/sticker directory.
                    if (path.startsWith(File.separator)) {
                        effectViewHolder.loadImage(path);
                    } else {
                        String filename = path.substring(path.lastIndexOf('/') + 1);
                        final File file = new File(directory, filename);
                        String absolutePath = file.getPath();
                        if (BitmapUtils.isValidImage(absolutePath)) {
                            effectViewHolder.loadImage(absolutePath);
                        } else {
                            // fetch the sticker image in the background, show the remote one meanwhile
                            new Thread() {
                                @Override
                                public void run() {
                                    try {
                                        // A new thread starts on each bind that finds no valid
                                        // cached image. A failed download deletes the partial
                                        // file, so a later bind tries again.
                                        StickerFragment.downloadFile(path, file, null);
                                    } catch (IOException e) {
                                        file.delete();
                                    }
                                }
                            }.start();
                            effectViewHolder.loadImage(sticker.getPath());
                        }

                        // Whether a sticker counts as downloaded depends on a .flv named after it
                        // in the Web/sticker directory, not on the preview image.
                        boolean isDownloaded = new File(directory, sticker.getName() + ".flv").exists();
                        // The download flag shows only when the user is logged in and that .flv is
                        // missing.
                        effectViewHolder.setDownloadFlagVisible(!SettingActivity.isLoggedIn() || isDownloaded ? false : true);

                        LayerProgressView progressView = effectViewHolder.getProgressView();
                        // Items not yet downloaded show the progress view at -1; downloaded ones
                        // keep it hidden at 100.
                        if (!isDownloaded) {
                            progressView.setVisibility(View.VISIBLE);
                            progressView.setProgress(-1);
                        } else {
                            progressView.setVisibility(View.INVISIBLE);
                            progressView.setProgress(100);
                        }
                    }
                }

                String name = sticker.getName();
                if (name != null) {
                    effectViewHolder.setName(name);
                } else {
                    effectViewHolder.itemView.findViewById(R.id.effect_name).setVisibility(View.GONE);
                }

                // The italic flag doubles as the selected state.
                effectViewHolder.setSelectedState(sticker.isItalic());

                // Example: page 2 with 4 columns and 2 rows, slot 3, reports 2 * 8 + 3 = 19.
                int realPosition = pageIndex * (spanCount * rowCount) + position;
                effectViewHolder.bindClick(listener, realPosition);
            }
        }
    }

    /**
     * Pages the full sticker list; each page is a non-scrolling RecyclerView grid of columnCount
     * columns and rowCount rows.
     */
    private static class StickerPagerAdapter extends IndicatorViewPager.IndicatorViewPagerAdapter {
        private final List<TextStyle> items;
        private final int rowCount;
        private final int columnCount;
        private ItemListener listener;
        private final Context context;

        public StickerPagerAdapter(Context context, List<TextStyle> items, int rowCount) {
            this.context = context;
            this.items = items;
            this.rowCount = rowCount;
            // Columns come from the device through EffectPagerAdapter, while rows come from the
            // constructor argument.
            columnCount = EffectPagerAdapter.computeColumnCount(context);
        }

        public void setListener(ItemListener listener) {
            this.listener = listener;
        }

        @Override
        public int getCount() {
            int pageSize = columnCount * rowCount;
            // Rounds up: with 8 per page, 8 items make 1 page and 9 make 2; an empty list makes 0.
            int pageCount = (items.size() + (pageSize - 1)) / pageSize;
            return pageCount;
        }

        @Override
        public View getViewForTab(int position, View convertView, ViewGroup viewGroup) {
            // Tabs use a plain indicator layout, with nothing bound per position.
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.layout_indicator, viewGroup, false);
            }
            return convertView;
        }

        @Override
        public View getViewForPage(int position, View convertView, ViewGroup viewGroup) {
            if (convertView == null) {
                // The RecyclerView and its spacing decoration are created once per page view;
                // reused views keep them, so the decoration is not added twice.
                RecyclerView recyclerView = new RecyclerView(context);
                convertView = recyclerView;
                recyclerView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                int space = DeviceUtils.dpToPx(context, 10);
                recyclerView.addItemDecoration(new GridSpacingDecoration(columnCount, space, true));
            }

            int pageSize = columnCount * rowCount;
            int start = position * pageSize;
            // The last page is clamped to the end of the list: with 9 items at 8 per page, page 1
            // covers items 8 to 9.
            int end = Math.min(start + pageSize, items.size());
            // The slice is copied, so the grid adapter does not see later changes to the shared
            // list until the page is rebuilt.
            ArrayList<TextStyle> pageData = new ArrayList<>(items.subList(start, end));
            // Every bind attaches a new grid adapter and layout manager, carrying whatever
            // listener is held at that moment.
            StickerGridAdapter adapter = new StickerGridAdapter(pageData, rowCount, columnCount, position);
            adapter.setListener(listener);

            GridLayoutManager layoutManager = new GridLayoutManager(context, columnCount) {
                @Override
                public boolean canScrollVertically() {
                    // Vertical scrolling is turned off, so the grid does not scroll within a page.
                    return false;
                }
            };

            RecyclerView recyclerView = (RecyclerView) convertView;
            recyclerView.setLayoutManager(layoutManager);
            recyclerView.setAdapter(adapter);

            return convertView;
        }

        @Override
        public int getItemPosition(Object object) {
            return PagerAdapter.POSITION_NONE; // POSITION_NONE: always refresh pages
        }
    }
}
