/*
 * Asks the user to copy a random four-digit code into a CodeView before the confirm button's
 * action runs. The code is shown at construction and replaced after each wrong entry.
 * createVerifyListener wraps any confirm callback so it runs only on a match, while the cancel
 * button runs its listener with no check. The setters return the dialog, so calls can be chained.
 */
package com.lormevio.accounting.dialog;

import android.app.Dialog;
import android.content.Context;
import android.support.annotation.StringRes;
import android.support.annotation.NonNull;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.lormevio.accounting.R;
import com.lormevio.accounting.ui.CodeView;

import java.util.Random;

public class CodeVerifyDialog extends Dialog {

    private CodeView codeView;
    private TextView codeText;
    private TextView deleteButton;
    private TextView cancelButton;

    public CodeVerifyDialog(@NonNull Context context) {
        this(context, R.style.dialog2);
    }

    public CodeVerifyDialog(@NonNull Context context, int themeResId) {
        super(context, themeResId);
        setContentView(R.layout.view_code_layout);

        deleteButton = (TextView) findViewById(R.id.btn_del);
        cancelButton = (TextView) findViewById(R.id.btn_cancel);
        codeText = (TextView) findViewById(R.id.tv_code);
        codeView = (CodeView) findViewById(R.id.cv_code);
        String code = generateCode();
        codeText.setText(code);

        View.OnClickListener cancel = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        };

        // By default the confirm button only closes the dialog, and only after the code matches.
        deleteButton.setOnClickListener(createVerifyListener(cancel));
        cancelButton.setOnClickListener(cancel);
    }

    private View.OnClickListener createVerifyListener(final View.OnClickListener wrap){
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String sc = codeView.getVerificationCode();
                // The comparison is exact against the shown text, including the two spaces between
                // digits.
                if (sc.equals(codeText.getText().toString())){
                    if (wrap != null)
                        wrap.onClick(v);
                    dismiss();
                } else {
                    // On a mismatch the dialog stays open, a new code is shown and the CodeView is
                    // refreshed, so each retry is checked against a fresh code.
                    Toast.makeText(getContext().getApplicationContext(),"验证码错误, 请重新输入",Toast.LENGTH_SHORT).show();
                    codeText.setText(generateCode());
                    codeView.refresh();
                }
            }
        };
    }

    public CodeVerifyDialog setMessageRes(@StringRes int id){
        TextView message = (TextView) findViewById(R.id.dialog_message);
        message.setText(id);
        return this;
    }

    public CodeVerifyDialog setMessage(CharSequence msg){
        TextView message = (TextView) findViewById(R.id.dialog_message);
        message.setText(msg);
        return this;
    }

    public CodeVerifyDialog setDeleteButton(CharSequence text, View.OnClickListener listener){
        deleteButton.setText(text == null ? "删除" : text);
        deleteButton.setOnClickListener(createVerifyListener(listener));
        return this;
    }

    /**
     * The listener is set directly, with no code check and no automatic dismiss, so it must close
     * the dialog itself if that is wanted.
     */
    public CodeVerifyDialog setCancelButton(CharSequence text, View.OnClickListener listener){
        cancelButton.setText(text);
        cancelButton.setOnClickListener(listener);
        return this;
    }

    private @NonNull
    String generateCode(){
        StringBuilder sb = new StringBuilder();
        Random random = new Random();
        // Builds four random digits from 0 to 9, with two spaces after each of the first three,
        // for example "4  0  7  2", ten characters in all.
        for (int i = 0; i < 4; i++){
            if (i < 3){
                sb.append(random.nextInt(10)).append("  ");
            } else {
                sb.append(random.nextInt(10));
            }
        }
        return sb.toString();
    }

}
