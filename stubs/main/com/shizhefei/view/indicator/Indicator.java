/*
 * Stand-in for shizhefei ViewPagerIndicator 1.1.x (com.shizhefei, not served by any registry):
 * Indicator, a row of tabs with one selected. A tab click selects it (unless the click listener
 * takes the click) and tells the select listener; the pager that follows it calls
 * setCurrentItem and onPageScrolled.
 */
package com.shizhefei.view.indicator;

import android.database.DataSetObservable;
import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;

public interface Indicator {

    void setAdapter(IndicatorAdapter adapter);

    void setCurrentItem(int item, boolean anim);

    int getCurrentItem();

    void setOnItemSelectListener(OnItemSelectedListener listener);

    void setOnIndicatorItemClickListener(OnIndicatorItemClickListener listener);

    /**
     * The pager is between page position and the next one, by positionOffset (0..1).
     */
    void onPageScrolled(int position, float positionOffset, int positionOffsetPixels);

    interface OnItemSelectedListener {
        void onItemSelected(View selectItemView, int select, int preSelect);
    }

    interface OnIndicatorItemClickListener {
        /**
         * True takes the click: the tab is then not selected.
         */
        boolean onItemClick(View clickItemView, int position);
    }

    /**
     * The tabs: their number and a view for each.
     */
    abstract class IndicatorAdapter {
        private final DataSetObservable observable = new DataSetObservable();

        public abstract int getCount();

        public abstract View getView(int position, View convertView, ViewGroup parent);

        public void notifyDataSetChanged() {
            observable.notifyChanged();
        }

        public void registerDataSetObserver(DataSetObserver observer) {
            observable.registerObserver(observer);
        }

        public void unregisterDataSetObserver(DataSetObserver observer) {
            observable.unregisterObserver(observer);
        }
    }
}
