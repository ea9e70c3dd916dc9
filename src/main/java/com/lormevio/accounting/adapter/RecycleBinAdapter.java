/*
 * Lists deleted records of three kinds, chosen by the recycle-bin type: 0 is a charge, 1 a fund
 * account and 2 a book. Outside select mode, a tap expands one row at a time to show restore and
 * delete buttons. Each action runs a DAO Single and removes the row from the list only on success,
 * and delete first passes through a code-verify dialog. In select mode, taps toggle record rids in
 * selectedRids, which setItems empties whenever the list is replaced. Rows are grouped under date
 * headers by comparing each record's note with the previous row's.
 */
package com.lormevio.accounting.adapter;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.lormevio.accounting.R;
import com.lormevio.accounting.db.BooksType;
import com.lormevio.accounting.db.FundAccount;
import com.lormevio.accounting.db.UserBillType;
import com.lormevio.accounting.db.UserCharge;
import com.lormevio.accounting.data.RecycleRecord;
import com.lormevio.accounting.dialog.CodeVerifyDialog;
import com.lormevio.accounting.jz.JZApp;
import com.lormevio.accounting.jz.SupportUsActivity;
import com.lormevio.accounting.model.EditModeEvent;
import com.lormevio.accounting.model.UserEntry;
import com.lormevio.accounting.service.DaoManager2;
import com.lormevio.accounting.ui.JZImageView;
import com.lormevio.accounting.util.Analytics;
import com.lormevio.accounting.util.Logger;
import com.lormevio.accounting.util.Utility2;
import com.skin.core.SkinConfig;
import com.skin.core.SkinManager;

import io.reactivex.functions.Consumer;

import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public class RecycleBinAdapter extends BaseListAdapter<RecycleRecord> {

	/**
	 * When true, rows show check circles instead of the expand arrow.
	 */
	private boolean selectMode;
	/**
	 * Index of the one expanded row, or -1 when no row is expanded.
	 */
	private int expandedPosition = -1;
	/**
	 * Rids of checked records. Being a set, selecting the same record twice keeps a single entry.
	 */
	private Set<String> selectedRids = new HashSet<>();
	private int iconPadding;
	/**
	 * Static, so the post-restore dialog appears at most once per process, across all adapter
	 * instances.
	 */
	private static boolean restoreDialogShown = false;
	private Logger logger = new Logger();
	/**
	 * Maps a book parent type to its short name followed by "账本". It is filled from two resource
	 * arrays in the constructor.
	 */
	private SparseArray<String> parentTypeNames = new SparseArray<>();
	/**
	 * Today's date in yyyy-MM-dd text form, compared against record notes. It is fixed when the
	 * adapter is built.
	 */
	private String todayText = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(new Date());

	public RecycleBinAdapter(Context context) {
		super(context);
		iconPadding = context.getResources().getDimensionPixelOffset(R.dimen.bt_image_padding);
		// The two arrays are paired by index, so the names array must be at least as long as the
		// type array.
		int[] parentTypes = context.getResources().getIntArray(R.array.booksTypeName_short_parentType);
		String[] parentTypeShortNames = context.getResources().getStringArray(R.array.booksTypeName_short);
		for (int i = 0; i < parentTypes.length; i++) {
			parentTypeNames.put(parentTypes[i], parentTypeShortNames[i] + "账本");
		}
	}

	@Override
	public void setItems(List<RecycleRecord> items, boolean notify) {
		selectedRids.clear();
		super.setItems(items, notify);
	}

	public void setSelectMode(boolean selectMode) {
		this.selectMode = selectMode;
		notifyDataSetChanged();
	}

	public boolean isSelectMode() {
		return selectMode;
	}

	/**
	 * A read-only view of the set, which still reflects later selection changes.
	 */
	public Collection<String> getSelectedRids() {
		return Collections.unmodifiableCollection(selectedRids);
	}

	/**
	 * Does nothing outside select mode; clearSelection behaves the same way.
	 */
	public void selectAll() {
		if (selectMode) {
			for (RecycleRecord record : getItems()) {
				selectedRids.add(record.getRecycleBin().getRid());
			}
			notifyDataSetChanged();
		}
	}

	public void clearSelection() {
		if (selectMode) {
			selectedRids.clear();
			notifyDataSetChanged();
		}
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		View v = convertView;
		if (v == null) {
			v = getInflater().inflate(R.layout.list_recycle_item, parent, false);
		}

		JZImageView recycleIcon = ViewFinder.findViewCached(v, R.id.recycle_icon);
		TextView recycleTitle = ViewFinder.findViewCached(v, R.id.recycle_title);
		TextView recycleMemo = ViewFinder.findViewCached(v, R.id.recycle_memo);
		View recycleArrow = ViewFinder.findViewCached(v, R.id.recycle_arrow);
		View recycleCheck = ViewFinder.findViewCached(v, R.id.recycle_check);
		View recycleExtraBtn = ViewFinder.findViewCached(v, R.id.recycle_extra_btn);
		View recycleResotre = ViewFinder.findViewCached(v, R.id.recycle_restore);
		View recycleDelete = ViewFinder.findViewCached(v, R.id.recycle_delete);
		// Listeners are set again on every call because convertView may have been bound to another
		// record.
		final RecycleRecord record = getItems().get(position);
		bindDateDividers(position, v);
		bindIcon(record, recycleIcon);
		bindTexts(record, recycleTitle, recycleMemo);

		if (selectMode) {
			recycleArrow.setVisibility(View.GONE);
			recycleCheck.setVisibility(View.VISIBLE);
			recycleExtraBtn.setVisibility(View.GONE);
			// The circle is filled with the third text colour when checked and with the second
			// text colour otherwise.
			boolean check = selectedRids.contains(record.getRecycleBin().getRid());
			GradientDrawable checkBG = new GradientDrawable();
			SkinConfig skinConfig = SkinManager.getInstance().getSkinConfig();
			checkBG.setColor(check ? skinConfig.getColor("skin_color_text_third") : skinConfig.getColor("skin_color_text_second"));
			checkBG.setShape(GradientDrawable.OVAL);
			recycleCheck.setBackgroundDrawable(checkBG);
			v.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Toggles the rid, posts an EditModeEvent through JZApp.getSettings(), then
					// redraws every row.
					String rid = record.getRecycleBin().getRid();
					if (selectedRids.contains(rid)) {
						selectedRids.remove(rid);
					} else {
						selectedRids.add(rid);
					}
					JZApp.getSettings().post(new EditModeEvent());
					notifyDataSetChanged();
				}
			});
		} else {
			recycleArrow.setVisibility(View.VISIBLE);
			recycleCheck.setVisibility(View.GONE);

			// Only the row at expandedPosition shows the restore and delete buttons and an arrow
			// turned 180 degrees.
			boolean expanded = expandedPosition == position;
			recycleExtraBtn.setVisibility(expanded ? View.VISIBLE : View.GONE);

			if (expanded) {
				recycleArrow.setRotation(180);
				recycleResotre.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Analytics.trackEvent(getContext(), "Recycle_restore_click", "回收站-点击还原");
						restoreRecord(record);
					}
				});
				recycleDelete.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						confirmDeleteRecord(record);
					}
				});
			} else {
				recycleArrow.setRotation(0);
			}

			v.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Tapping the expanded row collapses it; tapping any other row moves the
					// expansion there.
					if (expandedPosition == position) {
						expandedPosition = -1;
					} else {
						expandedPosition = position;
					}
					notifyDataSetChanged();
				}
			});
		}
		return v;
	}

	/**
	 * On success the record leaves the local list, a sync is scheduled, a UserEntry for the
	 * current user is posted and the one-time dialog is offered. On failure the error is logged, a
	 * toast is shown and the list stays as it was.
	 */
	private void restoreRecord(final RecycleRecord record) {
		DaoManager2.getInstance().getRecycleBinDao().restoreRecycleBinRecord(getContext(), record.getRecycleBin().getRid())
				.compose(JZApp.<Integer>getSingleTransformer()).subscribe(new Consumer<Integer>() {
			@Override
			public void accept(Integer integer) throws Exception {
				Analytics.trackEvent(getContext(), "Recycle_restore_success", "回收站-还原成功");
				Toast.makeText(getContext().getApplicationContext(), "恢复成功", Toast.LENGTH_SHORT).show();
				getItems().remove(record);
				notifyDataSetChanged();
				JZApp.scheduleSync();
				JZApp.getSettings().post(new UserEntry(JZApp.loadCurrentUser()));
				showRestoreDialog();
			}
		}, new Consumer<Throwable>() {
			@Override
			public void accept(Throwable throwable) throws Exception {
				logger.d("restore recycleBin item failed!", throwable);
				Toast.makeText(getContext().getApplicationContext(), "恢复出错", Toast.LENGTH_SHORT).show();
			}
		});
	}

	/**
	 * The record is deleted only after delete is pressed in the code-verify dialog.
	 */
	private void confirmDeleteRecord(final RecycleRecord record) {
		Analytics.trackEvent(getContext(), "recycle_shfit_del", "回收站-点击彻底删除");
		new CodeVerifyDialog(getContext()).setDeleteButton(null, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Analytics.trackEvent(getContext(), "recycle_dialog_delete", "回收站-点击验证码中删除");
				deleteRecord(record);
			}
		}).show();
	}

	/**
	 * The rid is sent as a one-element array, and the row is removed only after a successful
	 * result.
	 */
	private void deleteRecord(final RecycleRecord record) {
		DaoManager2.getInstance().getRecycleBinDao().deleteRecycleBinRecord(getContext(), JZApp.loadCurrentUser(), new String[]{record.getRecycleBin().getRid()})
				.compose(JZApp.<Integer>getSingleTransformer()).subscribe(new Consumer<Integer>() {
			@Override
			public void accept(Integer integer) throws Exception {
				Analytics.trackEvent(getContext(), "recycle_delete_success", "回收站-删除成功");
				getItems().remove(record);
				notifyDataSetChanged();
			}
		}, new Consumer<Throwable>() {
			@Override
			public void accept(Throwable throwable) throws Exception {
				logger.d("deleteRecycleBinRecord item failed!", throwable);
				Toast.makeText(getContext().getApplicationContext(), "删除出错", Toast.LENGTH_SHORT).show();
			}
		});
	}

	/**
	 * The first row always shows its date header, without the top gap. Each later row compares its
	 * note with the previous row's: for notes [A, A, B], row 1 gets only a thin divider and row 2
	 * gets the gap and a "B" header. A note equal to today's date is shown as 今天.
	 */
	private void bindDateDividers(int position, View convertView) {
		RecycleRecord entry = getItems().get(position);
		View divider = ViewFinder.findViewCached(convertView, R.id.recycle_divider);
		View dividerGap = ViewFinder.findViewCached(convertView, R.id.recycle_divider_gap);
		TextView dateTv = ViewFinder.findViewCached(convertView, R.id.recycle_date);
		String date = todayText.equals(entry.getNote()) ? "今天" : entry.getNote();

		if (position > 0) {
			RecycleRecord pre = getItems().get(position - 1);
			if (pre.getNote().equals(entry.getNote())) {
				divider.setVisibility(View.VISIBLE);
				dividerGap.setVisibility(View.GONE);
				dateTv.setVisibility(View.GONE);
			} else {
				dividerGap.setVisibility(View.VISIBLE);
				dateTv.setVisibility(View.VISIBLE);
				divider.setVisibility(View.GONE);
				dateTv.setText(date);
			}
		} else {
			dividerGap.setVisibility(position == 0 ? View.GONE : View.VISIBLE);
			dateTv.setVisibility(View.VISIBLE);
			divider.setVisibility(View.GONE);
			dateTv.setText(date);
		}
	}

	/**
	 * Padding is set in every branch because a recycled view may still carry a charge icon's
	 * padding.
	 */
	private void bindIcon(RecycleRecord record, JZImageView recycleIcon) {
		switch (record.getRecycleBin().getType()) {
			case 0: {
				// A charge icon uses its bill type colour for both icon and background.
				// Color.parseColor throws on a string it cannot parse.
				UserBillType billType = record.getUserCharge().getUserBillType();
				int color = Color.parseColor(billType.getColor());
				recycleIcon.setPadding(iconPadding, iconPadding, iconPadding, iconPadding);
				recycleIcon.setImageState(new JZImageView.ImageStateBuilder()
						.setIcon(billType.getIcon()).setIconColor(color).setBgColor(color));
			}
			break;
			case 1: {
				FundAccount account = record.getFundAccount();
				recycleIcon.setPadding(0, 0, 0, 0);
				// An account uses its gradient start colour when one is set, and its plain colour
				// otherwise.
				String grad = TextUtils.isEmpty(account.getStartColor()) ?
						account.getColor() : (account.getStartColor());
				recycleIcon.setImageState(new JZImageView.ImageStateBuilder().
						setIcon(account.getIcon()).setBgColor(Utility2.parseColorSafe(grad)));
			}
			break;
			case 2: {
				BooksType type = record.getBooksType();
				String[] icons = getContext().getResources().getStringArray(R.array.bookParentIcon);
				// A book's colour defaults to black, and a comma-separated value uses its first
				// entry. The icon is picked from bookParentIcon by parent type index.
				int color = Color.BLACK;
				if (!TextUtils.isEmpty(type.getColor())) {
					if (type.getColor().contains(",")) {
						color = Utility2.parseColorSafe(type.getColor().split(",")[0]);
					} else {
						color = Utility2.parseColorSafe(type.getColor());
					}
				}
				recycleIcon.setPadding(0, 0, 0, 0);
				recycleIcon.setImageState(new JZImageView.ImageStateBuilder().setIcon(icons[type.getParentType()]).setBgColor(color));
			}
			break;
		}
	}

	private void bindTexts(RecycleRecord record, TextView recycleTitle, TextView recycleMemo) {
		// Builds a title plus a memo line whose parts are joined by "  |  ", one layout per record
		// kind.
		switch (record.getRecycleBin().getType()) {
			case 0: {
				UserCharge entry = record.getUserCharge();
				recycleTitle.setText(entry.getUserBillType().getName() +
						"-" + Utility2.formatMoney(entry.getMoney(), false, false));
				StringBuilder sb = new StringBuilder();
				// For a charge, the memo line holds: delete time with 共享 or 个人 taken from
				// getSyncTime; the account name; the modify time, only when the bill id has at
				// least four characters; and the memo in quotes.
				if (!TextUtils.isEmpty(record.getDeleteTime())) {
					sb.append(record.getDeleteTime()).append("(")
							.append(record.getSyncTime() ? "共享" : "个人").append(")").append("  |  ");
				}
				sb.append(entry.getFundAccount().getAccountName());
				if (entry.getBillId() != null && entry.getBillId().length() >= 4) {
					sb.append("  |  ").append(record.getModifyTime());
				}
				if (!TextUtils.isEmpty(entry.getMemo())) {
					sb.append("  |  \"").append(entry.getMemo()).append("\"");
				}
				recycleMemo.setText(sb);
			}
			break;
			case 1: {
				FundAccount account = record.getFundAccount();
				recycleTitle.setText(account.getAccountName());
				StringBuilder sb = new StringBuilder();
				// For an account, extra is a row count, and three fields act as flags when
				// positive. With extra 12, update time 1 and the others 0, the line reads "12条流水
				// |  借贷".
				sb.append(record.getExtra()).append("条流水");
				if (record.getUpdateTime() > 0) {
					sb.append("  |  ").append("借贷");
				}
				if (record.getChargeTime() > 0) {
					sb.append("  |  ").append("周期记账");
				}
				if (record.getSyncId() > 0) {
					sb.append("  |  ").append("提醒");
				}
				recycleMemo.setText(sb);
			}
			break;
			case 2: {
				recycleTitle.setText(record.getBooksType().getName());
				StringBuilder sb = new StringBuilder();
				// For a book, the parent type's short name comes first, followed by the row count
				// and flags from charge time and row id.
				sb.append(parentTypeNames.get(record.getBooksType().getParentType()));
				sb.append("  |  ");
				sb.append(record.getExtra()).append("条流水");
				if (record.getChargeTime() > 0) {
					sb.append("  |  ").append("周期记账");
				}
				if (record.getRowId() > 0) {
					sb.append("  |  ").append("预算");
				}
				recycleMemo.setText(sb);
			}
			break;
		}
	}

	private void showRestoreDialog() {
		// The flag is set before the dialog is built, so the dialog is not offered again even
		// after this one is dismissed.
		if (restoreDialogShown) {
			return;
		}

		restoreDialogShown = true;
		Dialog dialog = new Dialog(getContext(), R.style.dialog2);
		dialog.setContentView(R.layout.view_after_data_restored);
		dialog.findViewById(R.id.reward).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Analytics.trackEvent(getContext(), "recycle_after_reward", "回收站-打赏");
				Intent intent = new Intent(getContext(), SupportUsActivity.class);
				getContext().startActivity(intent);
			}
		});
		dialog.show();
	}

}
