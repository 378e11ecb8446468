package com.cydalin.vlogit.effect;

import com.cydalin.vlogit.data.TextStyle;

import java.util.List;

/**
 * 效果视图接口
 */
public interface EffectView {

    /**
     * 显示效果左右滑动标签
     */
    void showTabs(List<String> names);

    /**
     * 显示效果列表
     */
    void showEffects(List<TextStyle> effects);

}
