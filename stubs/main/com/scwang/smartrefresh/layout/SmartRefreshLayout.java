/*
 * Stand-in for com.scwang.smartrefresh.layout.SmartRefreshLayout of SmartRefreshLayout 1.x (not
 * served by any registry). A ViewGroup around one content view with a header above it and a footer
 * below it: a finger pulling the content down from its top (up from its bottom) drags the spinner;
 * released past the header's (footer's) height it starts a refresh (load), which calls the
 * listeners and lasts until finishRefresh (finishLoadMore). Header, footer and the multi-purpose
 * listener get every move and state change. Its parts keep the short names the app and the
 * project's own com/scwang files use (a.g header, a.f_2 footer, d.c_2 refresh listener, ...);
 * the layout has the library's method names, and the short names the app calls
 * (a(g) setRefreshHeader, a(f_2) setRefreshFooter, a(d.c_2) setOnRefreshListener,
 * a(d.a_2) setOnLoadMoreListener, a(d.b_2) setOnMultiPurposeListener, b() autoRefresh,
 * b(int)/c() finishRefresh, d(float) setHeaderHeight, c(float) setFooterHeight, e() isRefreshing).
 * From XML it takes one child as the content, or header and content, or header, content and footer;
 * a header or footer that is a plain view is wrapped (c.c_2, c.b_2).
 */
package com.scwang.smartrefresh.layout;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.support.design.widget.CoordinatorLayout;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;

import com.scwang.smartrefresh.layout.a.f_2;
import com.scwang.smartrefresh.layout.a.g;
import com.scwang.smartrefresh.layout.a.h;
import com.scwang.smartrefresh.layout.a.i;
import com.scwang.smartrefresh.layout.a.j;
import com.scwang.smartrefresh.layout.b.b_2;

/**
 * Turns vertical finger drags on a content view into a spinner offset, then runs a header or
 * footer through the pull, release, refresh and finish states. Unlike the library's layout, it
 * does not take part in nested scrolling: pulls come only from the touch events it sees in
 * dispatchTouchEvent. Its own a(boolean) only sets the View's nested-scrolling flag, which nothing
 * here reads.
 */
public class SmartRefreshLayout extends ViewGroup implements j {
    /**
     * The spinner moves half as far as the finger, and at most this many heights.
     */
    private static final float DRAG_RATE = 0.5f;
    private static final float MAX_DRAG_RATE = 2.5f;
    private static final int ANIMATION_DURATION = 250;
    /**
     * How long a refresh (load) without any listener lasts.
     */
    private static final int REFRESH_WITHOUT_LISTENER_MS = 3000;
    private static final int LOAD_WITHOUT_LISTENER_MS = 2000;

    private g refreshHeader;
    private f_2 refreshFooter;
    private com.scwang.smartrefresh.layout.c.a_2 content;
    private com.scwang.smartrefresh.layout.d.c_2 refreshListener;
    private com.scwang.smartrefresh.layout.d.a_2 loadMoreListener;
    private com.scwang.smartrefresh.layout.d.b_2 multiPurposeListener;
    private final i kernel = new Kernel();

    private int headerHeight = com.scwang.smartrefresh.layout.e.c_2.b(100);
    private int footerHeight = com.scwang.smartrefresh.layout.e.c_2.b(60);
    private boolean headerInitialized;
    private boolean footerInitialized;
    /**
     * Pulls that an AppBarLayout in a CoordinatorLayout content allows (see e/d_2).
     */
    private boolean appBarAllowsRefresh = true;
    private boolean appBarAllowsLoadMore = true;

    /**
     * Offset of the content: above 0 pulled down, below 0 pulled up.
     */
    private int spinner;
    private b_2 state = b_2.None;
    private ValueAnimator animator;

    private final int touchSlop;
    private float touchX;
    private float touchY;
    private boolean dragging;
    private boolean draggingDown;

    public SmartRefreshLayout(Context context) {
        this(context, null);
    }

    public SmartRefreshLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SmartRefreshLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    // ---------------------------------------------------------------- parts

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        int count = getChildCount();
        if (count == 0) {
            return;
        }
        View headerView = null;
        View contentView;
        View footerView = null;
        if (count == 1) {
            contentView = getChildAt(0);
        } else {
            headerView = getChildAt(0);
            contentView = getChildAt(1);
            if (count > 2) {
                footerView = getChildAt(2);
            }
        }
        setContent(contentView);
        if (headerView != null) {
            refreshHeader = headerView instanceof g ? (g) headerView
                    : new com.scwang.smartrefresh.layout.c.c_2(headerView);
        }
        if (footerView != null) {
            refreshFooter = footerView instanceof f_2 ? (f_2) footerView
                    : new com.scwang.smartrefresh.layout.c.b_2(footerView);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (content == null) {
            for (int index = 0; index < getChildCount(); index++) {
                View child = getChildAt(index);
                if (!isPart(refreshHeader, child) && !isPart(refreshFooter, child)) {
                    setContent(child);
                    break;
                }
            }
        }
    }

    private static boolean isPart(h part, View view) {
        return part != null && part.getView() == view;
    }

    private void setContent(View view) {
        content = new com.scwang.smartrefresh.layout.c.a_2(view);
        if (view instanceof CoordinatorLayout) {
            com.scwang.smartrefresh.layout.e.d_2.a(view, kernel, new com.scwang.smartrefresh.layout.e.a_2() {
                @Override
                public void a(boolean enableRefresh, boolean enableLoadMore) {
                    appBarAllowsRefresh = enableRefresh;
                    appBarAllowsLoadMore = enableLoadMore;
                }
            });
        }
    }

    public SmartRefreshLayout setRefreshHeader(g header) {
        if (refreshHeader != null) {
            removeView(refreshHeader.getView());
        }
        refreshHeader = header;
        headerInitialized = false;
        addPartView(header.getView());
        return this;
    }

    public SmartRefreshLayout setRefreshFooter(f_2 footer) {
        if (refreshFooter != null) {
            removeView(refreshFooter.getView());
        }
        refreshFooter = footer;
        footerInitialized = false;
        addPartView(footer.getView());
        return this;
    }

    private void addPartView(View view) {
        ViewGroup.LayoutParams params = view.getLayoutParams();
        if (params == null) {
            params = new o(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        }
        // Drawn first, behind the content.
        addView(view, 0, params);
    }

    public SmartRefreshLayout setHeaderHeight(float heightDp) {
        headerHeight = com.scwang.smartrefresh.layout.e.c_2.b(heightDp);
        headerInitialized = false;
        requestLayout();
        return this;
    }

    public SmartRefreshLayout setFooterHeight(float heightDp) {
        footerHeight = com.scwang.smartrefresh.layout.e.c_2.b(heightDp);
        footerInitialized = false;
        requestLayout();
        return this;
    }

    public SmartRefreshLayout setOnRefreshListener(com.scwang.smartrefresh.layout.d.c_2 listener) {
        refreshListener = listener;
        return this;
    }

    public SmartRefreshLayout setOnLoadMoreListener(com.scwang.smartrefresh.layout.d.a_2 listener) {
        loadMoreListener = listener;
        return this;
    }

    public SmartRefreshLayout setOnMultiPurposeListener(com.scwang.smartrefresh.layout.d.b_2 listener) {
        multiPurposeListener = listener;
        return this;
    }

    public b_2 getState() {
        return state;
    }

    public boolean isRefreshing() {
        return state == b_2.Refreshing;
    }

    public boolean isLoading() {
        return state == b_2.Loading;
    }

    @Override
    public j a(boolean enabled) {
        setNestedScrollingEnabled(enabled);
        return this;
    }

    /**
     * Pulling up to load more needs a footer.
     */
    @Override
    public boolean a() {
        return refreshFooter != null;
    }

    // ---------------------------------------------------------------- short names the app calls

    public SmartRefreshLayout a(g header) {
        return setRefreshHeader(header);
    }

    public SmartRefreshLayout a(f_2 footer) {
        return setRefreshFooter(footer);
    }

    public SmartRefreshLayout a(com.scwang.smartrefresh.layout.d.c_2 listener) {
        return setOnRefreshListener(listener);
    }

    public SmartRefreshLayout a(com.scwang.smartrefresh.layout.d.a_2 listener) {
        return setOnLoadMoreListener(listener);
    }

    public SmartRefreshLayout a(com.scwang.smartrefresh.layout.d.b_2 listener) {
        return setOnMultiPurposeListener(listener);
    }

    public boolean b() {
        return autoRefresh();
    }

    public SmartRefreshLayout b(int delayed) {
        return finishRefresh(delayed);
    }

    public SmartRefreshLayout c() {
        return finishRefresh();
    }

    public SmartRefreshLayout c(float heightDp) {
        return setFooterHeight(heightDp);
    }

    public SmartRefreshLayout d(float heightDp) {
        return setHeaderHeight(heightDp);
    }

    public boolean e() {
        return isRefreshing();
    }

    // ---------------------------------------------------------------- measure and layout

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int contentWidth = 0;
        int contentHeight = 0;
        int width = MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight();
        for (int index = 0; index < getChildCount(); index++) {
            View child = getChildAt(index);
            if (child.getVisibility() == GONE) {
                continue;
            }
            if (isPart(refreshHeader, child)) {
                child.measure(MeasureSpec.makeMeasureSpec(Math.max(width, 0), MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(headerHeight, MeasureSpec.EXACTLY));
            } else if (isPart(refreshFooter, child)) {
                child.measure(MeasureSpec.makeMeasureSpec(Math.max(width, 0), MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(footerHeight, MeasureSpec.EXACTLY));
            } else {
                measureChildWithMargins(child, widthMeasureSpec, 0, heightMeasureSpec, 0);
                MarginLayoutParams params = (MarginLayoutParams) child.getLayoutParams();
                contentWidth = Math.max(contentWidth, child.getMeasuredWidth() + params.leftMargin + params.rightMargin);
                contentHeight = Math.max(contentHeight, child.getMeasuredHeight() + params.topMargin + params.bottomMargin);
            }
        }
        contentWidth += getPaddingLeft() + getPaddingRight();
        contentHeight += getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(resolveSize(Math.max(contentWidth, getSuggestedMinimumWidth()), widthMeasureSpec),
                resolveSize(Math.max(contentHeight, getSuggestedMinimumHeight()), heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int left = getPaddingLeft();
        int top = getPaddingTop();
        int bottom = getMeasuredHeight() - getPaddingBottom();
        for (int index = 0; index < getChildCount(); index++) {
            View child = getChildAt(index);
            if (child.getVisibility() == GONE || isPart(refreshHeader, child) || isPart(refreshFooter, child)) {
                continue;
            }
            MarginLayoutParams params = (MarginLayoutParams) child.getLayoutParams();
            int childLeft = left + params.leftMargin;
            int childTop = top + params.topMargin;
            child.layout(childLeft, childTop, childLeft + child.getMeasuredWidth(), childTop + child.getMeasuredHeight());
        }
        if (refreshHeader != null) {
            View view = refreshHeader.getView();
            view.layout(left, top - headerHeight, left + view.getMeasuredWidth(), top);
            if (!headerInitialized) {
                headerInitialized = true;
                refreshHeader.a(kernel, headerHeight, maxDrag(headerHeight));
            }
        }
        if (refreshFooter != null) {
            View view = refreshFooter.getView();
            view.layout(left, bottom, left + view.getMeasuredWidth(), bottom + footerHeight);
            if (!footerInitialized) {
                footerInitialized = true;
                refreshFooter.a(kernel, footerHeight, maxDrag(footerHeight));
            }
        }
        placeSpinner();
    }

    private static int maxDrag(int height) {
        return (int) (height * MAX_DRAG_RATE);
    }

    /**
     * Moves the content by the spinner, and the header (footer) into the gap it leaves.
     */
    private void placeSpinner() {
        if (content != null) {
            content.getView().setTranslationY(spinner);
        }
        int top = getPaddingTop();
        int bottom = getHeight() - getPaddingBottom();
        if (refreshHeader != null) {
            View view = refreshHeader.getView();
            int pulled = Math.max(spinner, 0);
            if (refreshHeader.getSpinnerStyle() == com.scwang.smartrefresh.layout.b.c_2.Scale) {
                view.setTranslationY(0);
                view.layout(view.getLeft(), top, view.getRight(), top + pulled);
            } else {
                // Every spinner style other than Scale is simply translated with the spinner here,
                // for the footer as for the header. In the library, FixedBehind and FixedFront
                // keep the part in place while the content moves, and MatchLayout makes it fill
                // the layout.
                view.setTranslationY(pulled);
            }
        }
        if (refreshFooter != null) {
            View view = refreshFooter.getView();
            int pulled = Math.max(-spinner, 0);
            if (refreshFooter.getSpinnerStyle() == com.scwang.smartrefresh.layout.b.c_2.Scale) {
                view.setTranslationY(0);
                view.layout(view.getLeft(), bottom - pulled, view.getRight(), bottom);
            } else {
                view.setTranslationY(-pulled);
            }
        }
    }

    @Override
    protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
        return p instanceof o;
    }

    @Override
    protected ViewGroup.LayoutParams generateDefaultLayoutParams() {
        return new o(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    }

    @Override
    protected ViewGroup.LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
        return new o(p);
    }

    @Override
    public ViewGroup.LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new o(getContext(), attrs);
    }

    // ---------------------------------------------------------------- spinner and state

    /**
     * @param byFinger true while a finger drags (the parts get "pulling"), false while the spinner
     *                 moves on its own ("releasing").
     */
    private void moveSpinner(int value, boolean byFinger) {
        int old = spinner;
        spinner = value;
        placeSpinner();
        movePart(true, value, old, byFinger);
        movePart(false, value, old, byFinger);
    }

    /**
     * Tells the header (footer) and the multi-purpose listener how far it is pulled, while it is
     * or was out.
     */
    private void movePart(boolean header, int value, int old, boolean byFinger) {
        h part = header ? refreshHeader : refreshFooter;
        int sign = header ? 1 : -1;
        if (part == null || (sign * value <= 0 && sign * old <= 0)) {
            return;
        }
        int height = header ? headerHeight : footerHeight;
        int pulled = Math.max(sign * value, 0);
        float percent = pulled * 1f / height;
        int max = maxDrag(height);
        if (byFinger) {
            part.a(percent, pulled, height, max);
        } else {
            part.b(percent, pulled, height, max);
        }
        if (multiPurposeListener == null) {
            return;
        }
        if (header && byFinger) {
            multiPurposeListener.a(refreshHeader, percent, pulled, height, max);
        } else if (header) {
            multiPurposeListener.b(refreshHeader, percent, pulled, height, max);
        } else if (byFinger) {
            multiPurposeListener.a(refreshFooter, percent, pulled, height, max);
        } else {
            multiPurposeListener.b(refreshFooter, percent, pulled, height, max);
        }
    }

    private void setState(b_2 newState) {
        b_2 oldState = state;
        if (oldState == newState) {
            return;
        }
        state = newState;
        if (refreshHeader != null) {
            refreshHeader.a(this, oldState, newState);
        }
        if (refreshFooter != null) {
            refreshFooter.a(this, oldState, newState);
        }
        if (multiPurposeListener != null) {
            multiPurposeListener.a(this, oldState, newState);
        }
    }

    /**
     * Animates the spinner to a value, then runs next (unless another animation replaced it).
     */
    private void animateSpinner(int to, final boolean byFinger, final Runnable next) {
        if (animator != null) {
            animator.cancel();
        }
        animator = ValueAnimator.ofInt(spinner, to);
        animator.setDuration(ANIMATION_DURATION);
        animator.setInterpolator(new DecelerateInterpolator());
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                moveSpinner((Integer) animation.getAnimatedValue(), byFinger);
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            private boolean cancelled;

            @Override
            public void onAnimationCancel(Animator animation) {
                cancelled = true;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (animator == animation) {
                    animator = null;
                }
                if (!cancelled && next != null) {
                    next.run();
                }
            }
        });
        animator.start();
    }

    private final Runnable backToNone = new Runnable() {
        @Override
        public void run() {
            setState(b_2.None);
        }
    };

    /**
     * Refreshing (header) or loading (footer) starts: the listeners and the part are told.
     */
    private void start(boolean header) {
        setState(header ? b_2.Refreshing : b_2.Loading);
        if (header && refreshListener != null) {
            refreshListener.a(this);
        } else if (!header && loadMoreListener != null) {
            loadMoreListener.b(this);
        } else if (multiPurposeListener == null) {
            finish(header, header ? REFRESH_WITHOUT_LISTENER_MS : LOAD_WITHOUT_LISTENER_MS);
        }
        h part = header ? refreshHeader : refreshFooter;
        int height = header ? headerHeight : footerHeight;
        if (part != null) {
            part.b(this, height, maxDrag(height));
        }
        if (multiPurposeListener != null && header) {
            multiPurposeListener.a(this);
            if (refreshHeader != null) {
                multiPurposeListener.b(refreshHeader, height, maxDrag(height));
            }
        } else if (multiPurposeListener != null) {
            multiPurposeListener.b(this);
            if (refreshFooter != null) {
                multiPurposeListener.b(refreshFooter, height, maxDrag(height));
            }
        }
    }

    /**
     * Released far enough: the header (footer) is told, and the spinner goes to its height before
     * refreshing (loading) starts.
     */
    private void releaseTo(final boolean header) {
        setState(header ? b_2.RefreshReleased : b_2.LoadReleased);
        h part = header ? refreshHeader : refreshFooter;
        int height = header ? headerHeight : footerHeight;
        if (part != null) {
            part.a(this, height, maxDrag(height));
            if (multiPurposeListener != null && header) {
                multiPurposeListener.a(refreshHeader, height, maxDrag(height));
            } else if (multiPurposeListener != null) {
                multiPurposeListener.a(refreshFooter, height, maxDrag(height));
            }
        }
        animateSpinner(header ? height : -height, false, new Runnable() {
            @Override
            public void run() {
                start(header);
            }
        });
    }

    /**
     * Starts a refresh as if the content had been pulled down and released. Only from the idle
     * state; the refresh starts after this returns.
     */
    public boolean autoRefresh() {
        if (state != b_2.None) {
            return false;
        }
        setState(b_2.PullDownToRefresh);
        post(new Runnable() {
            @Override
            public void run() {
                animateSpinner(headerHeight, true, new Runnable() {
                    @Override
                    public void run() {
                        setState(b_2.ReleaseToRefresh);
                        releaseTo(true);
                    }
                });
            }
        });
        return true;
    }

    public SmartRefreshLayout finishRefresh() {
        return finishRefresh(0);
    }

    public SmartRefreshLayout finishRefresh(int delayed) {
        return finish(true, delayed);
    }

    public SmartRefreshLayout finishLoadMore() {
        return finishLoadMore(0);
    }

    public SmartRefreshLayout finishLoadMore(int delayed) {
        return finish(false, delayed);
    }

    /**
     * Ends the refresh (header) or the load (footer) after the delay: the part shows its end for
     * as long as it asks, then the spinner goes back. One still on its way in ends once it has
     * started.
     */
    private SmartRefreshLayout finish(final boolean header, int delayed) {
        postDelayed(new Runnable() {
            @Override
            public void run() {
                if (state == (header ? b_2.RefreshReleased : b_2.LoadReleased)
                        || state == (header ? b_2.PullDownToRefresh : b_2.PullUpToLoad)
                        || state == (header ? b_2.ReleaseToRefresh : b_2.ReleaseToLoad)) {
                    postDelayed(this, ANIMATION_DURATION);
                    return;
                }
                if (state != (header ? b_2.Refreshing : b_2.Loading)) {
                    return;
                }
                h part = header ? refreshHeader : refreshFooter;
                int showEnd = 0;
                if (part != null) {
                    showEnd = part.a(SmartRefreshLayout.this, true);
                    if (multiPurposeListener != null && header) {
                        multiPurposeListener.a(refreshHeader, true);
                    } else if (multiPurposeListener != null) {
                        multiPurposeListener.a(refreshFooter, true);
                    }
                }
                setState(header ? b_2.RefreshFinish : b_2.LoadFinish);
                postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        animateSpinner(0, false, backToNone);
                    }
                }, Math.max(showEnd, 0));
            }
        }, Math.max(delayed, 0));
        return this;
    }

    // ---------------------------------------------------------------- touch

    private boolean canPullDown() {
        return isEnabled() && content != null && appBarAllowsRefresh && content.canRefresh();
    }

    private boolean canPullUp() {
        return isEnabled() && content != null && a() && appBarAllowsLoadMore && content.canLoadMore();
    }

    /**
     * Watches every gesture before the content does. Once the finger has moved past the touch
     * slop vertically, downwards while the content is at its top or upwards while it is at its
     * bottom, the gesture is taken from the content (it gets a cancel) and drags the spinner
     * instead. A content that scrolls to its edge during the gesture hands it over there.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        boolean idle = state == b_2.None && animator == null;
        if (!dragging && !idle) {
            return super.dispatchTouchEvent(event);
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                touchX = event.getX();
                touchY = event.getY();
                dragging = false;
                if (content != null) {
                    content.onActionDown(event);
                }
                super.dispatchTouchEvent(event);
                return true;
            case MotionEvent.ACTION_MOVE:
                if (!dragging) {
                    float dx = event.getX() - touchX;
                    float dy = event.getY() - touchY;
                    if (Math.abs(dy) < touchSlop || Math.abs(dy) <= Math.abs(dx)) {
                        return super.dispatchTouchEvent(event);
                    }
                    if (dy > 0 && canPullDown()) {
                        draggingDown = true;
                        setState(b_2.PullDownToRefresh);
                    } else if (dy < 0 && canPullUp()) {
                        draggingDown = false;
                        setState(b_2.PullUpToLoad);
                    } else {
                        return super.dispatchTouchEvent(event);
                    }
                    // The spinner starts here, also when the content has scrolled to its edge
                    // during this gesture.
                    touchY = event.getY();
                    dragging = true;
                    MotionEvent cancel = MotionEvent.obtain(event);
                    cancel.setAction(MotionEvent.ACTION_CANCEL);
                    super.dispatchTouchEvent(cancel);
                    cancel.recycle();
                    if (getParent() != null) {
                        getParent().requestDisallowInterceptTouchEvent(true);
                    }
                }
                drag(event);
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (dragging) {
                    dragging = false;
                    release();
                    return true;
                }
                return super.dispatchTouchEvent(event);
            default:
                return dragging || super.dispatchTouchEvent(event);
        }
    }

    private void drag(MotionEvent event) {
        // The drag is linear here: half the finger's travel, cut off at MAX_DRAG_RATE heights. The
        // library instead damps the pull, so the spinner approaches that maximum gradually.
        float dy = (event.getY() - touchY) * DRAG_RATE;
        int value;
        if (draggingDown) {
            value = (int) Math.min(Math.max(dy, 0), maxDrag(headerHeight));
            setState(value >= headerHeight ? b_2.ReleaseToRefresh : b_2.PullDownToRefresh);
        } else {
            value = (int) Math.max(Math.min(dy, 0), -maxDrag(footerHeight));
            setState(-value >= footerHeight ? b_2.ReleaseToLoad : b_2.PullUpToLoad);
        }
        moveSpinner(value, true);
        h part = draggingDown ? refreshHeader : refreshFooter;
        if (part != null && part.a() && getWidth() > 0) {
            part.a(event.getX() / getWidth(), (int) event.getX(), getWidth());
        }
    }

    private void release() {
        switch (state) {
            case ReleaseToRefresh:
                releaseTo(true);
                break;
            case ReleaseToLoad:
                releaseTo(false);
                break;
            case PullDownToRefresh:
                setState(b_2.PullDownCanceled);
                animateSpinner(0, false, backToNone);
                break;
            case PullUpToLoad:
                setState(b_2.PullUpCanceled);
                animateSpinner(0, false, backToNone);
                break;
            default:
                animateSpinner(0, false, backToNone);
                break;
        }
    }

    private class Kernel implements i {
        @Override
        public j a() {
            return SmartRefreshLayout.this;
        }
    }

    /**
     * Layout params of the children; b is the spinner style a plain header or footer view asks for
     * (null: from its height, see c/d_2).
     */
    public static class o extends MarginLayoutParams {
        public com.scwang.smartrefresh.layout.b.c_2 b;

        public o(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        public o(int width, int height) {
            super(width, height);
        }

        public o(ViewGroup.LayoutParams source) {
            super(source);
        }
    }
}
