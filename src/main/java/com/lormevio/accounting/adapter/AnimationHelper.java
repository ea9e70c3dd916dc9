/*
 * Animates the parts of an account list row held by an AccountMainViewHolder. It can reveal or
 * hide the row's edit and delete buttons, drop a new row into place, make the type image jump, and
 * put every animated property back. Each animation takes an end callback, which its end listener
 * runs after detaching itself. Two custom interpolators shape the drop and the jump. Below
 * Lollipop, a runnable that reposts itself keeps invalidating the row's parent for as long as
 * either of those two animations lasts.
 */
package com.lormevio.accounting.adapter;

import android.os.Build;
import android.support.v4.view.ViewCompat;
import android.support.v4.view.ViewPropertyAnimatorCompat;
import android.support.v4.view.ViewPropertyAnimatorListener;
import android.support.v7.view.ViewPropertyAnimatorCompatSet;
import android.view.View;
import android.view.animation.Interpolator;

import com.lormevio.accounting.adapter.AccountMainListAdapter.AccountMainViewHolder;

class AnimationHelper {
	/**
	 * The animate* methods are plain aliases that forward to the show, hide, enter and jump
	 * methods below.
	 */
	static void animateShow(AccountMainViewHolder holder, Runnable endAction) {
		showEditButtons(holder, endAction);
	}

	static void animateHide(AccountMainViewHolder holder, Runnable endAction) {
		hideEditButtons(holder, endAction);
	}

	static void animateDropIn(AccountMainViewHolder holder, Runnable endAction) {
		playEnterAnimation(holder, endAction);
	}

	static void animateSlideUp(AccountMainViewHolder holder, Runnable endAction) {
		playJumpAnimation(holder, endAction);
	}

	// fades out the item content and slides the edit/delete buttons in from the type image
	static void showEditButtons(final AccountMainViewHolder holder, final Runnable endAction) {
		// setX places each button at the type image's X by setting translationX to that X minus
		// the button's left. Animating translationX back to 0 then slides the button from the
		// image to its laid-out spot; e.g. an image at 16px and a button left of 200px give a
		// start translation of -184px.
		final float endX = holder.typeImage.getX();
		holder.editButton.setVisibility(View.VISIBLE);
		holder.deleteButton.setVisibility(View.VISIBLE);
		// The buttons stay disabled while they move and are enabled only in the end listener, so a
		// tap during the 200 ms slide does nothing.
		holder.editButton.setEnabled(false);
		holder.deleteButton.setEnabled(false);
		ViewCompat.setAlpha(holder.editButton, 0f);
		ViewCompat.setAlpha(holder.deleteButton, 0f);
		ViewCompat.setX(holder.editButton, endX);
		ViewCompat.setX(holder.deleteButton, endX);
		final ViewPropertyAnimatorCompatSet animatorSet = new ViewPropertyAnimatorCompatSet();
		animatorSet.play(ViewCompat.animate(holder.typeName).alpha(0f))
		           .play(ViewCompat.animate(holder.memo).alpha(0f))
		           .play(ViewCompat.animate(holder.image).alpha(0f))
		           .play(ViewCompat.animate(holder.editButton).alpha(1f).translationX(0f))
		           .play(ViewCompat.animate(holder.deleteButton).alpha(1f).translationX(0f))
		           .setDuration(200)
		           .setListener(new AnimationEndListener() {
			           @Override
			           public void onAnimationEnd(View view) {
				           holder.editButton.setEnabled(true);
				           holder.deleteButton.setEnabled(true);
				           // The listener is removed before endAction runs, as in the jump
				           // animation below.
				           animatorSet.setListener(null);
				           endAction.run();
			           }
		           }).start();
	}

	// fades the item content back in and slides the edit/delete buttons back to the type image
	static void hideEditButtons(final AccountMainViewHolder holder, final Runnable endAction) {
		holder.editButton.setVisibility(View.VISIBLE);
		holder.deleteButton.setVisibility(View.VISIBLE);
		holder.editButton.setEnabled(false);
		holder.deleteButton.setEnabled(false);
		// Translation is zeroed and the content hidden first, so the hide always starts from the
		// fully shown state whatever state the row was in.
		ViewCompat.setTranslationX(holder.editButton, 0f);
		ViewCompat.setTranslationX(holder.deleteButton, 0f);
		ViewCompat.setAlpha(holder.typeName, 0f);
		ViewCompat.setAlpha(holder.memo, 0f);
		ViewCompat.setAlpha(holder.image, 0f);
		// The target translation is the type image's X minus each button's left, which lands the
		// button's X on the type image: the reverse of the show slide.
		final float startX = holder.typeImage.getX();
		final ViewPropertyAnimatorCompatSet animatorSet = new ViewPropertyAnimatorCompatSet();
		animatorSet.play(ViewCompat.animate(holder.typeName).alpha(1f))
		           .play(ViewCompat.animate(holder.memo).alpha(1f))
		           .play(ViewCompat.animate(holder.image).alpha(1f))
		           .play(ViewCompat.animate(holder.editButton).alpha(0f).translationX(startX - holder.editButton.getLeft()))
		           .play(ViewCompat.animate(holder.deleteButton).alpha(0f).translationX(startX - holder.deleteButton.getLeft()))
		           .setDuration(200)
		           .setListener(new AnimationEndListener() {
			           @Override
			           public void onAnimationEnd(View view) {
				           // The buttons end invisible and still disabled; only showEditButtons
				           // enables them again.
				           holder.editButton.setVisibility(View.INVISIBLE);
				           holder.deleteButton.setVisibility(View.INVISIBLE);
				           animatorSet.setListener(null);
				           endAction.run();
			           }
		           }).start();
	}

	// drops the type image in from above and grows the texts and image into place
	static void playEnterAnimation(final AccountMainViewHolder holder, final Runnable endAction) {
		// In the start state the type image sits one item height above its place (e.g. -120px for
		// a 120px row), and the texts and image are collapsed to scale 0 and pushed right or down
		// by their own size. The animations below bring every value back to 1 or 0.
		ViewCompat.setTranslationY(holder.typeImage, (float) -holder.itemLayout.getHeight());
		ViewCompat.setScaleY(holder.memo, 0f);
		ViewCompat.setTranslationX(holder.memo, (float) holder.memo.getWidth());
		ViewCompat.setTranslationY(holder.memo, (float) holder.memo.getHeight());
		ViewCompat.setScaleX(holder.typeName, 0f);
		ViewCompat.setTranslationX(holder.typeName, (float) holder.typeName.getWidth());
		ViewCompat.setTranslationY(holder.typeName, (float) holder.typeName.getHeight());
		ViewCompat.setScaleX(holder.image, 0f);
		ViewCompat.setTranslationY(holder.image, (float) holder.image.getHeight());
		final ViewPropertyAnimatorCompatSet animatorSet = new ViewPropertyAnimatorCompatSet();
		// The type image drops for 1000 ms, while the others grow for 500 ms after a 300 ms delay.
		// They finish at 800 ms, so the drop sets the length of the whole set.
		animatorSet.play(ViewCompat.animate(holder.typeImage).translationY(0f).setDuration(1000L).setInterpolator(new OvershootBounceInterpolator()))
		           .play(ViewCompat.animate(holder.memo).scaleX(1f).scaleY(1f).translationX(0f).translationY(0f).setDuration(500).setStartDelay(300))
		           .play(ViewCompat.animate(holder.typeName).scaleX(1f).scaleY(1f).translationX(0f).translationY(0f).setDuration(500).setStartDelay(300))
		           .play(ViewCompat.animate(holder.image).scaleX(1f).scaleY(1f).translationY(0f).setDuration(500).setStartDelay(300))
		           .setListener(new AnimationEndListener() {
			           @Override
			           public void onAnimationEnd(View view) {
				           animatorSet.setListener(null);
				           endAction.run();
			           }
		           })
		           .start();
		// Below Lollipop the parent is invalidated on each UI pass for 1000 ms, the drop's length.
		// The post defers reading the parent to a later pass of the UI thread, and a row with no
		// parent gets no invalidation.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
			final long startTime = System.currentTimeMillis();
			holder.itemLayout.post(new Runnable() {
				@Override
				public void run() {
					final View parent = (View) holder.itemLayout.getParent();
					if (parent != null)
						new InvalidateRunnable(parent, startTime, 1000).run();
				}
			});
		}
	}

	// lets the type image jump up and swing back
	static void playJumpAnimation(final AccountMainViewHolder holder, final Runnable endAction) {
		final ViewPropertyAnimatorCompat animator = ViewCompat.animate(holder.typeImage);
		// The target is three quarters of the image height above rest, e.g. -30px for a 40px
		// image. ElasticInterpolator starts at fraction 1, so the image is there at once and then
		// swings around rest with shrinking height.
		animator.translationY(-holder.typeImage.getHeight() * 0.75f)
		        .setDuration(500)
		        .setInterpolator(new ElasticInterpolator())
		        .setListener(new AnimationEndListener() {
			        @Override
			        public void onAnimationEnd(View view) {
				        // Animators from ViewCompat.animate belong to the view and keep their
				        // listener between runs. The listener is therefore cleared before
				        // endAction, so later animations of the type image do not call it.
				        animator.setListener((ViewPropertyAnimatorListener) null);
				        // The elastic curve ends at fraction 0, the start value, so translationY
				        // is set to 0 explicitly in case the image was not at rest when the jump
				        // began.
				        ViewCompat.setTranslationY(holder.typeImage, 0f);
				        endAction.run();
			        }
		        });
		animator.start();
		// Same pre-Lollipop invalidation as the enter animation, limited to this animation's 500
		// ms.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
			final long startTime = System.currentTimeMillis();
			holder.itemLayout.post(new Runnable() {
				@Override
				public void run() {
					final View parent = (View) holder.itemLayout.getParent();
					if (parent != null)
						new InvalidateRunnable(parent, startTime, 500).run();
				}
			});
		}
	}

	// cancels running animations and restores the default view state
	static void resetViews(AccountMainViewHolder holder) {
		// Only the properties the animations above preset are restored; the buttons' visibility
		// and enabled state are left as they are.
		holder.typeName.animate().cancel();
		holder.memo.animate().cancel();
		holder.image.animate().cancel();
		holder.typeImage.animate().cancel();
		holder.editButton.animate().cancel();
		holder.deleteButton.animate().cancel();

		holder.typeName.setScaleX(1f);
		holder.typeName.setScaleY(1f);
		holder.typeName.setTranslationX(0);
		holder.typeName.setTranslationY(0);
		holder.memo.setScaleY(1f);
		holder.memo.setTranslationX(0);
		holder.memo.setTranslationY(0);
		holder.image.setScaleX(1f);
		holder.image.setTranslationY(0);
		holder.typeImage.setTranslationY(0);

		holder.deleteButton.setTranslationX(0);
		holder.editButton.setTranslationX(0);

		ViewCompat.setAlpha(holder.deleteButton, 1f);
		ViewCompat.setAlpha(holder.editButton, 1f);
		ViewCompat.setAlpha(holder.typeName, 1f);
		ViewCompat.setAlpha(holder.memo, 1f);
		ViewCompat.setAlpha(holder.image, 1f);
	}

	/**
	 * A decaying sine read backwards in time: getInterpolation(0) is 1 and getInterpolation(1) is
	 * 0. With the defaults, tension 1 and cycles 2, input 0.5 gives sin(0.5 * 4.5π) * (e^0.5 - 1)
	 * / (e - 1), about 0.71 * 0.38 = 0.27. Negative tension or cycles are clamped to 0.
	 */
	private static class ElasticInterpolator implements Interpolator {
		final float tension, cycles;

		ElasticInterpolator() {
			this(1, 2);
		}

		ElasticInterpolator(float tension, float cycles) {
			this.tension = Math.max(0, tension);
			this.cycles = Math.max(0, cycles);
		}

		@Override
		public float getInterpolation(float input) {
			return (float) (Math.sin((1 - input) * (2 * cycles * Math.PI + Math.PI / 2)) * ((Math.exp((tension * (1 - input))) - 1) / (Math.exp(tension) - 1)));
		}
	}

	/**
	 * For the first 30% of input the value rises linearly from 0 to 1. After that it is 1 plus
	 * amplitude times a decaying sine: it starts at 1 + amplitude (1.15 with the default 0.15) and
	 * settles on 1 at input 1. Only tension and cycles are clamped at 0; amplitude is used as
	 * given.
	 */
	private static class OvershootBounceInterpolator implements Interpolator {
		final float splitRatio = 0.3f, tension, cycles, amplitude;

		OvershootBounceInterpolator() {
			this(1, 1, 0.15f);
		}

		public OvershootBounceInterpolator(float amplitude) {
			this(1, 1, amplitude);
		}

		OvershootBounceInterpolator(float tension, float cycles, float amplitude) {
			this.tension = Math.max(0, tension);
			this.cycles = Math.max(0, cycles);
			this.amplitude = amplitude;
		}

		@Override
		public float getInterpolation(float input) {
			if (input < 0.3f)
				return input / 0.3f;

			float newInput = 1 - (input - 0.3f) / (1 - 0.3f);
			return (float) (Math.sin(newInput * (2 * cycles * Math.PI + Math.PI / 2)) * ((Math.exp((tension * newInput)) - 1) / (Math.exp(tension) - 1))) * amplitude + 1;
		}
	}

	/**
	 * Invalidates the view and reposts itself through view.post until duration ms have passed
	 * since startTime, so the view is redrawn once per UI pass for that span.
	 */
	private static class InvalidateRunnable implements Runnable {
		View view;
		long startTime;
		long duration;

		InvalidateRunnable(View view, long startTime, long duration) {
			this.view = view;
			this.startTime = startTime;
			this.duration = duration;
		}

		@Override
		public void run() {
			view.invalidate();
			if (System.currentTimeMillis() - startTime < duration) {
				view.post(this);
			}
		}
	}

	/**
	 * A no-op listener, so the anonymous subclasses above override only onAnimationEnd. Start and
	 * cancel are ignored, and endAction runs only from an end callback.
	 */
	private static class AnimationEndListener implements ViewPropertyAnimatorListener {
		@Override
		public void onAnimationStart(View view) {

		}

		@Override
		public void onAnimationEnd(View view) {

		}

		@Override
		public void onAnimationCancel(View view) {

		}
	}
}
