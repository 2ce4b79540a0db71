/*
 * Lets the user pick images from the device's external media store and returns them to the caller
 * as a list of attachments. On create, a background scan groups image paths by parent directory
 * into folder entries and sums their picture counts. It then signals the main thread, which starts
 * a loader thread that turns every media store image into an attachment and builds the folder
 * popup. Choosing a folder stops any running loader, empties the grid and the selection, and
 * starts a new loader over that directory's picture files. Loaders pass each attachment to a
 * main-thread handler and share a one-permit semaphore with the folder switch; tapping a cell
 * toggles it in the selection, and the confirm button returns the selection with RESULT_OK.
 */
package turbo.mail;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.Semaphore;

import turbo.mail.adapter.ImageCommonAdapter;
import turbo.mail.entity.Attachment;
import turbo.mail.entity.ImageFloder;
import turbo.mail.ui.LazyGridView;
import turbo.mail.ui.ListImageDirPopupWindow;
import turbo.mail.util.ImageLoader;
import turbo.mail.util.Utils;
import turbo.mail.viewholder.ImageViewHolder;

public class ImageExploreActivity extends CommonActivity implements ListImageDirPopupWindow.OnImageDirSelected, LazyGridView.OnScrollBottomListener{

	private final String TAG = ImageExploreActivity.class.getSimpleName();
	private GridView lvFileExplore = null;
	private TextView mChooseDir = null;
	private TextView mImageCount = null;
	private RelativeLayout mBottomLy = null;
	
	/**
	 * Holds mAdatpterData as its list, so adding to that list and then notifying is enough to
	 * update the grid.
	 */
	private GridViewBaseAdapter mAadapter = null;
	/**
	 * Changed only on the main thread, by loadFileHandler and selected(); new items appear in the
	 * grid only after a notify.
	 */
	private List<Attachment> mAdatpterData = new ArrayList<Attachment>();


	private TextView tvtitle = null;//tv for title
	
	
	/**
	 * Attachments the user has tapped, in tap order; returned as the result extra and cleared
	 * whenever a folder is chosen.
	 */
	private ArrayList<Attachment> mSelectedAttachments = new ArrayList<Attachment>();

	/**
	 * Filled by the scan thread with one entry per directory whose listing succeeded; passed to
	 * the popup when mHandler runs.
	 */
	private List<ImageFloder> mImageFloders = new ArrayList<ImageFloder>();
    
	private int mPicsSize;  //单个文件夹中最多的图片数量

	/**
	 * After the scan, the directory with the most pictures; replaced by the chosen folder in
	 * selected().
	 */
	private File mImgDir;

	private ProgressDialog mProgressDialog;

	/**
	 * Runs on the main thread once the folder scan finishes: shows the total, starts the first
	 * load, then builds the folder popup. The popup is null until then, and the bottom bar click
	 * does nothing before.
	 */
	private final Handler mHandler = new Handler(){
		public void handleMessage(Message msg) {
			TextView countTv  =(TextView)mBottomLy.findViewById(R.id.image_explore_total_count);
			countTv.setText(getResources().getString(R.string.image_explore_total, mTotalCount));
			loadFiles();
			Log.e("", "load file comeplete");
			initListDirPopupWindw();
			Log.e("", "initListDirPopupWindw comeplete");
			mProgressDialog.dismiss();
		};
	};

	/**
	 * Built in onCreate but started only from loadFiles after the scan; it lists every image in
	 * the media store, not one folder.
	 */
	private Thread firstLoadFilesThread;



	private ListImageDirPopupWindow mListImageDirPopupWindow;

	private int mScreenHeight;

	private Handler loadFileHandler ;

	/**
	 * Single permit shared by both loader threads and selected(): a thread holds it while building
	 * and handing over one attachment, so selected() can wait for the in-flight item to finish before
	 * clearing the list.
	 */
	private Semaphore semaphore = new Semaphore(1);

	/**
	 * Loader for the most recently chosen folder; replaced on each selection after the previous
	 * one has been stopped.
	 */
	private Thread selectedLoadFilesThread;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.image_explore);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, 
				R.layout.custom_test_title);
		DisplayMetrics outMetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(outMetrics);
		// Kept for the popup height, which is 70% of this value.
		mScreenHeight = outMetrics.heightPixels ;
		instance=ImageExploreActivity.this;
		initView();
		initEvent();
		
		// The scan's completion message is handled on the main thread only after onCreate returns,
		// so firstLoadFilesThread and loadFileHandler, assigned below, are set before loadFiles
		// runs.
		getImages();
		
		// The loaders hand each built item over here, so the adapter's list changes on the main
		// thread only; a message without an item redraws the grid.
		loadFileHandler = new Handler(){
			public void handleMessage(android.os.Message msg) {
				if (msg.obj != null) {
					mAdatpterData.add((Attachment) msg.obj);
				} else {
					mAadapter.notifyDataSetChanged();
				}
			}
		};

		firstLoadFilesThread = new Thread(new Runnable() {


			@Override
			public void run() {
				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inDither = false;
				String _displayName = "_display_name";
				String _data = "_data";
				String data;
				String displayName;
				Cursor cursor = null;   
				long st = System.currentTimeMillis();
				try{
					// Only the name and path columns are read; with no selection or sort order,
					// rows come in the provider's default order.
					cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
							new String[] {_displayName, _data },
							null,
							null,
							null);


					int count = cursor.getCount();
					int i = 0;
					// Thread.interrupted() clears the flag as it checks it; an interrupt that
					// arrives after this check makes acquire() throw instead, which also ends the
					// loop.
					while(cursor.moveToNext() && !Thread.interrupted()){
						try {
							semaphore.acquire();
						} catch (Exception e) {
							e.printStackTrace();
							break;
						}
						try {
							i ++;

							Log.e(Thread.currentThread().getId() + "", "开始加载图片" + i);
							displayName = cursor.getString(cursor.getColumnIndex(_displayName));
							data = cursor.getString(cursor.getColumnIndex(_data));
							Attachment attachment = new Attachment();
							attachment.setFile(new File(data));
							attachment.setFileName(displayName);
							attachment.setAttachMentType(Attachment.Type.FILE);
							//设置缩略图
							String defaultThumbnailPath
							= Utils.getTmpDirectory() + "/.thumbnail_" + displayName;
							// The default path sits in the temp directory and is keyed by display
							// name; both it and the image path go to
							// Utils.getThumbnailPathInSystem.
							attachment.setThumbnailImagePath(Utils.getThumbnailPathInSystem(getContentResolver(), data, defaultThumbnailPath));
							loadFileHandler.obtainMessage(0, attachment).sendToTarget();
							// The grid is redrawn only after the 50th item and after the last:
							// with 120 images, after items 50 and 120, so items 51 to 119 appear
							// together at the end; with 30 images, once, after item 30.
							if(i == 50 || i == count){
								loadFileHandler.sendEmptyMessage(0);
							}
						} finally {
							semaphore.release();
						}
					}
					Log.e("", "complete the try spend time [" + (System.currentTimeMillis() - st) +"]");
					st = System.currentTimeMillis();
				}finally{
					if(null != cursor){
						cursor.close();
					}
				}
				Log.e(Thread.currentThread().getId() + "", "线程已停止");

			}
		});
	}  

	private void initListDirPopupWindw() {
		// Spans the full width and 70% of the screen height, e.g. 1344 pixels on a 1920-pixel
		// screen, listing the folders the finished scan collected.
		mListImageDirPopupWindow = new ListImageDirPopupWindow(
				WindowManager.LayoutParams.MATCH_PARENT, (int)(mScreenHeight * 0.7), mImageFloders,
				LayoutInflater.from(this).inflate(R.layout.image_folder_list_dir, null)); 
		mListImageDirPopupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {

			@Override
			public void onDismiss() {
				// 恢复背景亮度  
				WindowManager.LayoutParams lp =getWindow().getAttributes();  
				// Pairs with the 0.3 alpha set in the bottom bar click, so the window is dimmed
				// only while the popup is open.
				lp.alpha = 1.0f;  
				getWindow().setAttributes(lp);
			}
		});
		// 设置选择文件夹的回调  
		mListImageDirPopupWindow.setOnImageDirSelected(this);
	}

	/**
	 * Set to null when the scan ends, so getImages can run only once per activity instance.
	 */
	private HashSet<String> mDirPaths = new HashSet<String>();

	/**
	 * Sum of picture counts over all scanned directories; it comes from directory listings, so it
	 * can differ from the number of media store rows.
	 */
	private int mTotalCount = 0;
	private void initView()	
	{
		
		tvtitle =(TextView)this.findViewById(R.id.left_text);
		
		mChooseDir = (TextView) findViewById(R.id.image_explore_choose_dir);
		mImageCount = (TextView) findViewById(R.id.image_explore_total_count);
		mBottomLy = (RelativeLayout) findViewById(R.id.image_explore_bottom_rl);

		lvFileExplore = (GridView) findViewById(R.id.image_explore);
		mAadapter = new GridViewBaseAdapter(this, mAdatpterData, R.layout.image_explore_item, null);
		lvFileExplore.setAdapter(mAadapter);
	}

	private void initEvent()
	{
		if(mBottomLy != null){
			mBottomLy.setOnClickListener(new View.OnClickListener() {			
				@Override
				public void onClick(View v) {
					if (mListImageDirPopupWindow == null) return;	// 扫描未完成
					mListImageDirPopupWindow.setAnimationStyle(R.style.anim_popup_dir);
					mListImageDirPopupWindow.showAsDropDown(mBottomLy, 0, 0);
					// 设置背景颜色变暗  
					WindowManager.LayoutParams lp =getWindow().getAttributes();  
					lp.alpha = 0.3f;  
					getWindow().setAttributes(lp);
				}
			});
		}
		final TextView returnback = (TextView)this.findViewById(R.id.returnback);
		returnback.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				ImageExploreActivity.this.finish();
			}
		});
		
		Button submitBtn = (Button)this.findViewById(R.id.custom_submit_btn);
		submitBtn.setText(R.string.tm_ensure);
		submitBtn.setVisibility(View.VISIBLE);
		submitBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				System.out.println("submit come in, selected size : " + mSelectedAttachments.size());
				// An empty selection shows a dialog and keeps the activity open without setting a
				// result.
				if(mSelectedAttachments.size() < 1){
					AlertDialog.Builder builder = new AlertDialog.Builder(instance);
					builder.setTitle(R.string.tm_toptic)
					.setMessage(R.string.nonSelectFileAlert)
					.setNegativeButton(R.string.tm_ensure, new DialogInterface.OnClickListener(){
						@Override
						public void onClick(DialogInterface dialog, int which){
							dialog.dismiss();
							dialog.cancel();
						}
					})
					.create()
					.show();
					return;
				}else{
					Intent data=new Intent();						
					// Attachment must be Parcelable for this call; the caller reads the list under
					// this key.
					data.putParcelableArrayListExtra("serializableAttachments", mSelectedAttachments);
					//重要：返回则设定返回的结果为RESULT_OK
					setResult(RESULT_OK,data);
					finish();
				}
			}
		});
	}
	private void getImages(){  
		// Without mounted storage the method returns before the dialog and the scan thread, so
		// mHandler never runs, no loader starts and the folder popup stays null.
		if (!Environment.getExternalStorageState().equals(  
				Environment.MEDIA_MOUNTED)) {  
			Toast.makeText(this, "暂无外部存储", Toast.LENGTH_SHORT).show();  
			return;  
		}  

		// 显示进度条  
		mProgressDialog = ProgressDialog.show(this, null, "正在加载...");  

		new Thread(new Runnable() {  

			@Override  
			public void run() {  

				String firstImage = null;  

				Uri mImageUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;  
				ContentResolver mContentResolver = ImageExploreActivity.this  
						.getContentResolver();  

				// All columns are queried, though only DATA is read.
				Cursor mCursor = mContentResolver.query(mImageUri, null, null,

						null, null);  
				int i=1;
				while (mCursor.moveToNext()) {  
					// 获取图片的路径  
					String path = mCursor.getString(mCursor  
							.getColumnIndex(MediaStore.Images.Media.DATA));  

					// 拿到第一张图片的路径  
					if (firstImage == null)  
						firstImage = path;  
					// 获取该图片的父路径名  
					File parentFile = new File(path);
					// Rows whose file is gone from disk are skipped, so a missing file never
					// becomes a folder entry or its first image.
					if (!parentFile.exists()) {
						continue;
					}

					parentFile = parentFile.getParentFile();
					if(parentFile == null){
						continue;
					}

					String dirPath = parentFile.getAbsolutePath();  
					//利用一个HashSet防止多次扫描同一个文件夹（不加这个判断，图片多起来还是相当恐怖的~~）  
					if (mDirPaths.contains(dirPath)) {  
						continue;  
					} else {  
						mDirPaths.add(dirPath);  
						// 初始化imageFloder  
						ImageFloder imageFloder = new ImageFloder();  
						imageFloder.setDir(dirPath);  
						imageFloder.setFirstImagePath(path); 

					 // Pictures are counted by file name through Utils.isPicture, so a folder's
					 // count includes files the media store does not list.
					 String[] filterFileNames = parentFile.list(new FilenameFilter(){
							@Override
							public boolean accept(File pathname, String filename) {
								return Utils.isPicture(filename);
							}});	
					
					// list() returns null for an unreadable directory; its path is already in
					// mDirPaths, so it is skipped for the rest of the scan and gets no folder
					// entry.
					if(filterFileNames == null){
						System.out.println("filenNames is null, dirPath:[" + dirPath + "], times i="+i);
						continue;
					}
					
						int picSize = filterFileNames.length;
						mTotalCount += picSize; 

						imageFloder.setCount(picSize);  
						mImageFloders.add(imageFloder);  

						// Strictly greater, so on a tie the first directory found keeps mImgDir.
						if (picSize > mPicsSize) {  
							mPicsSize = picSize;  
							mImgDir = parentFile;  
						}  
					}     
				}  

				mCursor.close();  

				

				// A second run of getImages would fail on this null set.
				mDirPaths = null;  
				// 通知Handler扫描图片完成  
				mHandler.sendEmptyMessage(0x110);  

			}  
		}).start();  

	}  
	
	private void loadFiles(){
		// mHandler receives one message per scan, so start() runs once; starting the same Thread
		// twice would throw.
		if(firstLoadFilesThread != null){
			firstLoadFilesThread.start();
		}
	}

	/**
	 * 展示图片的GridView适配器
	 */
	private class GridViewBaseAdapter extends
	ImageCommonAdapter<Attachment> {

		private String mDirPath;
		private Context mContext;

		public GridViewBaseAdapter(Context context, List<Attachment> mDatas,
				int itemLayoutId, String dirPath) {
			super(context, mDatas, itemLayoutId);
			this.mDirPath = dirPath;
			this.mContext = context;
		}

		/**
		 * Views are recycled, so each bind first resets the placeholder image, the unselected icon
		 * and the color filter, then applies this item's state.
		 */
		@Override
		public void convert(final ImageViewHolder holder, final Attachment item) {
			final ImageView mImageView = holder.getView(R.id.image_explore_item_iv_thumbnail);
			final ImageButton selectButton = holder.getView(R.id.image_explore_item_ib_thumbnail_select);
			final Attachment attachment = item;

			// 设置no_pic
			mImageView.setImageResource(R.drawable.file_image);
			// 设置no_selected
			selectButton
			.setImageResource(R.drawable.picture_unselected);

			long st = System.currentTimeMillis();
			// The shared ImageLoader gets the content resolver, the attachment and the target
			// view; a null item keeps the placeholder.
			if(null != attachment){
				ImageLoader
				.getInstance(3, ImageLoader.Type.LIFO)
				.loadImage(
						getContentResolver(),
						attachment,
						mImageView);	
			}
			Log.e("ImageExplore", "convert get the image need the Time[" + (System.currentTimeMillis() - st) +"]");
			// 设置ImageView的点击事件  
			mImageView.setColorFilter(null);  
			mImageView.setOnClickListener(new View.OnClickListener() {  
				// 选择，则将图片变暗，反之则反之  
				@Override  
				public void onClick(View v) {    
					// Membership uses the list's contains and remove, so it follows Attachment's
					// equality; each bind installs a fresh listener for that cell's attachment.
					if(mSelectedAttachments.contains(attachment))   
					{  
						mSelectedAttachments.remove(attachment);  
						selectButton.setImageResource(R.drawable.picture_unselected);  
						mImageView.setColorFilter(null);  
					}  
					else  
					{  
						mSelectedAttachments.add(attachment);  
						selectButton.setImageResource(R.drawable.pictures_selected);  
						// Alpha 0x77 over black dims the picture to mark it selected; the check
						// below must use the same color so a recycled view looks the same.
						mImageView.setColorFilter(Color.parseColor("#77000000"));  
					}   

				}  
			});  

			// Restores the selected look when a recycled view is bound to an item already in the
			// selection.
			if(mSelectedAttachments.contains(attachment)){
				selectButton.setImageResource(R.drawable.pictures_selected);
				mImageView.setColorFilter(Color.parseColor("#77000000"));
			}
			holder.isSetup = true;
		}

	}

	/**
	 * Empty, so reaching the bottom of the grid loads nothing more.
	 */
	@Override
	public void onScrollBottom() {

	}

	/**
	 * 选择文件夹后的回调，重新加载该文件夹中的图片
	 */
	@Override
	public void selected(ImageFloder floder) {
		//改变目录后要重新加入所有的文件
		mImgDir = new File(floder.getDir());
		// Clearing and redrawing first removes the old folder's cells before the new folder is
		// listed.
		mAdatpterData.clear();
		mSelectedAttachments.clear();
		mAadapter.notifyDataSetChanged();
		// listFiles returns null for an unreadable directory; the new loader then treats it as
		// zero files.
		final File[] imgFiles = mImgDir.listFiles(new FilenameFilter()  {  
			@Override  
			public boolean accept(File pathname, String filename) {  
				return Utils.isPicture(filename);  
			}  
		}); 
		
		// Interrupt, then take the permit: once acquired, the old thread is between items and will
		// see the interrupt before handing over another item; the items it handed over before are
		// still queued and are dropped below.
		if(firstLoadFilesThread != null && firstLoadFilesThread.isAlive()){
			firstLoadFilesThread.interrupt();
			Log.e(Thread.currentThread().getId() +"", "发出停止命令");
			try {
				semaphore.acquire();
			} catch (Exception e) {
				e.printStackTrace();
			}
			mAdatpterData.clear();
			mSelectedAttachments.clear();
			semaphore.release();
		}
		
		// A loader left from an earlier selection is stopped the same way, so it sends no further
		// items once this returns.
		if(selectedLoadFilesThread != null && selectedLoadFilesThread.isAlive()){
			selectedLoadFilesThread.interrupt();
			Log.e(Thread.currentThread().getId() +"", "发出停止命令");
			try {
				semaphore.acquire();
			} catch (Exception e) {
				e.printStackTrace();
			}
			mAdatpterData.clear();
			mSelectedAttachments.clear();
			semaphore.release();
		}
		// Item and redraw messages both use what 0, so this drops every queued item and redraw
		// from the stopped loaders.
		loadFileHandler.removeMessages(0);
		
		//开启线程加载所选文件夹中的图片
		 selectedLoadFilesThread = new Thread(new Runnable() {
			 @Override
				public void run() {
					int i = 0;
					// An unreadable folder gives zero, so the loop body never runs and no redraw
					// is sent.
					int count = imgFiles == null ? 0 : imgFiles.length;
					for(int j = 0; j < count && !Thread.interrupted(); ++j){
						try {
							semaphore.acquire();
						} catch (Exception e) {
							e.printStackTrace();
							break;
						}
						try {
							i ++;
							Log.e(Thread.currentThread().getId() + "", "开始加载图片" + i);
							
							File f = imgFiles[j];
							
							//设置缩略图
							String defaultThumbnailPath =
									Utils.getTmpDirectory() + "/.thumbnail_" + f.getName();
							
							Attachment attachment = new Attachment();
							attachment.setFile(f);
							// Unlike the media store loader, no file name is set here, only the
							// file, type and thumbnail path.
							attachment.setAttachMentType(Attachment.Type.FILE);
							attachment.setThumbnailImagePath(Utils.getThumbnailPathInSystem
									(getContentResolver(), f.getAbsolutePath(), defaultThumbnailPath));
							loadFileHandler.obtainMessage(0, attachment).sendToTarget();
						} finally {
							semaphore.release();
						}
						
						// Outside the permit, with the same 50-and-last rule as the first loader:
						// a folder of 8 pictures is redrawn once, after the 8th.
						if(i == 50 || i == count){
							loadFileHandler.sendEmptyMessage(0);
						}
					}
					Log.e(Thread.currentThread().getId() + "", "线程已停止");

				}
			});
		 
		 selectedLoadFilesThread.start();
		// 设置选择的图片的文件夹  
		mImageCount.setText(getResources().getString(R.string.image_explore_total, floder.getCount()));
		// Count and name come from the folder entry built by the scan; the popup is then
		// dismissed, and its dismiss listener restores full window alpha.
		mChooseDir.setText(floder.getName());
		// 隐藏掉popupWindow  
		mListImageDirPopupWindow.dismiss();
	}

}
