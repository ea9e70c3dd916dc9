/*
 * Offers two actions: clearing the app's cache directories and formatting all of the user's data.
 * On open, the total cache size is computed through the local task transformer and shown. Clearing
 * deletes the same directories recursively and resets the label. Formatting is confirmed in a
 * CodeVerifyDialog and then passed to SyncService.formatData. Its outcome comes back on the app
 * event bus as an IdLabel: id 1 reports success, id -5555 triggers a logout and sets isClearing,
 * and a later UserSelectionState event sends the user to the phone login screen.
 */
package com.lormevio.accounting.jz;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;

import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.dialog.CodeVerifyDialog;
import com.lormevio.accounting.dialog.CommonAlertDialog;
import com.lormevio.accounting.model.IdLabel;
import com.lormevio.accounting.model.UserSelectionState;
import com.lormevio.accounting.sync.SyncService;
import com.lormevio.accounting.util.Utility2;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class DataCleanActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Set only in the -5555 branch. It makes the UserSelectionState handler act only after that
     * logout has started and ignore such events at any other time.
     */
    private boolean isClearing = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_data_clean);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        findViewById(R.id.cache_clean).setOnClickListener(this);
        findViewById(R.id.data_format).setOnClickListener(this);
        loadCacheSize();
        // Every bus event reaches this consumer and is filtered by type. The subscription is
        // registered through addDisposable.
        addDisposable(JZApp.getEventBus().toObservable()
                .subscribe(new Consumer<Object>() {
                    @Override
                    public void accept(Object o) {
                        if (o instanceof IdLabel) {
                            // Dismissed for every IdLabel, closing the progress dialog that the
                            // format confirm opened.
                            dismissProgressDialog();
                            IdLabel idLabel = (IdLabel) o;
                            if (idLabel.id == 1) {
                                String msg = "";
                                // Registered users get an extra note about other devices; guests
                                // get the short message.
                                if (!JZApp.getCurrentUser().isUserRegistered()) {
                                    msg = "数据已全部清空";
                                } else {
                                    msg = "数据已全部清空，如果您在其它设备上有登录此账户，请重新登录";
                                }
                                showConfirmDialog(msg, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        finish();
                                    }
                                });
                            } else if (idLabel.id == -5555) {
                                isClearing = true;
                                // A progress dialog is shown again while the logout runs. The
                                // later UserSelectionState event closes it.
                                showProgressDialog();
                                SyncService.logoutUser(getSelf());
                            } else {
                                showConfirmDialog("清空数据失败！错误信息:" + idLabel.label, null);
                            }
                        } else if (o instanceof UserSelectionState) {
                            if (isClearing) {
                                dismissProgressDialog();
                                finish();
                                // The login screen is opened with the current user's mobile number
                                // after this activity is finished.
                                startActivity(LoginsActivity.createPhoneIntent(getSelf(),
                                        JZApp.getCurrentUser().getMobileNo(), 0));
                                showToastDebounced("账户信息已过期，请重新登录");
                            }
                        }
                    }
                }));
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.cache_clean:
                showCleanConfirm();
                break;
            case R.id.data_format:
                showFormatConfirm();
                break;
        }
    }


    /**
     * Sums the sizes of all cache directories, formats the total with the "0.00" pattern and
     * writes it into the size label.
     */
    private void loadCacheSize() {
        addDisposable(Observable.create(new ObservableOnSubscribe<Long>() {
            @Override
            public void subscribe(ObservableEmitter<Long> e) {
                List<File> files = getCacheDirs();
                long cleanSize = 0;
                for (File file : files) {
                    cleanSize += computeSize(file);
                }
                e.onNext(cleanSize);
                e.onComplete();
            }
        })
                .map(new Function<Long, String>() {
                    @Override
                    public String apply(Long aLong) throws Exception {
                        return toSizeText(aLong);
                    }

                    public String toSizeText(Long aLong) {
                        return Utility2.formatFileSize(aLong, "0.00");
                    }
                })
                .compose(JZApp.getLocalTaskTransformer())
                .subscribe(new Consumer<String>() {
                    @Override
                    public void accept(String s) throws Exception {
                        showCacheSize(s);
                    }

                    public void showCacheSize(String sizeText) throws Exception {
                        TextView sizeTv = (TextView) findViewById(R.id.cache_data_size);
                        sizeTv.setText(sizeText);
                    }
                }));
    }

    /**
     * On KitKat and above this takes every external cache directory plus the internal one; below
     * that, one external and the internal. External entries can be null when storage is
     * unavailable, and computeSize and deleteFileRecursive skip null.
     */
    private List<File> getCacheDirs() {
        List<File> cacheDirs = new ArrayList<>(3);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            File[] dirs = getExternalCacheDirs();
            File[] internalDirs = new File[]{getCacheDir()};
            cacheDirs.addAll(Arrays.asList(dirs));
            cacheDirs.addAll(Arrays.asList(internalDirs));
        } else {
            cacheDirs.add(getExternalCacheDir());
            cacheDirs.add(getCacheDir());
        }
        return cacheDirs;
    }

    private void clearCache() {
        // Deletes each cache root with everything under it. The label is then set to a fixed "0kb"
        // without rescanning.
        addDisposable(Observable.create(new ObservableOnSubscribe<Integer>() {
            @Override
            public void subscribe(ObservableEmitter<Integer> e) {
                List<File> files = getCacheDirs();
                int count = 0;
                for (File file : files) {
                    count += deleteFileRecursive(file);
                }
                e.onNext(count);
                e.onComplete();
            }
        })
                .compose(JZApp.getLocalTaskTransformer())
                .subscribe(new Consumer<Integer>() {
                    @Override
                    public void accept(Integer integer) throws Exception {
                        onCleared(integer);
                    }

                    public void onCleared(Integer result) throws Exception {
                        showToastDebounced("清理完成");
                        TextView sizeTv = (TextView) findViewById(R.id.cache_data_size);
                        sizeTv.setText("0kb");
                    }
                }));
    }


    /**
     * Works recursively: a file adds its length and a directory adds the sizes of its children.
     * For a folder holding files of 3 and 4 bytes the result is 7. An exception anywhere in a
     * subtree, such as listFiles returning null for an unreadable folder, resets that level's size
     * to 0.
     */
    private long computeSize(File file) {
        long size = 0;
        try {
            if (file != null && file.exists()) {
                if (file.isFile()) {
                    size += file.length();
                } else {
                    for (File temp : file.listFiles()) {
                        size += computeSize(temp);
                    }
                }
            }
        } catch (Exception e) {
            size = 0;
        }
        return size;
    }

    /**
     * Counts every entry removed, directories included, so a folder holding two files gives 3. An
     * entry that fails to delete is scheduled with deleteOnExit and still counted. The roots
     * passed in are deleted as well.
     */
    private int deleteFileRecursive(File file) {
        int count = 0;
        try {
            if (file != null && file.exists()) {
                if (file.isFile()) {
                    if (!file.delete()) {
                        file.deleteOnExit();
                    }
                    count = 1;
                } else {
                    int childCount = 0;
                    for (File temp : file.listFiles()) {
                        childCount += deleteFileRecursive(temp);
                    }
                    if (!file.delete()) {
                        file.deleteOnExit();
                    }
                    // The count is assigned only after the child loop, so an exception inside the
                    // loop leaves this level at 0.
                    count = childCount + 1;
                }
            }
        } catch (Exception e) {
        }
        return count;
    }


    private void showFormatConfirm() {
        // Only registered users are blocked when offline; an unregistered user can format without
        // a connection.
        if (JZApp.getCurrentUser().isUserRegistered() && !Utility2.isNetworkAvailable(this)) {
            showToastDebounced("请检查网络连接");
            return;
        }
        new CodeVerifyDialog(this)
                .setMessage("选择数据格式化之后，云端和本地的数据将彻底删除且不可恢复哦，确定要执行此操作？")
                .setDeleteButton("格式化", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Starts the format and shows progress. The result comes back later as an
                        // IdLabel on the bus, handled in onCreate.
                        SyncService.formatData(getSelf(), JZApp.getCurrentUser().getUserId());
                        showProgressDialog();
                    }
                })
                .show();
    }

    private void showCleanConfirm() {
        // The positive slot carries the cancel label and only dismisses, while the negative slot
        // runs clearCache.
        new CommonAlertDialog(this)
                .setMessage("清理将会丢失图片缓存等数据，确认要操作？")
                .setPositiveButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .setNegativeButton("清理", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        clearCache();
                        dialog.dismiss();
                    }
                })
                .show();
    }


}
