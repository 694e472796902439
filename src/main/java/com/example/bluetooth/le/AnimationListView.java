/*
 * A ListView whose rows slide in from one own-width to the left of their place, through a layout
 * animation built once in the constructor that setAnimationDurationFactor rescales later.
 */
package com.example.bluetooth.le;

import android.content.Context;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.view.animation.LayoutAnimationController;
import android.view.animation.TranslateAnimation;
import android.widget.ListView;

/**
 * 列表项滑入的ListView
 */
public class AnimationListView extends ListView {
	/**
	 * Base slide time of one row, in ms.
	 */
	private static final long SLIDE_DURATION = 300;
	/**
	 * The layout controller holds this animation too, so a changed duration reaches rows laid out
	 * after the change.
	 */
	private final Animation slideIn;

	public AnimationListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Each row slides in from the left as the list lays it out.
		slideIn = new TranslateAnimation(Animation.RELATIVE_TO_SELF, -1f,
				Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f,
				Animation.RELATIVE_TO_SELF, 0f);
		slideIn.setDuration(SLIDE_DURATION);
		setLayoutAnimation(new LayoutAnimationController(slideIn));
	}

	/**
	 * 滑动速度：the slide time is the base time multiplied by factor.
	 */
	public void setAnimationDurationFactor(float factor) {
		// Worked example: factor 1.5 gives 300 × 1.5 = 450 ms; the cast truncates, so 0.001 gives
		// 0 ms.
		slideIn.setDuration((long) (SLIDE_DURATION * factor));
	}
}
