/*
 * Counts the interest-accrual records produced for fixed-income products, either for one user or,
 * when user is null, for every user loaded from the user service. Users become a stream, and each
 * user's products with status 0 are loaded and flattened to single products. Each product goes to
 * the DAO's accrueInterest, and the subscriber sums the integers it returns. The sum reaches count
 * only in onComplete, where it is also logged; an error is logged and leaves count at 0.
 */
package com.lormevio.accounting.sync;

import io.reactivex.Single;
import io.reactivex.SingleEmitter;
import io.reactivex.SingleOnSubscribe;
import io.reactivex.SingleSource;
import io.reactivex.functions.Function;
import io.reactivex.Flowable;

import android.content.Context;

import com.lormevio.accounting.db.FixedFinanceProduct;
import com.lormevio.accounting.db.User;
import com.lormevio.accounting.service.DaoManager2;
import com.lormevio.accounting.service.FixedFinanceProductDao;
import com.lormevio.accounting.util.Logger;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public class FixedFinanceFlowGenerator {

    public static int generateFixedFinanceFlows(final Context context, User user) {
        final AtomicInteger count = new AtomicInteger(0);
        final FixedFinanceProductDao dao = DaoManager2.getInstance().getFixedFinanceProductDao();
        final Flowable<User> usersObservable;
        if (user != null) {
            usersObservable = Flowable.just(user);
        } else {
            // A null user means all users: the loaded list is emitted one user at a time, so the
            // later steps run per user.
            usersObservable = DaoManager2.getInstance().getUserService().loadUsers(context).toFlowable().flatMap(new Function<List<User>, Flowable<User>>() {
                @Override
                public Flowable<User> apply(@io.reactivex.annotations.NonNull final List<User> users) throws Exception {
                    return Flowable.fromIterable(users);
                }
            });
        }
        usersObservable.flatMap(new Function<User, Flowable<List<FixedFinanceProduct>>>() {
            @Override
            public Flowable<List<FixedFinanceProduct>> apply(@io.reactivex.annotations.NonNull User user) throws Exception {
                // Fetches this user's products with status 0; the value is passed through as
                // given.
                return dao.loadProductsByStatus(context, user, 0).toFlowable();
            }
        }).flatMap(new Function<List<FixedFinanceProduct>, Flowable<FixedFinanceProduct>>() {
            @Override
            public Flowable<FixedFinanceProduct> apply(@io.reactivex.annotations.NonNull List<FixedFinanceProduct> fixedFinanceProducts) throws Exception {
                // Flattens each user's product list so that interest is accrued per product.
                return Flowable.fromIterable(fixedFinanceProducts);
            }
        }).flatMap(new Function<FixedFinanceProduct, Flowable<Integer>>() {
            @Override
            public Flowable<Integer> apply(@io.reactivex.annotations.NonNull FixedFinanceProduct product) throws Exception {
                // Each product's accrual yields one integer, summed as the number of records
                // created; flatMap may interleave these results, which does not change a sum.
                return dao.accrueInterest(context, product).toFlowable();
            }
        }).subscribe(new org.reactivestreams.Subscriber<Integer>() {

            int total = 0;

            @Override
            public void onSubscribe(org.reactivestreams.Subscription subscription) {
                // Unbounded demand lets every result through without the subscriber requesting
                // more.
                subscription.request(Long.MAX_VALUE);
            }

            @Override
            public void onNext(Integer c) {
                // Example: three products returning 2, 0 and 1 give a total of 3.
                total += c;
            }

            @Override
            public void onError(Throwable t) {
                new Logger().error("生成固收理财派息流水出错！", t);
            }

            @Override
            public void onComplete() {
                count.set(total);
                new Logger().info("自动生成固收理财派息流水成功，共生成流水%s条", total);
            }
        });
        // Returns what count holds at this point; onError never sets it, so a failed stream yields
        // 0.
        return count.get();
    }

}
