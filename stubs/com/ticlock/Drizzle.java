/*
 * STAND-IN for the Drizzle SDK (com.ticlock, not served): start does nothing.
 */
package com.ticlock;

import android.content.Context;

public class Drizzle
{
	public static void start(Context context)
	{
	}
}
