/*
 * Lets the user pick the "in" or the "out" row in a bottom sheet, marks the choice with a check
 * icon, passes it to the listener and dismisses. setAccountType presets the marks, with 0 meaning
 * the "in" row.
 */
package com.lormevio.accounting.dialog;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;

import com.lormevio.accounting.R;

public class AutoAccountTypeDialog extends BaseBottomSheetDialog implements View.OnClickListener {

    private ImageView inIcon;
    private ImageView outIcon;
    private AccountTypeListener listener;

    public AutoAccountTypeDialog(Context context, AccountTypeListener listener) {
        super(context);
        this.listener = listener;
        setContentView(R.layout.view_auto_account_type_dialog);
        // Tapping outside the sheet cancels it without any callback.
        setCanceledOnTouchOutside(true);
        findViewById(R.id.ll_type_out).setOnClickListener(this);
        findViewById(R.id.ll_type_in).setOnClickListener(this);

        outIcon = (ImageView) findViewById(R.id.iv_out_ok);
        inIcon = ((ImageView) findViewById(R.id.iv_in_ok));
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ll_type_out:
                outIcon.setVisibility(View.VISIBLE);
                inIcon.setVisibility(View.GONE);
                // Reports the tapped row's view id, not 0 or 1, so listeners compare against
                // R.id.ll_type_out or R.id.ll_type_in; the listener must be non-null.
                listener.onAccountTypeSelected(R.id.ll_type_out);
                dismiss();
                break;
            case R.id.ll_type_in:
                inIcon.setVisibility(View.VISIBLE);
                outIcon.setVisibility(View.GONE);
                listener.onAccountTypeSelected(R.id.ll_type_in);
                dismiss();
                break;
        }
    }

    public void setAccountType(int state){
        // 0 marks the "in" row; any other value marks the "out" row.
        if (state == 0){
            inIcon.setVisibility(View.VISIBLE);
            outIcon.setVisibility(View.GONE);
        }else {
            inIcon.setVisibility(View.GONE);
            outIcon.setVisibility(View.VISIBLE);
        }
    }

    public interface AccountTypeListener {
        void onAccountTypeSelected(int accountType);
    }
}
