/*
 * Maps a stored theme code to AppCompat's app-wide night mode, so every activity that extends this
 * class shares one theme rule.
 */
package com.syrevan.ucp_universal;

import android.os.Build;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;

public abstract class BaseActivity extends AppCompatActivity {

	// 0: dark theme, 1: light theme, otherwise follow the device
	protected void applyTheme(int backgroundTheme) {
		switch (backgroundTheme) {
			case 0:
				AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
				break;

			case 1:
				AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
				break;

			default:
				// Android 9 (API 28) and older get battery-saver-driven dark mode; newer versions
				// follow the system dark setting.
				AppCompatDelegate.setDefaultNightMode((Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) ?
						AppCompatDelegate.MODE_NIGHT_AUTO_BATTERY :
						AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
		}
	}
}
