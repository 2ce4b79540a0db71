/*
 * Lets the user browse device storage and pick files to hand back to the calling activity as a
 * list of Attachment objects. onCreate chooses the starting root: external storage when it is
 * mounted, otherwise the system root. loadFiles turns the current dir into a list made of an
 * optional back row, then folders, then files with an accepted extension, and installs a new
 * FilesAdapter over that list. onItemClick either sets dir and calls loadFiles again, or toggles a
 * file in the shared attachments list, which getView reads to draw checkboxes. The submit button
 * returns attachments with RESULT_OK, or shows an alert when nothing is selected.
 */
package turbo.mail;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import turbo.mail.entity.Attachment;
import turbo.mail.entity.Attachment.Type;
import turbo.mail.util.ImageLoader;
import turbo.mail.util.Utils;

public class FileExploreActivity extends CommonActivity implements AdapterView.OnItemClickListener{
	
	private ListView lvFileExplore = null;
	private FilesAdapter adapter = null;
	private File dir = null;
	private File rootDir = null;
	private TextView tvtitle = null;
	private MyHandler myHandler;
	/**
	 * Matching lowercases the file name and tests endsWith against each entry, so case is ignored:
	 * "Report.PDF" becomes "report.pdf" and matches ".pdf". Directories skip this test entirely.
	 */
	private String[] acceptFiles = {".txt", ".jpg", ".gif", ".png", ".bmp", ".doc", "docx", "xls", "xlsx", "ppt", "pptx", ".log", ".pdf", ".zip", ".rar", ".xml"};
	public FileExploreActivity instance = null;
	private static int THUMBNAIL_WIDTH = 96;
	private static int THUMBNAIL_HEIGHT = 96;
	public UploadTask uploadTask=null;
	
	private String[] arrFilename = null;
	private ArrayList<Attachment> attachments = null;
	
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.fileexplore);

		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
				R.layout.custom_test_title);
		// Kept so the anonymous click listeners can use the activity as the dialog context.
		instance = this;

		tvtitle = (TextView) findViewById(R.id.left_text);
		myHandler = new MyHandler();

		getIntent();
		// Holds the checked files across redraws; it is cleared whenever the user enters another
		// directory.
		this.attachments = new ArrayList<Attachment>();
		
		TextView returnback = (TextView) findViewById(R.id.returnback);
		returnback.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		Button submitBtn = (Button) findViewById(R.id.custom_submit_btn);
		submitBtn.setText(R.string.tm_ensure);
		submitBtn.setVisibility(View.VISIBLE);
		submitBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				System.out.println("submit come in, selected size : " + attachments.size());
				// An empty selection keeps the activity open behind an alert instead of returning
				// an empty result.
				if(attachments.size() < 1){
					new AlertDialog.Builder(instance).setTitle(R.string.tm_toptic)
				    .setMessage(R.string.nonSelectFileAlert)
				    .setNegativeButton(R.string.tm_ensure, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) { 
							dialog.dismiss();
							dialog.cancel();
					    }
					})
					.create()
					.show();
				}else{
					Intent data = new Intent();
					// The caller reads the selection under this extra key; Attachment must be
					// Parcelable for putParcelableArrayListExtra to accept the list.
					data.putParcelableArrayListExtra("serializableAttachments", attachments);
					setResult(RESULT_OK, data);
					finish();
				}
			}
		});

		lvFileExplore = (ListView) findViewById(R.id.listView);
		lvFileExplore.setOnItemClickListener(this);

		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {// 如果外部存储已挂载，使用外部存储
			rootDir = Environment.getExternalStorageDirectory();// 根目录
		} else {// 否则使用系统根目录
			rootDir = Environment.getRootDirectory();// 根目录
		}

		// Browsing starts at the root, and loadFiles adds no back row there, so the user cannot
		// navigate above it.
		dir = rootDir;
		Log.i("parent dir", rootDir.getParent());
		loadFiles();
		lvFileExplore.requestFocus();

	}
	 
	@Override
	protected void onPause() {
		Log.e("FileExplore", "on Pause");
		super.onPause();
	}

	@Override
	protected void onStop() {
		Log.e("FileExplore", "on Stop");
		super.onStop();
	}

	class FilesAdapter extends BaseAdapter {
		private LayoutInflater mInflater = null;
		private List<Attachment> mData = null;

		public FilesAdapter(Context context, List<Attachment> data,
				int resource, String[] from, int[] to) {
			mData = data;
			mInflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		public int getCount() {
			return mData.size();
		}

		public Object getItem(int position) {
			return mData.get(position);
		}

		/**
		 * The row position doubles as the id, which is only stable until loadFiles builds a new
		 * list.
		 */
		public long getItemId(int position) {
			return position;
		}

		/**
		 * Rows are recycled, so every branch below must reset the visibility of the expander and
		 * checkbox, and a file's check comes from attachments. Otherwise a recycled row keeps the
		 * state of the item it showed before.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder viewholder;
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.fileitem, null);
				viewholder = new ViewHolder();
				viewholder.tvFilename = (TextView) convertView
						.findViewById(R.id.fileName);
				viewholder.ivFolder = (ImageView) convertView
						.findViewById(R.id.img);
				viewholder.ivExpander = (ImageView) convertView.findViewById(R.id.file_expander);
				viewholder.cbFileChecked = (CheckBox) convertView.findViewById(R.id.file_cb);
				convertView.setTag(viewholder);
			} else {
				viewholder = (ViewHolder) convertView.getTag();
			}
			// Null is only skipped; such a row still returns the recycled view unchanged.
			final Attachment attachment = (Attachment)getItem(position);
			if (attachment != null) {
				convertView.setBackgroundResource(R.drawable.item_selector);
				
				String filename = attachment.getFileName();
				viewholder.tvFilename.setText(filename);

				int defaultImageResId = attachment.getDefaultImageResId();
				viewholder.ivFolder.setImageResource(defaultImageResId);
				// Looks up a system thumbnail for the image, falling back to a ".thumbnail_" file
				// named after the image in the temp directory, and stores the chosen path on the
				// attachment before loading it. A failure is only printed, so the row keeps its
				// default icon.
				if(attachment.isImage()){
					String imagePath = attachment.getFileInLocalUrl();
					String defaultThumbnailPath = Utils.getTmpDirectory() + "/.thumbnail_" + attachment.getFileName();
					String thumbnailImagePath = Utils.getThumbnailPathInSystem(getContentResolver(), imagePath, defaultThumbnailPath);
					attachment.setThumbnailImagePath(thumbnailImagePath);
					try {
						ImageLoader.getInstance(3, ImageLoader.Type.LIFO).loadThumbnail(getContentResolver(), attachment, viewholder.ivFolder);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				// Folders show the expand arrow and no checkbox. The back row and plain files hide
				// the arrow, and only plain files get a checkbox.
				if(attachment.getAttachMentType() == Type.FOLDER){
					viewholder.ivExpander.setVisibility(View.VISIBLE);
					viewholder.cbFileChecked.setVisibility(View.GONE);
				}else{
					viewholder.ivExpander.setVisibility(View.GONE);
					//非返回项和文件夹，加载图片缩略图
					if(attachment.getAttachMentType() == Type.BACK){
						viewholder.cbFileChecked.setVisibility(View.GONE);
					}else{
						viewholder.cbFileChecked.setVisibility(View.VISIBLE);
						viewholder.cbFileChecked.setChecked(attachments.contains(attachment));
						// A second thumbnail load runs for checkable files whose default icon is
						// the generic image drawable.
						if(defaultImageResId == R.drawable.file_image){
								ImageLoader.getInstance(3, ImageLoader.Type.LIFO).loadThumbnail(getContentResolver(), attachment, viewholder.ivFolder);
						}
					}
				}
			}
			return convertView;
		}

	}

	/**
	 * Caches the four child views of an inflated row in its tag, so recycled rows skip
	 * findViewById.
	 */
	static class ViewHolder {
		TextView tvFilename = null;
		ImageView ivFolder = null;
		ImageView ivExpander = null;//文件夹展开箭头
		CheckBox cbFileChecked = null;
	}

	/**
	 * Rebuilds the whole list from dir on every call and replaces the adapter, so scroll position
	 * resets after each navigation.
	 */
	private void loadFiles() {
		List<Attachment> fileList = new ArrayList<Attachment>();

		if (dir !=null) {
			
			// Paths are compared as absolute strings. Any directory other than the root gets a
			// first row whose file is the parent directory and whose name is the localized back
			// label.
			if(!dir.getAbsolutePath().equals(rootDir.getAbsolutePath())){
					if(findViewById(R.id.file_expander) != null){
						findViewById(R.id.file_expander).setVisibility(View.GONE);
					}
					Attachment attachment = new Attachment();
					attachment.setFile(dir.getParentFile());
					attachment.setFileName(getResources().getString(R.string.back));
					attachment.setAttachMentType(Type.BACK);
					fileList.add(attachment);
			}
			
			if (tvtitle != null) {
				// The title shows only the last path segment, e.g. "/storage/emulated/0/Download"
				// shows "Download", capped at half the display width.
				if (dir.getAbsolutePath().indexOf("/") >= 0) {
					tvtitle.setMaxWidth(getWindowManager().getDefaultDisplay().getWidth()/2);
					tvtitle.setText(dir.getAbsolutePath().substring(
							dir.getAbsolutePath().lastIndexOf("/") + 1));
				}
			}

			// Hidden directories are dropped, but a hidden file is judged only by its extension.
			File[] files = dir.listFiles(new FileFilter() {
				@Override
				public boolean accept(File pathname) {
					if (pathname.isDirectory() && !pathname.isHidden()) {
						return true;
					} else {
						String filename = pathname.getName().toLowerCase();
						boolean accepted = false;
						for (String af : acceptFiles) {
							if (filename.endsWith(af)) {
								accepted = true;
								break;
							}
						}
						return accepted;
					}
				}
			});
			// listFiles returns null when dir is not a readable directory; the list then holds at
			// most the back row.
			if(files != null){
				// Two folders compare by lowercased full path, and a folder always sorts before a
				// file. Two files compare equal, and because Arrays.sort on objects is stable,
				// files keep the order listFiles gave them.
				Arrays.sort(files, new Comparator<File>(){  
		            public int compare(File f1, File f2){ //比较两个File  
		                //只有都是文件夹的情况才忽略大小写比较，否则文件夹一直排在前面  
		                if(f1.isDirectory() && f2.isDirectory()){  
		                    return f1.toString().toLowerCase()  
		                       .compareTo(f2.toString().toLowerCase()); //忽略大小写比较  
		                }  
		                else {  
		                    if(f2.isDirectory())  
		                    {  
		                        return 1;  
		                    }  
		                    else if(f1.isDirectory())  
		                    {  
		                        return -1;  
		                    }  
		                    else  
		                    {  
		                        return 0;  
		                    }  
		                }  
		            }
		        });  
				for(File file : files){
					if(file != null){
						Attachment attachment = new Attachment();
						attachment.setFile(file);
						attachment.setFileName(file.getName());
						// Type decides the row: FOLDER rows navigate, FILE rows toggle selection,
						// and only the back row is typed BACK.
						if(file.isDirectory()){
							attachment.setAttachMentType(Type.FOLDER);
						}else{
							attachment.setAttachMentType(Type.FILE);
						}
						fileList.add(attachment);
					}
				}
			}
		}else{
			//文件夹不存在，弹出提示信息
			Toast.makeText(FileExploreActivity.this, R.string.errortip,
					Toast.LENGTH_LONG).show();
		}

		adapter = new FilesAdapter(FileExploreActivity.this, fileList,
				R.layout.fileitem, new String[] { "fileName", "folderImage" },
				new int[] { R.id.fileName, R.id.img });
		lvFileExplore.setAdapter(adapter);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		Attachment attachment = (Attachment) parent.getItemAtPosition(position);
		// The back row was built with the parent directory as its file, so it is handled by the
		// directory branch and moves up one level.
		File file = new File(attachment.getFileInLocalUrl());
		if (file.isDirectory()) {// 如果是文件夹，就浏览该文件夹
			// The selection is dropped on every navigation, so only files from the last directory
			// entered can be returned.
			attachments.clear();
			dir = file;
			loadFiles();
		} else if(attachment.getAttachMentType() == Type.FILE){
			CheckBox cb = (CheckBox)view.findViewById(R.id.file_cb);
			// The checkbox is toggled through the clicked row view, and the selection is kept only
			// in attachments; getView sets a recycled row's check from attachments, so the two agree.
			cb.setChecked(!cb.isChecked());
			if(cb.isChecked()){
				attachments.add(attachment);
				System.out.println("add item to selectedFiles, now size is " + attachments.size());
			}else{
				// Removal relies on Attachment equality, the same test getView uses through
				// contains to restore checks.
				attachments.remove(attachment);
				System.out.println("remove selectedFiles item, now size is " + attachments.size());
			}
		}
	}

	/**
	 * Message what 0 redraws the rows from the adapter's current list without reloading the
	 * directory; any other code is ignored.
	 */
	public class MyHandler extends Handler {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				// Uses whatever adapter the most recent loadFiles installed.
				adapter.notifyDataSetChanged();
				break;
			default:
				break;
			}
		}
	}

	@Override
	protected void onDestroy() {
		Log.e("FileExplore", "FileExplore on destroy");
		super.onDestroy();
	}

}
