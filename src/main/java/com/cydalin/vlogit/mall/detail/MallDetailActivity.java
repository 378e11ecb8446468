/*
 * Shows the detail screen for one clip resource, named by the "id" and "type" intent extras, and
 * drives its single progress button. initViews finds the views, bindListeners attaches clicks, and
 * initData builds the preview list and starts the presenter. The presenter reports back through
 * the MallDetailView callbacks. Each resource update recomputes purchaseState, which decides what
 * a tap on the button does: open login (request 100), download, or purchase (request 101). Results
 * from the login and purchase screens come back through onActivityResult.
 */
package com.cydalin.vlogit.mall.detail;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.cydalin.business.clipresource.api.ClipResource;
import com.cydalin.business.clipresource.api.PermissionState;
import com.cydalin.business.clipresource.api.ResourceType;
import com.cydalin.common.log.LogManager;
import com.cydalin.common.view.CompoundProgressBar;
import com.cydalin.vlogit.R;
import com.cydalin.vlogit.activity.BaseActivity;
import com.cydalin.vlogit.activity.InnerLoginActivity;
import com.cydalin.vlogit.ui.GridSpacingDecoration;
import com.cydalin.vlogit.util.DeviceUtils;
import com.cydalin.vlogit.util.NetworkUtils;
import com.cydalin.vlogit.view.FloatingToast;
import app.download.api.DownloadException;

public class MallDetailActivity extends BaseActivity implements View.OnClickListener, MallDetailView {
    private ImageView backImage;
    private RecyclerView recycler;
    private TextView titleView;
    private TextView descView;
    private CompoundProgressBar progressButton;
    // -1: no action, 0: login, 1: download, 2: buy
    private int purchaseState;
    private MallDetailAdapter adapter;
    /**
     * Created in initData; its listeners stay registered with the shared resource manager until
     * onDestroy calls onStop.
     */
    private MallDetailPresenterImpl presenter;

    /**
     * Runs after each load result, success or failure, so an offline device always gets a hint. It
     * is skipped once the screen is finishing.
     */
    private void showNetworkErrorIfNeeded() {
        if (!isFinishing() && !NetworkUtils.isNetworkConnected(getApplicationContext())) {
            FloatingToast.showText(this, R.string.common_net_error);
        }
    }

    @Override
    public void onResourceLoaded(ClipResource resource, boolean isLocal) {
        showNetworkErrorIfNeeded();
        updateButtonState(resource);
        titleView.setText(resource.getThumbPath());
        descView.setText(resource.getSourcePath());
        adapter.setItems(resource.getPreviews());
        adapter.notifyDataSetChanged();
    }

    @Override
    protected void initData() {
        // A missing extra arrives as null and is passed on unchanged to fromLabel and the
        // presenter.
        String refId = getIntent().getStringExtra("id");
        String type = getIntent().getStringExtra("type");
        String logMessage = "id===>" + refId + "===type===>" + type;
        LinearLayoutManager layoutManager = new LinearLayoutManager(getApplicationContext());
        recycler.setLayoutManager(layoutManager);
        // The 10 dp spacing is converted to pixels for the device density before being handed to
        // the decoration.
        recycler.addItemDecoration(new GridSpacingDecoration(1, DeviceUtils.dpToPx(getApplicationContext(), 10), true));
        adapter = new MallDetailAdapter(this);
        recycler.setAdapter(adapter);
        ResourceType resourceType = ResourceType.fromLabel(type);
        // presenter.onStart may call onResourceLoaded before returning, so recycler, adapter and
        // the text views must already be set up by this point.
        presenter = new MallDetailPresenterImpl(this, resourceType, refId);
        presenter.onStart();
    }

    @Override
    protected void bindListeners() {
        backImage.setOnClickListener(this);
        progressButton.setOnClickListener(this);
    }

    @Override
    protected void initViews() {
        setContentView(R.layout.activity_mall_detail);
        backImage = (ImageView) findViewById(R.id.detail_back_image);
        recycler = (RecyclerView) findViewById(R.id.detail_recycler);
        titleView = (TextView) findViewById(R.id.detail_title);
        descView = (TextView) findViewById(R.id.detail_desc);
        progressButton = (CompoundProgressBar) findViewById(R.id.mall_detail_progress);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            // 101 is the request code onClick passes to presenter.purchase. The result goes on to
            // the resource manager, and any exception there is only logged, so the screen stays
            // open.
            case 101:
                try {
                    presenter.handlePurchaseResult(requestCode, resultCode, data);
                } catch (Exception e) {
                    LogManager.error("ClipResMgr", "handler purchase err: " + e);
                }
                break;
            // 100 is the login request started from onClick. After a successful login the download
            // starts straight away; the button is not recomputed first.
            case 100:
                if (Activity.RESULT_OK == resultCode) {
                    presenter.startDownload();
                }
                break;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.detail_back_image:
                finish();
                break;
            case R.id.mall_detail_progress:
                // purchaseState comes from the last updateButtonState. The value -1 matches no
                // case, so taps do nothing while progress or the downloaded label is shown.
                switch (purchaseState) {
                    case 2:
                        presenter.purchase(this, 101);
                        break;
                    case 1:
                        presenter.startDownload();
                        break;
                    case 0:
                        // 100 returns as requestCode in onActivityResult.
                        InnerLoginActivity.start(this, 1, 100);
                        break;
                }
                break;
        }
    }

    @Override
    protected void onDestroy() {
        // Unregisters the presenter from the shared manager, so no further callbacks reach this
        // destroyed screen.
        presenter.onStop();
        super.onDestroy();
    }

    /**
     * The checks run in order, so a load state matching several predicates takes the first branch.
     * Resetting to -1 leaves taps inert for the progress and downloaded branches, and for states
     * no predicate matches, whose label then stays as before.
     */
    private void updateButtonState(ClipResource resource) {
        purchaseState = -1;
        int loadState = resource.getLoadState();
        if (ClipResource.isRemovedCode(loadState)) {
            purchaseState = 0;
            progressButton.setTextInIdleState(getString(R.string.mall_detail_login));
            progressButton.resetProgress();
        } else if (ClipResource.isCancelCode(loadState)) {
            purchaseState = 2;
            // The presenter's billing query stores the SKU price as the thumbnail. Until that
            // query answers, or when it found no SKU, the generic buy label is shown instead.
            String thumbnail = resource.getThumbnail();
            if (thumbnail != null && !thumbnail.isEmpty()) {
                progressButton.setTextInIdleState(getString(R.string.mall_detail_buy, thumbnail));
            } else {
                progressButton.setTextInIdleState(getString(R.string.global_buy));
            }
            progressButton.resetProgress();
        } else if (ClipResource.isRetryCode(loadState)) {
            purchaseState = 1;
            progressButton.setTextInIdleState(getString(R.string.global_action_update));
            progressButton.resetProgress();
        } else if (ClipResource.isErrorCode(loadState)) {
            purchaseState = 1;
            // Both labels lead to a download; only the text differs for resources with Pay
            // permission.
            if (PermissionState.Pay.equals(resource.getPermission())) {
                progressButton.setTextInIdleState(getString(R.string.mall_detail_purchased_dl));
            } else {
                progressButton.setTextInIdleState(getString(R.string.mall_detail_download));
            }
            progressButton.resetProgress();
        } else if (ClipResource.isInRange(loadState)) {
            // The load state itself is used as the progress value, and the idle label is left
            // unchanged.
            progressButton.setProgress(resource.getLoadState());
        } else if (ClipResource.isStaticFilter(loadState)) {
            progressButton.setTextInIdleState(getString(R.string.mall_detail_downloaded));
            progressButton.resetProgress();
        }
    }


    @Override
    public void onLoadFailed(Exception exception) {
        showNetworkErrorIfNeeded();
    }

    @Override
    public void onDownloadFailed(DownloadException e) {
        // Presenter callbacks may arrive after finish(); no toast is shown then.
        if (isFinishing()) {
            return;
        }
        FloatingToast.showText(this, R.string.global_hint_download_failed);
    }

    @Override
    public void onPurchaseFailed(ClipResource resource, Exception e) {
        if (isFinishing()) {
            return;
        }
        FloatingToast.showText(this, R.string.global_hint_purchase_failed);
    }

    @Override
    public void onStateChanged(ClipResource resource, int state) {
        String logMessage = "state===>" + state;
        // The button is redrawn from the resource's own load state, not from the state argument.
        updateButtonState(resource);
    }
}
