/*
 * Shows the expense list and reloads it on each ChargeChangedEvent2 posted on the app event bus,
 * whatever its type. The initial load runs after subscribing, and the view returned is the base
 * class's rootView.
 */
package com.lormevio.accounting.jz;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import io.reactivex.functions.Consumer;

import com.lormevio.accounting.event.ChargeChangedEvent2;

public class ExpenseFragment extends BaseExpenseFragment {

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        addDisposable(
                JZApp.getEBus().toFlowable()
                        .subscribe(new Consumer<Object>() {
                            @Override
                            public void accept(Object o) throws Exception {
                                if (o instanceof ChargeChangedEvent2) {
                                    loadExpenses(true);
                                }
                            }
                        }));
        loadExpenses(true);
        return rootView;
    }

}
