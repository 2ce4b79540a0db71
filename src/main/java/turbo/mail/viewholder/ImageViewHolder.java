package turbo.mail.viewholder;

import android.content.Context;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Holds one inflated grid item and caches its child views by id; the holder is kept as the
 * item view's tag so a recycled view brings its holder back.
 */
public class ImageViewHolder
{
	private final SparseArray<View> mViews;
	private View mConvertView;
	
	/**
	 * Set by the adapter once the item has been bound.
	 */
	public boolean isSetup = false;
	
	private ImageViewHolder(Context context, ViewGroup parent, int layoutId)
	{
		this.mViews = new SparseArray<View>();
		this.mConvertView = LayoutInflater.from(context).inflate(layoutId, parent, false);
		// The holder rides on the view's tag so that get can recover it from a recycled view.
		mConvertView.setTag(this);
	}
	
	/**
	 * Inflates layoutId when there is no view to recycle, otherwise reuses the holder stored on
	 * convertView. The position is not needed for either.
	 */
	public static ImageViewHolder get(Context context, View convertView, ViewGroup parent, int layoutId, int position)
	{
		if (convertView == null)
		{
			return new ImageViewHolder(context, parent, layoutId);
		}
		// convertView must have been made by this class; any other tag fails the cast.
		ImageViewHolder holder = (ImageViewHolder) convertView.getTag();
		// Reset so the adapter binds the recycled view to its new item.
		holder.isSetup = false;
		return holder;
	}
	
	public View getConvertView()
	{
		return mConvertView;
	}
	
	/**
	 * Looks the child up once and caches it; the result is cast to whatever the caller assigns it
	 * to.
	 */
	@SuppressWarnings("unchecked")
	public <T extends View> T getView(int viewId)
	{
		View view = mViews.get(viewId);
		if (view == null)
		{
			view = mConvertView.findViewById(viewId);
			// An id that is not found caches null, so it is looked up again on every call.
			mViews.put(viewId, view);
		}
		return (T) view;
	}
}
