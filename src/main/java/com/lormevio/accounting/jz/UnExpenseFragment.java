/*
 * Loads the expense list when the fragment's view is created and again for each
 * ChargeChangedEvent2 posted on the app event bus, then returns the inherited rootView.
 */
package com.lormevio.accounting.jz;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import io.reactivex.functions.Consumer;

import com.lormevio.accounting.event.ChargeChangedEvent2;

public class UnExpenseFragment extends BaseExpenseFragment {

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The return value of the base call is not used; the inherited rootView is returned below.
        super.onCreateView(inflater, container, savedInstanceState);

        addDisposable(JZApp.getEBus().toObservable().subscribe(new Consumer<Object>() {
            @Override
            public void accept(Object o) throws Exception {
                if (o instanceof ChargeChangedEvent2) {
                    loadExpenses(false);
                }
            }
        }));

        // The first load runs right after the event subscription is registered.
        loadExpenses(false);
        return rootView;
    }


}
