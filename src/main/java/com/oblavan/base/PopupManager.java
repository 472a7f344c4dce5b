/*
 * Builds AlertDialogs on the given activity, shows them and returns them so callers can dismiss
 * them. Missing button and title texts come from Settings strings, and the warning helpers all go
 * through confirm. One wait dialog is tracked in waitDialog, which showWait replaces or removes.
 */
package com.oblavan.base;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.text.InputFilter;
import android.widget.EditText;
import android.widget.ProgressBar;

/**
 * The app's standard dialogs: choice lists, text entry, confirmations, messages and the wait
 * popup. A null button text means the default OK or Cancel.
 */
public class PopupManager {

	private static final PopupManager INSTANCE = new PopupManager();

	public static PopupManager getInstance() {
		return INSTANCE;
	}

	public interface OnTextEntryClickListener {
		void onClick(DialogInterface dialog, int which, String text);
	}

	/**
	 * Holds the single wait popup, or null when none is shown.
	 */
	protected Dialog waitDialog = null;

	/**
	 * The listener gets the index of the tapped item. With cancelable false, back and outside taps
	 * do not close the list.
	 */
	public Dialog listChoice(Activity activity, String title, CharSequence[] items, DialogInterface.OnClickListener listener, boolean cancelable) {
		return new AlertDialog.Builder(activity)
				.setTitle(title)
				.setItems(items, listener)
				.setCancelable(cancelable)
				.show();
	}

	/**
	 * The hint shows the suggested text; maxLength below 1 leaves the length free.
	 */
	public Dialog textEntry(Activity activity, String title, String text, String suggested, String ok, String cancel,
			final OnTextEntryClickListener listener, DialogInterface.OnClickListener cancelListener, int maxLength) {
		// The field is built before the dialog so the OK callback can read its text when it runs.
		final EditText field = new EditText(activity);
		field.setSingleLine(true);
		// For example, maxLength 20 stops input at 20 characters, while 0 or a negative value adds
		// no filter.
		if (maxLength > 0)
			field.setFilters(new InputFilter[] { new InputFilter.LengthFilter(maxLength) });
		if (text != null)
			field.setText(text);
		if (suggested != null)
			field.setHint(suggested);
		return new AlertDialog.Builder(activity)
				.setTitle(title)
				.setView(field)
				.setPositiveButton(ok != null ? ok : Settings.getString("jdp_OK"), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The text is read at click time and passed untrimmed. Cancel goes to
						// cancelListener without the text.
						listener.onClick(dialog, which, field.getText().toString());
					}
				})
				.setNegativeButton(cancel != null ? cancel : Settings.getString("jdp_Cancel"), cancelListener)
				.show();
	}

	/**
	 * The arguments run message, title, cancel, ok. Only the positive button reaches the listener,
	 * and cancel just dismisses.
	 */
	public Dialog confirm(Activity activity, String message, String title, String cancel, String ok, DialogInterface.OnClickListener listener) {
		return new AlertDialog.Builder(activity)
				.setTitle(title)
				.setMessage(message)
				.setPositiveButton(ok != null ? ok : Settings.getString("jdp_OK"), listener)
				.setNegativeButton(cancel != null ? cancel : Settings.getString("jdp_Cancel"), null)
				.show();
	}

	public Dialog info(Activity activity, String title, String message, String ok) {
		return info(activity, title, message, ok, null);
	}

	public Dialog info(Activity activity, String title, String message, String ok, DialogInterface.OnClickListener listener) {
		return new AlertDialog.Builder(activity)
				.setTitle(title)
				.setMessage(message)
				.setPositiveButton(ok != null ? ok : Settings.getString("jdp_OK"), listener)
				.show();
	}

	/**
	 * A null title becomes the jdp_Warning string. The message and confirm button are fixed per
	 * helper.
	 */
	public Dialog showRestartWarning(Activity activity, String title, DialogInterface.OnClickListener listener) {
		return confirm(activity, Settings.getString("jdp_RestartWarningMessage"), warningTitle(title), null, Settings.getString("jdp_Restart"), listener);
	}

	public Dialog showUpdateWarning(Activity activity, String title, DialogInterface.OnClickListener listener) {
		return confirm(activity, Settings.getString("jdp_UpdateWarningMessage"), warningTitle(title), null, Settings.getString("jdp_Update"), listener);
	}

	public Dialog showDeleteWaning(Activity activity, String title, DialogInterface.OnClickListener listener) {
		return confirm(activity, Settings.getString("jdp_DeleteWarningMessage"), warningTitle(title), null, Settings.getString("jdp_Delete"), listener);
	}

	private String warningTitle(String title) {
		return title != null ? title : Settings.getString("jdp_Warning");
	}

	/**
	 * Shows or hides a non cancelable wait popup over the top activity.
	 */
	public void showWait(boolean show) {
		// Any shown popup is dismissed first, so two showWait(true) calls leave one popup and
		// showWait(false) clears it.
		if (waitDialog != null) {
			waitDialog.dismiss();
			waitDialog = null;
		}
		if (show) {
			// The popup attaches to whichever activity is on top at call time.
			Activity activity = Settings.getInstance().topActivity();
			waitDialog = new AlertDialog.Builder(activity)
					.setMessage(Settings.getString("jdp_PleaseWait"))
					.setView(new ProgressBar(activity))
					.setCancelable(false)
					.show();
		}
	}
}
