/*
 * Builds a tip view from R.layout.xone_tip showing the location's name. A tap on the view goes to
 * onTipTapped, and the close button goes to onTipDismissed. Neither callback removes the tip; the
 * listener decides. show() adds the view to the activity's content frame at the top or bottom, as
 * the style says, and plays the matching slide-in. hide() plays the matching slide-out and removes
 * the view once that animation's duration has passed.
 */
package com.pelvera;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * A tip naming a location, laid over an activity's content. Tapping it or its close button tells
 * the listener; the tip stays until hide() is called.
 */
public class XoneTip {

	public interface XoneTipListener {
		void onTipTapped(LocationContext locationContext);
		void onTipDismissed(LocationContext locationContext);
	}

	private final Activity mActivity;
	private final XoneTipStyle mStyle;
	private final View mView;

	public XoneTip(Activity activity, final LocationContext locationContext, XoneTipStyle style, final XoneTipListener listener) {
		mActivity = activity;
		mStyle = style;
		// The view is inflated without a parent, so its layout params come from show().
		mView = activity.getLayoutInflater().inflate(R.layout.xone_tip, null);
		((TextView) mView.findViewById(R.id.locationNameTextView)).setText(locationContext.getLocationName());

		mView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				listener.onTipTapped(locationContext);
			}
		});
		// Taps on the close button go to this listener instead of the view's own click listener.
		mView.findViewById(R.id.closeButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				listener.onTipDismissed(locationContext);
			}
		});
	}

	public void show() {
		ViewGroup content = (ViewGroup) mActivity.findViewById(android.R.id.content);
		// Full width and content height, pinned by gravity to the edge the style picks.
		content.addView(mView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, mStyle.isTop() ? Gravity.TOP : Gravity.BOTTOM));
		mView.startAnimation(AnimationUtils.loadAnimation(mActivity, mStyle.isTop() ? R.anim.xone_slide_in_top : R.anim.xone_slide_in_bottom));
	}

	public void hide() {
		// The slide-out's duration also serves as the delay before the view is removed.
		Animation out = AnimationUtils.loadAnimation(mActivity, mStyle.isTop() ? R.anim.xone_slide_out_top : R.anim.xone_slide_out_bottom);
		mView.startAnimation(out);
		// Removed once the slide-out has run; a second hide finds no parent.
		new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
			@Override
			public void run() {
				if (mView.getParent() != null) {
					((ViewGroup) mView.getParent()).removeView(mView);
				}
			}
		}, out.getDuration());
	}

}
