/*
 * Finds share books whose type pair is (0, 2), loads each one and, if any exist, shows a modal
 * dialog on the top activity that names them one after another. The id-to-pair map becomes a
 * stream of matching ids, and each id is looked up. Absent results are dropped, and the rest are
 * collected into one list before JZApp's single transformer is applied. Nothing is shown while
 * StartActivity is on top; otherwise the dialog starts on the first book, and the confirm button
 * steps through the rest.
 */
package com.lormevio.accounting.util;

import io.reactivex.BackpressureStrategy;
import io.reactivex.Flowable;
import io.reactivex.FlowableEmitter;
import io.reactivex.FlowableOnSubscribe;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.functions.Predicate;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.util.Pair;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.db.ShareBooks;
import com.lormevio.accounting.jz.BaseActivity;
import com.lormevio.accounting.jz.JZApp;
import com.lormevio.accounting.jz.StartActivity;
import com.lormevio.accounting.model.TypeLabel;
import com.lormevio.accounting.service.DaoManager2;

import java.util.List;
import java.util.Map;

public class ShareBookRemovalDialog {
    public static void showRemovedShareBooksDialog(final Context context) {
        DaoManager2.getInstance()
                .getShareBooksDao()
                .getAllBooksType()
                .toFlowable()
                .flatMap(new Function<Map<String, Pair<Integer, Integer>>, Flowable<String>>() {
                    @Override
                    public Flowable<String> apply(final Map<String, Pair<Integer, Integer>> booksMap) throws Exception {
                        return Flowable.create(new FlowableOnSubscribe<String>() {
                            @Override
                            public void subscribe(FlowableEmitter<String> sourceEmitter) throws Exception {
                                for (Map.Entry<String, Pair<Integer, Integer>> entry : booksMap.entrySet()) {
                                    String bookId = entry.getKey();
                                    Pair<Integer, Integer> booksType = entry.getValue();
                                    // Only entries whose pair is exactly first 0 and second 2 are
                                    // passed on; the stream completes after one pass over the map.
                                    if (booksType.first == 0 && booksType.second == 2) {
                                        sourceEmitter.onNext(bookId);
                                    }
                                }
                                sourceEmitter.onComplete();
                            }
                        }, BackpressureStrategy.BUFFER);
                    }
                })
                .flatMap(new Function<String, Flowable<OptionalValue<ShareBooks>>>() {
                    @Override
                    public Flowable<OptionalValue<ShareBooks>> apply(String bookId) throws Exception {
                        return DaoManager2.getInstance()
                                .getShareBooksDao()
                                .getShareBooks(context, bookId)
                                .toFlowable();
                    }
                })
                .filter(new Predicate<OptionalValue<ShareBooks>>() {
                    @Override
                    public boolean test(OptionalValue<ShareBooks> optional) throws Exception {
                        // Lookups that found no book are dropped here, so optional.get() below
                        // only sees present values.
                        return optional.isPresent();
                    }
                })
                .map(new Function<OptionalValue<ShareBooks>, ShareBooks>() {
                    @Override
                    public ShareBooks apply(OptionalValue<ShareBooks> optional) throws Exception {
                        return optional.get();
                    }
                })
                .toList()
                .compose(JZApp.getSingleTransformer())
                .subscribe(new Consumer<List<ShareBooks>>() {
                    @Override
                    public void accept(List<ShareBooks> shareBooks) throws Exception {
                        // toList emits an empty list when no book matched, and this check then
                        // does nothing.
                        if (shareBooks != null && shareBooks.size() != 0) {
                            Activity activity = BaseActivity.getTopActivity();
                            // Class names are compared so the dialog is not shown over
                            // StartActivity; in that case it returns and nothing is kept for
                            // later.
                            if (activity.getClass().getName().equals(StartActivity.class.getName())) {
                                return;
                            }
                            final ShareBooks booksData = shareBooks.get(0);
                            final Dialog dialog = new Dialog(activity, R.style.dialog2);
                            dialog.setContentView(R.layout.view_remove_share_books);
                            Display display = activity.getWindowManager().getDefaultDisplay();
                            Window window = dialog.getWindow();
                            if (window != null) {
                                WindowManager.LayoutParams params = window.getAttributes();
                                // The dialog width is 80% of the display width; the height keeps
                                // the layout's value.
                                params.width = (int) (display.getWidth() * 0.8);
                                window.setAttributes(params);
                            }
                            final TextView dialogText = (TextView) dialog.findViewById(R.id.dialog_text);
                            dialogText.setText(String.format("你已被管理员移除共享帐本【%s】", booksData.getName()));
                            dialog.findViewById(R.id.dialog_sure).setOnClickListener(new View.OnClickListener() {

                                // index is the position of the book whose name is on screen. It is
                                // a field of the listener, so it keeps its value across clicks.
                                int index = 0;

                                @Override
                                public void onClick(View v) {
                                    // Each click shows the next name and stops, or dismisses once
                                    // the last name is showing. With three books, click one shows
                                    // book 2 (index 1), click two shows book 3 (index 2), and
                                    // click three dismisses. With one book, the first click
                                    // dismisses.
                                    for (int i = index; i < shareBooks.size(); i++) {
                                        if (i == shareBooks.size() - 1) {
                                            dialog.dismiss();
                                            continue;
                                        }
                                        String bookName = shareBooks.get(i + 1).getName();
                                        dialogText.setText(String.format("你已被管理员移除共享帐本【%s】", bookName));
                                        index++;
                                        break;
                                    }
                                }
                            });
                            // Only the first book's id is posted, once, as the dialog opens, not
                            // for each name stepped through.
                            JZApp.getSettings().post(new TypeLabel(booksData.getBooksId(), 1));
                            // Touches outside do not close the dialog; the confirm button advances
                            // it or dismisses it.
                            dialog.setCanceledOnTouchOutside(false);
                            dialog.show();
                        }

                    }
                });

    }
}
