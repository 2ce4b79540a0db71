package turbo.mail.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.AbsListView;
import android.widget.GridView;

/**
 * GridView that tells a listener when the user has scrolled to the last item, so the owner can
 * append the next page of items.
 */
public class LazyGridView extends GridView implements AbsListView.OnScrollListener
{
	private OnScrollBottomListener onScrollBottomListener = null;
	
	/**
	 * Set once the bottom has been reported and cleared when the last item leaves the screen,
	 * so one arrival at the bottom is reported only once.
	 */
	private boolean bottomReported = false;
	
	public LazyGridView(Context context)
	{
		super(context);
		init();
	}
	
	public LazyGridView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		init();
	}
	
	public LazyGridView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		init();
	}
	
	private void init()
	{
		super.setOnScrollListener(this);
	}
	
	public void setOnScrollBottomListener(OnScrollBottomListener onScrollBottomListener)
	{
		this.onScrollBottomListener = onScrollBottomListener;
	}
	
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState)
	{
		// Checked again when the scroll settles, in case the last item came into view during a fling.
		if (scrollState == OnScrollListener.SCROLL_STATE_IDLE)
		{
			checkBottom(view.getFirstVisiblePosition(), view.getChildCount(), view.getCount());
		}
	}
	
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
	{
		checkBottom(firstVisibleItem, visibleItemCount, totalItemCount);
	}
	
	private void checkBottom(int firstVisibleItem, int visibleItemCount, int totalItemCount)
	{
		if (totalItemCount == 0 || visibleItemCount == 0)
		{
			return;
		}
		if (firstVisibleItem + visibleItemCount >= totalItemCount)
		{
			if (!bottomReported)
			{
				bottomReported = true;
				if (onScrollBottomListener != null)
				{
					onScrollBottomListener.onScrollBottom();
				}
			}
		}
		else
		{
			bottomReported = false;
		}
	}
	
	public interface OnScrollBottomListener
	{
		void onScrollBottom();
	}
}
