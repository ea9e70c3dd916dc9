/*
 * Shows reminder rows followed by one tip row, and lets each reminder be switched on or off. A
 * switch change writes the new state through the remind DAO. Only a nonzero result updates the
 * in-memory Remind, starts AccountRemindService's check and schedules a sync.
 */
package com.lormevio.accounting.adapter;

import android.content.Context;
import android.support.v7.widget.Switch;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.db.Remind;
import com.lormevio.accounting.jz.JZApp;
import com.lormevio.accounting.service.DaoManager2;
import com.lormevio.accounting.sync.AccountRemindService;
import com.lormevio.accounting.ui.JZImageView;
import com.lormevio.accounting.util.Logger;

import io.reactivex.functions.Consumer;

public class RemindAdapter extends BaseListAdapter<Remind> {

	private Logger logger = new Logger();

	public RemindAdapter(Context context) {
		super(context);
	}

	// one extra tip row follows the reminders
	@Override
	public int getCount() {
		return getItems().size() + 1;
	}

	@Override
	public Object getItem(int position) {
		// The tip row has no item behind it, so it returns null: with 3 reminders, rows 0 to 2
		// return reminders and row 3 returns null.
		return position < getItems().size() ? super.getItem(position) : null;
	}

	@Override
	public int getItemViewType(int position) {
		// Separate view types stop ListView from handing a tip view to a reminder row, or the
		// reverse.
		return position < getItems().size() ? 0 : 1;
	}

	@Override
	public int getViewTypeCount() {
		return 2;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		boolean isTip = getItemViewType(position) == 1;

		if (isTip) {
			if (v == null) {
				v = getInflater().inflate(R.layout.list_remind_tip_item, parent, false);
			}
		} else {
			if (v == null) {
				v = getInflater().inflate(R.layout.list_remind_item, parent, false);
			}
			final Remind remind = getItems().get(position);
			TextView remindTitle = ViewFinder.findViewCached(v, R.id.remind_title);
			TextView remindMemo = ViewFinder.findViewCached(v, R.id.remind_memo);
			Switch remindSwitch = ViewFinder.findViewCached(v, R.id.remind_switch);
			JZImageView remindImg = ViewFinder.findViewCached(v, R.id.remind_img);

			// Rows with no memo hide the memo line.
			remindMemo.setVisibility(TextUtils.isEmpty(remind.getMemo()) ? View.GONE : View.VISIBLE);
			// Types 2, 3 and 4 get their own icons; every other type keeps the default.
			int imgRes = R.drawable.ic_lilv;
			switch (remind.getType()) {
				case 2:
					imgRes = R.drawable.ft_creditcard;
					break;
				case 3:
					imgRes = R.drawable.ft_yingshouqian;
					break;
				case 4:
					imgRes = R.drawable.ft_qiankuan;
					break;
			}
			remindImg.setImageResource(imgRes);
			remindTitle.setText(remind.getName());
			remindMemo.setText(remind.getMemo());
			// The old listener is removed before setChecked so that neither the bind itself nor a
			// recycled view's listener from another reminder fires an update.
			remindSwitch.setOnCheckedChangeListener(null);
			remindSwitch.setChecked(remind.getState() == 1);
			remindSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					updateRemindStatus(remind, isChecked);
				}
			});
		}

		return v;
	}

	private void updateRemindStatus(Remind remind, boolean enabled) {
		DaoManager2.getInstance().getRemindDao().updateRemindStatus(getContext(), remind.getUser(), remind.getRemindId(), enabled)
				.compose(JZApp.<Integer>getSingleTransformer()).subscribe(new Consumer<Integer>() {
			@Override
			public void accept(Integer integer) throws Exception {
				// A result of 0 counts as a failure: it is logged and the rows are rebound, so the
				// switch shows the unchanged state again; no check or sync is started.
				if (integer == 0) {
					logger.d("updateRemindStatus failed!");
					notifyDataSetChanged();
				} else {
					// Updating the in-memory state keeps later rebinds showing the new switch
					// position.
					remind.setState(enabled ? 1 : 0);
					AccountRemindService.startCheck(getContext());
					JZApp.scheduleSync();
				}
			}
		});
	}

}
