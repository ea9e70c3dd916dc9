/*
 * Shows a loading view until the fragment gains focus, then inflates the subclass content from a
 * ViewStub once, fades it in and removes the loading view. The host drives focus through
 * setHasFocus or setPageSelected. Both focus flags are saved and restored, so a recreated fragment
 * that had focus inflates its content straight away in onCreateView. Subclasses supply the layout
 * through getLayoutId or getContentLayoutId, and initialise the content in initViews or initView.
 */
package com.lormevio.accounting.jz;

import android.animation.ObjectAnimator;
import android.os.Bundle;
import android.support.annotation.LayoutRes;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;

import com.lormevio.accounting.R;

public abstract class BaseStateFragment extends BaseFragment {
    private boolean hasFocus = false;
    //标示是否获取过焦点
    private boolean hadFocused = false;
    private boolean contentInflated;
    private View loadingView;
    private View loadingDescView;
    private ViewStub contentStub;

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_state_base, container, false);
        loadingView = view.findViewById(R.id.loading);
        loadingDescView = view.findViewById(R.id.loading_desc);
        contentStub = (ViewStub) view.findViewById(R.id.fragment_content);
        // Reset for every new view; only the stub's inflate listener sets it back to true.
        contentInflated = false;
        contentStub.setLayoutResource(getContentLayoutId());
        contentStub.setOnInflateListener(new ViewStub.OnInflateListener() {
            @Override
            public void onInflate(ViewStub stub, View inflated) {
                contentInflated = true;
            }
        });
        // The keys match those written in onSaveInstanceState; without a saved state, the field
        // values are kept as they are.
        if (savedInstanceState != null) {
            hasFocus = savedInstanceState.getBoolean("nowHasFocus");
            hadFocused = savedInstanceState.getBoolean("hadFocused");
        }
        // A fragment that was focused before recreation, or was given focus before its view
        // existed, inflates now rather than waiting for another setHasFocus call.
        if (hasFocus) {
            inflateContent(savedInstanceState);
        }
        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putBoolean("nowHasFocus", hasFocus);
        outState.putBoolean("hadFocused", hadFocused);
        super.onSaveInstanceState(outState);
    }

    //如果已经inflate过，那么不会再去加载(比如界面恢复时)
    private void inflateContent(@Nullable Bundle savedInstanceState) {
        // setHasFocus(true) can arrive many times. The null stub after the first inflation, or the
        // inflate flag, turns every later call into a no-op.
        if (contentStub == null || contentInflated) return;
        View content = contentStub.inflate();
        // Alpha 0 keeps the content invisible while subclass initialisation runs; the animator
        // then starts at 0.3, so the content appears at 0.3 and fades up to 1.
        content.setAlpha(0);
        onContentViewCreated(content, savedInstanceState);
        contentStub = null;
        ObjectAnimator animator = ObjectAnimator.ofFloat(content, "alpha", 0.3f, 1f);
        animator.start();
        loadingView.setVisibility(View.GONE);
        loadingDescView.setVisibility(View.GONE);
        ((ViewGroup) loadingView.getParent()).removeView(loadingView);
        loadingView = null;//此时的loadingview已经移除了，需要回收资源
    }

    /**
     * 未获取焦点或尚未添加时回调，子类可重写
     */
    protected void onContentInflated() {
    }

    /**
     * 添加属性动画的View初始化和简单的初始化工作都在这里做
     */
    void onContentViewCreated(View contentView, @Nullable Bundle savedInstanceState) {
        initViews(contentView, savedInstanceState);
        initView(contentView, savedInstanceState);
    }

    /**
     * 获取将要显示内容View的layout
     */
    @LayoutRes
    int getContentLayoutId() {
        return getLayoutId();
    }

    /**
     * 内容布局，子类重写 getContentLayoutId 或本方法
     */
    @LayoutRes
    int getLayoutId() {
        // Throws unless a subclass overrides this or getContentLayoutId, so a fragment without a
        // layout fails in onCreateView.
        throw new IllegalStateException(getClass().getName() + " has no content layout");
    }

    /**
     * 内容 View 创建后的初始化，同 onContentViewCreated
     */
    void initViews(View contentView, @Nullable Bundle savedInstanceState) {
    }

    void initView(View contentView, @Nullable Bundle savedInstanceState) {
    }

    /**
     * 获得焦点且内容已显示时调用
     */
    protected void onFragmentShown() {
    }

    protected void onVisible() {
    }

    /**
     * 当前是否为显示中的页面
     */
    public boolean isFragmentVisible() {
        // All three must hold: focus alone is not enough while the fragment is detached or hidden.
        return hasFocus && isAdded() && !isHidden();
    }

    /**
     * 所在的 ViewPager 选中了本页
     */
    public void setPageSelected(boolean selected) {
        setHasFocus(selected);
    }


    /**
     * 获取焦点回调
     */
    public void setHasFocus(boolean hasFocus) {
        this.hasFocus = hasFocus;
        // hadFocused only ever turns true. For example, calls with true and then false leave
        // hasFocus false but hadFocused true.
        hadFocused |= hasFocus;
        // When not yet added, the flag is only stored and the else branch runs; inflation then
        // happens in onCreateView, which checks hasFocus.
        if (hasFocus && isAdded()) {
            inflateContent(null);
            onFragmentShown();
            onVisible();
        } else {
            if (loadingView != null) {
                loadingView.setVisibility(View.GONE);
            }
            onContentInflated();
        }
    }

    /**
     * 显示加载视图
     */
    public void onLoadMore() {
        if (loadingView != null && loadingView.getVisibility() != View.VISIBLE) {
            loadingView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * 隐藏加载视图
     */
    public void hideLoading() {
        if (loadingView != null && loadingView.getVisibility() == View.VISIBLE) {
            loadingView.setVisibility(View.GONE);
        }
    }

    public boolean isHadFocused() {
        return hadFocused;
    }

    public boolean isHasFocus() {
        return hasFocus;
    }
}
