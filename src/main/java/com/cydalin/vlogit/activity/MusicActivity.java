package com.cydalin.vlogit.activity;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;

import com.shizhefei.view.indicator.IndicatorViewPager;
import com.shizhefei.view.indicator.ScrollIndicatorView;
import com.cydalin.vlogit.R;
import com.cydalin.vlogit.WSApplication;
import com.cydalin.vlogit.adapter.TabPagerAdapter;
import com.cydalin.vlogit.album.BaseLazyListFragment;
import com.cydalin.vlogit.album.MusicListFragment;
import com.cydalin.vlogit.album.MusicListFragment2;
import com.cydalin.vlogit.album.MusicListFragment3;
import com.cydalin.vlogit.album.SoundEffectFragment;
import com.cydalin.vlogit.data.AudioClip;

import java.util.ArrayList;
import java.util.List;

/**
 * Music and sound effect picker, started by AudioTrackFragment with request 4. The extra "type"
 * chooses the pages: 5 shows the music list and the device music, 6 the sound effects. The page
 * index is the tab label index of TabPagerAdapter. The row last tapped is returned as the extra
 * "music" when a page calls returnResult.
 */
public class MusicActivity extends BaseActivity
        implements View.OnClickListener, BaseLazyListFragment.ItemSelectListener {

    private ImageView backImage;
    private IndicatorViewPager indicatorViewPager;
    private ArrayList<BaseLazyListFragment> pages;
    private MusicListFragment musicListFragment;
    private AudioClip selectedMusic;

    @Override
    protected void initViews() {
        setContentView(R.layout.activity_music);

        backImage = (ImageView) findViewById(R.id.music_back_image);
        ViewPager viewPager = (ViewPager) findViewById(R.id.music_view_pager);
        ScrollIndicatorView indicatorView = (ScrollIndicatorView) findViewById(R.id.music_indicator);
        indicatorViewPager = new IndicatorViewPager(indicatorView, viewPager);
    }

    @Override
    protected void initData() {
        int type = getIntent().getIntExtra("type", 5);

        pages = new ArrayList<>();
        if (type == 6) {
            BaseLazyListFragment effectFragment = new SoundEffectFragment();
            effectFragment.setIndex(6);
            pages.add(effectFragment);
        } else {
            BaseLazyListFragment musicFragment = new MusicListFragment2();
            musicFragment.setIndex(5);
            pages.add(musicFragment);

            musicListFragment = new MusicListFragment();
            musicListFragment.setIndex(7);
            pages.add(musicListFragment);
        }

        for (BaseLazyListFragment fragment : pages) {
            fragment.setItemSelectListener(this);
        }
        indicatorViewPager.setPageOffscreenLimit(pages.size());
        indicatorViewPager.setAdapter(new TabPagerAdapter(getApplicationContext(), fragmentManager, pages));
    }

    @Override
    protected void bindListeners() {
        backImage.setOnClickListener(this);
        // A page that is left stops its preview, so only one track plays at a time.
        indicatorViewPager.setOnIndicatorPageChangeListener(new IndicatorViewPager.OnIndicatorPageChangeListener() {
            @Override
            public void onIndicatorPageChange(int preItem, int currentItem) {
                if (preItem >= 0 && preItem < pages.size() && preItem != currentItem) {
                    ((MusicListFragment3) pages.get(preItem)).clearSelection();
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.music_back_image) {
            finish();
        }
    }

    @Override
    public void onItemSelected(Object item) {
        selectedMusic = (AudioClip) item;
    }

    @Override
    public void onItemPreview(Object item) {
    }

    /**
     * Sets RESULT_OK with the path of the row last tapped as the extra "music"; the caller
     * finishes the activity.
     */
    public void returnResult() {
        Intent intent = new Intent();
        if (selectedMusic != null) {
            intent.putExtra("music", selectedMusic.getPath());
        }
        setResult(RESULT_OK, intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // MusicScanActivity hands the paths it found over through WSApplication.
        if (requestCode == 768 && resultCode == RESULT_OK && musicListFragment != null) {
            List<String> paths = WSApplication.getInstance().getPaths();
            if (paths != null) {
                musicListFragment.addMusicPaths(paths);
            }
        }
    }
}
