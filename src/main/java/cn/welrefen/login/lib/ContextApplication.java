/*
 * Application subclass that keeps process-wide static state: the app context, three session
 * strings, three image display presets, the shared ImageLoader and a Handler that opens the
 * package installer for a finished download. onCreate stores the context first, configures the
 * ImageLoader, then builds the display presets. The Handler and getContext read the stored
 * context, so they need onCreate to have run.
 */
package cn.welrefen.login.lib;

import android.annotation.SuppressLint;
import android.app.Application;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;

import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.cache.memory.impl.WeakMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.process.BitmapProcessor;

@SuppressLint("NewApi")
public class ContextApplication extends Application {
	/**
	 * Null until onCreate runs.
	 */
	public static Context context;
	/**
	 * All three strings start null and nothing in this class assigns them.
	 */
	public static String userState = null;
	public static String token = null;
	public static String tokenkey = null;

	/**
	 * Built in onCreate, so they are null until it runs.
	 */
	public static DisplayImageOptions mOptions;
	public static DisplayImageOptions mOptionsUser;
	public static DisplayImageOptions mCodeOptions;
	/**
	 * The instance exists from class load, but initImageLoader must run before it is used to load
	 * images.
	 */
	public static ImageLoader mImageLoader = ImageLoader.getInstance();
	// Opens the installer for a finished download; msg.obj holds the download id
	public static Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// msg.obj must be a non-null Long; anything else fails the cast or unboxing.
			long downloadId = (Long) msg.obj;
			DownloadManager dManager = (DownloadManager) context
					.getSystemService(Context.DOWNLOAD_SERVICE);

			// Null when the download has not finished successfully: then there is nothing to install.
			Uri uri = dManager.getUriForDownloadedFile(downloadId);
			if (uri == null) {
				return;
			}
			Intent installIntent = new Intent(Intent.ACTION_VIEW);
			installIntent.setDataAndType(uri,
					"application/vnd.android.package-archive");
			// Needed because the activity is started from the application context, which has no
			// task of its own.
			installIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(installIntent);
		};
	};

	public static Context getContext() {
		return context;
	}

	@Override
	public void onCreate() {
		// Set first so the Handler and getContext have a context as soon as the app starts.
		context = this;
		initImageLoader(getApplicationContext());
		// General images: default_100 is shown while loading, for an empty URI and on failure.
		// Results are cached in memory and on disk. RGB_565 uses 2 bytes per pixel instead of 4.
		mOptions = new DisplayImageOptions.Builder()
				.showStubImage(R.drawable.default_100)
				.showImageForEmptyUri(R.drawable.default_100)
				.showImageOnFail(R.drawable.default_100).cacheInMemory(true)
				.cacheOnDisc(true)
				.imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
				.bitmapConfig(Bitmap.Config.RGB_565)
				.preProcessor(new BitmapProcessor() {
					@Override
					public Bitmap process(Bitmap bmp) {
						return bmp;
					}
				}).build();

		// Same settings as mOptions, but with head_default_bg as the placeholder.
		mOptionsUser = new DisplayImageOptions.Builder()
				.showStubImage(R.drawable.head_default_bg)
				.showImageForEmptyUri(R.drawable.head_default_bg)
				.showImageOnFail(R.drawable.head_default_bg).cacheInMemory(true)
				.cacheOnDisc(true)
				.imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
				.bitmapConfig(Bitmap.Config.RGB_565)
				.preProcessor(new BitmapProcessor() {
					@Override
					public Bitmap process(Bitmap bmp) {
						return bmp;
					}
				}).build();

		super.onCreate();

		// Caches nothing, so every display loads the image again instead of reusing an earlier
		// copy.
		mCodeOptions = new DisplayImageOptions.Builder()
				.showStubImage(R.drawable.default_100)
				.showImageForEmptyUri(R.drawable.default_100)
				.showImageOnFail(R.drawable.default_100).cacheInMemory(false)
				.cacheOnDisc(false)
				.imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
				.bitmapConfig(Bitmap.Config.RGB_565)

				.build();
	}

	/**
	 * With LIFO, the most recently queued loads run first. The weak memory cache lets the garbage
	 * collector reclaim cached bitmaps.
	 */
	public static void initImageLoader(Context context) {
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(
				context).threadPriority(Thread.NORM_PRIORITY)
				// 设置线程的优先级
				.denyCacheImageMultipleSizesInMemory()
				// 同一URL的图片以不同大小展示时，不在内存中缓存多份
				.discCacheFileNameGenerator(new Md5FileNameGenerator())
				// 设置文件名字的生成规则
				.memoryCache(new WeakMemoryCache())
				// 设置内部进行任务分发的线程池队列的处理顺序（FIFO、LIFO）
				.tasksProcessingOrder(QueueProcessingType.LIFO).build();
		// Initialize ImageLoader with configuration.
		ImageLoader.getInstance().init(config);
	}
}
