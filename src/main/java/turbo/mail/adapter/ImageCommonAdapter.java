/*
 * Base list adapter that turns each element of a list into a row inflated from one layout
 * resource, leaving subclasses to fill in the row. getView asks ImageViewHolder for a holder built
 * from the recycled view, the parent, the layout id and the position. It passes that holder and
 * the item at that position to the subclass's convert, then returns the holder's view. The adapter
 * keeps the caller's list by reference, so the count and the items follow whatever that list holds
 * when the list view next asks.
 */
package turbo.mail.adapter;

import android.content.Context;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.List;

import turbo.mail.viewholder.ImageViewHolder;

public abstract class ImageCommonAdapter<T> extends BaseAdapter
{
    protected Context mContext;
    protected List<T> mDatas;
    protected LayoutInflater mInflater;
    protected final int mItemLayoutId;
    private SparseArray<View> viewMap = new SparseArray<View>();
    
    public ImageCommonAdapter(Context context, List<T> lists, int itemLayoutId)
    {
        this.mContext = context;
        this.mInflater = LayoutInflater.from(mContext);
        this.mDatas = lists;
        this.mItemLayoutId = itemLayoutId;
    }
    
    @Override
    public int getCount()
    {
        return mDatas.size();
    }
    
    @Override
    public T getItem(int position)
    {
        return mDatas.get(position);
    }
    
    @Override
    public long getItemId(int position)
    {
        // The id is just the position, so an item's id changes when earlier items are added or
        // removed.
        return position;
    }
    
    /**
     * Only the reference is swapped here; call notifyDataSetChanged afterwards so the list view
     * redraws with the new items.
     */
    public void setData(List<T> data)
    {
        mDatas = data;
    }
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        final ImageViewHolder viewHolder = getViewHolder(position,
            convertView, parent);
        convert(viewHolder, getItem(position));
        return viewHolder.getConvertView();
    }
    
    /**
     * Called once per getView, after the holder exists, to write the item's data into the holder's
     * views.
     */
    public abstract void convert(ImageViewHolder helper, T item);
    
    public void notifyDataSetChanged()
    {
        viewMap.clear();
        super.notifyDataSetChanged();
    }
    
    private ImageViewHolder getViewHolder(int position, View convertView,
        ViewGroup parent)
    {
        return ImageViewHolder.get(mContext,
            convertView,
            parent,
            mItemLayoutId,
            position);
    }
}
