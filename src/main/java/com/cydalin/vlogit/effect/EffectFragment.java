/*
 * Lazily built effect picker: a horizontal row of group tabs above a paged grid of effects, plus a
 * shop button. When the lazy view is created it builds an EffectPresenter for the current resource
 * type and starts it. The presenter later calls showTabs and then showEffects on the main thread,
 * and these create the tab adapter and the pager adapter. Tab taps and page swipes are kept in
 * step through the presenter's item counts and the pager's page size. Effect taps are forwarded to
 * the listener given to setItemListener, and the presenter is stopped when the lazy view is
 * destroyed.
 */
package com.cydalin.vlogit.effect;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.duolingo.open.rtlviewpager.RtlViewPager;
import com.shizhefei.fragment.LazyFragment;
import com.shizhefei.view.indicator.IndicatorViewPager;
import com.shizhefei.view.indicator.ScrollIndicatorView;
import com.cydalin.business.clipresource.api.ResourceType;
import com.cydalin.vlogit.R;
import com.cydalin.vlogit.adapter.EffectPagerAdapter;
import com.cydalin.vlogit.data.TextStyle;
import com.cydalin.vlogit.editor.ItemListener;
import com.cydalin.vlogit.mall.main.MallActivity;

import java.util.List;

public class EffectFragment extends LazyFragment implements EffectView {
    private static final String TAG = EffectFragment.class.getSimpleName();
    private ScrollIndicatorView indicatorView;
    private RtlViewPager viewPager;
    private EffectPagerAdapter pagerAdapter ;
    private EffectPresenter presenter;
    private EffectTabAdapter tabAdapter;
    private RecyclerView tabRecycler;
    /**
     * Only the value held when onCreateViewLazy runs reaches the presenter, so setResourceType
     * must be called before the view is created for a different type to be loaded.
     */
    private ResourceType resourceType = ResourceType.FilterResource;
    private EffectPagerAdapter.OnEffectClickListener itemListener;
    /**
     * Passed to EffectPagerAdapter in showEffects; setResourceType sets it to 1 for the "filter"
     * label and to 2 for any other label.
     */
    private int resourceTab = 1;
    private ImageView mallImage;

    @Override
    protected void onCreateViewLazy(Bundle savedInstanceState) {
        setContentView(R.layout.layout_effect);
        mallImage = (ImageView) findViewById(R.id.mall_image);
        tabRecycler = (RecyclerView) findViewById(R.id.tab_recycler);
        viewPager = (RtlViewPager) findViewById(R.id.effect_view_pager);
        indicatorView = (ScrollIndicatorView) findViewById(R.id.effect_indicator);
        // The presenter only receives the type's label string and loads asynchronously, so the
        // tabs and pages stay empty until showTabs and showEffects are called back.
        presenter = new EffectPresenter(getActivity(), this, resourceType.label);
        presenter.onStart();
        // Returning true consumes the whole gesture, so ACTION_UP is delivered here. Pressing
        // shows the pressed background, releasing restores it and opens the shop for the current
        // type, and cancelling only restores it.
        mallImage.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        mallImage.setBackgroundResource(R.drawable.round_rectangle4);
                        break;
                    case MotionEvent.ACTION_UP:
                        mallImage.setBackgroundResource(R.drawable.round_effect_fragment);
                        MallActivity.start(getActivity(), resourceType);
                        break;
                    case MotionEvent.ACTION_CANCEL:
                        mallImage.setBackgroundResource(R.drawable.round_effect_fragment);
                        break;
                }
                return true;
            }
        });
    }

    @Override
    protected void onDestroyViewLazy() {
        super.onDestroyViewLazy();
        // Drops pending presenter messages, so a load that finishes after the view is gone does
        // not call showTabs or showEffects on released views.
        presenter.onStop();
    }

    /**
     * 设置效果选择监听器，当选择效果项时通知调用者
     */
    public void setItemListener(EffectPagerAdapter.OnEffectClickListener listener) {
        this.itemListener = listener;
    }

    /**
     * 显示滤镜TABs
     */
    @Override
    public void showTabs(List<String> names) {
        tabAdapter = new EffectTabAdapter(getActivity(), names);
        LinearLayoutManager manager = new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false);
        tabRecycler.setLayoutManager(manager);
        tabRecycler.setAdapter(tabAdapter);
        tabAdapter.setOnItemClickListener(new ItemListener() {
            @Override
            public void onItemClick(View v, int pos) {
                // Jumps to the page that holds the tab's first item: with groups of 19 and 8 items
                // and a page size of 10, tapping tab 1 counts 19 items before it, and 19 / 10 =
                // page 1.
                int itemsNr = presenter.countItemsBefore(pos);
                int pageIndex = itemsNr / pagerAdapter.getPageSize();
                EffectFragment.this.pagerAdapter.setCurrentPage(pageIndex);
                // selectTab ignores indices outside the tab list.
                tabAdapter.selectTab(pos);
            }

            @Override
            public void onItemLongClick(View v, int pos) {
                // Nothing
            }
        });
    }

    /**
     * Reloads through the presenter, then returns to page 0 and tab 0. Both adapters are created
     * only in showTabs and showEffects, so this needs a completed load first.
     */
    public void resetSelection() {
        if (null != presenter) {
            presenter.onStart();
        }
        pagerAdapter.setCurrentPage(0);
        tabAdapter.selectTab(0);
    }

    public void setResourceType(ResourceType resourceType){
        this.resourceType = resourceType;
        if (this.resourceType.label.equals("filter")){
            this.resourceTab = 1;
        }else{
            this.resourceTab = 2;
        }
    }

    /**
     * 显示效果列表
     */
    @Override
    public void showEffects(List<TextStyle> effects) {
        // A new indicator pager and adapter are built on every load, replacing the previous ones.
        IndicatorViewPager indicatorViewPager = new IndicatorViewPager(indicatorView, viewPager);
        pagerAdapter = new EffectPagerAdapter(getActivity(), viewPager, effects, resourceTab);
        indicatorViewPager.setAdapter(pagerAdapter);
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // Finds the tab holding the last slot of the new page: with a page size of 10,
                // selecting page 1 gives 20, and with groups of 19 and 8 items, tabForPosition
                // returns tab 1.
                int currentMaxSize = (position + 1) * pagerAdapter.getPageSize();
                int index = presenter.tabForPosition(currentMaxSize);
                tabAdapter.selectTab(index);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
        pagerAdapter.setEffectClickListener(new EffectPagerAdapter.OnEffectClickListener() {
            @Override
            public void onEffectClick(View v, int position, int pageIndex, TextStyle effect) {
                // Relays to the listener set through setItemListener, which must be set before any
                // effect is tapped.
                itemListener.onEffectClick(v, position, pageIndex, effect);
            }
        });
    }

    /**
     * Needs showEffects to have created pagerAdapter.
     */
    public void selectPage(int page){
        pagerAdapter.setCurrentPage(page);
    }
}
