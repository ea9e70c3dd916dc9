/*
 * Builds a static help screen explaining how the accounting tree grows with days of login.
 * onCreate inflates the layout and calls initViews once. initViews wires the toolbar, fills two
 * TreeGridView grids from their adapters and puts the numbered guide text into its TextView. Both
 * skin hooks return false for this screen.
 */
package com.lormevio.accounting.jz;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.adapter.LoginDayAdapter;
import com.lormevio.accounting.adapter.TreeRankAdapter;
import com.lormevio.accounting.adapter.ViewFinder;
import com.lormevio.accounting.ui.TreeGridView;

public class AccountTreeHelpActivity extends BaseActivity {

    /**
     * Six numbered rules separated by blank lines. They are shown as-is in tree_guide_detail and
     * are the only dynamic text on this screen.
     */
    String guideText = "1、每天摇一摇签到，就能给树浇水，每天限浇水1次，坚持助种子成功升级吧。\n" +
            "\n" +
            "2、记账树的成长依据您累计登录客户端的天数而定，系统会自动为您累计，天数越多，树的等级越高。\n" +
            "\n" +
            "3、时间累计以您实际打开客户端的天数为准；如第1天和第3天登录了客户端，第2天中断，则合计登录天数为2天。\n" +
            "\n" +
            "4、若您已累计登录达600天以上,即可获得一棵皇冠树。\n" +
            "\n" +
            "5、温馨提示：仅需您当天登录客户端，即可自动累计天数升级。本活动限APP版本号为1.2.0以上用户方可参与。\n" +
            "\n" +
            "6、活动最终解释归本司所有，如有任何疑问请致电400-0000-000 （工作日：9:00-18:00）。";

    private View treeHelpDetailView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account_tree_help);
        initViews();
    }

    @Override
    protected boolean usesSkinBackground() {
        return false;
    }

    @Override
    protected boolean hasSkinToolbar() {
        return false;
    }

    /**
     * Every child view is looked up inside tree_help_detail through ViewFinder.findViewCached, so
     * these ids must live under that container in the layout.
     */
    private void initViews() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        treeHelpDetailView = findViewById(R.id.tree_help_detail);
        TextView textView = (TextView) ViewFinder.findViewCached(treeHelpDetailView, R.id.tree_growing_way);
        // The growing-way text is made focusable in touch mode before requestFocus, because a
        // plain TextView would not accept the focus request; this way the initial focus lands on
        // this view.
        textView.setFocusable(true);
        textView.setFocusableInTouchMode(true);
        textView.requestFocus();
        TreeGridView treeGridView = (TreeGridView) ViewFinder.findViewCached(treeHelpDetailView, R.id.account_tree_picture);
        treeGridView.setAdapter(new TreeRankAdapter(this));
        TreeGridView treeRankGridView = (TreeGridView) ViewFinder.findViewCached(treeHelpDetailView, R.id.account_tree_rank);
        treeRankGridView.setAdapter(new LoginDayAdapter(this));
        TextView textViewgrow = (TextView) ViewFinder.findViewCached(treeHelpDetailView, R.id.tree_guide_detail);
        textViewgrow.setText(guideText);
    }

}
