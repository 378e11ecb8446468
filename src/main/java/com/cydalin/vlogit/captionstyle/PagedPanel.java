package com.cydalin.vlogit.captionstyle;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import com.duolingo.open.rtlviewpager.RtlViewPager;
import com.shizhefei.view.indicator.IndicatorViewPager;
import com.shizhefei.view.indicator.ScrollIndicatorView;
import com.cydalin.vlogit.R;
import com.cydalin.vlogit.adapter.EffectPagerAdapter;
import com.cydalin.vlogit.data.TextStyle;

import java.util.List;

/**
 * Paged grid of caption styles. A subclass fills styleItems in loadStyleItems; the items are shown
 * one row per page, and a tap is handed to onStyleItemSelected with the in-page position and page.
 */
public abstract class PagedPanel extends CaptionPanelBase {
    // No initializers: initView runs from the base constructor and assigns both fields.
    protected List<TextStyle> styleItems;
    protected EffectPagerAdapter adapter;

    public PagedPanel(Context context) {
        super(context);
    }

    @Override
    protected void initView() {
        LayoutInflater.from(context).inflate(R.layout.fragment_view_pager, this, true);
        RtlViewPager viewPager = (RtlViewPager) findViewById(R.id.view_pager);
        ScrollIndicatorView indicator = (ScrollIndicatorView) findViewById(R.id.scroll_indicator);
        loadStyleItems();
        IndicatorViewPager indicatorViewPager = new IndicatorViewPager(indicator, viewPager);
        adapter = new EffectPagerAdapter(context, viewPager, styleItems, 1);
        indicatorViewPager.setAdapter(adapter);
        adapter.setEffectClickListener(new EffectPagerAdapter.OnEffectClickListener() {
            @Override
            public void onEffectClick(View view, int position, int page, TextStyle style) {
                onStyleItemSelected(position, page, style);
            }
        });
    }

    protected abstract void loadStyleItems();

    protected abstract void onStyleItemSelected(int position, int page, TextStyle style);
}
