/*
 * Animates views: expand and collapse tween a view's layout height between zero and its measured
 * height, animate plays an XML animation, and the fade helpers run the platform fade resources.
 * Each helper sets visibility at a fixed point, making the target visible when the animation
 * starts or GONE when it ends, and forwards events to an optional listener. The time argument of
 * expand and collapse is milliseconds per dp of height.
 */
package com.selvovia.messenger.utils.misc;

import android.content.Context;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Transformation;
import android.widget.LinearLayout;

import com.selvovia.messenger.animations.AnimationListener;

public class AnimationHelper {

	public static void expand(final View target, float time, final View viewForAnimation) {
		target.measure(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		final int targetHeight = target.getMeasuredHeight();

		// Setting the height to zero before making the view visible keeps it from showing at full
		// size for a frame.
		target.getLayoutParams().height = 0;
		target.setVisibility(View.VISIBLE);
		Animation a = new Animation() {
			@Override
			protected void applyTransformation(float interpolatedTime, Transformation t) {
				// The last frame sets WRAP_CONTENT instead of the pixel height, so the view can
				// still resize to later content.
				target.getLayoutParams().height = interpolatedTime == 1 ? LinearLayout.LayoutParams.WRAP_CONTENT : (int) (targetHeight * interpolatedTime);
				target.requestLayout();
			}

			@Override
			public boolean willChangeBounds() {
				return true;
			}
		};
		a.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
				// viewForAnimation is shown when expansion starts; collapse hides it only when its
				// animation ends.
				viewForAnimation.setVisibility(View.VISIBLE);
			}

			@Override
			public void onAnimationEnd(Animation animation) {

			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}
		});
		// 1dp/ms
		a.setDuration((int) (time * targetHeight / target.getContext().getResources().getDisplayMetrics().density));
		// The duration set just above is time multiplied by the height in dp: time 1 with a 300 px
		// target at density 2 gives 150 ms, and deceleration slows the expansion near full height.
		a.setInterpolator(new DecelerateInterpolator());
		target.startAnimation(a);
	}

	public static void collapse(final View target, float time, final View viewForAnimation) {
		// This is the last measured height, so the view should already have been laid out; a view
		// with height zero gets a zero duration.
		final int initialHeight = target.getMeasuredHeight();

		Animation a = new Animation() {

			@Override
			protected void applyTransformation(float interpolatedTime, Transformation t) {
				if (interpolatedTime == 1) {
					// On the final frame the view goes GONE instead of reaching height zero, and
					// its layout height keeps the last interpolated value.
					target.setVisibility(View.GONE);
				} else {
					target.getLayoutParams().height = initialHeight - (int) (initialHeight * interpolatedTime);
					target.requestLayout();
				}
			}

			@Override
			public boolean willChangeBounds() {
				return true;
			}
		};
		a.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {

			}

			@Override
			public void onAnimationEnd(Animation animation) {
				viewForAnimation.setVisibility(View.GONE);
			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}
		});

		// 1dp/ms
		a.setDuration((int) (time * initialHeight / target.getContext().getResources().getDisplayMetrics().density));
		a.setInterpolator(new AccelerateInterpolator());
		target.startAnimation(a);
	}

	public static void animate(Context context, View view, int animationId, Animation.AnimationListener animationListener) {
		Animation pushDownAnim = AnimationUtils.loadAnimation(context, animationId);
		if (null != pushDownAnim) { // safety check
			pushDownAnim.setAnimationListener(animationListener); // for the
			// animation
			// start,
			// end ,repeat
			// events.
			view.setVisibility(View.VISIBLE);
			// The view was made visible just above, so an animation that starts from a hidden view
			// is still seen.
			view.startAnimation(pushDownAnim);
		}
	}

	/**
	 * Fade in an animation if view is not in retrieved visibility
	 */
	public static void fadeIn(Context context, View view, int duration) {
		fadeIn(context, view, duration, null);
	}

	public static void fadeIn(final Context context, final View view, final int duration, final Animation.AnimationListener listener) {
		// Does nothing when the view is already VISIBLE, so the listener gets no callbacks in that
		// case.
		if (view.getVisibility() != View.VISIBLE) {
			AnimationListener animationListener = new AnimationListener(view) {
				@Override
				public void onAnimationStartImpl(Animation animation) {
					// Visibility switches on the start event, and only then is the caller's
					// listener, if any, told.
					view.setVisibility(View.VISIBLE);
					if (listener != null) {
						listener.onAnimationStart(animation);
					}
				}

				@Override
				public void onAnimationEndImpl(Animation animation) {
					if (listener != null) {
						listener.onAnimationEnd(animation);
					}
				}

				@Override
				public void onAnimationRepeatImpl(Animation animation) {
					if (listener != null) {
						listener.onAnimationRepeat(animation);
					}
				}
			};
			Animation fadeIn = AnimationUtils.loadAnimation(context, android.R.anim.fade_in);
			fadeIn.setDuration(duration);
			fadeIn.setAnimationListener(animationListener);
			animationListener.startAnimation(fadeIn);
		}
	}

	public static void fadeOut(Context context, final View view, int duration, final Animation.AnimationListener listener) {
		// Skipped when the view is already GONE; an INVISIBLE view still fades out and ends GONE.
		if (view.getVisibility() != View.GONE) {
			AnimationListener animationListener = new AnimationListener(view) {
				@Override
				public void onAnimationStartImpl(Animation animation) {
					if (listener != null) {
						listener.onAnimationStart(animation);
					}
				}

				@Override
				public void onAnimationEndImpl(Animation animation) {
					// GONE is set before the caller's end callback, so that callback sees the
					// final state.
					view.setVisibility(View.GONE);
					if (listener != null) {
						listener.onAnimationEnd(animation);
					}
				}

				@Override
				public void onAnimationRepeatImpl(Animation animation) {
					if (listener != null) {
						listener.onAnimationRepeat(animation);
					}
				}
			};
			Animation fadeOut = AnimationUtils.loadAnimation(context, android.R.anim.fade_out);
			fadeOut.setDuration(duration);
			fadeOut.setAnimationListener(animationListener);
			animationListener.startAnimation(fadeOut);
		}
	}

	/**
	 * Fade out animation if view is not in retrieved visibility
	 */
	public static void fadeOut(Context context, View view, int duration) {
		fadeOut(context, view, duration, null);
	}

}
