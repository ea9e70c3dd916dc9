/*
 * Builds a row of single-character EditTexts for entering a code, with blank spacer views between
 * them; the count, sizes, colour and input type come from attributes. The shared text watcher
 * moves focus forward when a box receives a character, and the key listener moves back and clears
 * the previous box when delete is pressed on an empty box. focusIndex is the shared state that
 * tracks the current box. The container intercepts all touches and shows the soft keyboard for
 * that box. The box background comes from the skin manager, falls back to a bundled drawable, and
 * is swapped on skin change.
 */
package com.lormevio.accounting.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.lormevio.accounting.R;
import com.skin.core.SkinManager;
import com.skin.core.SkinResources;
import com.skin.core.callback.SkinChangeListener;

import java.util.ArrayList;
import java.util.List;

public class CodeView extends LinearLayout implements TextWatcher,
		View.OnKeyListener, View.OnTouchListener, SkinChangeListener {
	private Context context;

	private int codeLength;
	private int dividerWidth;
	private int itemSize;
	private int codeTextColor;
	private int defaultTextColor = 0xff000000;
	private float textSize;
	private int inputType = InputType.TYPE_CLASS_NUMBER;
	private List<EditText> editTexts = new ArrayList<EditText>();
	private LayoutParams itemLayoutParams, dividerLayoutParams;
	private int focusIndex = 0;
	private Drawable boxDrawable;
	public CodeView(Context context) {
		this(context, null);
	}

	public CodeView(Context context, AttributeSet set) {
		super(context, set);
		this.context = context;
		TypedArray ta = context.obtainStyledAttributes(set, R.styleable.CodeView);
		// Defaults are 4 boxes, a 20 px divider, 50 px square boxes, text size 20, black text and
		// numeric input.
		codeLength = ta.getInteger(0, 4);
		dividerWidth = ta.getDimensionPixelSize(1, 20);
		itemSize = ta.getDimensionPixelSize(2, 50);
		textSize = ta.getInteger(3, 20);
		codeTextColor = ta.getColor(4, defaultTextColor);
		inputType = ta.getInteger(5, InputType.TYPE_CLASS_NUMBER);
		ta.recycle();

		// All boxes share one LayoutParams instance, and all dividers share another.
		itemLayoutParams = new LayoutParams(itemSize, itemSize);
		dividerLayoutParams = new LayoutParams(dividerWidth, itemSize);

		// The skin's drawable is preferred; the bundled resource is used only when the skin
		// returns null.
		boxDrawable = SkinManager.getInstance().getSkinResources().getDrawable("skin_shape_code_edit");
		boxDrawable = boxDrawable == null ? ContextCompat.getDrawable(context, R.drawable.skin_shape_code_edit) : boxDrawable;
		addEditTexts();
		this.setOnTouchListener(this);
	}
	/**
	 * Repaints existing boxes immediately.
	 */
	public void setCodeTextColor(int codeTextColor) {
		this.codeTextColor = codeTextColor;
		refreshColors();
	}

	private void addEditTexts() {
		for (int i = 0; i < codeLength; i++) {
			EditText editText = new EditText(context);
			editText.setCursorVisible(false);
			editText.setOnKeyListener(this);
			editText.setTextSize(textSize);
			editText.setTextColor(codeTextColor);
			editText.setInputType(inputType);
			editText.setTextColor(defaultTextColor);
			editText.setPadding(0, 0, 0, 0);
			// Each box accepts at most one character.
			editText.setFilters(new InputFilter[] { new InputFilter.LengthFilter(
					1) });
			editText.addTextChangedListener(this);
			editText.setLayoutParams(itemLayoutParams);
			editText.setGravity(Gravity.CENTER);
			editText.setBackgroundDrawable(boxDrawable);
			addView(editText);
			editTexts.add(editText);

			// Dividers go only between boxes, so n boxes get n − 1 dividers.
			if (i != codeLength - 1) {// 添加分割线
				View dividerView = new View(context);
				dividerView.setLayoutParams(dividerLayoutParams);
				addView(dividerView);
			}
		}

	}

	private void refreshColors() {
		if(editTexts.size() > 0){
			for(EditText editText:editTexts){
				editText.setBackgroundDrawable(boxDrawable);
				editText.setTextColor(codeTextColor);
			}
		}
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		// One watcher serves every box, so any single-character insertion at offset 0 advances
		// focusIndex, which stops at the last box. With 4 boxes, typing in box 3 leaves focus
		// there.
		if (start == 0 && count >= 1 && focusIndex != editTexts.size() - 1) {
			focusIndex++;
			editTexts.get(focusIndex).requestFocus();
		}
	}

	@Override
	public void afterTextChanged(Editable s) {

	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// Child boxes never receive touches directly; onTouch shows the keyboard for the box at
		// focusIndex, not for the tapped box.
		return true;
	}

	@Override
	public boolean onKey(View v, int keyCode, KeyEvent event) {
		EditText currentEdit = (EditText) v;
		// On ACTION_DOWN of delete in an empty box, focus moves back one box and that box is
		// cleared. Returning false lets the EditText still handle the key.
		if (keyCode == KeyEvent.KEYCODE_DEL
				&& currentEdit.getText().length() == 0) {
			int action = event.getAction();
			if (focusIndex != 0 && action == KeyEvent.ACTION_DOWN) {
				focusIndex--;
				editTexts.get(focusIndex).requestFocus();
				editTexts.get(focusIndex).setText("");
			}
		}
		return false;
	}

	/**
	 * 清空验证码
	 */
	public void clearCode() {
		// Empties every box and resets focus to the first one.
		if (editTexts != null && editTexts.size() > 0) {
			for (EditText editText : editTexts) {
				editText.setText("");
			}
			editTexts.get(0).requestFocus();
			focusIndex = 0;
		}
		InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.showSoftInput(editTexts.get(0), InputMethodManager.SHOW_IMPLICIT);
	}

	/**
	 * 换了新验证码后：清空输入，重新上色
	 */
	public void refresh() {
		clearCode();
		refreshColors();
	}

	/**
	 * 获取验证码
	 */
	public String getVerificationCode() {
		// Joins the boxes with two spaces between them: 1, 2, 3, 4 gives "1  2  3  4", and an
		// empty box contributes an empty string.
		StringBuffer code = new StringBuffer();
		for (int i = 0; i < editTexts.size(); i++) {
			if (i < editTexts.size() - 1) {
				code.append(editTexts.get(i).getText().toString() + "  ");
			} else {
				code.append(editTexts.get(i).getText().toString());
			}
		}
		return code.toString();
	}
	@Override
	public boolean onTouch(View v, MotionEvent event){
		InputMethodManager imm = (InputMethodManager) context.getSystemService(
				Context.INPUT_METHOD_SERVICE);
		imm.showSoftInput(editTexts.get(focusIndex), InputMethodManager.SHOW_IMPLICIT);
		return false;
	}

	@Override
	public void onSkinChanged(SkinResources skinResources) {
		// Updates only when the new skin supplies the drawable; otherwise the current background
		// is kept.
		final Drawable drawable = skinResources.getDrawable("skin_shape_code_edit");
		if(drawable != null){
			boxDrawable = drawable;
			refreshColors();
			invalidate();
		}
	}
}
