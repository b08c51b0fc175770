/*
 * Runs the app for one look. It seeds preferences from -Dprefs and launches the chosen or the
 * launcher activity, following it if it finishes and starts another. It can click a menu item,
 * then prints the title and visible texts and saves a screenshot. The launch helper resolves the
 * intent's class by name, and printTexts walks the view tree.
 */
package com.syrevan.ucp_universal;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start command (see README): starts the app as its host does, by launching the manifest's
 * launcher activity under Robolectric with the app's real classes, prints what the screen shows
 * and saves a PNG screenshot of the window under target/. Its name matches no test pattern, so
 * the plain test run leaves it out.
 *   -Dactivity=ConvertActivity        another activity of the manifest
 *   -Dprefs=key=value[,key=value...]  preferences set before the start (true/false as booleans)
 *   -Dmenu=currency_update_con        an options-menu item (its id name) chosen after the start
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(app).edit();
		// Example: -Dprefs=a=1,b=true stores the string "1" under a and the boolean true under b;
		// with no property set, the single empty piece is skipped.
		for (String pair : System.getProperty("prefs", "").split(",")) {
			int eq = pair.indexOf('=');
			// eq <= 0 skips pieces without "=" and pieces with an empty key.
			if (eq <= 0)
				continue;
			String key = pair.substring(0, eq), value = pair.substring(eq + 1);
			// The match is case-sensitive, so "TRUE" is stored as a string.
			if (value.equals("true") || value.equals("false"))
				editor.putBoolean(key, Boolean.parseBoolean(value));
			else
				editor.putString(key, value);
		}
		// commit writes synchronously, so the values are in place before the activity reads them.
		editor.commit();

		String name = System.getProperty("activity", "");
		// A bare class name is completed with the app's package.
		Intent intent = name.isEmpty()
				? app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())
				: new Intent().setClassName(app, "com.syrevan.ucp_universal." + name);
		Activity activity = launch(intent);
		// An activity that hands over at once (the category list with the separate screen off)
		// is followed to the one it starts.
		Intent next = shadowOf(activity).getNextStartedActivity();
		if (activity.isFinishing() && next != null)
			activity = launch(next);
		// Then the options-menu item named by -Dmenu, waiting a few seconds for background work.
		String menu = System.getProperty("menu", "");
		if (!menu.isEmpty()) {
			shadowOf(activity).clickMenuItem(activity.getResources().getIdentifier(menu, "id", app.getPackageName()));
			// 50 rounds of 100 ms give work on other threads about five seconds, and each round
			// runs whatever has been posted to the main thread in the meantime.
			for (int i = 0; i < 50; i++) {
				Thread.sleep(100);
				shadowOf(Looper.getMainLooper()).idle();
			}
			System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
		}

		System.out.println("Screen: " + activity.getClass().getSimpleName());
		System.out.println("Title: " + activity.getTitle());
		View window = activity.getWindow().getDecorView();
		printTexts(window);

		// The bitmap takes the decor view's laid-out size, which the setup call in launch provides
		// by making the activity visible.
		Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
		window.draw(new Canvas(bitmap));
		// The target directory has to exist, or FileOutputStream throws FileNotFoundException.
		File png = new File("target", activity.getClass().getSimpleName() + ".png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screenshot: " + png.getAbsolutePath());
	}

	private static Activity launch(Intent intent) throws ClassNotFoundException {
		// An unknown -Dactivity name fails here with ClassNotFoundException, and asSubclass
		// rejects a class that is not an Activity.
		Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		// setup takes the activity through create, start and resume and makes it visible; the idle
		// then runs what those steps posted.
		Activity activity = Robolectric.buildActivity(type, intent).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return activity;
	}

	private static void printTexts(View view) {
		// A hidden view's children are skipped along with it.
		if (view.getVisibility() != View.VISIBLE)
			return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			System.out.println("  " + ((TextView) view).getText());
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				printTexts(((ViewGroup) view).getChildAt(i));
	}
}
