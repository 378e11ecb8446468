/*
 * Presenter type for the mall detail screen, adding nothing to StateListener.
 */
package com.cydalin.vlogit.mall.detail;

import com.cydalin.common.lifecycle.StateListener;

public interface MallDetailPresenter extends StateListener {

}
