/*
 * Hosts SettingsFragment under the tag "TAG". When Back is pressed after a change that the
 * fragment reports as needing a restart, it shows a non-cancelable notice whose only button closes
 * the activity.
 */
package com.syrevan.ucp_universal;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentTransaction;

import com.syrevan.ucp.R;

import java.util.Objects;

public class PreferencesActivity extends BaseActivity {

	private PreferencesActivity activity;
	private AppSettings settings;

	@Override
	public void onBackPressed() {
		SettingsFragment settingsFragment;
		// The tag must match the one given to the transaction in onCreate. The fragment may be
		// null before that transaction has run.
		settingsFragment = (SettingsFragment) getSupportFragmentManager().findFragmentByTag(("TAG"));

		if ((settingsFragment != null) && settingsFragment.needsRestart()) {
			showDialog(0);
		}
		else {
			super.onBackPressed();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		settings = new AppSettings (this);
		setContentView(R.layout.preferences_activity);
		activity = this;

		applyTheme(settings.getBackgroundColor());

		// requireNonNull throws if the theme supplies no action bar.
		Objects.requireNonNull(getSupportActionBar()).setTitle(R.string.pref_preferences);

		// Display the fragment as the main content.
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		// replace swaps out any fragment already in the container, including one restored after
		// recreation, and the tag lets onBackPressed find the new one.
		transaction.replace(R.id.preferences_container, new SettingsFragment(), "TAG");
		transaction.commit();
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case 0:
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(getResources().getString(R.string.pref_dialog_title));
			builder.setMessage(getResources().getString(R.string.pref_dialog_message));
			// Because the dialog cannot be cancelled, OK is the only way out, and it finishes the
			// activity directly instead of calling super.onBackPressed.
			builder.setCancelable(false);
			builder.setPositiveButton(getResources().getString(R.string.pref_dialog_ok), new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					activity.finish();
				}

			});
			dialog = builder.create();
			break;
		}
		return dialog;
	}

}
