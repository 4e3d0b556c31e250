/*
 * STAND-IN for Google's +1 button (play-services-plus is not served, and the +1 service is gone).
 * A plain button that shows "+1"; initialize takes the page and request code and does nothing else.
 */
package com.google.android.gms.plus;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

public class PlusOneButton extends Button
{
	public PlusOneButton(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		setText("+1");
	}

	public void initialize(String url, int activityRequestCode)
	{
	}
}
