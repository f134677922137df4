/*
 * Button showing traffic-jam state from a JamsOverlay given through setController, which must be
 * called before updateState or a click. updateState chooses a drawable index from the overlay's
 * visibility and error flags and the informer's color, and showState redraws only when the count
 * or the index changed. Index 5 is a level-list drawable that blinks through a JamsButtonBlinker
 * posted on the button's handler. A click toggles the overlay's visibility and, on showing,
 * redraws from the last informer.
 */
package ru.yandex.yandexmapkit.map.jams;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LevelListDrawable;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

import ru.yandex.yandexmapkit.R;

import unnamed.JamInformer;
import unnamed.JamsButtonBlinker;
import unnamed.JamsOverlay;

public class JamsButton extends Button implements View.OnClickListener {

	/**
	 * Level applied to the level-list drawable at index 5; startBlink resets it to 1.
	 */
	public int blinkLevel = 0;
	public Drawable[] drawables;
	public Handler handler;
	public boolean blinking;

	private JamsOverlay jamsInfoSource;

	/**
	 * Starts at -2, as does lastCount; this differs from the -1 count and from the indices 4 to 6
	 * that updateState assigns itself, so the first such update redraws.
	 */
	public int level;
	private int lastCount;
	/** The informer of the last update, kept while jams are hidden. */
	private JamInformer lastInformer;
	private Runnable blinkTask = new JamsButtonBlinker(this);

	public JamsButton(Context context, AttributeSet attrs) {
		super(context, attrs);

		handler = new Handler();
		blinking = false;

		Resources resources = context.getResources();

		// Indices 0 to 3 are reached only through data.color, so a color outside 0 to 6 would
		// index past this array. Index 4 shows hidden jams, 5 no data or a failed download, and 6
		// visible jams without an informer.
		drawables = new Drawable[7];
		drawables[0] = resources.getDrawable(R.drawable.ymk_sgrayvga);
		drawables[1] = resources.getDrawable(R.drawable.ymk_sredvga);
		drawables[2] = resources.getDrawable(R.drawable.ymk_syellowvga);
		drawables[3] = resources.getDrawable(R.drawable.ymk_sgreenvga);
		drawables[4] = resources
				.getDrawable(R.drawable.ymk_tlight_no_level_inactive);
		drawables[5] = resources.getDrawable(R.drawable.ymk_tlight_loading);
		drawables[6] = resources
				.getDrawable(R.drawable.ymk_tlight_no_level_active);
		level = -2;
		lastCount = -2;
	}

	public void updateState(JamInformer data) {
		lastInformer = data;
		// A missing informer counts as -1, which shows no number.
		int count = data != null ? data.value : -1;

		boolean noData = jamsInfoSource.isNoDataVisible();
		boolean downloadFailed = jamsInfoSource.isDownloadFailed();

		int level;

		if (!jamsInfoSource.isVisible()) {
			// Draw disabled button
			level = 4;
			// Hidden jams show no number even when an informer has one.
			count = -1;
		} else if (noData || downloadFailed) {
			level = 5;
		} else {
			if (data == null) {
				level = 6;
			} else {
				level = data.color;
			}
		}

		if (count != lastCount || level != this.level) {
			showState(count, level);
		}
	}

	private void showState(int count, int level) {

		// Counts of zero or less leave the text blank.
		if (count > 0) {
			setText(String.valueOf(count));
		} else {
			setText("");
		}

		// Index 5 blinks instead of getting a static background; startBlink also clears the text.
		if (level == 5) {
			startBlink();
		} else {
			setBackgroundDrawable(drawables[level]);
		}

		lastCount = count;
		this.level = level;
	}

	void startBlink() {

		LevelListDrawable blinkDrawable = (LevelListDrawable) drawables[5];

		blinkLevel = 1;
		blinkDrawable.setLevel(blinkLevel);

		// Removing the pending task before posting leaves only one blink task queued, however
		// often this runs; the first tick comes after 750 ms.
		handler.removeCallbacks(blinkTask);
		handler.postDelayed(blinkTask, 750);
		setBackgroundDrawable(blinkDrawable);
		setText("");
	}

	public void setController(JamsOverlay controller) {
		jamsInfoSource = controller;
	}

	@Override
	public void onClick(View v) {
		if (jamsInfoSource.isVisible()) {
			// Hide jams if visible
			jamsInfoSource.setVisible(false);
			// Sets the disabled look directly, without updating level or lastCount.
			setBackgroundDrawable(drawables[4]);
			setText("");
		} else {
			jamsInfoSource.setVisible(true);
			// Redraws from the last informer; updates while jams were hidden cached the disabled state.
			updateState(lastInformer);
		}
	}

	/**
	 * Both methods only change the flag and do not touch the handler.
	 */
	public void stopBlink() {
		blinking = false;
	}

	public void startBlinking() {
		blinking = true;
	}

}
