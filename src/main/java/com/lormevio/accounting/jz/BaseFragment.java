/*
 * Base fragment that supplies a Logger tagged with the subclass name, a lazily created
 * CompositeDisposable that is cleared when the view is destroyed, and leak-watch registration in
 * onDestroy. onLazyLoad simply forwards to refreshUi, which subclasses override.
 */
package com.lormevio.accounting.jz;

import android.os.Bundle;
import android.support.annotation.CallSuper;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.View;

import com.lormevio.accounting.util.Logger;
import com.squareup.leakcanary.RefWatcher;

import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;

public class BaseFragment extends Fragment {

    /**
     * getClass() gives the runtime subclass, so each fragment type logs under its own simple name.
     */
    protected Logger log = new Logger(getClass().getSimpleName());

    private CompositeDisposable disposables;

    @Override
    @CallSuper
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onDestroyView() {
        // Cleared in onDestroyView, which ties subscriptions to the view rather than the
        // fragment. Clearing keeps the composite usable for a recreated view's subscriptions.
        disposeAll();
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        RefWatcher watcher = JZApp.getRefWatcher(getContext());
        // getRefWatcher may return null, and the fragment is only watched when a watcher exists.
        if (watcher != null) watcher.watch(this);
    }


    protected void onLazyLoad() {
        refreshUi();
    }

    /**
     * 换肤等需要重新设置界面时调用，子类重写
     */
    protected void refreshUi() {
    }


    protected void addDisposable(Disposable disposable) {
        // The composite is created on the first add, so it stays null for fragments that never
        // subscribe; disposeAll checks for that.
        if (disposables == null) disposables = new CompositeDisposable();
        disposables.add(disposable);
    }

    private void disposeAll() {
        if (disposables != null && !disposables.isDisposed()) {
            disposables.clear();
        }
    }
}
