/*
 * Shows a refreshable, vertically scrolling list of clip resources and passes user actions to a
 * MallPresenter, which calls back through the MallView methods to fill the list, report progress
 * and show errors. Loading begins once the fragment is both started and visible to the user, and
 * the presenter is stopped in onDestroy. Three flags coordinate the refresh layout: refreshPending
 * marks a load in flight, dataLoaded marks that its result (data or error) has arrived, and
 * loadStarted keeps the first presenter start to once per instance. Purchase and login pass
 * request codes 1000 and 2000, whose results come back to onActivityResult.
 */
package com.cydalin.vlogit.mall.main;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.scwang.smartrefresh.layout.SmartRefreshLayout;
import com.scwang.smartrefresh.layout.a.j;
import com.cydalin.business.clipresource.api.ClipResource;
import com.cydalin.business.clipresource.api.ResourceType;
import com.cydalin.common.log.LogManager;
import com.cydalin.vlogit.R;
import com.cydalin.vlogit.activity.InnerLoginActivity;
import com.cydalin.vlogit.mall.detail.MallDetailActivity;
import com.cydalin.vlogit.util.NetworkUtils;
import com.cydalin.vlogit.view.FloatingToast;

import java.util.List;

import app.download.api.DownloadException;

public class MallListFragment extends Fragment implements MallView, MallResourceAdapter.ResourceItemListener {

    private MallResourceAdapter adapter;
    private RecyclerView recyclerView;
    private SmartRefreshLayout refreshLayout;

    /**
     * The presenter gets this fragment as its view at construction. presenter.onStart is called
     * only from loadData, after initViews has set refreshLayout and adapter, which showResources
     * and the progress callbacks use directly.
     */
    private final MallPresenter presenter = new MallPresenterImpl(this);

    /**
     * True from the moment a first load or a pull refresh is requested until refreshLayout.c() is
     * called for it. Both loadData and the refresh listener skip new requests while it is set.
     */
    private boolean refreshPending = false;
    /**
     *  mark loading data is finished.
     */
    private boolean dataLoaded = false;
    /**
     * Set once by loadData and never cleared, so presenter.onStart runs at most once per fragment
     * instance, even though both onStart and setUserVisibleHint call loadData.
     */
    private boolean loadStarted = false;

    /**
     * Resource whose action needed a login first. It is held while the login activity runs and is
     * downloaded on a successful result.
     */
    private ClipResource pendingResource;
    /**
     * Cached so onCreateView can hand back the same inflated hierarchy, along with the views found
     * in initViews, when the fragment view is created again.
     */
    View rootView;


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 1000 is the request code passed to presenter.purchase. Exceptions from the presenter are
        // logged here rather than thrown into the host activity.
        if (requestCode == 1000) {
            try {
                presenter.onActivityResult(requestCode, resultCode, data);
            } catch (Exception e) {
                LogManager.error("ClipResMgr", "handler purchase err: " + e);
            }
        } else if (requestCode == 2000) {
            if (Activity.RESULT_OK == resultCode) {
                presenter.download(pendingResource);
            }
            pendingResource = null;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_mall_list, container, false);
            initViews(rootView);
        }
        // A view that still has a parent cannot be added to another container (Android throws
        // IllegalStateException), so the cached root is detached from its old parent before it is
        // returned.
        ViewGroup parent = (ViewGroup) rootView.getParent();
        if (parent != null) {
            parent.removeView(rootView);
        }
        return rootView;
    }

    @Override
    public void onDestroy() {
        presenter.onStop();
        super.onDestroy();
    }

    @Override
    public void onStart() {
        super.onStart();
        // setUserVisibleHint may run before the views exist, and then loadData does nothing. This
        // call covers that case once the fragment starts while visible.
        if (getUserVisibleHint()) {
            loadData();
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) {
            loadData();
        }
    }

    private void loadData() {
        // Needs refreshLayout, so calls made before onCreateView are ignored. Together with
        // loadStarted and refreshPending, this gives a single first start of the presenter.
        if (!loadStarted && !refreshPending && (refreshLayout != null)) {
            refreshLayout.b();
            presenter.onStart();
            refreshPending = true;
            dataLoaded = false;
            loadStarted = true;
        }
    }

    @Override
    public void onActionClicked(ClipResource resource, int actionId) {
        // 2: purchase, 1: download, 0: login required
        switch (actionId) {
            case 2:
                presenter.purchase(getActivity(), resource, 1000);
                break;
            case 1:
                presenter.download(resource);
                break;
            case 0:
                // The resource is kept and the login screen is started with request code 2000.
                // onActivityResult downloads the resource on RESULT_OK. Any action id other than
                // 0, 1 or 2 has no effect.
                pendingResource = resource;
                InnerLoginActivity.start(this, 1, 2000);
                break;
        }
    }

    @Override
    public boolean isActive() {
        // Used so that download and purchase error toasts appear only while the fragment is
        // visible and resumed.
        return getUserVisibleHint() && this.isResumed();
    }

    @Override
    public void showBackgroundProgress(ClipResource resource, int progress) {
        adapter.updateProgress(resource, progress);
    }

    private void initViews(View view) {
        refreshLayout = (SmartRefreshLayout) view.findViewById(R.id.refresh_layout_mall_list);
        recyclerView = (RecyclerView) view.findViewById(R.id.recycler_view_mall_list);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
        linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(linearLayoutManager);

        adapter = new MallResourceAdapter(getActivity(), this);

        recyclerView.setAdapter(adapter);

        RefreshFooterView footerView = new RefreshFooterView(getContext());
        footerView.setAnimationDrawable(getResources().getDrawable(R.drawable.loading_pictures), 37);
        refreshLayout.a(footerView);

        refreshLayout.d(40.0F);

        refreshLayout.a(new com.scwang.smartrefresh.layout.d.c_2() {
            @Override
            public void a(j refreshLayout) {
                // A pull refresh is ignored while an earlier request is still pending. Otherwise
                // it asks the presenter to refresh and resets dataLoaded, so completion waits for
                // the new result.
                if (!refreshPending) {
                    presenter.refresh();
                    refreshPending = true;
                    dataLoaded = false;
                }
            }
        });

        refreshLayout.a(new com.scwang.smartrefresh.layout.d.f_2() {
            @Override
            public void a(j refreshLayout, com.scwang.smartrefresh.layout.b.b_2 oldState,
                          com.scwang.smartrefresh.layout.b.b_2 newState) {
                LogManager.debug("ClipResourceManager", "old state: " + oldState + ", newState: " + newState);
                //if loading data is finished, set complete.
                if (com.scwang.smartrefresh.layout.b.b_2.Refreshing.equals(newState) && refreshPending && dataLoaded) {
                    // Covers a result that arrived before the layout reached Refreshing. In that
                    // case showResources or showLoadError found e() false and left refreshPending
                    // set, so c() is called here instead.
                    MallListFragment.this.refreshLayout.c();
                    refreshPending = false;
                }
            }
        });
    }

    private void checkNetworkError() {
        Activity activity = getActivity();
        // Skips the toast when the fragment is detached or its activity is finishing.
        if (activity == null || activity.isFinishing()) {
            return;
        }
        if (!NetworkUtils.isNetworkAvailable(activity.getApplicationContext())) {
            FloatingToast.showText(activity, R.string.common_net_error);
        }
    }

    public void selectGroup(ResourceType group) {
        presenter.setResourceType(group);
    }

    @Override
    public void showResources(List<ClipResource> resources, boolean refresh) {
        // dataLoaded is set even when refreshLayout is not ready to finish, so the state listener
        // can call c() once the layout reaches Refreshing.
        adapter.setItems(resources);
        dataLoaded = true;

        if (refreshPending && refreshLayout.e()) {
            refreshLayout.c();
            refreshPending = false;
        }
        checkNetworkError();
        LogManager.debug("ClipResourceManager", "old state: ========= " + refreshLayout.getState());
    }

    @Override
    public void showLoadError(Exception e) {
        checkNetworkError();
        Activity activity = getActivity();
        if (activity == null || activity.isFinishing()) {
            return;
        }

        // An error counts as a finished load: dataLoaded is set and the pending refresh is
        // completed in the same way as in showResources.
        dataLoaded = true;
        if (refreshPending && refreshLayout.e()) {
            refreshLayout.c();
            refreshPending = false;
        }
    }

    @Override
    public void showDownloadError(DownloadException e) {
        // A null context means the fragment is detached, so nothing is shown.
        if (getContext() == null) {
            return;
        }
        if (isActive()) {
            FloatingToast.showText(getActivity(), R.string.global_hint_download_failed);
        }
    }

    @Override
    public void showPurchaseError(ClipResource resource, Exception e) {
        if (getContext() == null) {
            return;
        }
        if (isActive()) {
            FloatingToast.showText(getActivity(), R.string.global_hint_purchase_failed);
        }
    }

    @Override
    public void showProgress(ClipResource model, int progress) {
        adapter.refreshItem(model);
    }

    @Override
    public void onItemClicked(ClipResource resource) {
        Intent startIntent = new Intent(getContext(), MallDetailActivity.class);
        // MallDetailActivity receives the resource id under "id" and the type's label under
        // "type".
        startIntent.putExtra("id", resource.resourceId);
        startIntent.putExtra("type", resource.type.label);
        startActivity(startIntent);
    }

}
