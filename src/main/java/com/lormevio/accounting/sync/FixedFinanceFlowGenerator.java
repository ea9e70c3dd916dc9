package com.lormevio.accounting.sync;

import a.a.ag;
import a.a.ah;
import a.a.aj;
import a.a.al;
import a.a.f.h;
import a.a.k_2;

import android.content.Context;

import com.lormevio.accounting.db.FixedFinanceProduct;
import com.lormevio.accounting.db.User;
import com.lormevio.accounting.service.DaoManager2;
import com.lormevio.accounting.service.FixedFinanceProductDao;
import com.lormevio.accounting.util.Logger;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public class FixedFinanceFlowGenerator {

    /**
     * Counts charges across the products whose status is 0, for the given user or, when user is
     * null, for every user that loadUsers returns. The result is read right after subscribing, so
     * it holds the total only if the chain finishes before returning; otherwise 0 is returned.
     */
    public static int generateFixedFinanceFlows(final Context context, User user) {
        // An atomic holder lets the subscriber's completion callback hand its total back out of
        // the anonymous class.
        final AtomicInteger count = new AtomicInteger(0);
        final FixedFinanceProductDao dao = DaoManager2.getInstance().getCreditRepaymentDao();
        final ag<User> usersObservable;
        if (user != null) {
            usersObservable = ag.b(user);
        } else {
            // Turns the loaded user list into a stream that emits each user in turn, so each user
            // is handled like the single-user case.
            usersObservable = DaoManager2.getInstance().getStatisticsDao().loadUsers(context).a(new h<List<User>, al<? extends User>>() {
                @Override
                public al<? extends User> apply(@a.a.b.f final List<User> users) throws Exception {
                    return a.a.g.e.f.d_2.a(new aj<User>() {
                        @Override
                        public void a(@a.a.b.f ah<User> e) throws Exception {
                            for (User user : users) {
                                e.a(user);
                            }
                        }
                    });
                }
            });
        }
        usersObservable.i().i(new h<User, k_2<List<FixedFinanceProduct>>>() {
            @Override
            public k_2<List<FixedFinanceProduct>> apply(@a.a.b.f User user) throws Exception {
                return dao.loadProductsByStatus(context, user, 0).i();
            }
        }).i(new h<List<FixedFinanceProduct>, k_2<FixedFinanceProduct>>() {
            @Override
            public k_2<FixedFinanceProduct> apply(@a.a.b.f List<FixedFinanceProduct> fixedFinanceProducts) throws Exception {
                // Flattens each user's product list so that charges are counted per product.
                return k_2.e(fixedFinanceProducts);
            }
        }).i(new h<FixedFinanceProduct, k_2<Integer>>() {
            @Override
            public k_2<Integer> apply(@a.a.b.f FixedFinanceProduct product) throws Exception {
                return dao.countCharges(context, product).i();
            }
        }).d(new org.a.c_2<Integer>() {

            int total = 0;

            @Override
            public void a(org.a.d_2 subscription) {
                // Requests every item at once, so the subscriber never throttles the upstream.
                subscription.a(Long.MAX_VALUE);
            }

            @Override
            public void a(Integer c) {
                // Adds up the counts from each product; the total only reaches count on
                // completion.
                total += c;
            }

            @Override
            public void a(Throwable t) {
                // On error count is left at 0, so the caller cannot tell a failure from zero
                // flows.
                new Logger().error("生成固收理财派息流水出错！", t);
            }

            @Override
            public void k_() {
                count.set(total);
                new Logger().info("自动生成固收理财派息流水成功，共生成流水%s条", total);
            }
        });
        return count.get();
    }

}
