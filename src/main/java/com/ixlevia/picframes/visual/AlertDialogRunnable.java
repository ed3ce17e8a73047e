/*
 * Sets up an AlertDialog.Builder once in the constructor, as an item list or as a message with OK
 * and Cancel. show() then displays it, and the button presses, item taps and cancels it receives
 * all go to the one listener.
 */
package com.ixlevia.picframes.visual;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.beauty.photoeditorpro.R;

/**
 * A dialog that offers a list of items, or, without items, shows the description with OK and
 * Cancel; the listener hears the choice.
 */
public class AlertDialogRunnable implements DialogInterface.OnClickListener, DialogInterface.OnCancelListener {

	private final AlertDialog.Builder builder;
	private final AlertDialogListener listener;

	public AlertDialogRunnable(Context context, String title, String[] items, String description,
			AlertDialogListener listener) {
		this.listener = listener;
		// Registering this class as the cancel listener means back or a touch outside reaches the
		// listener as Cancel too.
		builder = new AlertDialog.Builder(context).setOnCancelListener(this);
		if (title != null && title.length() > 0) {
			builder.setTitle(title);
		}
		// An item list gets no buttons, while a null or empty array falls back to the message with
		// OK and Cancel.
		if (items != null && items.length > 0) {
			builder.setItems(items, this);
		} else {
			builder.setMessage(description).setPositiveButton(R.string.ok, this).setNegativeButton(R.string.cancel, this);
		}
	}

	public final void show() {
		builder.show();
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		// Button constants are negative, and item taps pass their position (0 and up), so the else
		// branch receives list positions only.
		if (which == DialogInterface.BUTTON_POSITIVE) {
			listener.onAcceptButtonClicked();
		} else if (which == DialogInterface.BUTTON_NEGATIVE) {
			listener.onCancelButtonClicked();
		} else {
			listener.onSelectedItem(which);
		}
	}

	@Override
	public final void onCancel(DialogInterface dialog) {
		listener.onCancelButtonClicked();
	}
}
