package turbo.mail.ui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.io.File;
import java.util.List;

import turbo.mail.R;
import turbo.mail.entity.Attachment;
import turbo.mail.entity.ImageFloder;
import turbo.mail.util.ImageLoader;

/**
 * Popup listing the picture folders found on the device, each with its first picture, name and
 * picture count; tapping a folder reports it through OnImageDirSelected.
 */
public class ListImageDirPopupWindow extends PopupWindow
{
	private Context context = null;
	private List<ImageFloder> mDatas = null;
	private ListView mListDir = null;
	private OnImageDirSelected mImageDirSelected = null;
	
	/**
	 * convertView is the inflated image_folder_list_dir layout. The popup takes focus and is
	 * dismissed by a touch outside it, so the owner's dismiss listener always runs.
	 */
	public ListImageDirPopupWindow(int width, int height, List<ImageFloder> datas, View convertView)
	{
		// The popup is created focusable, so a back press or an outside touch closes it.
		super(convertView, width, height, true);
		this.context = convertView.getContext();
		this.mDatas = datas;
		
		// Outside touches only dismiss a popup that has a background.
		setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		setTouchable(true);
		// An outside touch dismisses the popup rather than reaching the views beneath it.
		setOutsideTouchable(true);
		
		// convertView must contain this list id, or setAdapter below fails on a null list.
		mListDir = (ListView) convertView.findViewById(R.id.image_folder_list_dir);
		mListDir.setAdapter(new DirAdapter());
		mListDir.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				if (mImageDirSelected != null)
				{
					// The position indexes the caller's list directly. The adapter reads the same
					// list, so row and folder only agree while that list is unchanged.
					mImageDirSelected.selected(mDatas.get(position));
				}
			}
		});
	}
	
	public void setOnImageDirSelected(OnImageDirSelected mImageDirSelected)
	{
		this.mImageDirSelected = mImageDirSelected;
	}
	
	public interface OnImageDirSelected
	{
		void selected(ImageFloder floder);
	}
	
	private class DirAdapter extends BaseAdapter
	{
		private LayoutInflater mInflater = LayoutInflater.from(context);
		
		@Override
		public int getCount()
		{
			return mDatas.size();
		}
		
		@Override
		public ImageFloder getItem(int position)
		{
			return mDatas.get(position);
		}
		
		@Override
		public long getItemId(int position)
		{
			return position;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			ViewHolder viewholder;
			if (convertView == null)
			{
				// Inflated against the parent for its layout params, but not attached; the
				// ListView adds the row itself.
				convertView = mInflater.inflate(R.layout.image_folder_list_dir_item, parent, false);
				viewholder = new ViewHolder();
				viewholder.ivFirstImage = (ImageView) convertView.findViewById(R.id.id_dir_item_image);
				viewholder.tvName = (TextView) convertView.findViewById(R.id.id_dir_item_name);
				viewholder.tvCount = (TextView) convertView.findViewById(R.id.id_dir_item_count);
				convertView.setTag(viewholder);
			}
			else
			{
				viewholder = (ViewHolder) convertView.getTag();
			}
			
			ImageFloder floder = getItem(position);
			viewholder.tvName.setText(floder.getName());
			// The picture count is formatted into the image_explore_total string.
			viewholder.tvCount.setText(context.getResources().getString(R.string.image_explore_total, floder.getCount()));
			
			// A recycled row shows the placeholder until the folder's first picture is loaded.
			viewholder.ivFirstImage.setImageResource(R.drawable.file_image);
			// A folder without a first picture keeps the placeholder.
			if (floder.getFirstImagePath() != null)
			{
				Attachment attachment = new Attachment();
				attachment.setFile(new File(floder.getFirstImagePath()));
				// The loader is shared. The thread count and order given here only apply if this
				// is the first getInstance call in the process.
				ImageLoader.getInstance(3, ImageLoader.Type.LIFO).loadThumbnail(context.getContentResolver(), attachment,
						viewholder.ivFirstImage);
			}
			return convertView;
		}
	}
	
	/**
	 * A static class, so a recycled row's tag keeps no reference to the popup.
	 */
	static class ViewHolder
	{
		ImageView ivFirstImage = null;
		TextView tvName = null;
		TextView tvCount = null;
	}
}
