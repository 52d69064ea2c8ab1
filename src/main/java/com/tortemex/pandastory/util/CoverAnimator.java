/*
 * Wraps one lazily built ObjectAnimator on the view's rotation property; start, pause, stop and
 * release move it between the states not created, running, paused and cancelled.
 */
package com.tortemex.pandastory.util;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.view.View;
import android.view.animation.LinearInterpolator;

/**
 * 让封面匀速旋转，20秒一圈。暂停保留当前角度，停止则回到0度。
 * 暂停和恢复使用Animator.pause/resume，需要API 19及以上。
 */
public class CoverAnimator {

	private static final long TURN_DURATION = 20000L;

	private final View view;
	private ObjectAnimator animator;

	public CoverAnimator(View view) {
		this.view = view;
	}

	/** 开始旋转；暂停后调用则从暂停的角度继续 */
	public void start() {
		if (animator == null) {
			// Built on the first start and then kept, so pause and resume act on the same
			// animator.
			animator = ObjectAnimator.ofFloat(view, "rotation", 0f, 360f);
			animator.setDuration(TURN_DURATION);
			animator.setInterpolator(new LinearInterpolator());
			animator.setRepeatCount(ValueAnimator.INFINITE);
			animator.setRepeatMode(ValueAnimator.RESTART);
		}
		// A paused animator resumes; a running one is left alone, so calling start again has no
		// effect.
		if (animator.isPaused()) {
			animator.resume();
		} else if (!animator.isStarted()) {
			animator.start();
		}
	}

	/** 暂停，保留当前角度 */
	public void pause() {
		if (isRunning()) {
			animator.pause();
		}
	}

	/** 停止并把封面转回0度 */
	public void stop() {
		if (animator != null) {
			// cancel leaves the view at its current angle, so the rotation is reset by hand.
			animator.cancel();
		}
		view.setRotation(0f);
	}

	/** 停止并丢弃动画，之后调用start会重新创建 */
	public void release() {
		stop();
		animator = null;
	}

	/** 已开始且未暂停 */
	public boolean isRunning() {
		return animator != null && animator.isStarted() && !animator.isPaused();
	}
}
