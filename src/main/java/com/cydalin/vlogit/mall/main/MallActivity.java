/*
 * Hosts the resource mall as a ViewPager of list pages with a TabLayout strip. Page 0 is a
 * featured page with no resource type, and each later page shows the type one index lower in
 * resourceTypes. start() passes the chosen type's label as an intent extra, and onCreate turns
 * that label into a page index. Storage write permission is requested on creation, and a refusal
 * shows an error dialog. onDestroy releases the shared ClipResourceManager and Glide's memory
 * cache.
 */
package com.cydalin.vlogit.mall.main;

import android.Manifest.permission;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;

import app.clip.resmgr.ClipResourceManager;
import com.cydalin.business.clipresource.api.ResourceType;
import com.cydalin.common.permissions.PermissionUtils;
import com.cydalin.vlogit.GlideApp;
import com.cydalin.vlogit.R;
import com.cydalin.vlogit.activity.BaseActivity;

public class MallActivity extends BaseActivity implements View.OnClickListener {

    /**
     * This order fixes the page order after the featured page. tabTitleIds must keep the same
     * length and order, because getItem and getPageTitle both index with position minus one.
     */
    public static final ResourceType[] resourceTypes = {
        ResourceType.StickerResource,
        ResourceType.FilterResource
    };

    public static final int[] tabTitleIds = {
        R.string.sticker,
        R.string.filter
    };

    private ViewPager      viewPager;
    private ImageView      backButton;
    private TabLayout      tabLayout;


    /**
     * A null type puts no extra on the intent, so the mall opens on the featured page.
     */
    public static void start(@NonNull Activity activity, @Nullable ResourceType type) {
        Intent intent = new Intent(activity, MallActivity.class);
        if (type != null) {
            intent.putExtra("clip_resource_type", type.label);
        }
        activity.startActivity(intent);
    }

    @Override
    protected void initViews() {
        setContentView(R.layout.activity_mall);
        backButton = findViewById(R.id.iv_mall_backspace);
        viewPager = findViewById(R.id.vp_mall_main);
        tabLayout = findViewById(R.id.tl_mall_tab);

        tabLayout.setupWithViewPager(viewPager);
        viewPager.setAdapter(new MallPagerAdapter(getSupportFragmentManager()));
    }

    @Override
    protected void bindListeners() {
        backButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.iv_mall_backspace) {
            finish();
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // selectInitialTab uses viewPager, so the views set up in initViews must already exist at
        // this point.
        selectInitialTab(getIntent());
        requestStoragePermission();
    }

    @Override
    protected void onDestroy() {
        // Notifies the shared resource manager and drops Glide's in-memory cache before the base
        // class teardown runs.
        ClipResourceManager.getInstance().onDestroy();
        GlideApp.get(this).clearMemory();
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Request code 1 matches requestStoragePermission, and an empty result array is handled
        // the same way as a denial.
        if (requestCode == 1 && (grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED)) {
            showErrorDialog(R.string.storage_permission_request);
        }
    }

    private void selectInitialTab(Intent intent) {
        if (intent == null) {
            return;
        }
        String type = intent.getStringExtra("clip_resource_type");
        if (type == null || type.isEmpty()) {
            return;
        }
        // Stays 0 when no label matches, so an unknown label still lands on page 1, the first
        // typed page, and not on the featured page. Example: the FilterResource label matches i =
        // 1 and opens page 2.
        int index = 0;
        for (int i = 0; i < resourceTypes.length; i++) {
            if (type.equals(resourceTypes[i].label)) {
                index = i;
            }
        }
        selectTab(index + /* first tab is "featured" */ 1);
    }

    private void selectTab(int index) {
        // Accepts 0 through resourceTypes.length, the same range as the adapter's
        // resourceTypes.length + 1 pages. Other values are ignored.
        if (index >= 0 && index <= resourceTypes.length) {
            viewPager.setCurrentItem(index);
        }
    }

    private void requestStoragePermission() {
        String[] permissions = { permission.WRITE_EXTERNAL_STORAGE };
        permissions = PermissionUtils.filterDenied(getApplicationContext(), permissions);
        // Asks only when the filtered array is non-empty, using request code 1, which
        // onRequestPermissionsResult checks.
        if (permissions.length > 0) {
            ActivityCompat.requestPermissions(this, permissions, /*requestCode=*/1);
        }
    }

    private class MallPagerAdapter extends FragmentPagerAdapter {

        private MallPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            return resourceTypes.length + 1;
        }

        @Override
        public Fragment getItem(int position) {
            MallListFragment fragment = new MallListFragment();
            // Position 0 gets a null group for the featured list. Position p gets resourceTypes[p
            // - 1], so position 1 shows stickers.
            fragment.selectGroup(position == 0 ? null : resourceTypes[position - 1]);
            return fragment;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            if (position == 0) {
                return getString(R.string.mall_featured);
            }
            return getString(tabTitleIds[position - 1]);
        }
    }
}
