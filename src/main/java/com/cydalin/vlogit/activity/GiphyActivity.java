/*
 * Shows GIPHY stickers in a four-column grid, trending ones while the search box is empty and
 * search results otherwise, and returns a chosen cached GIF's path to the caller. Page requests go
 * through MessageHandler, which starts a background thread for each one. That thread fetches and
 * parses the page, then hands it to the UI thread, where addMoreData appends it. The stickers list
 * is shared by both threads. stickersGeneration is bumped on every clear so that pages requested
 * before the clear are dropped. Tapping a sticker that isn't cached starts a GifDownloadThread
 * instead of finishing.
 */
package com.cydalin.vlogit.activity;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.scwang.smartrefresh.layout.SmartRefreshLayout;
import com.scwang.smartrefresh.layout.a.j;
import com.scwang.smartrefresh.layout.d.a_2;
import com.scwang.smartrefresh.layout.d.c_2;
import com.cydalin.vlogit.R;
import com.cydalin.vlogit.adapter.AlbumMediaAdapter;
import com.cydalin.vlogit.album.StickerFragment;
import com.cydalin.vlogit.data.MediaClip;
import com.cydalin.vlogit.editor.ItemListener;
import com.cydalin.vlogit.mall.main.RefreshFooterView;
import com.cydalin.vlogit.mall.main.RefreshHeaderView;
import com.cydalin.vlogit.ui.GridSpacingDecoration;
import com.cydalin.vlogit.util.DeviceUtils;
import com.cydalin.vlogit.util.NetworkUtils;
import com.cydalin.vlogit.util.StorageUtils;
import com.cydalin.vlogit.view.FloatingToast;
import com.cydalin.vlogit.view.dialog.LoadingDialog;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GiphyActivity extends BaseActivity {

    private static final String TAG = GiphyActivity.class.getSimpleName();

    /**
     * Created on the thread that constructs the activity and bound to that thread's looper.
     * loadMoreData skips sending while a what-0 or what-1 message is still queued.
     */
    private final MessageHandler handler = new MessageHandler(this);

    private ImageView backButton;
    private EditText keywordInput;
    private SmartRefreshLayout refreshLayout;
    private RecyclerView recyclerView;
    private EndlessScrollListener scrollListener;

    /**
     * Backs the adapter and is created in initData. In this class it is changed only by
     * clearStickers and by addMoreData's runnable, while worker threads read its size.
     */
    private ArrayList<MediaClip> stickers;

    /**
     * Bumped by every clear and volatile so that worker threads see the change. A worker captures
     * it before its network call, and the result is used only if it is unchanged. For example, a
     * page fetched at generation 3 is dropped once a search bumps it to 4.
     */
    private volatile int stickersGeneration;

    private LoadingDialog loadingDialog;

    /**
     * Synchronized because worker threads read the same list in fetchAndAddStickers. The size is
     * read before clearing so the adapter is told exactly how many rows were removed.
     */
    private synchronized void clearStickers() {
        int oldSize = stickers.size();
        // Bumping before clearing means any page already in flight holds the old value and is
        // discarded.
        stickersGeneration++;
        stickers.clear();
        recyclerView.getAdapter().notifyItemRangeRemoved(0, oldSize);
    }

    /**
     * Blank input gives null, which callers map to type 0 (trending). Otherwise each run of two or
     * more whitespace characters becomes '+': "cute   cat" gives "cute+cat", while "cute cat"
     * keeps its single space.
     */
    private String getKeyword() {
        String keyword = keywordInput.getText().toString().trim();
        return keyword.isEmpty() ? null : keyword.replaceAll("\\s{2,}", "+");
    }

    /**
     * Load-more callback of the refresh footer. Without a network it only toasts and calls
     * refreshLayout.b(500).
     */
    private void refreshStickers() {
        if (!NetworkUtils.isNetworkConnected(this)) {
            FloatingToast.makeTextFromResource(this, R.string.common_net_error, 2000).show();
            refreshLayout.b(500);
            return;
        }

        loadNextPage();
    }

    /**
     * The current list size is the next offset, so after 52 items the next request asks for offset
     * 52.
     */
    private void loadNextPage() {
        requestPage(stickers.size());
    }

    /**
     * Relies on initViews and initData having run first. It uses the views, and it gives stickers
     * to the adapter, but stickers stays null until initData.
     */
    @Override
    protected void bindListeners() {
        super.bindListeners();

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                GiphyActivity.this.finish();
            }
        });

        keywordInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;

                // Only the keyboard's search action starts a new query. Clearing bumps the
                // generation, and resetting the loading flag stops loadPageWithDialog from bailing
                // out.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    clearStickers();
                    scrollListener.setLoading(false);

                    loadPageWithDialog(0);

                    keywordInput.clearFocus();
                    handled = true;
                }

                return handled;
            }
        });

        Resources resources = getResources();
        Drawable animationDrawable = resources.getDrawable(R.drawable.loading_pictures);
        int color = resources.getColor(R.color.mainColorWhite);

        RefreshFooterView refreshFooter = new RefreshFooterView(this);
        refreshFooter.setBackgroundColor(color);
        refreshFooter.setAnimationDrawable(animationDrawable, 37);
        refreshLayout.a(refreshFooter);

        refreshLayout.d(40.0F);
        refreshLayout.a(new a_2() {
            @Override
            public void b(j layout) {
                refreshStickers();
            }
        });

        animationDrawable = resources.getDrawable(R.drawable.loading_pictures);
        RefreshHeaderView refreshHeader = new RefreshHeaderView(this);
        refreshHeader.setBackgroundColor(color);
        refreshHeader.setAnimationDrawable(animationDrawable, 37);
        refreshLayout.a(refreshHeader);

        refreshLayout.c(40.0F);
        // Pull-to-refresh restarts from offset 0 for the current keyword.
        refreshLayout.a(new c_2() {
            @Override
            public void a(j layout) {
                if (!NetworkUtils.isNetworkConnected(GiphyActivity.this)) {
                    FloatingToast.makeTextFromResource(GiphyActivity.this, R.string.common_net_error, 2000).show();
                    GiphyActivity.this.refreshLayout.b(500);
                    return;
                }

                final String keyword = getKeyword();
                final int type = keyword == null ? 0 : 1;

                // Dropping queued request messages first stops an older page request from starting
                // a thread after the clear.
                handler.removeCallbacksAndMessages(null);

                clearStickers();

                // Unlike loadMoreData, this sends without checking the queue. arg1 is offset 0,
                // arg2 is the page size of 52, and what is the type.
                Message message = handler.obtainMessage(type, 0, 52);

                if (type == 1) {
                    message.obj = keyword;
                }

                handler.sendMessage(message);
            }
        });

        final GridLayoutManager layoutManager = new GridLayoutManager(this, 4, RecyclerView.VERTICAL, false);

        recyclerView.addItemDecoration(new GridSpacingDecoration(4, DeviceUtils.dpToPx(getApplicationContext(), 2), true));
        recyclerView.setLayoutManager(layoutManager);

        // Scrolling near the end asks for the next page, except while the listener reports that a
        // load is running.
        scrollListener = new EndlessScrollListener(layoutManager) {

            @Override
            public void onLoadMore(int page, int totalItemsCount, RecyclerView view) {
                if (!scrollListener.isLoading()) {
                    loadNextPage();
                }
            }
        };

        recyclerView.addOnScrollListener(scrollListener);

        AlbumMediaAdapter adapter = new AlbumMediaAdapter(this, stickers);

        recyclerView.setAdapter(adapter);

        adapter.setListener(new ItemListener() {

            @Override
            public void onItemClick(View v, int position) {
                // Positions index straight into stickers, the same list the adapter was built
                // with.
                MediaClip mediaClip = stickers.get(position);
                onStickerSelected(v, mediaClip);
            }

            @Override
            public void onItemLongClick(View v, int position) {
            }
        });

        // The first page is requested once listeners are bound. The dialog shown here is dismissed
        // by addMoreData's runnable when a page lands.
        if (NetworkUtils.isNetworkConnected(this)) {
            loadNextPage();

            loadingDialog = new LoadingDialog(this);
            loadingDialog.show();

        } else {
            FloatingToast.makeTextFromResource(this, R.string.common_net_error, 2000).show();
        }
    }

    @Override
    protected void initViews() {
        super.initViews();

        setContentView(R.layout.activity_giphy);

        backButton = (ImageView) findViewById(R.id.back);
        keywordInput = (EditText) findViewById(R.id.keyword);
        refreshLayout = (SmartRefreshLayout) findViewById(R.id.swipe);
        recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
    }

    @Override
    protected void onDestroy() {
        // The dialog is dismissed here so it doesn't outlive the activity's window.
        backButton.setOnClickListener(null);
        recyclerView.clearOnScrollListeners();

        if (loadingDialog != null) {
            loadingDialog.dismiss();
            loadingDialog = null;
        }

        super.onDestroy();
    }

    /**
     * Runs on a worker thread started by MessageHandler. If the list already holds more than
     * offset items, that page is taken as already loaded and no request is made. For example,
     * offset 52 with 104 items is skipped, while offset 52 with exactly 52 items goes ahead. The
     * generation is read before the blocking call, so a clear during the call invalidates the
     * result.
     */
    private void fetchAndAddStickers(int type, String text, final int offset, int count) {
        final int oldSize = stickers.size();
        final int generation = stickersGeneration;

        if (oldSize > offset) {
            return;
        }

        final ArrayList<MediaClip> newStickers = requestStickers(type, text, offset, count);

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Compared on the UI thread, where clears happen, so a page fetched for a cleared
                // list or an earlier query is never appended.
                if (generation == stickersGeneration) {
                    addMoreData(offset, newStickers);
                }
            }
        });
    }

    /**
     * Reads the keyword from the box at call time: null gives type 0 (trending) and any text gives
     * type 1 (search).
     */
    private void requestPage(int offset) {
        final String keyword = getKeyword();
        final int type = keyword == null ? 0 : 1;

        loadMoreData(type, offset, keyword);
    }

    /**
     * Offline, it toasts and hides the soft keyboard from whichever view has focus. Online, it
     * shows the loading dialog, creating it once, and requests the page unless the scroll listener
     * reports a load in progress.
     */
    private void loadPageWithDialog(int offset) {
        if (!NetworkUtils.isNetworkConnected(this)) {
            FloatingToast.makeTextFromResource(this, R.string.common_net_error, 2000).show();

            View currentFocus = getCurrentFocus();

            if (currentFocus != null) {
                InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                inputMethodManager.hideSoftInputFromWindow(currentFocus.getWindowToken(), 0);
            }

        } else if (!scrollListener.isLoading()) {
            if (loadingDialog == null) {
                loadingDialog = new LoadingDialog(this);
            }

            loadingDialog.show();

            requestPage(offset);
        }
    }

    @Override
    protected void initData() {
        super.initData();

        stickers = new ArrayList<>();
        // Tells RecyclerView that adapter changes don't change its own size, so inserts need no
        // relayout of its parent.
        recyclerView.setHasFixedSize(true);
    }

    private void loadMoreData(int type, int offset, String text) {
        // arg1 carries the offset and arg2 the page size of 52. obj carries the keyword, but only
        // for searches.
        if (!handler.hasMessages(0) && !handler.hasMessages(1)) {
            Message message = handler.obtainMessage(type, offset, 52);

            if (type == 1) {
                message.obj = text;
            }

            handler.sendMessage(message);
        }
    }

    /**
     * Called on the UI thread. The stale-page check is repeated because the list may have been
     * cleared or grown while the request was in flight.
     */
    private void addMoreData(final int offset, final ArrayList<MediaClip> stickers) {
        final int oldSize = this.stickers.size();

        if (oldSize > offset) {
            return;
        }

        final int stickerCount = stickers.size();

        // The adapter's list, scroll and dialog state must be touched on the UI thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Appending and then notifying from oldSize keeps adapter positions in step: with
                // 52 rows already shown and 52 new ones, rows 52 to 103 are reported as inserted.
                GiphyActivity.this.stickers.addAll(stickers);
                recyclerView.getAdapter().notifyItemRangeInserted(oldSize, stickerCount);

                // Resetting the flag lets onLoadMore and loadPageWithDialog request again.
                scrollListener.setLoading(false);

                if (loadingDialog != null) {
                    loadingDialog.dismiss();
                }

                refreshLayout.c();
            }
        });
    }

    /**
     * Indexed by the message type: 0 picks the trending endpoint and 1 the search endpoint.
     */
    private final static String[] SEARCH_TYPES = {"trending", "search"};

    /**
     * Makes a blocking GET on the caller's thread. Types out of range fall back to 0. q is added
     * only for searches, followed by limit, offset, rating g and JSON format. Any exception, an
     * out-of-memory error or a null body gives an empty list, so callers see a failure the same
     * way as an empty page.
     */
    private static ArrayList<MediaClip> requestStickers(int type, String keyword, int offset, int count) {
        if (type < 0 || type >= SEARCH_TYPES.length) {
            type = 0;
        }

        Uri.Builder builder = new Uri.Builder()
                .scheme("https")
                .authority("api.giphy.com")
                .appendPath("v1")
                .appendPath("stickers")
                .appendPath(SEARCH_TYPES[type])
                .appendQueryParameter("api_key", "YOUR_GIPHY_API_KEY");

        if (type == 1) {
            builder.appendQueryParameter("q", keyword);
        }

        builder.appendQueryParameter("limit", String.valueOf(count))
                .appendQueryParameter("offset", String.valueOf(offset))
                .appendQueryParameter("rating", "g")
                .appendQueryParameter("fmt", "json");

        String url = builder.build().toString();

        String text;

        try {
            text = StickerFragment.httpGet(url);

            if (text != null) {
                return parseStickers(text);
            }

        } catch (Exception e) {
            // ignore exception
        } catch (OutOfMemoryError e) {
            // ignore error
        }

        return new ArrayList<>(0);
    }

    /**
     * A meta.status other than 200 gives an empty list. A missing key throws JSONException, which
     * requestStickers turns into an empty list too.
     */
    private static ArrayList<MediaClip> parseStickers(String text) throws JSONException {
        JSONObject rootObject = new JSONObject(text);
        JSONObject metaObject = rootObject.getJSONObject("meta");

        int status = metaObject.getInt("status");

        if (status != 200) {
            return new ArrayList<>(0);
        }

        JSONObject paginationObject = rootObject.getJSONObject("pagination");
        int totalCount = paginationObject.getInt("total_count");
        JSONArray dataArray = rootObject.getJSONArray("data");
        int itemCount = dataArray.length();

        ArrayList<MediaClip> clipList = new ArrayList<>(itemCount);

        for (int i = 0; i < itemCount; ++i) {
            JSONObject dataObject = dataArray.getJSONObject(i);

            String id = dataObject.getString("id");
            String slug = dataObject.getString("slug");

            JSONObject imagesObject = dataObject.getJSONObject("images");
            JSONObject stillObject = imagesObject.getJSONObject("fixed_width_still");
            JSONObject originalObject = imagesObject.getJSONObject("original");

            String stillUrl = stillObject.getString("url");
            String url = originalObject.getString("url");

            MediaClip clip = new MediaClip();

            clip.setSourceType(3);

            // The id becomes the source name, which both this method and onStickerSelected use as
            // the cached file's base name.
            clip.setSourceName(id);

            // The fixed-width still URL is stored as the media path.
            clip.setMediaPath(stillUrl);

            String dirPath = StorageUtils.getNamedDirectory("Web", "gif");
            // Built the same way as in onStickerSelected, so a GIF downloaded there is found here
            // on the next load and its local path is used instead of the original URL.
            String cachePath = dirPath + id + ".gif";
            File cacheFile = new File(cachePath);

            if (cacheFile.exists()) {
                clip.setPath(cachePath);

            } else {
                clip.setPath(url);
            }

            clipList.add(clip);
        }

        return clipList;
    }

    /**
     * A cached GIF finishes the activity with RESULT_OK and its path in the "path" extra.
     * Otherwise the clip's path, set by parseStickers to the original URL when nothing was cached,
     * is downloaded to the same name plus ".tmp".
     */
    private void onStickerSelected(View view, MediaClip mediaClip) {
        String dirPath = StorageUtils.getNamedDirectory("Web", "gif");
        String name = mediaClip.getSourceName();
        String path = dirPath + name + ".gif";
        File targetFile = new File(path);

        if (targetFile.exists()) {
            Intent intent = new Intent();
            intent.putExtra("path", path);
            setResult(RESULT_OK, intent);
            finish();

        } else {
            String url = mediaClip.getPath();
            String tempPath = path + ".tmp";
            File tempFile = new File(tempPath);

            // An existing temp file makes the tap do nothing, which stops a second download from
            // writing to the same file.
            if (tempFile.exists()) {
                return;
            }

            // A new holder wraps the tapped item view so the download thread can drive its
            // progress, layer and flag.
            AlbumMediaAdapter.MediaViewHolder holder = new AlbumMediaAdapter.MediaViewHolder(view);

            new GifDownloadThread(this, url, tempFile, view, holder, targetFile).start();
        }
    }

    /**
     * Holds the activity weakly so that queued messages don't keep a destroyed activity alive.
     * Each message starts its own thread because requestStickers blocks.
     */
    private static class MessageHandler extends Handler {

        private final WeakReference<GiphyActivity> activityRef;

        MessageHandler(GiphyActivity activity) {
            this.activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            final GiphyActivity activity = activityRef.get();

            // If the activity is already collected, the request is simply dropped.
            if (activity == null) {
                return;
            }

            final int offset = msg.arg1;
            final int count = msg.arg2;

            // what selects trending (0) or search (1); any other value is ignored.
            switch (msg.what) {
                case 0:
                    new Thread() {
                        @Override
                        public void run() {
                            activity.fetchAndAddStickers(0, null, offset, count);
                        }
                    }.start();
                    break;

                case 1:
                    final String keyword = (String) msg.obj;

                    new Thread() {
                        @Override
                        public void run() {
                            activity.fetchAndAddStickers(1, keyword, offset, count);
                        }
                    }.start();
                    break;
            }
        }
    }
}
