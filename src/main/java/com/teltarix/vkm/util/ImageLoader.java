/*
 * Shows a network image in an ImageView. A bitmap already in the process-wide memory map is set at
 * once. Otherwise the placeholder is shown and one of two shared worker threads downloads the
 * image into the cache folder, decodes it, stores it in the map and posts it back to the main
 * thread. The view's tag holds the address it was last asked for, and a posted result is applied
 * only while that still matches, so a recycled row does not get an older image.
 */
package com.teltarix.vkm.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import com.teltarix.vkm.common.Constants;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Shows images from the network: a placeholder first, then the image, loaded off the main thread
 * and kept in memory and in the cache folder.
 */
public class ImageLoader {
	/**
	 * Shared by every instance and keyed by the full address; entries are only added, never
	 * removed.
	 */
	private static final Map<String, Bitmap> sMemoryCache = Collections
			.synchronizedMap(new HashMap<String, Bitmap>());
	private static final ExecutorService sExecutor = Executors.newFixedThreadPool(2);

	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private final File mCacheDir;
	private final int mPlaceholder;

	public ImageLoader(Context context, int placeholder) {
		mPlaceholder = placeholder;
		mCacheDir = new File(context.getCacheDir(), Constants.FILE_DIR_CACHE);
		mCacheDir.mkdirs();
	}

	/**
	 * With useFileCache a file already in the cache folder is shown without loading it again.
	 */
	public void DisplayImage(final String url, final ImageView imageView, final boolean useFileCache) {
		// Tagged before the early return, so a late result for an earlier address is dropped even
		// when this one comes from memory.
		imageView.setTag(url);
		Bitmap bitmap = sMemoryCache.get(url);
		if (bitmap != null) {
			imageView.setImageBitmap(bitmap);
			return;
		}
		imageView.setImageResource(mPlaceholder);
		sExecutor.execute(new Runnable() {
			@Override
			public void run() {
				final Bitmap loaded = load(url, useFileCache);
				if (loaded == null) {
					return;
				}
				sMemoryCache.put(url, loaded);
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						// The view may have been handed another address meanwhile.
						if (url.equals(imageView.getTag())) {
							imageView.setImageBitmap(loaded);
						}
					}
				});
			}
		});
	}

	private Bitmap load(String url, boolean useFileCache) {
		// The file name is the address's hashCode, so two addresses with equal hashes share one
		// file.
		File file = new File(mCacheDir, String.valueOf(url.hashCode()));
		try {
			if (!useFileCache || !file.exists()) {
				InputStream in = new URL(url).openStream();
				OutputStream out = new FileOutputStream(file);
				byte[] buffer = new byte[8192];
				int read;
				while ((read = in.read(buffer)) != -1) {
					out.write(buffer, 0, read);
				}
				out.close();
				in.close();
			}
		} catch (IOException e) {
			AppLog.e("image " + url + ": " + e);
			return null;
		}
		// decodeFile gives null for a file it cannot decode; DisplayImage then stores nothing and
		// leaves the placeholder.
		return BitmapFactory.decodeFile(file.getPath());
	}
}
