/*
 * Builds the fixed menu list and renders it as rows. The constructor assembles the entries once;
 * each pairs a local drawable, its resource Uri, a label and a click handler that opens a screen
 * or web page, records an analytics event or clears a preference-backed dot. setSkinChecked and
 * setTopItems later edit the adapter's item list in place and redraw. getView draws each row,
 * choosing between the local drawable and a Picasso load, and chooses a divider layout from the
 * item and its position.
 */
package com.lormevio.accounting.adapter;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.support.annotation.DrawableRes;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.lormevio.accounting.R;
import com.lormevio.accounting.data.MenuItem;
import com.lormevio.accounting.jz.AutoAccountConfigActivity;
import com.lormevio.accounting.jz.JZApp;
import com.lormevio.accounting.jz.LovePraiseActivity;
import com.lormevio.accounting.jz.RemindListActivity;
import com.lormevio.accounting.jz.SkinListActivity;
import com.lormevio.accounting.jz.WishRecordActivity;
import com.lormevio.accounting.util.Analytics;
import com.lormevio.accounting.util.Utility2;
import com.squareup.picasso.Picasso;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class MineMenuAdapter extends BaseListAdapter<MenuItem> {

    public static final String TAG = "MineMenuAdapter";

    public MineMenuAdapter(Context context) {
        super(context);
        List<MenuItem> menuItems = buildMenuItems(context);
        setItems(menuItems, false);
    }

    /**
     * Order of additions is the display order. Every entry built here has a non-zero drawable id,
     * which is what lets setTopItems tell them apart from inserted top items.
     */
    private List<MenuItem> buildMenuItems(Context context) {

        List<MenuItem> menuItems = new LinkedList<>();

        final String channel = "闪电记账";
        // && binds tighter than ||, so this reads as channel "dev", or the other channel combined
        // with the given source.
        if ("dev".equals(channel) || "晨光账本".equals(channel) && "OPPO".equals(Utility2.getUmengSourceInfo(context).getSource())) {
            MenuItem glItem = new MenuItem(R.drawable.ic_fuli, false, resourceUri(R.drawable.ic_fuli), false, "粉丝福利", null, new
                    OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            Utility2.openWebPage(context, "粉丝福利", "https://jz.example/app/welfare/index.html");
                            Analytics.trackEvent(JZApp.getAppContext(), "mine_oppo_fuli", "粉丝福利");
                        }

                    });

            menuItems.add(glItem);
        }

        MenuItem wishItem = new MenuItem(R.drawable.ic_wish, false, resourceUri(R.drawable.ic_wish), false, "心愿存钱", null, new OnClickListener() {
            @Override
            public void onClick(View v) {
                startIntent(new Intent(getContext(), WishRecordActivity.class));
                Analytics.trackEvent(JZApp.getAppContext(), "mine_wish", "心愿");
            }
        });
        menuItems.add(wishItem);

        MenuItem remindItem = new MenuItem(R.drawable.ic_tixing_mine, false, resourceUri(R.drawable.ic_tixing_mine), false, "记账提醒", null, new OnClickListener() {
            @Override
            public void onClick(View v) {
                startIntent(new Intent(getContext(), RemindListActivity.class));
                Analytics.trackEvent(JZApp.getAppContext(), "mine_remind", "提醒");
            }
        });
        menuItems.add(remindItem);

        MenuItem skin = new MenuItem(R.drawable.ic_pifu, false, resourceUri(R.drawable.ic_pifu), true, "主题皮肤", null, new OnClickListener() {
            @Override
            public void onClick(View v) {
                startIntent(new Intent(getContext(), SkinListActivity.class));

            }
        });
        menuItems.add(skin);

        MenuItem period = new MenuItem(R.drawable.ic_zhouqi_mine, true, resourceUri(R.drawable.ic_zhouqi_mine), false, "周期记账", null, new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Shared books cannot use periodic bookkeeping, so the user gets a short toast
                // instead of the configuration screen.
                if (!JZApp.getCurrentUser().getUserExtra().isShareBook()) {
                    startIntent(new Intent(getContext(), AutoAccountConfigActivity.class));
                } else {
                    Toast.makeText(getContext().getApplicationContext(), "共享账本暂无法设置周期记账", Toast.LENGTH_SHORT).show();
                }

            }
        });
        menuItems.add(period);

        MenuItem feedbackItem = new MenuItem(R.drawable.ic_fankui, false, resourceUri(R.drawable.ic_fankui), false, "帮助与反馈", null, new OnClickListener() {
            @Override
            public void onClick(View v) {

                Utility2.openWebPage(getContext(), "帮助与反馈", "http://jzcms.example/a/bangzhu/index.html");
            }
        });
        menuItems.add(feedbackItem);

        // The dot's initial state comes from a stored preference that defaults to true, so it
        // shows until the first click.
        final MenuItem loveItem = new MenuItem(R.drawable.ic_haoping, true, resourceUri(R.drawable.ic_haoping), Utility2.getBoolean(getContext(), "SP_LOVE_PRISE_DOT", true), "爱的鼓励", null, null);
        // The listener is attached after construction because it refers to loveItem itself, which
        // cannot be used inside its own initializer.
        loveItem.setClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Analytics.trackEvent(getContext(), "love_praise_click", "爱的鼓励");
                startIntent(new Intent(getContext(), LovePraiseActivity.class));
                // Persisting false keeps the dot off on later launches. Updating the item and
                // calling notifyDataSetChanged hides it in the current list as well.
                Utility2.saveBoolean(getContext(), "SP_LOVE_PRISE_DOT", false);
                loveItem.setShowDot(false);
                notifyDataSetChanged();
            }
        });
        menuItems.add(loveItem);
        return menuItems;
    }

    private Uri resourceUri(@DrawableRes int resoucreId) {
        Resources resources = getContext().getResources();

        Uri uri = Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE +
                "://" + getContext().getPackageName() + '/' + "drawable" + '/'
                + resources.getResourceEntryName(resoucreId));

        return uri;
    }

    private void startIntent(Intent intent) {
        getContext().startActivity(intent);
    }

    /**
     * Only the first item with the skin icon is changed. The list is redrawn only when the dot
     * state actually differs, so repeated calls with the same value cost nothing.
     */
    public void setSkinChecked(boolean checked) {

        for (int i = 0, size = getItems().size(); i < size; i++) {

            MenuItem item = getItems().get(i);
            if (item.getIconRes() == R.drawable.ic_pifu) {

                if (item.isShowDot() != checked) {
                    item.setShowDot(checked);
                    notifyDataSetChanged();
                }

                break;
            }

        }

    }

    public void setTopItems(List<MenuItem> topItems) {

        // top items carry no local icon resource; drop the previous ones first
        Iterator<MenuItem> iterator = getItems().iterator();
        while (iterator.hasNext()) {

            MenuItem item = iterator.next();
            // Items built in buildMenuItems always have a drawable id, so only previously inserted
            // top items are removed here.
            if (item.getIconRes() == 0) {

                iterator.remove();

            }
        }

        if (topItems != null && topItems.size() > 0) {
            // New top items go in front of the fixed entries, keeping their given order.
            getItems().addAll(0, topItems);
        }
        notifyDataSetChanged();

    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        if (convertView == null) {
            convertView = getInflater().inflate(R.layout.list_mine_item, parent, false);
        }

        TextView menuName = (TextView) ViewFinder.findViewCached(convertView, R.id.mine_menu_name);
        TextView menuSubTitle = (TextView) ViewFinder.findViewCached(convertView, R.id.mine_menu_sub_title);

        ImageView menuIcon = (ImageView) ViewFinder.findViewCached(convertView, R.id.mine_menu_icon);
        View newMessageDot = ViewFinder.findViewCached(convertView, R.id.new_message_dot);
        View itemDiv = ViewFinder.findViewCached(convertView, R.id.item_div);
        View itemGap = ViewFinder.findViewCached(convertView, R.id.item_gap);

        View divTop = ViewFinder.findViewCached(convertView, R.id.div_top);
        View divBottom = ViewFinder.findViewCached(convertView, R.id.div_bottom);


        newMessageDot.setVisibility(View.GONE);

        MenuItem item = getItems().get(position);

        menuSubTitle.setVisibility(TextUtils.isEmpty(item.getSubTitle()) ? View.GONE : View.VISIBLE);
        menuSubTitle.setText(item.getSubTitle());

        newMessageDot.setVisibility(item.isShowDot() ? View.VISIBLE : View.GONE);
        menuName.setText(item.getName());

        // A recycled row may still have a pending remote load, so it is cancelled before setting
        // the local drawable; otherwise a late Picasso result could overwrite this icon.
        if (item.getIconRes() > 0) {
            Picasso.with(getContext()).cancelRequest(menuIcon);
            menuIcon.setImageResource(item.getIconRes());
        } else {
            // The TAG lets all of this adapter's icon requests be paused or cancelled together
            // through Picasso's tag API.
            Picasso.with(getContext()).load(item.getIconUri()).tag(TAG).into(menuIcon);
        }

        convertView.setOnClickListener(item.getClickListener());

        // Three layouts: a divider item after the first row shows only an inline divider line; the
        // first row shows its top and bottom borders with no gap above; any other row starts a new
        // section with a gap plus both borders.
        if (item.hasDivider() && position > 0) {

            itemGap.setVisibility(View.GONE);
            itemDiv.setVisibility(View.VISIBLE);
            divTop.setVisibility(View.GONE);
            divBottom.setVisibility(View.GONE);

        } else if (position == 0) {

            itemGap.setVisibility(View.GONE);
            itemDiv.setVisibility(View.GONE);
            divTop.setVisibility(View.VISIBLE);
            divBottom.setVisibility(View.VISIBLE);

        } else {

            itemGap.setVisibility(View.VISIBLE);
            itemDiv.setVisibility(View.GONE);
            divTop.setVisibility(View.VISIBLE);
            divBottom.setVisibility(View.VISIBLE);

        }

        return convertView;
    }

}
