package turbo.mail.util;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Array adapter for auto-complete fields whose filter keeps every entry that contains the typed
 * text anywhere, ignoring case. Entries such as "name" <email> start with a quote, so a prefix
 * filter would never match them.
 */
public class MyArrayAdapter<T> extends BaseAdapter implements Filterable {
	private final Object mLock = new Object();
	private LayoutInflater mInflater;
	private int mResource;
	private int mFieldId;

	/**
	 * Every entry, as given by the caller.
	 */
	private List<T> mOriginalValues;

	/**
	 * The entries shown: all of them until a filter has run, then the matches.
	 */
	private List<T> mObjects;
	private ContainsFilter mFilter;

	public MyArrayAdapter(Context context, int resource, int textViewResourceId, List<T> objects) {
		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mResource = resource;
		mFieldId = textViewResourceId;
		mOriginalValues = objects;
		// Both fields start as the caller's own list. Only a filter run makes mObjects a separate
		// list.
		mObjects = objects;
	}

	/**
	 * Empties both the full list and the shown list.
	 */
	public void clear() {
		synchronized (mLock) {
			mOriginalValues.clear();
			// Before any filter both fields are one list, so a single clear is enough.
			if (mObjects != mOriginalValues) {
				mObjects.clear();
			}
		}
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return mObjects.size();
	}

	@Override
	public T getItem(int position) {
		return mObjects.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		if (view == null) {
			view = mInflater.inflate(mResource, parent, false);
		}
		TextView text;
		if (mFieldId == 0) {
			// An id of 0 means the whole row layout is the TextView.
			text = (TextView) view;
		} else {
			text = (TextView) view.findViewById(mFieldId);
		}
		T item = getItem(position);
		text.setText(item == null ? "" : item.toString());
		return view;
	}

	@Override
	public Filter getFilter() {
		if (mFilter == null) {
			mFilter = new ContainsFilter();
		}
		return mFilter;
	}

	/**
	 * Runs on a worker thread over a copy of the entries; the matches replace the shown list on
	 * the UI thread.
	 */
	private class ContainsFilter extends Filter {
		@Override
		protected FilterResults performFiltering(CharSequence constraint) {
			FilterResults results = new FilterResults();
			ArrayList<T> values;
			synchronized (mLock) {
				// The filter works on a copy taken under the lock, so a clear() during filtering
				// cannot change the list being walked.
				values = new ArrayList<T>(mOriginalValues);
			}

			// Blank or whitespace-only text shows every entry.
			if (constraint == null || constraint.toString().trim().length() == 0) {
				results.values = values;
				results.count = values.size();
				return results;
			}

			// Trimmed and lowercased in the same locale as the entries. For example, "  ANN"
			// matches "joanne".
			String typed = constraint.toString().trim().toLowerCase(Locale.getDefault());
			ArrayList<T> newValues = new ArrayList<T>();
			for (T value : values) {
				// Null entries never match, though getView shows them as empty rows.
				if (value != null && value.toString().toLowerCase(Locale.getDefault()).contains(typed)) {
					newValues.add(value);
				}
			}
			results.values = newValues;
			results.count = newValues.size();
			return results;
		}

		@SuppressWarnings("unchecked")
		@Override
		protected void publishResults(CharSequence constraint, FilterResults results) {
			mObjects = (List<T>) results.values;
			// With no matches the data set is reported invalidated rather than changed.
			if (results.count > 0) {
				notifyDataSetChanged();
			} else {
				notifyDataSetInvalidated();
			}
		}
	}
}
