/*
 * Starts view animations on a View. Most helpers load an R.anim resource, and the overloads that
 * take time replace its duration with that many milliseconds. slideUp and pushBottomOut build a
 * TranslateAnimation in code instead.
 */
package com.fendario.android.lib.common.utils;

import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;

import com.fendario.android.lib.common.R;

public class TAAnimationUtil {
	public static void rotateright(View v) {
		// Uses the duration set in the resource.
		v.startAnimation(AnimationUtils.loadAnimation(v.getContext(), R.anim.rotate_right));
	}

	public static void rotateleft(View v) {
		v.startAnimation(AnimationUtils.loadAnimation(v.getContext(), R.anim.rotate_left));
	}

	public static void fadein(View v) {
		v.startAnimation(AnimationUtils.loadAnimation(v.getContext(), R.anim.fade_in));
	}

	public static void fadeout(View v) {
		v.startAnimation(AnimationUtils.loadAnimation(v.getContext(), R.anim.fade_out));
	}

	/**
	 * time replaces only the resource's duration; its other settings stay as loaded.
	 */
	public static void rotateright(View v, int time) {
		Animation animation = AnimationUtils.loadAnimation(v.getContext(), R.anim.rotate_right);
		animation.setDuration(time);
		v.startAnimation(animation);
	}

	public static void rotateleft(View v, int time) {
		Animation animation = AnimationUtils.loadAnimation(v.getContext(), R.anim.rotate_left);
		animation.setDuration(time);
		v.startAnimation(animation);
	}

	public static void fadein(View v, int time) {
		Animation animation = AnimationUtils.loadAnimation(v.getContext(), R.anim.fade_in);
		animation.setDuration(time);
		v.startAnimation(animation);
	}

	public static void fadeout(View v, int time) {
		Animation animation = AnimationUtils.loadAnimation(v.getContext(), R.anim.fade_out);
		animation.setDuration(time);
		v.startAnimation(animation);
	}

	public static void slideleftIn(View v, int time) {
		Animation animation = AnimationUtils.loadAnimation(v.getContext(), R.anim.push_left_in);
		animation.setDuration(time);
		v.startAnimation(animation);
	}

	public static void slideleftOut(View v, int time) {
		Animation animation = AnimationUtils.loadAnimation(v.getContext(), R.anim.push_left_out);
		animation.setDuration(time);
		v.startAnimation(animation);
	}

	public static void slideDown(View v, int time) {
		Animation animation = AnimationUtils.loadAnimation(v.getContext(), R.anim.top_down);
		animation.setDuration(time);
		v.startAnimation(animation);
	}

	public static void slideUp(View v, int time) {
		// Moves the view from 120 px below its place up to it; setFillAfter keeps the end state
		// after the animation finishes.
		Animation slide = new TranslateAnimation(0, 0, 120, 0);
		slide.setDuration(time);
		slide.setInterpolator(new AccelerateInterpolator());
		slide.setFillAfter(true);
		v.startAnimation(slide);
	}

	public static void pushBottomOut(View v, int time) {
		// Moves the view 100 px down without setFillAfter, so it is drawn back at its place when
		// the animation ends.
		Animation slide = new TranslateAnimation(0, 0, 0, 100);
		slide.setDuration(time);
		slide.setInterpolator(new AccelerateInterpolator());
		v.startAnimation(slide);
	}

}
