/*
 * Shows the logged-in user's bound phone number in masked form and, when the change button is
 * tapped, opens CheckBnewPhoneActivity for that number. The number is read once in initViews and
 * captured by the click listener, so the screen keeps using the value it displayed.
 */
package com.lormevio.accounting.jz;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.util.Utility2;

public class ChangeBindActivity extends BaseActivity {


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_change_bind);
		initViews();
	}


	private void initViews() {
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		// An empty number shows a toast and asks the activity to finish; the masked label and the
		// button below are built from this same value.
		final String mobileNo = JZApp.loadCurrentUser().getMobileNo();
		if (TextUtils.isEmpty(mobileNo)) {
			showToastDebounced("查询手机号失败!");
			finish();
		}
		TextView tvBindPhone = (TextView) findViewById(R.id.tv_bind_phone);
		tvBindPhone.setText("已绑定手机号：" + Utility2.maskPhoneNumber(mobileNo));
		findViewById(R.id.btn_change_bind).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(CheckBnewPhoneActivity.createIntent(asContext(), mobileNo, true, false));
			}
		});

	}

	@Override
	protected boolean usesSkinBackground() {
		return false;
	}

	@Override
	protected boolean hasSkinToolbar() {
		return false;
	}

	@Override
	protected boolean isStatusBarDark() {
		return true;
	}
}
