/*
 * Holds the label, icon and count badge of one grid cell and places the badge over the icon's
 * top-right corner. setNum stores the badge and hooks a pre-draw listener. When that listener
 * fires, it reads the parent's measured width, the icon's drawable width and margin, and the badge
 * text, then sets the badge's right margin and gravity, marks the holder drawn and removes itself.
 * The icon must be set and have a drawable before that first draw.
 */
package turbo.mail.viewholder;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import turbo.mail.ui.NumView;
import turbo.mail.util.Utils;

public class MainGridViewHolder
{
	private volatile Context context = null;
	private volatile boolean hasBeenDraw = false;
	private volatile TextView label = null;
	private volatile ImageView icon = null;
	private volatile NumView num = null;
	
	public MainGridViewHolder(Context context)
	{
		this.context = context;
	}
	
	public boolean isHasBeenDraw()
	{
		return hasBeenDraw;
	}
	
	public synchronized void setHasBeenDraw(boolean hasBeenDraw)
	{
		this.hasBeenDraw = hasBeenDraw;
	}
	
	public TextView getLabel()
	{
		return label;
	}
	
	public synchronized void setLabel(TextView label)
	{
		this.label = label;
	}
	
	public ImageView getIcon()
	{
		return icon;
	}
	
	public synchronized void setIcon(ImageView icon)
	{
		this.icon = icon;
	}
	
	public NumView getNum()
	{
		return num;
	}
	
	/**
	 * Adds a one-time pre-draw listener to place the badge; the listener removes itself once it has run.
	 */
	public synchronized void setNum(NumView num)
	{
		this.num = num;
		
		// Measured sizes are known by pre-draw time, which is why placement waits for it.
		ViewTreeObserver vto = this.num.getViewTreeObserver();
		vto.addOnPreDrawListener(preDL);
	}
	
	private final ViewTreeObserver.OnPreDrawListener preDL = new ViewTreeObserver.OnPreDrawListener()
	{
		@Override
		public boolean onPreDraw()
		{
			View iconView = getIcon();
			View numView = getNum();
			View parentView = (View) getIcon().getParent();
			FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
					FrameLayout.LayoutParams.WRAP_CONTENT,
					FrameLayout.LayoutParams.WRAP_CONTENT);
			int width = parentView.getMeasuredWidth();
			int iconRightMargin = ((ViewGroup.MarginLayoutParams) iconView.getLayoutParams()).rightMargin;
			Drawable drawable = icon.getDrawable();
			int iconWidth = drawable.getIntrinsicWidth();
			int numWidth = numView.getMeasuredWidth();
			
			// The centred icon's right edge from the cell's: half of what the icon leaves, plus the
			// icon's right margin that moves it left; e.g. width 200, icon 80, margin 10 gives 70.
			int numRightMargin = ((width - iconWidth) >> 1) + iconRightMargin;

			
			// Badges shorter than three characters get 8 dip less margin, so they overhang the
			// icon's edge; in the example, if that is 16 pixels, 70 becomes 54.
			int marginRight = Utils.dipToPixels(context, 8);
			String newcounts = (String) getNum().getText();
			if (newcounts.length() >= 3)
			{
				marginRight = 0;
			}
			
			numRightMargin -= marginRight;

			Log.e("width,iconRightMargin,iconWidth,numRightMargin,numWidth", width + "," + iconRightMargin + ","
					+ iconWidth + "," + numRightMargin + "," + numWidth);
			lp.setMargins(0, 0, numRightMargin, 0);
			// Top-right gravity makes the margin count from the cell's right edge.
			lp.gravity = Gravity.RIGHT | Gravity.TOP;
			numView.setLayoutParams(lp);
			
			setHasBeenDraw(true);
			// 删除监听器
			numView.getViewTreeObserver().removeOnPreDrawListener(this);
			
			// Returning true lets the pending draw go ahead with the new parameters.
			return true;
		}
	};
}
