/*
 * Static helpers shared across the mail client: date formatting, MD5 hex, per-user daily log files
 * on external storage, image downsampling and JPEG recompression, HTML escaping, loading dialogs,
 * and the server calls for login, folder list, rights list and message content. Most state sits in
 * static fields filled by init(application, context), so that overload must run before any method
 * that reads myApplication, mContext, dbservice or settings. Each network method builds a
 * parameter map and hands it to RequestTask with a UIcallback; the callback parses the JSON reply,
 * writes to DBService and updates MainActivity or EmailFolderFragment. A successful first login
 * chains the folder and rights requests, and version checking runs CheckVersionTask, then the
 * update dialog, then a view intent for the download URL.
 */
package turbo.mail.util;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;
import android.text.Selection;
import android.text.Spannable;
import android.util.Log;
import android.util.Patterns;
import android.util.TypedValue;
import android.util.Xml;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;

import turbo.mail.EmailFolderFragment;
import turbo.mail.MainActivity;
import turbo.mail.MyApplication;
import turbo.mail.R;
import turbo.mail.entity.Account;
import turbo.mail.entity.MessageFolder;
import turbo.mail.entity.TMessage;
import turbo.mail.entity.UpdataInfo;
import turbo.mail.network.RequestTask;
import turbo.mail.service.DBService;
import turbo.mail.service.PushService;
import turbo.mail.ui.UIcallback;

public class Utils {
	/**
	 * Lazily created by either init overload; both overloads return this same object on every
	 * later call.
	 */
	public static Utils utils = null;
	/**
	 * Time of the last click that isFastDoubleClick let through; it moves only when a click is
	 * accepted, never when one is rejected.
	 */
	private static long lastClickTime = 0;
	// ----------log level-----------------------------------------
	public static int LOG_LEV_ERROR = 1;
	public static int LOG_LEV_MESSAGE = 2;
	public static int LOG_LEV_LOWLEVEL = 3;
	public static int LOG_LEV_DEBUG = 4;
	/**
	 * Upper bound for writeLogToDevice: levels above 5 are dropped. It has no label of its own, so
	 * level 5, like 0 or any negative value, is written with the MESSAGE label.
	 */
	public static int LOG_LEV_ALL = 5;
	public static int pixels = 10;
	/**
	 * Set by init(application, context); the logging, dialog and request methods read these fields
	 * without null checks, so init must have run first.
	 */
	public static MyApplication myApplication = null;
	public static Context mContext = null;
	public static Bitmap newb = null;
	public static Dialog logindialog = null;
	/**
	 * Copied from the application object at init, together with settings; both may be null, and
	 * the request callbacks test them before use.
	 */
	public static DBService dbservice = null;
	/**
	 * Most recent login request built by performRequest; the login dialog's cancel listener
	 * cancels it.
	 */
	public static RequestTask requestTask = null;
	public static SharedPreferences settings = null;
	/**
	 * Update metadata parsed by getUpdataInfo; showUpdataDialog and downLoadApk read it, so a
	 * successful parse must come first.
	 */
	public static UpdataInfo info = null;
	/**
	 * Destination of the APK written by DownLoadTask and the file installApk hands to the
	 * installer.
	 */
	public static File file = null;
	private DownLoadTask downloadTask = null;
	/**
	 * Shared by createLoadingDialog, showCustomDialog and hideCustomDialog; each
	 * createLoadingDialog call replaces it, so hideCustomDialog dismisses only the most recently
	 * created dialog, which is also the current login dialog.
	 */
	public static Dialog customDialog = null;

	/**
	 * Returns the shared instance without touching the static context, database or preference
	 * fields.
	 */
	public static Utils init() {
		if (utils == null) {
			utils = new Utils();
		}
		return utils;
	}

	/**
	 * Creates the shared instance if needed and always overwrites the static application, context,
	 * database service and preferences, so the context of the last caller is the one later
	 * dialogs, toasts and intents use.
	 */
	public static Utils init(MyApplication application, Context context) {
		if (utils == null) {
			utils = new Utils();
		}
		myApplication = application;
		mContext = context;
		dbservice = application.dbservice;
		settings = application.settings;
		return utils;
	}

	/**
	 * Renders the stack trace into memory through a PrintWriter; the flush is needed because
	 * PrintWriter buffers text before the byte stream sees it, and without it the returned string
	 * could be empty or cut short.
	 */
	public static String showErrorDeail(Exception ex) {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		PrintWriter pw = new PrintWriter(baos);
		ex.printStackTrace(pw);
		pw.flush();

		return baos.toString();
	}

	/**
	 * Makes sure the parent folders exist through createFileIfNotExist, then deletes and recreates
	 * the file so the caller ends up with an empty file; an IOException is only printed.
	 */
	public void createNewFile(String targetFilePath) {
		this.createFileIfNotExist(targetFilePath);
		File targetFile = new File(targetFilePath);
		targetFile.delete();
		try {
			targetFile.createNewFile();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Creates the missing parent directories from the text before the last separator, then an
	 * empty file. The path must contain a separator, because lastIndexOf returns -1 otherwise and
	 * substring then throws. The File object is returned even when creation failed.
	 */
	public File createFileIfNotExist(String path) {
		File file = new File(path);
		if (!file.exists()) {

			try {
				new File(path.substring(0, path.lastIndexOf(File.separator)))
						.mkdirs();
				file.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return file;
	}

	/**
	 * Treats the string as epoch milliseconds and formats it in the device's default time zone;
	 * null, empty or non-numeric input falls back to 0, the epoch instant, which under UTC prints
	 * 1970-01-01 00:00:00.
	 */
	public static String getDateString(String time) {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		long timeLong = 0l;
		if (time != null && time.length() > 0) {
			try {
				timeLong = Long.parseLong(time);
			} catch (NumberFormatException e) {
			}
		}
		return sdf.format(new Date(timeLong));
	}

	/**
	 * Same yyyy-MM-dd HH:mm:ss pattern as getDateString, for a value that is already a long;
	 * writeLogToDevice uses it for the time column.
	 */
	public static String getDateLong(long time) {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		return sdf.format(new Date(time));
	}

	/**
	 * Inverse of getDateLong: parses the trimmed text in the default time zone. Unparseable text
	 * prints the stack trace and returns 0, while null throws NullPointerException at trim.
	 */
	public static final long getDateTimeMillis(String dateStr) {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		long timeMillis = 0l;
		try {
			timeMillis = sdf.parse(dateStr.trim()).getTime();
		} catch (ParseException e) {
			e.printStackTrace();
		}

		return timeMillis;
	}

	/**
	 * Hex-encodes the 16-byte MD5 digest in lowercase, two characters per byte, so the result is
	 * always 32 characters long.
	 */
	public static String toMd5(byte[] bytes) {
		try {
			final char hexDigits[] = { '0', '1', '2', '3', '4', '5', '6', '7',
					'8', '9', 'a', 'b', 'c', 'd', 'e', 'f' };
			MessageDigest algorithm = MessageDigest.getInstance("MD5");
			algorithm.reset();
			algorithm.update(bytes);
			byte[] messageDigest = algorithm.digest();
			char[] str = new char[messageDigest.length * 2];
			int k = 0;
			for (int i = 0; i < messageDigest.length; i++) {
				byte digestByte = messageDigest[i];
				// The shift binds tighter than the mask, so this takes the high nibble of the
				// sign-extended byte; for byte 0xA3 the two characters are hexDigits[10] = 'a' and
				// hexDigits[3] = '3'.
				str[k++] = hexDigits[digestByte >>> 4 & 0xf];
				str[k++] = hexDigits[digestByte & 0xf];
			}
			return new String(str);
		} catch (NoSuchAlgorithmException e) {
			// MD5 is a required algorithm on standard Java platforms, so this branch is not
			// expected to run; it turns the checked exception into an unchecked one.
			throw new RuntimeException(e);
		}
	}

	/*************************************************************************
	 * function: write a message to the current user's daily log file usage: writeLogToDevice("s1","1","11111","syserr");
	 * @param sSessionId
	 * @param iLevel
	 * @param iBugNum
	 * @param msg
	 */
	public void writeLogToDevice(String sSessionId, int iLevel, int iBugNum,
			String msg) {
		if (iLevel > LOG_LEV_ALL) return;
		if(myApplication.currentLoginAccount == null || myApplication.currentLoginAccount.equals("") || myApplication.currentLoginAccount.indexOf("@") <= 0)
		return;
		String currentuser = myApplication.currentLoginAccount.substring(0,myApplication.currentLoginAccount.indexOf("@"));
		if(currentuser == null)
		return;
		// 记录日志到
		if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			// mount
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
			// One log file per calendar day, named yyyy-MM-dd.log; deleteLog later parses this
			// same name back into a date.
			String fileName = sdf.format(new Date());
			File file = createFileIfNotExist(Environment.getExternalStorageDirectory() + "/TMAndroid/"+currentuser+"/log/" + fileName
					+ ".log");
			FileOutputStream fos = null;
			try {
				// Opened in append mode, so each call adds one entry line to the day's file
				// instead of replacing it.
				fos = new FileOutputStream(file,true);
				String time = getDateLong(new Date().getTime());
				StringBuffer strLog = new StringBuffer();
				// Entry layout is time, tab, [session], tab, [level label], tab, [bug number],
				// tab, message, then CRLF; levels other than 1 to 4 get the MESSAGE label.
				strLog.append(time);
				strLog.append("\t[");
				strLog.append(sSessionId);
				strLog.append("]\t[");
				if (iLevel == LOG_LEV_ERROR) {
					strLog.append("ERROR");
				} else if (iLevel == LOG_LEV_MESSAGE) {
					strLog.append("MESSAGE");
				} else if (iLevel == LOG_LEV_LOWLEVEL) {
					strLog.append("LOWLEVEL");
				} else if (iLevel == LOG_LEV_DEBUG) {
					strLog.append("DEBUG");
				} else {
					strLog.append("MESSAGE");
				}
				strLog.append("]\t[");
				strLog.append(String.valueOf(iBugNum));
				strLog.append("]\t");
				strLog.append(msg);
				strLog.append("\r\n");
				// Encoded as UTF-8 explicitly so the bytes on disk do not depend on the platform
				// default charset.
				byte[] bs = strLog.toString().getBytes("UTF-8");
				fos.write(bs);
			} catch (Exception e) {
			}finally{
				if (fos != null) {
					try {
						fos.flush();
						fos.close();
					} catch (IOException e) {
						e.printStackTrace();
						showErrorDeail(e);
					}
	
				}
			}
			// Pruning sits after the try block, so it runs after every write attempt in this
			// branch, whether or not the write succeeded.
			this.deleteLog(currentuser);
		}
	}

	/**
	 * function: Abnormal interface convert string write log usage: writeLogToDevice("10","2","112234",e);
	 * @param sSessionId
	 * @param iLevel
	 * @param iBugNum
	 * @param syserr
	 */
	public void writeLogToDevice(String sSessionId, int iLevel, int iBugNum, Exception syserr) {
		// Same guards, file path, append mode and column layout as the String overload; only the
		// message column differs, holding the exception's stack trace.
		if (iLevel > LOG_LEV_ALL) return;
		if(myApplication.currentLoginAccount == null || myApplication.currentLoginAccount.equals("") || myApplication.currentLoginAccount.indexOf("@") <= 0)
		return;
		String currentuser = myApplication.currentLoginAccount.substring(0,myApplication.currentLoginAccount.indexOf("@"));
		if(currentuser == null)
			return;
		// 记录日志到
		if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			// mount
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
			String fileName = sdf.format(new Date());
			File file = createFileIfNotExist(Environment.getExternalStorageDirectory() + "/TMAndroid/"+currentuser+"/log/" + fileName
					+ ".log");
			FileOutputStream fos = null;
			try {
				fos = new FileOutputStream(file,true);
				String time = getDateLong(new Date().getTime());
				StringBuffer strLog = new StringBuffer();
				strLog.append(time);
				strLog.append("\t[");
				strLog.append(sSessionId);
				strLog.append("]\t[");
				if (iLevel == LOG_LEV_ERROR) {
					strLog.append("ERROR");
				} else if (iLevel == LOG_LEV_MESSAGE) {
					strLog.append("MESSAGE");
				} else if (iLevel == LOG_LEV_LOWLEVEL) {
					strLog.append("LOWLEVEL");
				} else if (iLevel == LOG_LEV_DEBUG) {
					strLog.append("DEBUG");
				} else {
					strLog.append("MESSAGE");
				}
				strLog.append("]\t[");
				strLog.append(iBugNum);
				strLog.append("]\t");
				// The stack trace is printed into memory and then collapsed onto one line, keeping
				// exactly one entry per line of the log file.
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				PrintWriter pw = new PrintWriter(baos);
				syserr.printStackTrace(pw);
				pw.flush();
				pw.close();
				byte[] bs = baos.toByteArray();

				String strTemp = new String(bs,"UTF-8");
				// CRLF is replaced before lone LF so that each CRLF becomes a single '|' with no
				// stray carriage return left behind; "at a\r\nat b\n" becomes "at a|at b|".
				strTemp = strTemp.replaceAll("\r\n", "|");
				strTemp = strTemp.replaceAll("\n", "|");
				baos.close();
				strLog.append(strTemp);
				strLog.append("\r\n");
				bs = strLog.toString().getBytes("UTF-8");
				fos.write(bs);
			} catch (Exception e) {
			}finally{
				if (fos != null) {
					try {
						fos.flush();
						fos.close();
					} catch (IOException e) {
						e.printStackTrace();
						showErrorDeail(e);
					}
				}
			}
			this.deleteLog(currentuser);
		}
	}

	/**
	 * Deletes a user's log files older than three days, but only while the folder holds more than
	 * three files. Each file's date comes from parsing its name as local midnight; parse reads the
	 * leading yyyy-MM-dd and ignores the .log suffix. The age limit is 3*24*60*60*1000 =
	 * 259,200,000 ms. Any failure, such as a name that does not parse or a missing folder, ends
	 * the loop and is only logged at verbose level.
	 */
	public void deleteLog(String currLoginUser) {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		long currentDate = (new Date()).getTime();
		try {
			if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED) && currLoginUser != null) {
				File logPath = new File(Environment
						.getExternalStorageDirectory()
						+ "/TMAndroid/" + currLoginUser + "/log/");
				File[] listFiles = logPath.listFiles();
				if (listFiles.length > 3) {
					for (int i = 0; i < listFiles.length; i++) {
						File logFile = listFiles[i];
						String logFileName = logFile.getName();
						long fileDate = sdf.parse(logFileName).getTime();
						if (currentDate - fileDate > 3 * 24 * 60 * 60
								* 1000) {// 3day << log
							logFile.delete();
						}
					}
				}
			}
		} catch (Exception e) {
			Log.v("deleteLog", "deleteLog" + e.getMessage());
		}
	}

	/**
	 * Case-sensitive suffix test: "photo.JPG" is not treated as a picture. A null name throws
	 * NullPointerException.
	 */
	public static boolean isPicture(String filename) {
		if (filename.endsWith(".jpg") || filename.endsWith(".jpeg")
				|| filename.endsWith(".gif") || filename.endsWith(".png")
				|| filename.endsWith(".webp")) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Picks an icon resource by case-sensitive suffix, tested in this order; .txt uses the generic
	 * file icon, pictures reuse isPicture, and any unmatched name gets the unknown-file icon.
	 */
	public static int showofficefile(String filename) {
		int drawableresource;
		if (filename.endsWith(".txt")) {
			drawableresource = R.drawable.file;
		} else if (filename.endsWith(".doc") || filename.endsWith(".docx")) {
			drawableresource = R.drawable.file_doc;
		} else if (filename.endsWith(".xls") || filename.endsWith(".xlsx")) {
			drawableresource = R.drawable.file_xls;
		} else if (filename.endsWith(".ppt") || filename.endsWith(".pptx")) {
			drawableresource = R.drawable.file_ppt;
		} else if (filename.endsWith(".pdf")) {
			drawableresource = R.drawable.file_pdf;
		} else if (filename.endsWith(".rar") || filename.endsWith(".zip")) {
			drawableresource = R.drawable.file_rar;
		} else if (isPicture(filename)) {
			drawableresource = R.drawable.file_image;
		} else {
			drawableresource = R.drawable.file_unknown;
		}
		return drawableresource;
	}

	/**
	 * Two-pass decode: the bounds-only pass reads the size without allocating pixels, inSampleSize
	 * is then chosen, and the real decode runs at that reduced size before being scaled to the
	 * requested dimensions.
	 */
	public static Bitmap getThumbnailImage(Resources res, int rid, int reqHeight, int reqWidth) {
		final BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeResource(res, rid, options);
		final int height = options.outHeight;
		final int width = options.outWidth;
		int inSampleSize = 1;

		if (height > reqHeight || width > reqWidth) {
			final int halfHeight = height / 2;
			final int halfWidth = width / 2;

			// Calculate the largest inSampleSize value that is a power of 2 and
			// keeps both
			// height and width larger than the requested height and width.
			while ((halfHeight / inSampleSize) > reqHeight && (halfWidth / inSampleSize) > reqWidth) {
				inSampleSize *= 2;
			}
		}
		options.inSampleSize = inSampleSize;
		options.inJustDecodeBounds = false;
		options.inDither = false;
		options.inPreferredConfig = Bitmap.Config.ARGB_8888;
		Bitmap bitmap = BitmapFactory.decodeResource(res, rid, options);
		Bitmap dst = Bitmap.createScaledBitmap(bitmap, reqHeight, reqWidth, false);
		// createScaledBitmap can return its source unchanged when no scaling is needed, so the
		// source is recycled only when a distinct bitmap came back.
		if (bitmap != dst) {
			bitmap.recycle();
		}
		return dst;
	}

	/**
	 * Same two-pass sampling as the resource overload, reading from the file's absolute path;
	 * getThumbnailImage(ContentResolver, File) falls back to this with 96x96.
	 */
	public static Bitmap getThumbnailImage(File file, int reqHeight, int reqWidth) {
		final BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(file.getAbsolutePath(), options);
		final int height = options.outHeight;
		final int width = options.outWidth;
		int inSampleSize = 1;

		if (height > reqHeight || width > reqWidth) {
			final int halfHeight = height / 2;
			final int halfWidth = width / 2;

			// Calculate the largest inSampleSize value that is a power of 2 and
			// keeps both
			// height and width larger than the requested height and width.
			while ((halfHeight / inSampleSize) > reqHeight && (halfWidth / inSampleSize) > reqWidth) {
				inSampleSize *= 2;
			}
		}
		options.inSampleSize = inSampleSize;
		options.inJustDecodeBounds = false;
		options.inDither = false;
		options.inPreferredConfig = Bitmap.Config.ARGB_8888;
		Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath(), options);
		Bitmap dst = Bitmap.createScaledBitmap(bitmap, reqHeight, reqWidth, false);
		if (bitmap != dst) {
			bitmap.recycle();
		}
		return dst;
	}

	/**
	 * Rounds the initial estimate up to a power of two when it is at most 8, and up to a multiple
	 * of 8 above that; 3 becomes 4, 5 becomes 8, 9 becomes 16 and 17 becomes 24.
	 */
	public static int computeSampleSize(BitmapFactory.Options options, int minSideLength, int maxNumOfPixels) {
		int initialSize = computeInitialSampleSize(options, minSideLength, maxNumOfPixels);

		int roundedSize;
		if (initialSize <= 8) {
			roundedSize = 1;
			while (roundedSize < initialSize) {
				roundedSize <<= 1;
			}
		} else {
			roundedSize = (initialSize + 7) / 8 * 8;
		}

		return roundedSize;
	}

	/**
	 * 计算初始缩放比例
	 * 
	 * @param options
	 * @param minSideLength
	 * @param maxNumOfPixels
	 * @return
	 */
	private static int computeInitialSampleSize(BitmapFactory.Options options, int minSideLength, int maxNumOfPixels) {
		// lowerBound is the smallest factor that keeps the pixel count within maxNumOfPixels, and
		// upperBound the largest that keeps the shorter side at least minSideLength; -1 disables
		// either limit. A 4000x3000 image with a limit of 1,000,000 pixels gives ceil(sqrt(12)) =
		// 4.
		double w = options.outWidth;
		double h = options.outHeight;
		int lowerBound = (maxNumOfPixels == -1) ? 1 : (int) Math.ceil(Math.sqrt(w * h / maxNumOfPixels));
		int upperBound = (minSideLength == -1) ? 128 : (int) Math.min(Math.floor(w / minSideLength), Math.floor(h / minSideLength));

		// When both limits are set and upperBound is below lowerBound, the pixel limit wins and
		// lowerBound is returned.
		if (upperBound >= lowerBound) {
			if (maxNumOfPixels == -1 && minSideLength == -1) {
				return 1; // 当参数为-1时进行不缩放 //maxNumOfPixels=-1;minSideLength=-1
			} else if (minSideLength != -1) {
				return upperBound; // 进行缩放 // maxNumOfPixels=-1;minSideLength=xxx
			}
			return lowerBound; // 进行缩放 // maxNumOfPixels=xxx;minSideLength=-1
		}
		return lowerBound;
	}

	/**
	 * Decodes the image, recompresses it as JPEG until it is about 200 KB or quality reaches its
	 * floor, and writes the bytes into the current user's tmp folder under the source file's name.
	 * Returns null when the file is null or cannot be decoded, when no account is logged in, or
	 * when external storage is not mounted.
	 */
	public static File compressImage(File file) {
		if (file == null) {
			return null;
		}
        BitmapFactory.Options bfOptions = new BitmapFactory.Options();
        bfOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;
        bfOptions.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getAbsolutePath(), bfOptions);
        
        int width = bfOptions.outWidth;
        int height = bfOptions.outHeight;
        // Estimated decoded size at 4 bytes per ARGB_8888 pixel plus 16; a 6000x4000 image gives
        // 96,000,016 bytes.
        int bitmapSize = width * height * 4 + 16;
        
        // downsample bitmaps larger than 50M
        if(bitmapSize > 50 * 1024 * 1024){
        	// Integer division plus one: 96,000,016 / 52,428,800 is 1, so inSampleSize becomes 2
        	// and the decode uses a quarter of the pixels.
        	bfOptions.inSampleSize = (bitmapSize / (50 * 1024 * 1024)) + 1;
        }
        
		bfOptions.inJustDecodeBounds = false;
		bfOptions.inDither = false;
		bfOptions.inPurgeable = true;
		bfOptions.inInputShareable = true;
		
		FileInputStream fs = null;
		try {
			fs = new FileInputStream(file);
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		Bitmap image = null;
		try {
			// OutOfMemoryError is caught here, so an image too large even after sampling leads to
			// a null return rather than a crash.
			image = BitmapFactory.decodeStream(fs, null, bfOptions);
		}catch (OutOfMemoryError e) {
			Log.e(Utils.class.getName(), "OutOfMemoryError 626");
			System.out.println("OutOfMemoryError "+Utils.class.getName()+", 626");
		} catch (Exception e1) {
			e1.printStackTrace();
		}finally{
			try {
				fs.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		if(image == null){
			return null;
		}
		
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		int options = 100;
		image.compress(Bitmap.CompressFormat.JPEG, options, baos);
		// The size test is in whole kilobytes, so anything up to 205,823 bytes passes. The first
		// round recompresses at quality 100 again, then each round lowers quality by 10; after the
		// round at quality 10 the counter reaches 0 and the loop stops, so 10 is the lowest
		// quality tried.
		while (true) {
			if (baos.toByteArray().length / 1024 > 200 && options > 0) {
				try {
					baos.flush();
				} catch (Exception e1) {
					Log.e("Utils ", "677-Error", e1);
				}
				baos.reset();
				System.gc();
				image.compress(Bitmap.CompressFormat.JPEG, options, baos);
				options -= 10;
			} else {
				break;
			}
		}
		
		// The compressed bytes are already in baos, so the decoded bitmap is released before the
		// file write.
		image.recycle();
		image = null;
		System.gc();
        
		File tmpFile = null;
		FileOutputStream fos = null;
		try {
			// The account check comes after compression, so without a logged-in account the
			// compressed bytes are discarded and null is returned.
			if(myApplication.currentLoginAccount == null || myApplication.currentLoginAccount.equals("") || myApplication.currentLoginAccount.indexOf("@") <= 0)
				return null;
			
			String currLoginUser = myApplication.currentLoginAccount.substring(0,myApplication.currentLoginAccount.indexOf("@"));
			if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED) && currLoginUser != null) {
				String tmpFilePath = Environment.getExternalStorageDirectory()+"/TMAndroid/"+currLoginUser+"/tmp/";
				tmpFile = new File(tmpFilePath);
				if(!tmpFile.exists()) {
					tmpFile.mkdir();
				}
				// The tmp copy keeps the source's file name, so two sources with the same name
				// from different folders share one tmp path and the later call overwrites the
				// earlier copy.
				tmpFile = new File(tmpFilePath+"/"+file.getName());
				fos = new FileOutputStream(tmpFile);
				fos.write(baos.toByteArray());
				fos.flush();
			}
		}catch (Exception e) {
			e.printStackTrace();
		}finally{
			if (fos != null) {
				try {
					fos.flush();
					fos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
				fos = null;
				System.gc();
			}
			if (baos != null) {
				baos.reset();
				try {
					baos.flush();
					baos.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
				baos = null;
				System.gc();
			}
		}
		
		return tmpFile;
	}
	
	/**
	 * Looks the file up in the media store by its absolute path; an indexed image returns the
	 * store's micro thumbnail by row id, otherwise the file itself is decoded to 96x96. The cursor
	 * is closed in finally on both paths.
	 */
	public static Bitmap getThumbnailImage(ContentResolver cr, File imageFile) {
		final String _data = "_data";
		final String _id = "_id";
		Cursor cursor = null;
		try {
			cursor = cr.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, _data + "=?",
					new String[] { imageFile.getAbsolutePath() }, null);
			
			if (cursor.moveToFirst()) {
				
				long id = cursor.getLong(cursor.getColumnIndex(_id));
				final BitmapFactory.Options options = new BitmapFactory.Options();
				options.inDither = false;
				options.inPreferredConfig = Bitmap.Config.ARGB_8888;
				return MediaStore.Images.Thumbnails.getThumbnail(cr, id, MediaStore.Images.Thumbnails.MICRO_KIND, options);
			} else {
				return getThumbnailImage(imageFile, 96, 96);
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	/**
	 * Escapes text for HTML display, then wraps web addresses in links. Ampersands are not
	 * escaped, so an existing entity passes through as written; "a<b c" becomes "a&lt;b&nbsp;c".
	 * Spaces become &nbsp; before newlines become <br/>, so the space inside the break tag text is
	 * never produced. Null is treated as empty text.
	 */
	public static String filter(String content) {
		if (content == null)
			content = "";
		String result = content;
		if (content.contains("<")) {
			result = content.replace("<", "&lt;");
			content = result;
		}
		if (content.contains(">")) {
			result = content.replace(">", "&gt;");
			content = result;
		}
		if (content.contains("\"")) {
			result = content.replace("\"", "&quot;");
			content = result;
		}
		if (content.contains("'")) {
			result = content.replace("'", "&#39;");
			content = result;
		}
		if (content.contains(" ")) {
			result = content.replace(" ", "&nbsp;");
			content = result;
		}

		if (content.contains("\n")) {
			result = content.replace("\n", "<br/>");
			content = result;
		}
		// The URL pass runs on the already-escaped text; quoteReplacement stops any '$' or '\'
		// inside a matched URL from being read as a group reference by appendReplacement.
		Matcher urlMatcher = Patterns.WEB_URL.matcher(content);
		StringBuffer linked = new StringBuffer();
		while (urlMatcher.find()) {
			String match = urlMatcher.group();
			urlMatcher.appendReplacement(linked, Matcher.quoteReplacement("<a href='" + match + "' target='_blank'>" + match + "</a>"));
		}
		urlMatcher.appendTail(linked);
		return linked.toString();
	}

	/**
	 * Decodes a fixed list of entities in the order shown; &#39; and &apos; both map to an
	 * apostrophe, only the "<br>" spelling becomes a newline, and null gives an empty string.
	 */
	public static String htmlConverttext(String str) {
		if (str == null)
			str = "";
		str = str.replace("&amp;", "&");
		str = str.replace("&quot;", "\"");
		str = str.replace("&#39;", "'");
		str = str.replace("&apos;", "'");
		str = str.replace("&lt;", "<");
		str = str.replace("&gt;", ">");
		str = str.replace("&nbsp;", " ");
		str = str.replace("<br>", "\n");

		return str;
	}

	/**
	 * Returns true for a click less than 800 ms after the last accepted click without moving the
	 * reference time, so with an accepted click at 1000 ms a tap at 1500 is rejected and one at
	 * 1900 is accepted and becomes the new reference. A zero or negative gap, as after a clock
	 * change, counts as a new click.
	 */
	public static boolean isFastDoubleClick() {
		long time = System.currentTimeMillis();
		long timeD = time - lastClickTime;
		if (0 < timeD && timeD < 800) {
			return true;
		}
		lastClickTime = time;
		return false;
	}

	/**
	 * createLoadingDialog also stores its result in customDialog, so the login dialog and
	 * customDialog are the same object and either hide method dismisses it. Cancelling it with
	 * back cancels the pending login request.
	 */
	public void showLoginDialog() {
		logindialog = createLoadingDialog(R.string.tm_login_progress_hint);
		if (logindialog != null) {
			logindialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					if (requestTask != null) {
						requestTask.cancel(true);
					}
				}
			});
			logindialog.show();
		}
	}

	public void hideLoginDialog() {
		if (logindialog != null) {
			logindialog.dismiss();
		}
	}

	/**
	 * Each call builds a fresh dialog, so the isShowing test is made on the new one and it is
	 * shown.
	 */
	public void showCustomDialog(int contentStr) {
		customDialog = createLoadingDialog(contentStr);
		Log.i(mContext.getClass().getName(), ">>>>>>>>>>>>>>>>>>>>>>show customer dialog<<<<<<<<<<<<<<<<<<<<");
		if (customDialog != null && !customDialog.isShowing()) {
			customDialog.show();
			System.out.println(customDialog.isShowing());
		}
	}

	/**
	 * Inflates the custom layout with the given string resource and assigns the static
	 * customDialog before returning it; back cancels it but outside touches do not. When
	 * MainActivity exists the content is given the device width.
	 */
	public Dialog createLoadingDialog(int contentStr) {
		View v = LayoutInflater.from(mContext).inflate(R.layout.custom_dialog, null);
		TextView tipTextView = (TextView) v.findViewById(R.id.tipTextView);
		tipTextView.setText(contentStr);
		customDialog = new Dialog(mContext, R.style.loading_dialog);
		customDialog.setCanceledOnTouchOutside(false);
		customDialog.setCancelable(true);
		if (MainActivity.instance != null) {
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(MainActivity.instance.deviceWidth, LinearLayout.LayoutParams.FILL_PARENT);
			customDialog.setContentView(v, params);
		} else {
			customDialog.setContentView(v);
		}
		return customDialog;
	}

	public void hideCustomDialog() {
		if (customDialog != null) {
			customDialog.dismiss();
		}
	}

	/**
	 * Asks the server for the account's rights. On ret_code 0 it writes each "right" value on its
	 * own line to the private file rightlist.txt and logs them joined with ';'. Unless the reply
	 * is null or not valid JSON, MainActivity then reloads its data and the login view is hidden;
	 * the login dialog is hidden only on an "Error" reply or ret_code 0.
	 */
	public void getRightList() {

		final String url = myApplication.getRequestServerUrl() + "/mailmain?intertype=ajax&gzipjson=true&safelogin=true";

		HashMap<String, String> params = new HashMap<String, String>();
		params.put("type", "getright");
		if (myApplication.SESSIONID != null) {
			params.put("sessionid", myApplication.SESSIONID);
		}

		RequestTask rquestTask = new RequestTask(myApplication, url, null, params, new UIcallback() {

			@Override
			public void callback(String result) {
				try {
					if (result != null) {
						if (result.startsWith("Error")) {
							writeLogToDevice(myApplication.SESSIONID, LOG_LEV_ERROR,111184,"Fail to getright");
							hideLoginDialog();
							if (MainActivity.instance != null) {
								MainActivity.instance.getData();
								
								myApplication.hideLoginView();
							}
						} else {
							JSONObject jsonObject = new JSONObject(result);
							if (jsonObject != null) {
								if (!jsonObject.isNull("ret_code")) {
									int ret_code = jsonObject.getInt("ret_code");
									if (ret_code == 0) {
										hideLoginDialog();
										try {
											JSONArray itemJsonArray = jsonObject.getJSONArray("rightprincipallist");
											if (itemJsonArray != null) {
												// MODE_PRIVATE replaces the file's earlier contents,
												// so the file always holds only the latest list.
												FileOutputStream fos = mContext.openFileOutput("rightlist.txt", Context.MODE_PRIVATE);
												String rightStr = "";
												for (int i = 0; i < itemJsonArray.length(); i++) {
													JSONObject jso = itemJsonArray.getJSONObject(i);
													if (jso != null) {
														fos.write(jso.getString("right").getBytes());
														fos.write("\n".getBytes());
														rightStr = rightStr + jso.getString("right") + ";";
													}
												}
												writeLogToDevice(myApplication.SESSIONID, LOG_LEV_MESSAGE, 111209, "The module list：" + rightStr);
												fos.close();
											}
										} catch (FileNotFoundException e) {
											writeLogToDevice(myApplication.SESSIONID, LOG_LEV_ERROR,111213, e);
											e.printStackTrace();
										} catch (IOException e) {
											writeLogToDevice(myApplication.SESSIONID, LOG_LEV_ERROR,111216, e);
											e.printStackTrace();
										}
										
									}
									
								}
								if (MainActivity.instance != null) {
									MainActivity.instance.getData();
									myApplication.hideLoginView();
								}
							}
						}
					}
				} catch (JSONException e) {
					writeLogToDevice(myApplication.SESSIONID, LOG_LEV_ERROR,111228, e);
					e.printStackTrace();
				}
			}
		});
		rquestTask.execute();
	}

	/**
	 * Fetches the folder list with details and upserts each folder into the database by name.
	 * ret_code 2 only closes the dialog; any other code expects a folderlist array. For the folder
	 * named "new", its unread count is also pushed to MainActivity and a separate unread-mail
	 * folder is upserted with total and new counts equal to that number and a read count of 0.
	 */
	public void loadFolderRequest() {
		final String url = myApplication.getRequestServerUrl() + "/mailmain?intertype=ajax&gzipjson=true&safelogin=true";

		HashMap<String, String> params = new HashMap<String, String>();
		params.put("type", "getfolderlist");
		params.put("detail", "true");
		if (myApplication.SESSIONID != null) {
			params.put("sessionid", myApplication.SESSIONID);
		}

		RequestTask rquestTask = new RequestTask(myApplication, url, null, params, new UIcallback() {
			@Override
			public void callback(String result) {
				try {
					if (result != null) {
						if (result.startsWith("Error")) {
							Toast.makeText(mContext, mContext.getResources().getString(R.string.connect_error),Toast.LENGTH_SHORT).show();
							hideCustomDialog();
						} else {

							JSONObject jsonObject = new JSONObject(result);
							if (jsonObject != null && !jsonObject.isNull("ret_code")) {
								int ret_code = jsonObject.getInt("ret_code");
								if (ret_code == 2) {
									hideCustomDialog();
								} else {
									JSONArray jsonArray = jsonObject.getJSONArray("folderlist");
									if (jsonArray != null) {
										hideCustomDialog();
										int len = jsonArray.length();
										JSONObject folder;
										MessageFolder messageFolder;
										for (int i = 0; i < len; i++) {
											folder = jsonArray.getJSONObject(i);
											messageFolder = new MessageFolder();
											messageFolder.setFoldername(folder.getString("foldername"));
											messageFolder.setFolderdesc(folder
													.getString("folderdesc"));
											// Counts arrive as JSON strings and are parsed with
											// Integer.valueOf; a non-numeric count throws
											// NumberFormatException, which the JSONException
											// handler below does not catch.
											messageFolder.setTotalmsg(Integer.valueOf(folder.getString("totalmsg")));
											messageFolder.setNewmsg(Integer.valueOf(folder.getString("newmsg")));
											if (folder.getString("foldername").equals("new") && MainActivity.instance != null) {
												MainActivity.instance.setNewMessageCount(folder.getString("newmsg"));
												MessageFolder unreadmailFolerd = new MessageFolder();
												unreadmailFolerd.setFoldername(MainActivity.instance.getResources().getString(R.string.unreadmail_folder_name));
												unreadmailFolerd.setFolderdesc(MainActivity.instance.getResources().getString(R.string.unreadmail_folder_desc));
												int newmsgs = Integer.parseInt(folder.getString("newmsg"));
												unreadmailFolerd.setTotalmsg(newmsgs);
												unreadmailFolerd.setNewmsg(newmsgs);
												unreadmailFolerd.setReadmsg(0);

												if (dbservice != null){
													if (dbservice.getMessageFolderByFolderName(unreadmailFolerd.getFoldername()) == null) {
														dbservice.insertMessageFolder(unreadmailFolerd);
													} else {
														dbservice.updateMessageFolder(unreadmailFolerd);
													}
												}
											}
											
											// The read count is set after the "new" branch; the
											// separate unread folder built there keeps its own
											// read count of 0.
											messageFolder.setReadmsg(Integer.valueOf(folder.getString("readmsg")));
											if (dbservice != null){
												if (dbservice.getMessageFolderByFolderName(folder.getString("foldername")) == null) {
													dbservice.insertMessageFolder(messageFolder);
												} else {
													dbservice.updateMessageFolder(messageFolder);
												}
											}
										}
									}
								}
							}
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
		rquestTask.execute();
	}
	
	/**
	 * A negative count leaves the stored new count as it is, yet the folder is still saved and the
	 * folder list refreshed; the badge in MainActivity follows only the folder named "new".
	 */
	public void updateFolderNewCount(MessageFolder messageFolder, int newmsgcount) {
		if (messageFolder == null || dbservice == null) {
			return;
		}
		if (newmsgcount >= 0) {
			messageFolder.setNewmsg(newmsgcount);
			
			if (messageFolder.getFoldername().equals("new") && MainActivity.instance != null) {
				MainActivity.instance.setNewMessageCount(String.valueOf(newmsgcount));
			}
		}

		dbservice.updateMessageFolder(messageFolder);
		if (EmailFolderFragment.instance != null) {
			EmailFolderFragment.instance.refreshFolderNewCount();
		}
	}

	/**
	 * True when the configured locale's language code ends with "en"; performRequest uses it to
	 * pick the language sent with the login. Configuration.locale is deprecated, hence the
	 * suppression.
	 */
	@SuppressWarnings("deprecation")
	private static boolean isEn() {
		Locale locale = mContext.getResources().getConfiguration().locale;
		String language = locale.getLanguage();
		if (language.endsWith("en")) {
			return true;
		} else
			return false;
	}

	/**
	 * Tries to log in against the server URLs in order, consuming the list: each attempt removes
	 * the first URL, and an "Error" reply or ret_code 1 retries with the rest. Nothing happens
	 * without a network, credentials or an '@' in the account. On ret_code 0 it stores the
	 * session, the server base, menu titles and saved credentials; a first login then starts
	 * PushService and loads folders and rights, while a repeat login replays the request held in
	 * RequestTask.paramList with the new session id.
	 */
	public void performRequest(final List<String> serverurls, final String useraccount,
			final String pwd, final boolean isLoginAgain) {
		if (serverurls == null || serverurls.size() < 0) {
			return;
		}
		if (useraccount == null || pwd == null) {
			return;
		}
		if (checkNetwork()) {
			final TelephonyManager telephonyManager = (TelephonyManager) mContext
					.getSystemService(Context.TELEPHONY_SERVICE);

			// Callers must pass at least one URL; removal changes the caller's list, so each retry
			// sees only the servers not yet tried.
			final String serverurl = serverurls.remove(0);

			final String url = serverurl
					+ "/mailmain?intertype=ajax&gzipjson=true&safelogin=true";

			HashMap<String, String> params = new HashMap<String, String>();
			// The account is split at the first '@': the text before it is sent as uid and the
			// text after it as domain, alongside the password and fixed login options.
			if (useraccount != null && useraccount.indexOf("@") >= 0) {
				String uname = useraccount
						.substring(0, useraccount.indexOf("@"));
				if (uname != null)
					params.put("uid", uname);

				String password = pwd;
				if (password != null) {
					params.put("pwd", password);
				}

				final String domain = useraccount.substring(useraccount
						.indexOf("@") + 1);
				if (domain != null)
					params.put("domain", domain);

				params.put("logintype", "android_client");
				if (telephonyManager.getDeviceId() != null)
					params.put("imei", telephonyManager.getDeviceId());
				params.put("type", "login");
				params.put("subtype", "oaLogin");
				params.put("lang", isEn() ? "ENGLISH" : "SIMPLIFIED_CHINESE");
				params.put("sessiontype", "long");

				requestTask = new RequestTask(myApplication, url, null, params,
						new UIcallback() {

							@Override
							public void callback(String result) {
								if (result != null) {
									try {
										if (result.startsWith("Error")) {
											if (serverurls == null || serverurls.size() < 1) {
												hideLoginDialog();
												hideCustomDialog();
												Toast.makeText(mContext,mContext.getResources().getString(R.string.connect_error),Toast.LENGTH_SHORT).show();
											return;
											} else {
												performRequest(serverurls,useraccount, pwd, isLoginAgain);
											}
										}

										JSONObject jsonObject = new JSONObject(result);
										if (jsonObject != null && !jsonObject.isNull("ret_code")) {
											int ret_code = jsonObject.getInt("ret_code");
											String ret_desc = mContext.getString(R.string.login_error);
											if (!jsonObject.isNull("ret_desc")) {
												ret_desc = jsonObject.getString("ret_desc");
											}

											if (ret_code == 0) {
												 myApplication.SESSIONID =
												 jsonObject.getString("sessionid");

												myApplication.currentLoginAccount = useraccount;

												writeLogToDevice(myApplication.SESSIONID,LOG_LEV_MESSAGE, 111368, "Login success");

												int tmwnum = 1;
												if (!jsonObject.isNull("tmwnum")) {
													tmwnum = jsonObject.getInt("tmwnum");
												}
												// The request base becomes the server plus "/tmw/"
												// plus tmwnum, with tmwnum 1 when absent; server S
												// with tmwnum 3 gives S/tmw/3, and the
												// session-refresh URL is built on the same base.
												myApplication.setRequestServerUrl(serverurl+ "/tmw/" + tmwnum);
												myApplication.SERVER_URL_UPDATESESSION = serverurl
														+ "/tmw/"+ tmwnum+ "/mailmain?type=updatesession&gzipjson=true&sessionid="
														+ myApplication.SESSIONID;

												// Each menu title takes the server's value when
												// present and non-empty, otherwise the localized
												// default string.
												if (jsonObject.has("WM_COMMON_CONTACT") && !"".equals(jsonObject.getString("WM_COMMON_CONTACT"))) {
													myApplication.TM_MAIN_MENU_COMMON_CONTACT_TITLE = jsonObject.getString("WM_COMMON_CONTACT");
												}else{
													myApplication.TM_MAIN_MENU_COMMON_CONTACT_TITLE = mContext.getResources().getString(R.string.common_contact);
												}
												if (jsonObject.has("WM_ENTERPRISE_ORG") && !"".equals(jsonObject.getString("WM_ENTERPRISE_ORG"))) {
													myApplication.TM_MAIN_MENU_ENTERPRISE_ADDRESS_TITLE = jsonObject.getString("WM_ENTERPRISE_ORG");
												}else{
													myApplication.TM_MAIN_MENU_ENTERPRISE_ADDRESS_TITLE = mContext.getResources().getString(R.string.enterprise_address);
												}
												if (jsonObject.has("WM_USER_GROUP") && !"".equals(jsonObject.getString("WM_USER_GROUP"))) {
													myApplication.TM_MAIN_MENU_USER_GROUP_TITLE = jsonObject.getString("WM_USER_GROUP");
												}else{
													myApplication.TM_MAIN_MENU_USER_GROUP_TITLE = mContext.getResources().getString(R.string.user_group);
												}
												if (jsonObject.has("WM_PUBLIC_ADDRESS") && !"".equals(jsonObject.getString("WM_PUBLIC_ADDRESS"))) {
													myApplication.TM_MAIN_MENU_PUBLIC_ADDRESS_TITLE = jsonObject.getString("WM_PUBLIC_ADDRESS");
												}else{
													myApplication.TM_MAIN_MENU_PUBLIC_ADDRESS_TITLE = mContext.getResources().getString(R.string.public_address);
												}
												if (jsonObject.has("WM_PERSONAL_ADDRESS") && !"".equals(jsonObject.getString("WM_PERSONAL_ADDRESS"))) {
													myApplication.TM_MAIN_MENU_ADDRESS_TITLE = jsonObject.getString("WM_PERSONAL_ADDRESS");
												}else{
													myApplication.TM_MAIN_MENU_ADDRESS_TITLE = mContext.getResources().getString(R.string.tm_main_menu_address);
												}
												if (jsonObject.has("WM_BULLETIN") && !"".equals(jsonObject.getString("WM_BULLETIN"))) {
													myApplication.TM_MAIN_MENU_BULLETIN_TITLE = jsonObject.getString("WM_BULLETIN");
												}else{
													myApplication.TM_MAIN_MENU_BULLETIN_TITLE = mContext.getResources().getString(R.string.bulletin);
												}
												// The account and password are stored in the app
												// preferences, which later login flows can read
												// back.
												if(settings != null){
													SharedPreferences.Editor editor = settings.edit();
													editor.putString("password",pwd);
													editor.putString("username",useraccount);
													editor.commit();
												}
												
												//start push
												if(!isLoginAgain){
													Intent pushService = new Intent(mContext,PushService.class);
													pushService.setAction("android.intent.action.PUSHSERVICE");
													mContext.startService(pushService);

													if (dbservice != null) {
														Account account = dbservice.getAccountbyName(useraccount);
														// An account the local database does not know is
														// treated as a change of user: the whole database
														// file is deleted, then other users' folders are
														// removed and the new account is inserted.
														if (account == null) {
															mContext.deleteDatabase("TMAndroid.db");
														}
													}
													delexituserfolder(useraccount);
													insertuser(serverurl,useraccount,pwd);
													loadFolderRequest();
													getRightList();
												}else{
													// paramList is read by index: URL at 0, parameter
													// map at 2, callback at 3. The map gets the fresh
													// session id before the request is rebuilt, and the
													// list is cleared so the request is replayed only
													// once.
													if(RequestTask.paramList != null && RequestTask.paramList.size() > 0){
														String requesturl = RequestTask.paramList.get(0).toString();
														Map<String, String> params = (Map<String, String>)RequestTask.paramList.get(2);
														params.put("sessionid", myApplication.SESSIONID);
														UIcallback uicallback = (UIcallback)RequestTask.paramList.get(3);
														if (requesturl != null
																&& params != null
																&& uicallback != null) {
		
															RequestTask requestTask = new RequestTask(
																	myApplication,
																	requesturl, null,
																	params, uicallback);
															requestTask.execute();
														}
														RequestTask.paramList.clear();
													}
												}
												
												if (dbservice != null) {
													// Remembers which server URL worked for this domain.
													dbservice.saveServerUrl(domain, serverurl);
												}

												hideLoginDialog();
												hideCustomDialog();
												myApplication.hideLoginView();
											} else if (ret_code == 1) {// error
												// ret_code 1 clears the saved password, then tries
												// the next server, or when none remain shows the
												// server's ret_desc, falling back to the login_error
												// string.
												if (settings != null) {
													SharedPreferences.Editor editor = settings
															.edit();
													editor.putString("password", "");
													editor.commit();
												}

												if (serverurls != null && serverurls.size() > 0) {

													performRequest(serverurls,
															useraccount, pwd,
															isLoginAgain);
												} else {
													Toast.makeText(mContext,
															ret_desc,
															Toast.LENGTH_LONG)
															.show();
													hideLoginDialog();
													hideCustomDialog();
												}
											}
										}
									} catch (JSONException e) {
										writeLogToDevice(myApplication.SESSIONID,LOG_LEV_ERROR, 111457, e);
										e.printStackTrace();
									}
								}
							}
						});
				requestTask.execute();
			}
		}
	}

	/**
	 * True only when an active network exists and reports itself available; performRequest does
	 * nothing when this is false.
	 */
	public boolean checkNetwork() {
		ConnectivityManager connectivityManager = (ConnectivityManager) mContext
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = connectivityManager.getActiveNetworkInfo();
		return netInfo != null && netInfo.isAvailable();
	}

	/**
	 * Depth-first removal: children are deleted first so the directory is empty when its own
	 * delete runs. If listing a directory returns null, that directory is left in place.
	 */
	public void deleteDir(File dir) {
		if (dir == null)
			return;
		if (dir.isDirectory()) {

			File[] files = dir.listFiles();
			if (files != null) {
				for (File f : files) {
					deleteDir(f);
				}
				dir.delete();
			}
		} else {
			dir.delete();
		}
	}

	public void delexituserfolder(String useraccount) {
		if (useraccount == null || useraccount.indexOf("@") <= 0) {
			return;
		}
		String preuser = useraccount.substring(0, useraccount.indexOf("@"));

		File file = new File(Environment.getExternalStorageDirectory() + "/TMAndroid/");

		if (file != null) {
			if (!file.exists()) {
				file.mkdir();
			}
			String[] fileArr = file.list();
			if (fileArr != null) {
				for (int i = 0; i < fileArr.length; i++) {
					if (!fileArr[i].equals(preuser)) {
						File f = new File(Environment.getExternalStorageDirectory() + "/TMAndroid/" + fileArr[i]);
						if (f != null && f.isDirectory()) {
							deleteDir(f);
						}
					}
				}
			}
		}
	}

	/**
	 * Upserts the account row keyed by the full address; the uid field receives the current
	 * session id, and the domain is the text after '@'.
	 */
	private void insertuser(String serverURL, String useraccount, String pwd) {
		Log.v("account", "serverURL:" + serverURL + "useraccount:" + useraccount);

		try {
			Account account = new Account();
			account.setUid(myApplication.SESSIONID);
			account.setServerURL(serverURL);
			if (useraccount != null) {
				account.setName(useraccount);
				String domain = useraccount.substring(useraccount.indexOf("@") + 1);
				account.setDomain(domain);
			}
			if (pwd != null) {
				account.setPwd(pwd);
			}
			if (useraccount != null) {
				if (dbservice != null) {
					if (dbservice.getAccountbyName(useraccount) == null) {
						dbservice.insertAccount(account);
					} else {
						dbservice.updateAccount(account);
					}
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Reads the installed package's versionName; CheckVersionTask compares it with the server's
	 * version text.
	 */
	public String getVersionName() throws Exception {
		PackageManager packageManager = mContext.getPackageManager();
		PackageInfo packInfo = packageManager.getPackageInfo(mContext.getPackageName(), 0);
		return packInfo.versionName;
	}

	/**
	 * use pull parser to parse XML
	 * 
	 * @param is
	 * @return
	 * @throws Exception
	 */
	public static UpdataInfo getUpdataInfo(InputStream is) throws Exception {
		// Pull-parses the update XML, taking the text of any version, url and description start
		// tags; a later duplicate tag overwrites an earlier one and other tags are ignored. The
		// result also replaces the static info that the update dialog and download read.
		XmlPullParser parser = Xml.newPullParser();
		parser.setInput(is, "utf-8");
		int type = parser.getEventType();
		info = new UpdataInfo();
		while (type != XmlPullParser.END_DOCUMENT) {
			switch (type) {
			case XmlPullParser.START_TAG:
				if ("version".equals(parser.getName())) {
					info.setVersion(parser.nextText());
				} else if ("url".equals(parser.getName())) {
					info.setUrl(parser.nextText());
				} else if ("description".equals(parser.getName())) {
					info.setDescription(parser.nextText());
				}
				break;
			}
			type = parser.next();
		}
		return info;
	}

	/**
	 * show update dialog
	 */
	protected void showUpdataDialog() {
		// Shown only while MainActivity exists; the positive button opens the download URL from
		// info and the negative one just closes the dialog.
		if (MainActivity.instance != null) {
			AlertDialog.Builder builer = new AlertDialog.Builder(MainActivity.instance);
			builer.setTitle(R.string.upgrade);
			builer.setMessage(info.getDescription());
			builer.setPositiveButton(R.string.updatenow, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					downLoadApk();
				}
			});
			builer.setNegativeButton(R.string.updatenexttime, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});

			AlertDialog dialog = builer.create();
			dialog.show();

		}
	}

	public void downLoadApk() {
		// FLAG_ACTIVITY_NEW_TASK lets the view intent start from a context that is not an
		// Activity.
		Intent downLoad = new Intent(Intent.ACTION_VIEW, Uri.parse(info.getUrl()));
		downLoad.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		mContext.startActivity(downLoad);
	}

	/**
	 * Installation
	 */
	protected void installApk() {
		// The package-archive type lets the system installer handle the downloaded file; without a
		// file the intent carries no data.
		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_VIEW);
		if (file != null) {
			intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
		}
		if (MainActivity.instance != null) {
			MainActivity.instance.startActivity(intent);
		}
	}

	/**
	 * download the new version apk
	 * 
	 */
	public class DownLoadTask extends AsyncTask<String, Integer, String> {
		/**
		 * Created in onPreExecute only when MainActivity exists; doInBackground attaches its
		 * cancel listener to it.
		 */
		private ProgressDialog pd = null;

		@Override
		protected void onPreExecute() {
			if (MainActivity.instance != null) {
				pd = new ProgressDialog(MainActivity.instance);
				pd.setTitle(R.string.updateVersion);
				pd.setProgress(0);
				pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
				pd.setCancelable(true);
				pd.show();// Progress bar
			}
		}

		@Override
		protected String doInBackground(String... url) {
			if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
				InputStream is = null;
				BufferedInputStream bis = null;
				FileOutputStream fos = null;
				try {
					if (url[0] != null && !"".equals(url[0])) {
						// Cancelling the progress dialog cancels this task, and the read loop
						// checks isCancelled after every 1024-byte chunk.
						pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								DownLoadTask.this.cancel(true);
							}
						});
						URLConnection con = new URL(url[0]).openConnection();
						con.setConnectTimeout(30000);
						con.setReadTimeout(30000);
						con.connect();
						is = con.getInputStream();
						file = new File(Environment.getExternalStorageDirectory(), "/TMAndroid/updape_TMAndroid.apk");
						
						fos = new FileOutputStream(file);
						int lenghtOfFile = con.getContentLength();
						bis = new BufferedInputStream(is);
						byte buffer[] = new byte[1024];
						int total = 0;
						int len;
						while ((len = bis.read(buffer)) != -1) {
							total += len;
							if (lenghtOfFile != 0) {
								// Progress is a whole percentage in int arithmetic; 512,000 of
								// 1,024,000 bytes gives 50.
								publishProgress((total * 100 / lenghtOfFile));
							}
							fos.write(buffer, 0, len);
							fos.flush();
							if (isCancelled()) {// break download
								break;
							}
						}
						// Returns success even after a cancel break; for a cancelled AsyncTask
						// onCancelled runs instead of onPostExecute, so no install starts.
						return "success";
					}
				} catch (Exception e) {
					writeLogToDevice(myApplication.SESSIONID, LOG_LEV_ERROR,111736, e);
				} finally {
					try {
						if (fos != null) {
							fos.close();
						}
						if (is != null) {
							is.close();
						}
						if (bis != null) {
							bis.close();
						}
					} catch (Exception e) {
						writeLogToDevice(myApplication.SESSIONID, LOG_LEV_ERROR,111750, e);
					}
				}
			} else {
				writeLogToDevice(myApplication.SESSIONID, LOG_LEV_ERROR,111754, "There is not sdcard");
			}
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			if (result != null) {
				// Installs on success; a null result, from missing storage, an empty URL or an
				// exception, shows the failure toast.
				if (result.equals("success") || result.equals("exist")) {
					installApk();
				}
			} else {
				Toast.makeText(mContext, R.string.downversionfail, Toast.LENGTH_SHORT).show();
			}
			if (pd != null) {
				pd.dismiss();
			}
		}

		@Override
		protected void onProgressUpdate(Integer... progress) {
			if (pd != null) {
				pd.setProgress(progress[0]);
			}
		}

		@Override
		protected void onCancelled() {
			if (pd != null) {
				pd.dismiss();
			}
		}
	}

	/**
	 * check version
	 * 
	 */
	public class CheckVersionTask extends AsyncTask<Object, Void, String> {
		/**
		 * Downloads the update XML from the URL in the serverurl string resource with a 5 second
		 * connect timeout and compares its version with the installed versionName by plain string
		 * equality. Any difference records the URL and version on the application and returns
		 * success, which opens the update dialog. A missing version throws at equals, which the
		 * catch logs, so no dialog appears.
		 */
		@Override
		protected String doInBackground(Object... params) {
			try {
				String versionname = getVersionName();
				Log.e("checkversion", "now versioncode [" + versionname + "]");
				String path = mContext.getResources().getString(R.string.serverurl);
				
				URL url = new URL(path);
				HttpURLConnection conn = (HttpURLConnection) url.openConnection();
				conn.setConnectTimeout(5000);
				InputStream is = conn.getInputStream();
				info = getUpdataInfo(is);
				if (info.getVersion() != null) {
					Log.e("checkversion", "new versioncode [" + info.getVersion() + "]");
				} else {
					Log.e("checkversion", "info is null]");
				}
				if (!info.getVersion().equals(versionname)) {
					myApplication.UPDATE_VERSION_URL = info.getUrl();
					myApplication.UPDATE_VERSION = info.getVersion();
					return "success";
				}
			} catch (Exception e) {
				writeLogToDevice(myApplication.SESSIONID, LOG_LEV_ERROR,111616, e);
			}
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			if (result != null) {
				showUpdataDialog();
			}
		}
	}

	/**
	 * InputStream convert String
	 * 
	 * @return
	 * @throws IOException
	 */
	public static String inputStreamToString(InputStream pInputStream, String contentType) throws IOException {
		// Uses the text after the last "charset=" in the content type, or UTF-8; "text/html;
		// charset=GBK" decodes as GBK. Every line, the last included, gets "\n" appended, so CRLF
		// endings become LF. The reader is closed before returning.
		String encoding = "utf-8";

		if (contentType != null) {
			int index = contentType.lastIndexOf("charset=");
			if (index > 0) {
				encoding = contentType.substring(index + ("charset=").length());
			}
		}

		BufferedReader br = new BufferedReader(new InputStreamReader(pInputStream, encoding), 8192);

		StringBuilder sb = new StringBuilder();

		String line = null;

		while ((line = br.readLine()) != null) {
			sb.append(line + "\n");
		}

		br.close();

		return sb.toString();
	}

	/**
	 * read string from file
	 * 
	 * @param filename
	 * @return
	 */
	public static String readStringFromFile(String filename) {
		// Reads a file under the app's external folder into a string with the platform default
		// charset; returns null for a null name, a missing file, unmounted storage or an I/O
		// error.
		if (filename == null) {
			return null;
		}

		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();

			if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {

				File file = new File(Environment.getExternalStorageDirectory() + "/TMAndroid/" + filename);

				if (file != null && !file.exists()) {
					return null;
				}
				InputStream in = new FileInputStream(file);

				byte buffer[] = new byte[1024];
				int len = 0;
				while ((len = in.read(buffer)) > 0) {
					out.write(buffer, 0, len);
				}

				out.close();
				in.close();

				return out.toString();
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		return null;
	}

	/*
	 * dip convert pixel
	 */
	public static int dipToPixels(Context context, int dip) {
		// The float result is truncated: 10 dip at density 1.5 gives 15, while 3 dip gives 4.5 and
		// so 4.
		Resources r = context.getResources();
		float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dip, r
				.getDisplayMetrics());
		return (int) px;
	}

	/**
	 * Builds a tab view from tab_item; the title text and black colour are set only for a non-null
	 * title, while text size, bottom-centre gravity and the -3 bottom padding always apply.
	 */
	public View getTabIndicator(int tab_imageview_id, String str) {
		LayoutInflater inflater = (LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.tab_item, null);
		TextView tabtitle = (TextView) view.findViewById(R.id.tab_title);
		ImageView tabicon = (ImageView) view.findViewById(R.id.tab_icon);
		if (str != null) {
			tabtitle.setText(str);
			tabtitle.setTextColor(Color.BLACK);

		}
		tabicon.setImageResource(tab_imageview_id);
		tabtitle.setTextSize(14);
		tabtitle.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
		tabtitle.setPadding(0, 0, 0, -3);

		return view;
	}

	/**
	 * Moves the caret to the end of the text; text that is not Spannable is left untouched.
	 */
	public static void setCursorToLast(EditText et) {
		if(et == null){
			return;
		}
		CharSequence text = et.getText();
		if (text instanceof Spannable) {
			Spannable spanText = (Spannable) text;
			Selection.setSelection(spanText, text.length());
		}
	}

	/**
	 * Receives a result code as text from getMsgContent and showmsg: a server ret_code, part of an
	 * error reply, or "9999".
	 */
	public interface GetMsgContentCallBack {
		public void callback(String result);
	}
	
	/**
	 * Fetches the raw message body with GET, the parameters placed in the query string, then
	 * passes it to showmsg for the headers and caching. On an "Error" reply the callback gets
	 * characters 6 to 9, so "Error:abcd..." yields "abcd"; a null reply calls nothing.
	 */
	public final void getMsgContent(final String mbtype, final String msgid, final GetMsgContentCallBack callback) {
		String url = myApplication.getRequestServerUrl() + 
								 "/mailmain?type=msgcontent&mbtype=" + mbtype + "&msgid=" + msgid + "&sessionid=" + myApplication.SESSIONID;

		RequestTask rquestTask = new RequestTask(myApplication, url, "GET", null, new UIcallback() {

			@Override
			public void callback(String result) {
				if (result != null) {
					if (result.startsWith("Error")) {
						if(callback != null){
							callback.callback(result.substring(6, 10));
						}
					} else {
						showmsg(mbtype, msgid, result, callback);
					}
				}
			}
		});
		rquestTask.execute();
	}
	
	/**
	 * Fetches the message headers and merges them with the body into the local cache: an unknown
	 * msgid inserts a new TMessage, a known one is updated only when the body is non-null and
	 * differs from the cached one. If every header field is then empty, an alert is shown instead
	 * of updating. The callback gets ret_code as text, or "9999" on any exception.
	 */
	public final void showmsg(final String mbtype, final String msgid, final String content,
			final GetMsgContentCallBack callback) {

		final String url = myApplication.getRequestServerUrl() + "/mailmain?intertype=ajax&gzipjson=true&safelogin=true";
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("type", "showmsg");
		if (mbtype != null) {
			params.put("mbtype", mbtype);
		}
		if (msgid != null) {
			params.put("msgid", msgid);
		}
		params.put("sessionid", myApplication.SESSIONID);

		RequestTask rquestTask = new RequestTask(myApplication, url, null, params, new UIcallback() {

			@Override
			public void callback(String result) {
				try {
					if (result != null) {
						if (result.startsWith("Error")) {
							hideCustomDialog();
						} else {
							JSONObject jsonObject = new JSONObject(result);
							if (jsonObject != null && !jsonObject.isNull("ret_code")) {
								int ret_code = jsonObject.getInt("ret_code");
								if (ret_code == 0) {
									JSONObject jso = jsonObject
											.getJSONObject("message");
									if (jso != null) {
										if (dbservice != null) {
											TMessage messageCache = dbservice
													.getMessageById(msgid);
											int needToDoWhat = 0;// insert
											// 1 update
											if (messageCache == null) {
												needToDoWhat = 0;
												messageCache = new TMessage();
											} else {
												needToDoWhat = 1;
											}
											
											String subject = "";
											if (jso.has("subject")) {
												subject = jso.getString("subject");
											}
											String from = "";
											if (jso.has("from")) {
												from = jso.getString("from");
											}
											String msgTid = "";
											if (jso.has("msgTid")) {
												msgTid = jso.getString("msgTid");
											}
											String to = "";
											if (jso.has("to")) {
												to = jso.getString("to");
											}
											String cc = "";
											if (jso.has("cc")) {
												cc = jso.getString("cc");
											}
											String readFlag = "";
											if (jso.has("mailFlag")) {
												readFlag = jso.getString("mailFlag");
											}
											String attach = "";
											if (jso.has("attach")) {
												attach = jso.getString("attach");
											}
											// timestamp is the one required field: a missing key
											// throws JSONException, which reaches the handler
											// below and reports "9999".
											String datetime = getDateString(jso
													.getString("timestamp"));
											if (needToDoWhat == 0) {
												messageCache.setId(msgid);
												messageCache.setSubject(subject);
												messageCache.setTfrom(Utils
														.htmlConverttext(from));
												messageCache.setMsgtid(msgTid);
												messageCache.setMbtype(mbtype);
												messageCache.setTto(Utils
														.htmlConverttext(to));
												messageCache.setCc(Utils
														.htmlConverttext(cc));
												
												if(content != null){
													messageCache.setContent(content);
												}
												messageCache
														.setContenttype("text/html");
												messageCache.setReadFlag(readFlag);
												if (datetime != null) {
													messageCache.setMessagedate(datetime);
												}
												messageCache.setAttachString(attach);
												dbservice.insertMessage(messageCache);
											} else if (needToDoWhat == 1) {
												// Empty branch: a cached message is left as it is
												// when the new body is null or unchanged.
												if(!(content != null && !content.equals(messageCache.getContent()))) {
													
												}else if (isNull(subject)&& isNull(from) && isNull(to) && isNull(cc) && isNull(readFlag)) {
													AlertDialog.Builder builer = new AlertDialog.Builder(mContext);
													builer.setTitle(R.string.tm_toptic);
													builer.setMessage(R.string.tm_mail_exception);
													builer.setPositiveButton(R.string.tm_ensure,new DialogInterface.OnClickListener() {
														@Override
														public void onClick(DialogInterface dialog, int which) {
															dialog.dismiss();
														}
													});
													AlertDialog dialog = builer.create();
													dialog.show();
												}else{
													messageCache.setId(msgid);
													messageCache.setSubject(subject);
													messageCache.setTfrom(Utils
															.htmlConverttext(from));
													messageCache.setMsgtid(msgTid);
													messageCache.setMbtype(mbtype);
													messageCache.setTto(Utils
															.htmlConverttext(to));
													messageCache.setCc(Utils
															.htmlConverttext(cc));
													
													if(content != null){
														messageCache.setContent(content);
													}
													messageCache
															.setContenttype("text/html");

													messageCache.setReadFlag(readFlag);

													if (datetime != null) {
														messageCache
																.setMessagedate(datetime);
													}
													messageCache.setAttachString(attach);
													List<TMessage> messages = new ArrayList<TMessage>();
													messages.add(messageCache);
													// The update goes through the transactional batch
													// method, with a one-element list.
													dbservice.updateMessageWithTransaction(messages);
												}
											}
										}
									}
								}else if(ret_code == 1) {
									hideCustomDialog();
								}
								if(callback != null){
									callback.callback(ret_code + "");
								}
							}
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
					if (callback != null) {
						callback.callback("9999");
					}
				}
			}
		});
		rquestTask.execute();

	};

	/**
	 * True for null or the empty string; showmsg uses it to detect a reply with no header data.
	 */
	public boolean isNull(String str) {
		if (str == null || str.length() < 1) {
			return true;
		}
		return false;
	}
	
	/**
	 * Returns a path string only and creates nothing. External storage is used when mounted,
	 * otherwise the system root directory; the folder is named after the account's local part, or
	 * "anonymous" when no valid account is logged in.
	 */
	public static String getTmpDirectory() {
		String tmpDirectoryPath = "";
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			tmpDirectoryPath = Environment.getExternalStorageDirectory() + "/TMAndroid/";
		}else{
			tmpDirectoryPath = Environment.getRootDirectory()+"/TMAndroid/";
		}
		
		if (myApplication.currentLoginAccount == null
				|| myApplication.currentLoginAccount.equals("")
				|| myApplication.currentLoginAccount.indexOf("@") <= 0) {
			tmpDirectoryPath += "anonymous/tmp/";
		}else{
			String currLoginUser = myApplication.currentLoginAccount.substring(0,myApplication.currentLoginAccount.indexOf("@"));
			tmpDirectoryPath += currLoginUser + "/tmp/";
		}
		
		return tmpDirectoryPath;
	}
	
	/**
	 * Two lookups: the image's row id by its path, then the thumbnail file path for that id.
	 * Either miss returns defaultThumbnailPath, and both cursors are closed in finally.
	 */
	public static String getThumbnailPathInSystem(ContentResolver cr, String imagePath, String defaultThumbnailPath) {
		final String _id = "_id";
		final String _data = "_data";
		Cursor cursor = null;
		Cursor cursor1 = null;
		String thumbnailPath = null;
		
		try {
			cursor = cr.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[]{_id}, _data + "=?", new String[] { imagePath }, null);
			if(cursor.moveToFirst()) {
				long id = cursor.getLong(cursor.getColumnIndex(_id));
				String[] projection = new String[]{MediaStore.Images.Thumbnails.DATA};
					cursor1 = cr.query(MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI, projection, "image_id=?", 
						new String[]{id + ""}, null);
					if(cursor1.moveToFirst()) {
						thumbnailPath = cursor1.getString(cursor1.getColumnIndex(MediaStore.Images.Thumbnails.DATA));
					}
			}
		}finally{
			if(cursor1 != null) {
				cursor1.close();
			}
			if(cursor != null) {
				cursor.close();
			}
		}
		
		return thumbnailPath == null ? defaultThumbnailPath : thumbnailPath;
	}

}
