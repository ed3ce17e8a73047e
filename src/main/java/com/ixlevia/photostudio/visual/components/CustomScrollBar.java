package com.ixlevia.photostudio.visual.components;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

/**
 * A slider: a SeekBar between a step down and a step up button, with its value as a percent
 * (progress + 50). The progress runs from -50 to 50, or from 0 to max for a bar made by
 * BottomBar.addScrollBar. Only moves by the user are told to the listeners.
 */
public class CustomScrollBar extends LinearLayout implements SeekBar.OnSeekBarChangeListener, View.OnClickListener {

	int min = -50;
	int max = 50;
	private int progress;
	private int operation;
	private boolean showValue = true;
	private boolean showButtons = true;
	private SeekBar seekBar;
	private TextView valueView;
	private OnScrollBarListener onScrollBarListener;
	private ScrollBarListener scrollBarListener;

	public CustomScrollBar(Context context) {
		super(context);
		setGravity(Gravity.CENTER_VERTICAL);
	}

	public final void setOnScrollBarListener(OnScrollBarListener listener) {
		onScrollBarListener = listener;
	}

	public final void setScrollBarListener(ScrollBarListener listener) {
		scrollBarListener = listener;
	}

	/** The editing operation (OperationFactory type) the bar belongs to. */
	public final void setOperation(int operation) {
		this.operation = operation;
	}

	/** The bar shows no title, so there is none to hide. */
	public final void hideTitle() {
	}

	/** Leaves the percent out of the bar made next by createScrollBar. */
	public final void hideValue() {
		showValue = false;
	}

	/** Leaves the step buttons out of the bar made next by createScrollBar. */
	public final void removeButtons() {
		showButtons = false;
	}

	/** Builds the bar's views. */
	public final void createScrollBar() {
		removeAllViews();
		if (showButtons) {
			addView(stepButton("\u2212", -1));
		}
		seekBar = new SeekBar(getContext());
		seekBar.setMax(max - min);
		seekBar.setProgress(progress - min);
		seekBar.setOnSeekBarChangeListener(this);
		addView(seekBar, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
		if (showButtons) {
			addView(stepButton("+", 1));
		}
		valueView = null;
		if (showValue) {
			valueView = new TextView(getContext());
			valueView.setMinEms(3);
			addView(valueView);
		}
		showProgress();
	}

	private Button stepButton(String text, int step) {
		Button button = new Button(getContext(), null, android.R.attr.borderlessButtonStyle);
		button.setText(text);
		button.setMinWidth(0);
		button.setMinimumWidth(0);
		button.setTag(step);
		button.setOnClickListener(this);
		return button;
	}

	/** Sets the progress, kept within the bar's range, without telling the listeners. */
	public final void setProgress(int value) {
		progress = Math.max(min, Math.min(max, value));
		if (seekBar != null) {
			seekBar.setProgress(progress - min);
		}
		showProgress();
	}

	public final int getProgress() {
		return progress;
	}

	private void showProgress() {
		if (valueView != null) {
			valueView.setText((progress + 50) + "%");
		}
	}

	/** A step button: one step down or up, told as a move and a release. */
	@Override
	public void onClick(View button) {
		setProgress(progress + (Integer) button.getTag());
		onProgressChanged(seekBar, progress - min, true);
		onStopTrackingTouch(seekBar);
	}

	@Override
	public void onProgressChanged(SeekBar bar, int value, boolean fromUser) {
		if (!fromUser) {
			return;
		}
		progress = value + min;
		showProgress();
		if (onScrollBarListener != null) {
			onScrollBarListener.onScrollBarChanged(this);
		}
		if (scrollBarListener != null && scrollBarListener != onScrollBarListener) {
			scrollBarListener.onScrollBarChanged(this);
		}
	}

	@Override
	public void onStartTrackingTouch(SeekBar bar) {
		if (onScrollBarListener != null) {
			onScrollBarListener.onScrollBarPressed(this);
		}
	}

	@Override
	public void onStopTrackingTouch(SeekBar bar) {
		if (scrollBarListener != null) {
			scrollBarListener.onScrollBarReleased(this);
		}
	}
}
