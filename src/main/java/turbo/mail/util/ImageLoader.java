package turbo.mail.util;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.LruCache;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.LinkedList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Semaphore;

import turbo.mail.entity.Attachment;

/**
 * Loads picture thumbnails for attachments. The ImageView variants decode on a small thread pool
 * and keep the results in a memory cache; the sized variant decodes at once on the caller's thread.
 * One shared instance: the thread count and queue order of the first getInstance call are kept.
 */
public class ImageLoader {
	private static final String TAG = "ImageLoader";
	private static final int DEFAULT_THREAD_COUNT = 3;
	private static ImageLoader instance = null;

	/**
	 * Order in which queued loads are taken: LIFO serves the rows the user has just scrolled to
	 * first.
	 */
	public enum Type {
		FIFO, LIFO
	}

	private final LruCache<String, Bitmap> mMemoryCache;
	private final LinkedList<Runnable> mTasks = new LinkedList<Runnable>();
	private final ExecutorService mThreadPool;
	private final Semaphore mPoolSemaphore;
	private final Type mType;
	private final Handler mUiHandler = new Handler(Looper.getMainLooper());

	private ImageLoader(int threadCount, Type type) {
		mType = type;
		mThreadPool = Executors.newFixedThreadPool(threadCount);
		mPoolSemaphore = new Semaphore(threadCount);

		// The cache may hold an eighth of the maximum heap. For example, a 64 MB heap gives 8 MB
		// of bitmaps.
		int cacheSize = (int) (Runtime.getRuntime().maxMemory() / 8);
		mMemoryCache = new LruCache<String, Bitmap>(cacheSize) {
			@Override
			protected int sizeOf(String key, Bitmap value) {
				// Counted in bytes so entries are measured in the same unit as cacheSize.
				return value.getRowBytes() * value.getHeight();
			}
		};

		// Hands queued loads to the pool only when a pool thread is free, so the queue order
		// (FIFO or LIFO) decides which load runs next.
		Thread dispatcher = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					while (true) {
						// A slot is taken before a task. A task therefore waits in the queue until
						// a pool thread is free, and at most threadCount loads run at once.
						mPoolSemaphore.acquire();
						final Runnable task = takeTask();
						mThreadPool.execute(new Runnable() {
							@Override
							public void run() {
								try {
									task.run();
								} catch (Exception e) {
									Log.e(TAG, "load image failed", e);
								} finally {
									// Released even when a load throws; otherwise each failure
									// would lose a slot for good and the dispatcher would
									// eventually block forever.
									mPoolSemaphore.release();
								}
							}
						});
					}
				} catch (InterruptedException e) {
					Log.e(TAG, "dispatcher stopped");
				}
			}
		}, TAG);
		// A daemon thread, so the endless dispatch loop does not keep the process alive.
		dispatcher.setDaemon(true);
		dispatcher.start();
	}

	public static ImageLoader getInstance() {
		return getInstance(DEFAULT_THREAD_COUNT, Type.LIFO);
	}

	/**
	 * Synchronized so two first calls cannot make two pools. The arguments of every later call are
	 * ignored.
	 */
	public static synchronized ImageLoader getInstance(int threadCount, Type type) {
		if (instance == null) {
			instance = new ImageLoader(threadCount, type);
		}
		return instance;
	}

	/**
	 * Decodes the thumbnail on the calling thread, at least width x height pixels. When the
	 * attachment's thumbnail file does not exist yet it is made from the picture itself and
	 * written to that path. The bitmap is not cached, so the caller may recycle it. Returns null
	 * when nothing could be decoded.
	 */
	public Bitmap loadThumbnail(ContentResolver cr, Attachment attachment, int width, int height) {
		String thumbnailPath = getThumbnailPath(cr, attachment);
		Bitmap bitmap = null;
		// An existing thumbnail file is preferred. The picture is decoded only when there is none,
		// or when it cannot be decoded.
		if (thumbnailPath != null && new File(thumbnailPath).isFile()) {
			bitmap = decodeSampledBitmap(thumbnailPath, width, height);
		}
		if (bitmap == null) {
			bitmap = decodeSampledBitmap(attachment.getFileInLocalUrl(), width, height);
			// The freshly made thumbnail is written only when a path is known, so the next call
			// can read it instead of the full picture.
			if (bitmap != null && thumbnailPath != null && thumbnailPath.length() > 0) {
				saveThumbnail(bitmap, new File(thumbnailPath));
			}
		}
		return bitmap;
	}

	/**
	 * Shows the attachment's thumbnail in a list row: the thumbnail file first, the picture itself
	 * when there is none.
	 */
	public void loadThumbnail(ContentResolver cr, Attachment attachment, ImageView imageView) {
		load(cr, attachment, imageView, true);
	}

	/**
	 * Shows the picture in a grid cell, decoded to the cell size; the thumbnail file is only used
	 * when the picture cannot be decoded.
	 */
	public void loadImage(ContentResolver cr, Attachment attachment, ImageView imageView) {
		load(cr, attachment, imageView, false);
	}

	/**
	 * The view is tagged with the key of the item it now shows; a result is only set if the tag
	 * still matches, so a recycled view never gets the picture of the item it showed before.
	 */
	private void load(final ContentResolver cr, final Attachment attachment, final ImageView imageView,
			final boolean thumbnailFirst) {
		// The prefix keeps the two modes apart. They decode from different files first, so the
		// same picture may be cached twice.
		final String key = (thumbnailFirst ? "thumbnail:" : "image:") + attachment.getFileInLocalUrl();
		imageView.setTag(key);

		// A cache hit is shown at once, without queuing.
		Bitmap cached = mMemoryCache.get(key);
		if (cached != null) {
			imageView.setImageBitmap(cached);
			return;
		}

		// The view size is read now. By the time the task runs, the view may be showing another
		// item.
		final int[] size = getImageViewSize(imageView);
		addTask(new Runnable() {
			@Override
			public void run() {
				// The view was given another item while this load was queued.
				if (!key.equals(imageView.getTag())) {
					return;
				}
				// Looked up again because an earlier queued load of the same key may have filled
				// the cache meanwhile.
				Bitmap bitmap = mMemoryCache.get(key);
				if (bitmap == null) {
					String imagePath = attachment.getFileInLocalUrl();
					String thumbnailPath = getThumbnailPath(cr, attachment);
					if (thumbnailFirst) {
						bitmap = decodeExisting(thumbnailPath, size[0], size[1]);
						if (bitmap == null) {
							bitmap = decodeExisting(imagePath, size[0], size[1]);
						}
					} else {
						bitmap = decodeExisting(imagePath, size[0], size[1]);
						if (bitmap == null) {
							bitmap = decodeExisting(thumbnailPath, size[0], size[1]);
						}
					}
					if (bitmap == null) {
						// Nothing decodable: the view keeps what it showed, and nothing is cached.
						return;
					}
					mMemoryCache.put(key, bitmap);
				}
				final Bitmap result = bitmap;
				// The view is only touched on the main thread. The tag is checked again because it
				// can change between the post and the run.
				mUiHandler.post(new Runnable() {
					@Override
					public void run() {
						if (key.equals(imageView.getTag())) {
							imageView.setImageBitmap(result);
						}
					}
				});
			}
		});
	}

	private void addTask(Runnable task) {
		synchronized (mTasks) {
			mTasks.add(task);
			mTasks.notifyAll();
		}
	}

	private Runnable takeTask() throws InterruptedException {
		synchronized (mTasks) {
			// A loop rather than a single wait, so a wakeup with the queue still empty waits
			// again.
			while (mTasks.isEmpty()) {
				mTasks.wait();
			}
			// FIFO takes the oldest request, LIFO the newest.
			return mType == Type.FIFO ? mTasks.removeFirst() : mTasks.removeLast();
		}
	}

	/**
	 * The attachment's thumbnail path, or, when it has none, the system thumbnail of the picture
	 * falling back to the default path in the tmp directory.
	 */
	private String getThumbnailPath(ContentResolver cr, Attachment attachment) {
		String thumbnailPath = attachment.getThumbnailImagePath();
		if (thumbnailPath == null || thumbnailPath.length() < 1) {
			// For example, a file named photo.jpg gets .thumbnail_photo.jpg in the tmp directory.
			String defaultThumbnailPath = Utils.getTmpDirectory() + "/.thumbnail_" + attachment.getFileName();
			thumbnailPath = Utils.getThumbnailPathInSystem(cr, attachment.getFileInLocalUrl(), defaultThumbnailPath);
		}
		return thumbnailPath;
	}

	/**
	 * Size to decode for the view: its laid-out size, else its layout size, else a third of the
	 * screen width (a view in a new row is not measured yet).
	 */
	private int[] getImageViewSize(ImageView imageView) {
		DisplayMetrics metrics = imageView.getContext().getResources().getDisplayMetrics();
		// For example, a 1080 px wide screen gives 360 px.
		int defaultSize = metrics.widthPixels / 3;
		ViewGroup.LayoutParams lp = imageView.getLayoutParams();

		int width = imageView.getWidth();
		if (width <= 0 && lp != null) {
			// MATCH_PARENT and WRAP_CONTENT are negative, so they fall through to the default
			// size.
			width = lp.width;
		}
		if (width <= 0) {
			width = defaultSize;
		}
		int height = imageView.getHeight();
		if (height <= 0 && lp != null) {
			height = lp.height;
		}
		if (height <= 0) {
			height = defaultSize;
		}
		return new int[] { width, height };
	}

	private Bitmap decodeExisting(String path, int width, int height) {
		if (path == null || path.length() < 1 || !new File(path).isFile()) {
			return null;
		}
		return decodeSampledBitmap(path, width, height);
	}

	/**
	 * Decodes with the largest power-of-two sample size that keeps both sides at least the
	 * requested size; the aspect ratio is kept.
	 */
	private Bitmap decodeSampledBitmap(String path, int width, int height) {
		if (path == null || path.length() < 1) {
			return null;
		}
		BitmapFactory.Options options = new BitmapFactory.Options();
		// The first pass reads only the picture's dimensions and allocates no pixels.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		// The file is unreadable or not a picture.
		if (options.outWidth <= 0 || options.outHeight <= 0) {
			return null;
		}
		int inSampleSize = 1;
		// For example, 4000x3000 decoded for 360x360: sizes 2 and 4 pass, 8 gives 500x375, and 16
		// would give 250, which is too small. The result is a 500x375 bitmap.
		while (options.outWidth / (inSampleSize * 2) >= width && options.outHeight / (inSampleSize * 2) >= height) {
			inSampleSize *= 2;
		}
		options.inSampleSize = inSampleSize;
		options.inJustDecodeBounds = false;
		options.inDither = false;
		return BitmapFactory.decodeFile(path, options);
	}

	private void saveThumbnail(Bitmap bitmap, File thumbnailFile) {
		FileOutputStream fos = null;
		try {
			File dir = thumbnailFile.getParentFile();
			if (dir != null && !dir.exists()) {
				dir.mkdirs();
			}
			fos = new FileOutputStream(thumbnailFile);
			// Thumbnails are always written as JPEG at quality 80, whatever the source format.
			bitmap.compress(Bitmap.CompressFormat.JPEG, 80, fos);
		} catch (Exception e) {
			Log.e(TAG, "save thumbnail failed: " + thumbnailFile.getAbsolutePath(), e);
		} finally {
			if (fos != null) {
				try {
					fos.close();
				} catch (Exception e) {
				}
			}
		}
	}
}
