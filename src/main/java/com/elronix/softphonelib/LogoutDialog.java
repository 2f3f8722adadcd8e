package com.elronix.softphonelib;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;

/**
 * Asks whether to log out, with the question passed in the "title" argument. Yes logs out
 * through the activity handed to initialise; No only closes the dialog.
 */
public class LogoutDialog extends DialogFragment {
	private SoftPhoneActivity activity = null;

	public LogoutDialog() {
	}

	public void initialise(SoftPhoneActivity activity) {
		this.activity = activity;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		String title = getArguments() != null ? getArguments().getString("title") : null;
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(title)
				.setPositiveButton(getResources().getString(R.string.sayYes), (dialog, id) -> {
					// After a re-creation the activity reference is gone; the host is the same
					// SoftPhoneActivity then.
					if (activity == null && getActivity() instanceof SoftPhoneActivity)
						activity = (SoftPhoneActivity) getActivity();
					if (activity != null)
						activity.logout();
				})
				.setNegativeButton(getResources().getString(R.string.sayNo), (dialog, id) -> dialog.cancel());
		return builder.create();
	}
}
