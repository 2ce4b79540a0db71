/*
 * Stand-in for the outside sliding-menu library, written from its callers (SlidingActivityBase and
 * SlidingMenuActivity). Only the members they use are here: a menu view behind a content view,
 * and calls that slide the content aside to show the menu or back to hide it.
 */
package turbo.mail.ui.slidingmenu;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SlidingMenu extends FrameLayout {

	private static final int SLIDE_DURATION = 250;

	private FrameLayout mViewBehind;
	private FrameLayout mViewAbove;
	private boolean mMenuShowing = false;
	// width in px of the content strip left visible while the menu shows
	private int mBehindOffset;

	public SlidingMenu(Context context) {
		this(context, null);
	}

	public SlidingMenu(Context context, AttributeSet attrs) {
		super(context, attrs);
		mBehindOffset = (int) (60 * context.getResources().getDisplayMetrics().density);
		mViewBehind = new FrameLayout(context);
		mViewAbove = new FrameLayout(context);
		mViewBehind.setPadding(0, 0, mBehindOffset, 0);
		mViewBehind.setVisibility(View.INVISIBLE);
		addView(mViewBehind, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		addView(mViewAbove, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	public void setContent(View view) {
		mViewAbove.removeAllViews();
		mViewAbove.addView(view, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	public void setMenu(View view) {
		ViewGroup.LayoutParams params = view.getLayoutParams();
		if (params == null) {
			params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		}
		mViewBehind.removeAllViews();
		mViewBehind.addView(view, params);
	}

	/**
	 * Sets how much of the content stays visible at the right edge while the menu shows.
	 */
	public void setBehindOffset(int i) {
		mBehindOffset = i;
		mViewBehind.setPadding(0, 0, mBehindOffset, 0);
		if (mMenuShowing) {
			mViewAbove.setTranslationX(getMenuWidth());
		}
	}

	public void setBehindOffsetRes(int resID) {
		setBehindOffset((int) getContext().getResources().getDimension(resID));
	}

	public boolean isMenuShowing() {
		return mMenuShowing;
	}

	public void showMenu() {
		mMenuShowing = true;
		mViewBehind.setVisibility(View.VISIBLE);
		mViewAbove.animate().cancel();
		mViewAbove.animate().translationX(getMenuWidth()).setDuration(SLIDE_DURATION);
	}

	public void showContent() {
		mMenuShowing = false;
		mViewAbove.animate().cancel();
		mViewAbove.animate().translationX(0).setDuration(SLIDE_DURATION).withEndAction(new Runnable() {
			@Override
			public void run() {
				if (!mMenuShowing) {
					mViewBehind.setVisibility(View.INVISIBLE);
				}
			}
		});
	}

	public void toggle() {
		if (mMenuShowing) {
			showContent();
		} else {
			showMenu();
		}
	}

	private int getMenuWidth() {
		int width = getWidth() > 0 ? getWidth() : getResources().getDisplayMetrics().widthPixels;
		return Math.max(width - mBehindOffset, 0);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		if (mMenuShowing) {
			mViewAbove.setTranslationX(getMenuWidth());
		}
	}

	/**
	 * While the menu shows, a tap on the visible content strip closes it instead of reaching the
	 * content.
	 */
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (mMenuShowing && ev.getX() >= mViewAbove.getTranslationX()) {
			return true;
		}
		return super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (mMenuShowing) {
			if (ev.getAction() == MotionEvent.ACTION_UP && ev.getX() >= mViewAbove.getTranslationX()) {
				showContent();
			}
			return true;
		}
		return super.onTouchEvent(ev);
	}
}
