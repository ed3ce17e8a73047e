package com.ixlevia.picframes.visual;

/**
 * Told what the user chose in an AlertDialogRunnable's dialog.
 */
public interface AlertDialogListener {

	/** OK of a dialog without items. */
	void onAcceptButtonClicked();

	/** Cancel, or the dialog closed without a choice. */
	void onCancelButtonClicked();

	/** The item at this position was tapped. */
	void onSelectedItem(int position);
}
