/*
 * Reaches the private static sActivityDelegates collection by reflection and empties it before
 * setting the default night mode back to following the system. If the field is absent,
 * getDeclaredField throws, which fails the calling test's setup or teardown.
 */
package com.syrevan.ucp_universal;

import androidx.appcompat.app.AppCompatDelegate;

import java.lang.reflect.Field;
import java.util.Collection;

/**
 * AppCompat keeps the default night mode and every activity it has seen in statics that outlive
 * a Robolectric test: a change of night mode would recreate the activities of earlier tests,
 * whose loopers are gone. Tests that change the night mode forget them first and reset the mode
 * after.
 */
final class NightMode {

	static void reset() throws Exception {
		Field delegates = AppCompatDelegate.class.getDeclaredField("sActivityDelegates");
		delegates.setAccessible(true);
		((Collection<?>) delegates.get(null)).clear();
		AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
	}
}
