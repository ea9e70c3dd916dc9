/*
 * Lists the user's bill types for one category so one can be picked, and returns the pick to the
 * caller. The UserBillType passed in the intent sets the query (its type, user id and books id)
 * and is preselected once the list arrives. Tapping the complete button sends the adapter's
 * selection back under EXTRA_USER_BILL with RESULT_OK. A result under REQUEST_CODE_CATEGORY adds a
 * new type to the list and selects it.
 */
package com.lormevio.accounting.jz;

import io.reactivex.functions.Consumer;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.adapter.ViewFinder;
import com.lormevio.accounting.adapter.BillTypeAdapter4;
import com.lormevio.accounting.db.UserBillType;
import com.lormevio.accounting.service.DaoManager2;

import java.util.List;

public class ChargeCategoryActivity extends BaseActivity {

	View container;
	public static final int REQUEST_CODE_CATEGORY = 0x35;
	public static final String EXTRA_USER_BILL = "USER_BILL";

	private BillTypeAdapter4 adapter;
	private UserBillType billType;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_charge_category);
		// PARAM_BILL_TYPE must be present, since its fields are read at once. The same object is
		// used again to pick the initial selection.
		billType = getIntent().getParcelableExtra("PARAM_BILL_TYPE");
		// The load starts before initViews creates the adapter. Its success callback uses adapter,
		// so the result has to arrive after initViews has run.
		loadUserBillTypes(billType.getType(), billType.getUser().getUserId(), billType.getBooksId());
		initViews();
	}

	private void initViews() {
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		container = findViewById(R.id.container);
		RecyclerView billTypeList = (RecyclerView) ViewFinder.findViewCached(container, R.id.charge_type);
		billTypeList.setHasFixedSize(true);
		billTypeList.setLayoutManager(new LinearLayoutManager(this));
		adapter = new BillTypeAdapter4(this, billType.getType());
		billTypeList.setAdapter(adapter);

		TextView completeSelect = (TextView) ViewFinder.findViewCached(container, R.id.complete_select);
		completeSelect.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// finish hands this intent to the caller's onActivityResult with RESULT_OK.
				UserBillType userBillType = adapter.getSelected();
				Intent data = new Intent();
				data.putExtra(EXTRA_USER_BILL, userBillType);
				setResult(RESULT_OK, data);
				finish();
			}
		});
	}


	private void loadUserBillTypes(int type, String userId, String booksId) {
		addDisposable(DaoManager2.getInstance().getUserBillTypeService().getUserBillTypes(this, userId, booksId, type)
				.compose(JZApp.<List<UserBillType>>getSingleTransformer())
				.subscribe(new Consumer<List<UserBillType>>() {
					@Override
					public void accept(List<UserBillType> userBillTypes) throws Exception {
						// The data is set before select, so the preselected type can be matched
						// against the loaded list. A failed query leaves the list empty and only
						// shows a toast.
						adapter.setData(userBillTypes);
						adapter.select(billType);
					}
				}, new Consumer<Throwable>() {
					@Override
					public void accept(Throwable throwable) throws Exception {
						showToastDebounced("读取类型失败！");
					}
				}));
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == REQUEST_CODE_CATEGORY && resultCode == RESULT_OK) {
			// The returned type is appended and then selected, so a newly created type shows up
			// already chosen.
			UserBillType newBill = data.getParcelableExtra("RESULT_USER_BILL");
			adapter.addItem(newBill);
			adapter.select(newBill);
		}
	}


}
