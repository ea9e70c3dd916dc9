/*
 * An EditText that shows a clear icon as its right compound drawable while it is enabled, focused
 * and not empty; a tap that both starts and ends over the right padding area empties the text.
 * init reads the icon size and drawable from styled attributes. Only when an icon exists does it
 * hook the text and focus listeners that toggle the icon's visibility.
 */
package com.lormevio.accounting.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v7.content.res.AppCompatResources;
import android.support.v7.widget.AppCompatEditText;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.lormevio.accounting.R;

public class ClearEditText extends AppCompatEditText implements TextWatcher,
		View.OnFocusChangeListener {
	private boolean pressedOnClear = false;
	private Drawable clearIcon;
	private boolean focused;

	public ClearEditText(Context context) {
		super(context);
		init(context, null);
	}

	public ClearEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs);
	}

	public ClearEditText(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context, attrs);
	}

	private void init(Context context, AttributeSet attrs) {
		TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.ClearEditText);
		// Attribute 0 is the icon size and attribute 1 is the drawable; below Lollipop the
		// drawable is loaded by resource id through AppCompatResources.
		float iconSize = ta.getDimension(0, 0);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			clearIcon = ta.getDrawable(1);
		} else {
			int resid = ta.getResourceId(1, -1);
			if (resid != -1) {
				clearIcon = AppCompatResources.getDrawable(context, resid);
			}
		}
		setCompoundDrawablesWithIntrinsicBounds(null, null, clearIcon, null);
		ta.recycle();

		if (clearIcon != null) {
			// A size of 0 means unset, so the intrinsic height is used for both sides of the
			// square bounds.
			if (iconSize == 0) {
				iconSize = clearIcon.getIntrinsicHeight();
			}
			clearIcon.setBounds(0, 0, (int) iconSize, (int) iconSize);
			setRightDrawableVisible(false);
			addTextChangedListener(this);
			setOnFocusChangeListener(this);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			if (getCompoundDrawables()[2] != null) {
				// getTotalPaddingRight includes the right drawable, so this is true for presses on
				// the icon's strip. It is checked only while the icon is shown (index 2 is the
				// right drawable).
				pressedOnClear = event.getX() >= (getWidth() - getTotalPaddingRight());
			}
		}
		if (event.getAction() == MotionEvent.ACTION_UP) {
			if (pressedOnClear && getCompoundDrawables()[2] != null) {
				// The text is cleared only if both the down and the up events land in the strip,
				// so a drag that ends there does nothing. The event still goes to super.
				boolean isInnerWidth = event.getX() >= (getWidth() - getTotalPaddingRight());
				if (isInnerWidth) {
					setText("");
				}
			}
		}
		return super.onTouchEvent(event);
	}

	private void setRightDrawableVisible(boolean visible) {
		// A disabled field never shows the icon.
		Drawable rightDrawable = visible && this.isEnabled() ? clearIcon : null;
		setCompoundDrawables(getCompoundDrawables()[0],
				getCompoundDrawables()[1], rightDrawable,
				getCompoundDrawables()[3]);
	}

	@Override
	public void onFocusChange(View view, boolean hasFocus) {
		focused = hasFocus;
		if (hasFocus) {
			setRightDrawableVisible(getText().length() > 0);
		} else {
			setRightDrawableVisible(false);
		}
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
	                              int after) {

	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		// Text set while the field is unfocused does not show the icon.
		if (focused) {
			setRightDrawableVisible(s.length() > 0);
		}
	}

	@Override
	public void afterTextChanged(Editable s) {

	}
}
