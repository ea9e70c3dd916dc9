/*
 * Shows a reminder of how much budget is left, or by how much it is overspent, with the amount
 * drawn in the skin text color. showBudget takes the remainder as budget money minus spent money
 * and picks week, month or year wording from the budget type. A bill type of "all" builds the text
 * at once. Otherwise the comma-separated type ids are loaded for the current user and books
 * through DaoManager2, and the text is set later in the subscriber.
 */
package com.lormevio.accounting.dialog;

import android.app.Dialog;
import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.TextView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.data.BudgetOutData;
import com.lormevio.accounting.db.User;
import com.lormevio.accounting.db.UserBillType;
import com.lormevio.accounting.jz.JZApp;
import com.lormevio.accounting.service.DaoManager2;

import java.text.DecimalFormat;
import java.util.List;

public class BudgetRemindDialog extends Dialog {

    /**
     * Kept for the bill type lookup, which receives this context.
     */
    private Context context;

    /**
     * Written by either branch of showBudget; in the category branch it is set only once the
     * lookup emits its list.
     */
    private SpannableString message;

    public BudgetRemindDialog(Context context) {
        super(context, R.style.dialog);
        this.context = context;
        setContentView(R.layout.view_budget_remind_dialog);
        setCanceledOnTouchOutside(true);
        findViewById(R.id.remind_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    public void showBudget(BudgetOutData data){
        final TextView remindText = (TextView) findViewById(R.id.remind_text);
        final int color = ContextCompat.getColor(getContext(), R.color.skin_color_text_blue);
        DecimalFormat format = new DecimalFormat("0.00");

        // Type 0 is week, 1 is month, and any other value uses the year wording.
        final int type = data.budget.getType();
        // The sign picks the wording and the absolute value is shown. For example, a budget of 500
        // with 620 spent gives -120, the overspent text and "120.00".
        final double remind = data.budget.getBudgetMoney() - data.spent;
        final String moneyStr = format.format(Math.abs(remind));
        if (data.budget.getBillType().equals("all")){
            if (remind >= 0){
                if (type == 0){
                    message = new SpannableString(String.format("亲爱的小主,本%s您只剩下%s元的预算了。\n\n养鱼要蓄水,省点儿花吧!",
                            "周", moneyStr));
                } else if (type == 1){
                    message = new SpannableString(String.format("亲爱的小主,本%s您只剩下%s元的预算了。\n\n养鱼要蓄水,省点儿花吧!",
                            "月", moneyStr));
                } else {
                    message = new SpannableString(String.format("亲爱的小主,本%s您只剩下%s元的预算了。\n\n养鱼要蓄水,省点儿花吧!",
                            "年", moneyStr));
                }
            } else {
                if (type == 0){
                    message = new SpannableString(String.format("亲爱的小主,本%s您已超支%s元了。\n\n养鱼要蓄水,省点儿花吧!",
                            "周", moneyStr));
                } else if (type == 1){
                    message = new SpannableString(String.format("亲爱的小主,本%s您已超支%s元了。\n\n养鱼要蓄水,省点儿花吧!",
                            "月", moneyStr));
                } else {
                    message = new SpannableString(String.format("亲爱的小主,本%s您已超支%s元了。\n\n养鱼要蓄水,省点儿花吧!",
                            "年", moneyStr));
                }
            }
            // The amount begins at index 12 in both overall templates: six characters of greeting,
            // 本, the one-character period, then four more characters. The span also takes the 元
            // after the amount, so "120.00" colors indices 12 to 18 (the end bound 19 is
            // exclusive).
            message.setSpan(new ForegroundColorSpan(color), 12, 12 + moneyStr.length() + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            remindText.setText(message);
        } else {
            // Each element is a bill type key, passed as it is to loadBillTypesByKeys.
            String[] typeIds = data.budget.getBillType().split(",");

            User currentUser = JZApp.loadCurrentUser();
            DaoManager2.getInstance().getUserBillTypeService()
                    .loadBillTypesByKeys(context,currentUser.getUserId(),currentUser.getBooksType().getBooksId(),typeIds)
                    .compose(JZApp.<List<UserBillType>>getSingleTransformer()).subscribe(new io.reactivex.functions.Consumer() {
                @Override
                public void accept(Object o) throws Exception {
                    List<UserBillType> userBillTypes = (List<UserBillType>) o;
                    String typeName = "";
                    // More than one type shows the first two names followed by "等". An empty
                    // list leaves the name blank.
                    if (userBillTypes.size() > 1) {
                        typeName = userBillTypes.get(0).getName() + ","+userBillTypes.get(1).getName()+"等";
                    } else if (userBillTypes.size() == 1) {
                        typeName = userBillTypes.get(0).getName();
                    }

                    if (remind >= 0){
                        if (type == 0){
                            message = new SpannableString(String.format("亲爱的小主,您的%s分类预算--%s只剩下%s元了。\n\n养鱼要蓄水,省点儿花吧!",
                                    "周", typeName, moneyStr));
                        } else if (type == 1){
                            message = new SpannableString(String.format("亲爱的小主,您的%s分类预算--%s只剩下%s元了。\n\n养鱼要蓄水,省点儿花吧!",
                                    "月", typeName, moneyStr));
                        } else {
                            message = new SpannableString(String.format("亲爱的小主,您的%s分类预算--%s只剩下%s元了。\n\n养鱼要蓄水,省点儿花吧!",
                                    "年", typeName, moneyStr));
                        }
                    } else {
                        if (type == 0){
                            message = new SpannableString(String.format("亲爱的小主,您的%s分类预算--%s已超支%s元了。\n\n养鱼要蓄水,省点儿花吧!",
                                    "周", typeName, moneyStr));
                        } else if (type == 1){
                            message = new SpannableString(String.format("亲爱的小主,您的%s分类预算--%s已超支%s元了。\n\n养鱼要蓄水,省点儿花吧!",
                                    "月", typeName, moneyStr));
                        } else {
                            message = new SpannableString(String.format("亲爱的小主,您的%s分类预算--%s已超支%s元了。\n\n养鱼要蓄水,省点儿花吧!",
                                    "年", typeName, moneyStr));
                        }
                    }
                    // Here the amount follows the type name: 15 fixed characters come before the
                    // name and three after it, so the amount starts at typeName.length() + 18.
                    // With a two-character name and "35.00", the span covers indices 20 to 25, the
                    // amount plus 元.
                    message.setSpan(new ForegroundColorSpan(color), typeName.length() + 18, typeName.length() + 18 + moneyStr.length() + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    remindText.setText(message);

                }
            });
        }
    }

}
