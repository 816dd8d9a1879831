/*
 * Fetches one damage image from the service off the main thread, caches it on disk and shows it in
 * an ImageView.
 */
package be.valrania.mymove.loader;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.widget.ImageView;

import be.valrania.mymove.sdk.service.impl.ServiceKeyzeeImpl;
import be.valrania.mymove.sdk.service.pojo.KeyzeeDamage;
import be.valrania.mymove.utils.CacheLoader;

import java.lang.ref.WeakReference;

public class AsyncLoaderDamage extends AsyncTask<Void, Integer, Bitmap>
{
	/**
	 * Held weakly so the running task does not keep a discarded view alive; onPostExecute skips
	 * the update if the view is gone.
	 */
	private final WeakReference<ImageView>	viewReference;
	private final KeyzeeDamage				damage;
	private final ServiceKeyzeeImpl			service;
	private final boolean					thumbnails;

	public AsyncLoaderDamage(ImageView view, ServiceKeyzeeImpl service, KeyzeeDamage damage, boolean thumbnails)
	{
		super();
		viewReference = new WeakReference<ImageView>(view);
		this.damage = damage;
		this.service = service;
		this.thumbnails = thumbnails;
	}

	@Override
	protected void onPreExecute()
	{
		super.onPreExecute();
	}

	@Override
	protected Bitmap doInBackground(Void... params)
	{
		Bitmap damageImage = service.getDamageImage(damage, thumbnails);
		if (damageImage != null)
		{
			// The cache key is the uuid, prefixed by the thumbnail path when thumbnails is set, so
			// both sizes can be cached side by side.
			String path = new StringBuilder(thumbnails ? CacheLoader.THUMBNAIL_FILE_PATH : "").append(damage.getUuid()).toString();
			CacheLoader.writeBitmap(service, path, damageImage);
		}
		return damageImage;
	}

	@Override
	protected void onPostExecute(Bitmap bitmap)
	{
		ImageView imageView = viewReference.get();
		if (imageView != null)
		{
			// A null result leaves the view's current image in place.
			if (bitmap != null)
			{
				imageView.setImageBitmap(bitmap);
			}
		}
	}
}
