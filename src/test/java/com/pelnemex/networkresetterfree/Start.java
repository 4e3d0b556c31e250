/*
 * Launches the app the way the test helper does and prints the toolbar title, each tab, and every
 * visible text on the screen and in the latest showing dialog to standard output. It then draws
 * each of these views into a PNG file. printTexts walks the view tree depth first, and save needs
 * a view that has already been laid out.
 */
package com.pelnemex.networkresetterfree;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start, not a test (surefire's default run leaves it out): opens MainActivity in Robolectric as a person
 * opens the app, prints what the screen and any showing dialog hold, and saves screenshots under target/.
 * Run: mvn test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start
{
	@Test
	public void start() throws Exception
	{
		TestApp.bindBilling();
		// TestApp.launch grants the phone-state permission and runs posted tasks, so the
		// first-start dialog is already showing at this point.
		MainActivity activity = TestApp.launch().get();

		System.out.println("Toolbar: " + ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle());
		TabLayout tabs = (TabLayout) activity.findViewById(R.id.tabs);
		for (int i = 0; i < tabs.getTabCount(); i++)
			System.out.println("Tab: " + tabs.getTabAt(i).getText());
		View screen = activity.getWindow().getDecorView();
		printTexts(screen);
		save(screen, "start-screen.png");

		Dialog dialog = ShadowDialog.getLatestDialog();
		// The latest dialog may be null, or already closed, for instance on a later start.
		if (dialog != null && dialog.isShowing())
		{
			System.out.println("Dialog:");
			printTexts(dialog.getWindow().getDecorView());
			save(dialog.getWindow().getDecorView(), "start-dialog.png");
		}
	}

	private static void printTexts(View view)
	{
		// An invisible or gone view is skipped together with its whole subtree, so hidden cards
		// print nothing.
		if (view.getVisibility() != View.VISIBLE)
			return;
		// Empty texts are left out.
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			System.out.println("  " + ((TextView) view).getText());
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				printTexts(((ViewGroup) view).getChildAt(i));
	}

	private static void save(View view, String name) throws Exception
	{
		// Bitmap.createBitmap throws for a width or height of 0, so the view must have been laid
		// out first.
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		// The path is relative to the working directory, and that directory must exist, or
		// FileOutputStream throws FileNotFoundException.
		File file = new File("target", name);
		try (FileOutputStream out = new FileOutputStream(file))
		{
			// PNG is lossless, so the quality of 100 is ignored.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screenshot: " + file.getAbsolutePath());
	}
}
