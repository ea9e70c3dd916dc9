/*
 * Fetches the signed-in user's crown tree records over the network and draws a tree image labelled
 * with one to three record dates. loadCrownTree shows a progress dialog and sends the query. A
 * successful, non-empty result goes to showTree, which picks the layout by record count. An empty
 * list, a failure response or a thrown error shows a toast and closes the screen.
 */
package com.lormevio.accounting.jz;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import io.reactivex.functions.Consumer;

import com.lormevio.accounting.R;
import com.lormevio.accounting.net.NetResponse;
import com.lormevio.accounting.net.data.BeanRecordPage;

import java.util.List;

public class CrownTreeActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_crown_tree);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        loadCrownTree();
    }

    private void loadCrownTree() {
        showDialog();
        // Each callback below dismisses the progress dialog shown just before, so it closes on
        // success, empty result, failure response and error alike.
        addDisposable(JZApp.getJzNetApi().queryCrownTree(JZApp.getCurrentUser().getUserId(), 1)
                .compose(JZApp.workerSIOThreadChange())
                .subscribe(new Consumer<NetResponse<BeanRecordPage>>() {
                    @Override
                    public void accept(NetResponse<BeanRecordPage> response) throws Exception {
                        dismissDialog();
                        if (response.isSuccess()) {
                            BeanRecordPage beanRecordPage = response.getResult();
                            List<BeanRecordPage.BeanRecord> recordList = beanRecordPage.getRecords();
                            // An empty record list is treated as a failed query. Closing here also
                            // keeps showTree from reading index 0 of an empty list.
                            if (recordList.size() <= 0) {
                                showToast("查询皇冠树失败");
                                dismissDialog();
                                finish();
                            } else {
                                showTree(recordList);
                            }
                        } else {
                            // A non-success response shows the server's own message instead of the
                            // generic failure text, then closes the screen.
                            showToast(response.getMessage());
                            finish();
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        showToast("查询皇冠树失败");
                        log.d("load gold failed ", throwable);
                        dismissDialog();
                        finish();
                    }
                }));
    }

    /**
     * All three tree frames are hidden first and exactly one is shown again, so only the layout
     * matching the record count stays visible.
     */
    private void showTree(List<BeanRecordPage.BeanRecord> recordList) {
        ImageView goldImg = (ImageView) findViewById(R.id.iv_tree);
        findViewById(R.id.fl_tree1).setVisibility(View.GONE);
        findViewById(R.id.fl_tree2).setVisibility(View.GONE);
        findViewById(R.id.fl_tree3).setVisibility(View.GONE);
        // 时间只显示前10个字符
        switch (recordList.size()) {
            case 3:
                goldImg.setImageResource(R.drawable.tree_count3);
                findViewById(R.id.fl_tree3).setVisibility(View.VISIBLE);
                TextView time1 = (TextView) findViewById(R.id.tv3_time1);
                TextView time2 = (TextView) findViewById(R.id.tv3_time2);
                TextView time3 = (TextView) findViewById(R.id.tv3_time3);
                String amtTimeStr1 = recordList.get(0).getTime();
                // The length check keeps substring from throwing on short values. A longer
                // date-time string keeps only its first 10 characters, and a short one is shown as
                // is.
                amtTimeStr1 = amtTimeStr1.length() > 10 ? amtTimeStr1.substring(0, 10) : amtTimeStr1;
                time1.setText(amtTimeStr1);
                amtTimeStr1 = recordList.get(1).getTime();
                amtTimeStr1 = amtTimeStr1.length() > 10 ? amtTimeStr1.substring(0, 10) : amtTimeStr1;
                time2.setText(amtTimeStr1);
                amtTimeStr1 = recordList.get(2).getTime();
                amtTimeStr1 = amtTimeStr1.length() > 10 ? amtTimeStr1.substring(0, 10) : amtTimeStr1;
                time3.setText(amtTimeStr1);
                break;
            case 2:
                goldImg.setImageResource(R.drawable.tree_count2);
                findViewById(R.id.fl_tree2).setVisibility(View.VISIBLE);
                TextView time4 = (TextView) findViewById(R.id.tv2_time1);
                TextView time5 = (TextView) findViewById(R.id.tv2_time2);
                String amtTimeStr = recordList.get(0).getTime();
                amtTimeStr = amtTimeStr.length() > 10 ? amtTimeStr.substring(0, 10) : amtTimeStr;
                time4.setText(amtTimeStr);
                amtTimeStr = recordList.get(1).getTime();
                amtTimeStr = amtTimeStr.length() > 10 ? amtTimeStr.substring(0, 10) : amtTimeStr;
                time5.setText(amtTimeStr);
                break;
            // Any size other than 2 or 3, including more than 3, lands here and shows only the
            // first record's date. Size 0 does not arrive because loadCrownTree closes the screen
            // on an empty list.
            default:
                goldImg.setImageResource(R.drawable.tree_count1);
                findViewById(R.id.fl_tree1).setVisibility(View.VISIBLE);
                TextView time6 = (TextView) findViewById(R.id.tv1_time1);
                String amtTimeStr2 = recordList.get(0).getTime();
                amtTimeStr2 = amtTimeStr2.length() > 10 ? amtTimeStr2.substring(0, 10) : amtTimeStr2;
                time6.setText(amtTimeStr2);
                break;
        }
    }

    /**
     * These overrides set BaseActivity's two screen hooks for this activity: no skin background
     * and an immersive status bar.
     */
    @Override
    protected boolean useSkinBackground() {
        return false;
    }

    @Override
    protected boolean useImmersiveStatusBar() {
        return true;
    }
}
