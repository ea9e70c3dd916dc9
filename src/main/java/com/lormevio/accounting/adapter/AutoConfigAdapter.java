/*
 * Builds ListView rows for automatic bookkeeping configs: category icon with signed amount, book
 * name, cycle, date and an on/off switch. Toggling the switch writes the new state to the
 * in-memory config first and then persists it through the DAO from DaoManager2. A failed write
 * flips the state back and redraws. Configs whose ids are in disabledConfigIds get a disabled
 * switch covered by a view that shows a toast instead. The cycle labels come from a string array
 * loaded once in the constructor. The book names come from a map supplied by the caller.
 */
package com.lormevio.accounting.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.support.v7.widget.Switch;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

import com.lormevio.accounting.R;
import com.lormevio.accounting.db.AutoConfig;
import com.lormevio.accounting.db.UserBillType;
import com.lormevio.accounting.jz.AddAutoAccountActivity;
import com.lormevio.accounting.jz.JZApp;
import com.lormevio.accounting.model.AccountEvent;
import com.lormevio.accounting.service.DaoManager2;
import com.lormevio.accounting.ui.JZImageView;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import io.reactivex.functions.Consumer;

public class AutoConfigAdapter extends BaseListAdapter<AutoConfig> {

    /**
     * Always two decimals, so 12.5 is shown as "12.50".
     */
    private NumberFormat amountFormat = new DecimalFormat("0.00");

    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);

    private Map<String, String> accountNames;
    /**
     * Config ids whose switch must stay off; filled only through setDisabledConfigIds.
     */
    private List<String> disabledConfigIds = new ArrayList<>(2);
    /**
     * Indexed directly by AutoConfig.getCycle(), so every cycle value must be a valid index into
     * R.array.wvAutoCycle.
     */
    private String[] cycleNames;

    public AutoConfigAdapter(Context context) {
        super(context);
        Resources resources = context.getResources();
        cycleNames = resources.getStringArray(R.array.wvAutoCycle);
    }

    public void setDisabledConfigIds(List<String> ids) {
        // A null list is ignored and keeps the previous ids. Any other list replaces them and
        // redraws every row.
        if (ids != null) {
            disabledConfigIds.clear();
            disabledConfigIds.addAll(ids);
            notifyDataSetChanged();
        }
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = getInflater().inflate(R.layout.list_auto_account_config, parent, false);
        }
        JZImageView typeIcon = (JZImageView) ViewHolderUtil.get(convertView, R.id.type_icon);
        TextView typeNameView = (TextView) ViewHolderUtil.get(convertView, R.id.type);
        TextView bookNameView = (TextView) ViewHolderUtil.get(convertView, R.id.tv_book);
        TextView cycleView = (TextView) ViewHolderUtil.get(convertView, R.id.cycle_name);
        TextView dateView = (TextView) ViewHolderUtil.get(convertView, R.id.date);
        Switch openSwitch = (Switch) ViewHolderUtil.get(convertView, R.id.open_switch);
        final View disableClickView = ViewHolderUtil.get(convertView, R.id.open_switch_disable_click);

        final AutoConfig item = getItems().get(position);
        UserBillType type = item.getUserBillType();
        if (type != null) {
            JZImageView.ImageStateBuilder builder = new JZImageView.ImageStateBuilder();
            typeIcon.setImageState(builder.icon(type.getIcon()).color(type.getColor()).secondaryColor(type.getColor()));
            // Type 0 is written with a plus and any other type with a minus; a type named Salary
            // with type 0 and money 12.5 shows "Salary  +12.50". Without a bill type, the icon and
            // type text are left as they were.
            typeNameView.setText(new StringBuilder().append(type.getName())
                    .append(type.getType() == 0 ? "  +" : "  -").append(amountFormat.format(item.getMoney())).toString());
        }

        cycleView.setText(cycleNames[item.getCycle()]);
        if (accountNames != null) {
            // The map is keyed by config id. When no map has been set, the book name view is not
            // touched.
            bookNameView.setText(accountNames.get(item.getConfigId()));
        }

        dateView.setText(dateFormat.format(item.getDate()));
        openSwitch.setChecked(item.getState() == 1, false);

        // For a disabled config the overlay is shown and catches taps, and the toast says the
        // funding account was deleted and must be configured before enabling.
        if (disabledConfigIds.contains(item.getConfigId())) {
            openSwitch.setEnabled(false);
            disableClickView.setVisibility(View.VISIBLE);
            disableClickView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Toast.makeText(getContext().getApplicationContext(),
                            "资金账户已被删除，无法启用。请配置资金账户",
                            Toast.LENGTH_SHORT).show();
                }
            });
        } else {
            // Recycled rows must be re-enabled here, or a row that once showed a disabled config
            // would stay locked.
            openSwitch.setEnabled(true);
            disableClickView.setVisibility(View.GONE);
        }

        openSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The config is looked up again by the row position that was bound, then its state
                // is set to 1 for on or 0 for off before it is saved.
                AutoConfig config = getItems().get(position);
                config.setState(isChecked ? 1 : 0);
                updateConfig(config);
            }
        });

        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AutoConfig config = getItems().get(position);
                if (!disabledConfigIds.contains(config.getConfigId())) {
                }
                // Tapping the row opens the config's editor through
                // AddAutoAccountActivity.newIntent.
                getContext().startActivity(AddAutoAccountActivity.newIntent(getContext(), config));
            }
        });
        return convertView;
    }

    private void deleteConfig(final AutoConfig config) {
        // The DAO emits a count. The item is removed locally only when at least one row was
        // deleted, but an AccountEvent with code 2 is posted either way.
        DaoManager2.getInstance().getAutoConfigDao().deleteAutoConfig(getContext(), config)
                .compose(JZApp.<Integer>getSingleTransformer())
                .subscribe(new Consumer<Integer>() {
                    @Override
                    public void accept(Integer integer) throws Exception {
                        if (integer > 0) {
                            getItems().remove(config);
                            notifyDataSetChanged();
                        }
                        JZApp.getSettings().post(new AccountEvent(config, 2));
                    }
                });
    }

    /**
     * The state was already changed in memory by the switch listener, so success needs no action.
     */
    private void updateConfig(final AutoConfig config) {
        DaoManager2.getInstance().getAutoConfigDao().updateAutoConfig(getContext(), config)
                .compose(JZApp.<Integer>getSingleTransformer())
                .subscribe(new Consumer<Integer>() {
                    @Override
                    public void accept(Integer integer) throws Exception {
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        // Reverts the optimistic toggle (1 becomes 0, 0 becomes 1) and redraws so
                        // the switch matches the stored value.
                        config.setState(config.getState() == 1 ? 0 : 1);
                        notifyDataSetChanged();
                    }
                });
    }


    /**
     * The map is stored without a redraw, so the names appear on the next getView.
     */
    public void setAccountNames(Map<String, String> accountNames) {
        this.accountNames = accountNames;
    }
}
