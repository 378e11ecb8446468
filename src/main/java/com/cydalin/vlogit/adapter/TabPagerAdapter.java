/*
 * Supplies the fragments of a tabbed pager and the label view for each tab. A tab's label comes
 * from its fragment's getIndex(), not from the fragment's place in the list.
 */
package com.cydalin.vlogit.adapter;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.shizhefei.view.indicator.IndicatorViewPager;
import com.cydalin.vlogit.R;
import com.cydalin.vlogit.album.BaseLazyListFragment;

import java.util.List;

public class TabPagerAdapter extends IndicatorViewPager.IndicatorFragmentPagerAdapter {

    private List<BaseLazyListFragment> fragments;
    private Context context;

    public TabPagerAdapter(Context context,FragmentManager fragmentManager,
                           List<BaseLazyListFragment> fragments) {
        super(fragmentManager);
        this.fragments = fragments;
        // A null list fails at construction, so later calls index the list without checks.
        if (this.fragments==null) {
            throw new RuntimeException("Fragment List is null!");
        }
        this.context = context;
    }

    @Override
    public int getCount() {
        return fragments.size();
    }

    @Override
    public Fragment getFragmentForPage(int position) {
        return fragments.get(position);
    }

    @Override
    public View getViewForTab(int position, View convertView, ViewGroup container) {
        // A recycled tab view is reused as it is, and only its text is reset below.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.fragment_tab,container,false);
        }
        TextView textView  = convertView.findViewById(R.id.tab_top_text);
        int index = fragments.get(position).getIndex();
        // Each listed index picks a string resource; an index with no case, such as 2, leaves the
        // text as inflated or as set when the view was last used.
        switch (index){
            case 0: {
                textView.setText(R.string.photo);
                break;
            }
            case 1: {
                textView.setText(R.string.video);
                break;
            }
            case 3: {
                textView.setText(R.string.cloud);
                break;
            }

            case 4: {
                textView.setText(R.string.preset);
                break;
            }

            case 5: {
                textView.setText(R.string.music);
                break;
            }

            case 6: {
                textView.setText(R.string.effects);
                break;
            }

            case 7: {
                textView.setText(R.string.in_device);
                break;
            }
            case 8: {
                textView.setText(R.string.title);
                break;
            }
            case 9: {
                textView.setText(R.string.solid_color);
                break;
            }
        }
        return convertView;
    }

    @Override
    public int getItemPosition(Object object) {
        return PagerAdapter.POSITION_NONE;
    }

}
