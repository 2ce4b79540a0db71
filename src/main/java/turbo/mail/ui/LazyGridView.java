/*
 * A GridView that adds nothing of its own: its three constructors pass straight to GridView, and
 * it declares a nested callback interface whose single method is onScrollBottom.
 */
package turbo.mail.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

/**
 * The picture grid of ImageExploreActivity, which implements OnScrollBottomListener.
 */
public class LazyGridView extends GridView
{
	public LazyGridView(Context context)
	{
		super(context);
	}
	
	public LazyGridView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}
	
	public LazyGridView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}
	
	public interface OnScrollBottomListener
	{
		void onScrollBottom();
	}
}
