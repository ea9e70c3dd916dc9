/*
 * Holds a number as text with exactly two decimals. It clears and rebuilds its per-character cell
 * list whenever the number, text color, text size or line spacing changes.
 */
package com.lormevio.accounting.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.support.v4.widget.ScrollerCompat;
import android.util.AttributeSet;
import android.widget.TextView;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

public class RunningNumTextView extends TextView
{

	private static final int MAX_COUNT = 1000;
	
	private List<DigitCell> cells = new ArrayList<DigitCell>();
	
	private String numberText;
	
	public RunningNumTextView(Context context)
	{
		super(context);
	}
	
	public RunningNumTextView(Context context,	AttributeSet attrs)
	{
		super(context, attrs);
	}
	
	public RunningNumTextView(Context context, AttributeSet attrs, int defStyle) 
	{
		super(context, attrs, defStyle);
		// Only this constructor sets an initial number, so the other two leave numberText null
		// until setNumber is called, and rebuildCells returns early until then.
		setNumber(0);
	}
	
	@Override
	public void setTextColor(int color)
	{
		super.setTextColor(color);
		rebuildCells();
	}
	
	@Override
	public void setTextSize(float size)
	{
		super.setTextSize(size);
		rebuildCells();
	}
	
	
	@Override
	public void setLineSpacing(float add, float mult)
	{
		super.setLineSpacing(add, mult);
		rebuildCells();
	}
	
	private void rebuildCells()
	{
		cells.clear();

		new DigitCell();
		// Width per character is the text width divided by its length. This runs from the setters,
		// so nothing is built until numberText has been set.
		if (numberText == null) return;
		// Rounds up, so text 52 px wide with 5 characters gives a cell width of 11.
		int w = (int) Math.ceil(getPaint().measureText(numberText) / numberText.length());
		for (char ch : numberText.toCharArray()) 
		{
		}
	}
	
	public void setNumber(double number)
	{
		// The # integer digit is optional, so 3.456 becomes "3.46" and 0 becomes ".00".
		DecimalFormat format = new DecimalFormat("#.00");
		numberText = format.format(number);
		rebuildCells();
	}
	
	@Override
	protected void onDraw(Canvas canvas)
	{
		
	}
	
	private static class DigitCell
	{
		int currentValue;
		ScrollerCompat scroller;
	}
}
