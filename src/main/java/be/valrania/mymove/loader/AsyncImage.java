/*
 * Downloads images in the background into the disk cache: a vehicle's picture and key logo, plus
 * each damage image under its uuid and a thumbnail-prefixed key. Images already on disk or listed
 * in the cached exclusion list are skipped. A fetch that returns null has its key added to the
 * exclusion list, so it is not fetched again. The listener is told when the work ends, whether or
 * not it succeeded.
 */
package be.valrania.mymove.loader;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;

import be.valrania.mymove.cache.AppCache;
import be.valrania.mymove.listener.AsyncImageListener;
import be.valrania.mymove.sdk.service.ServiceKeyzee;
import be.valrania.mymove.sdk.service.pojo.KeyzeeDamage;
import be.valrania.mymove.sdk.service.pojo.KeyzeeVehicle;
import be.valrania.mymove.utils.CacheLoader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AsyncImage extends AsyncTask<Void, Void, Void>
{

	private List<KeyzeeVehicle>	vehicles;
	private Context				context;
	private ServiceKeyzee		service;
	private AsyncImageListener	listener;
	private List<KeyzeeDamage>	damages;

	/**
	 * The service is needed only when a damage has no in-memory image.
	 */
	public AsyncImage(List<KeyzeeVehicle> vehicles, List<KeyzeeDamage> damages, ServiceKeyzee service, Context context,
			AsyncImageListener listener)
	{
		this.vehicles = vehicles;
		this.context = context;
		this.service = service;
		this.listener = listener;
		this.damages = damages;
	}

	/**
	 * Leaves damages and the service null, so only vehicle paths are handled.
	 */
	public AsyncImage(List<KeyzeeVehicle> vehicles, Context context, AsyncImageListener listener)
	{
		this.vehicles = vehicles;
		this.context = context;
		this.listener = listener;
	}

	@Override
	protected Void doInBackground(Void... params)
	{
		try
		{
			AppCache cache = AppCache.getInstance(context);
			// Collects bitmaps by cache key first, so that writing and exclusion updates happen in
			// one pass afterwards.
			Map<String, Bitmap> imageLoaded = new HashMap<String, Bitmap>();
			List<String> exclusion = cache.getExclusionList();
			List<String> paths = new ArrayList<String>();
			// Get vehicle pictures and key logos.
			if (vehicles != null)
			{
				for (KeyzeeVehicle vehicle : vehicles)
				{
					paths.add(vehicle.getPicture());
					paths.add(vehicle.getKeyLogo());
				}
			}
			if (damages != null)
			{
				for (KeyzeeDamage damage : damages)
				{
					String path = damage.getUuid();
					String pathT = CacheLoader.THUMBNAIL_FILE_PATH + damage.getUuid();

					// Both the full and the thumbnail key receive the same bitmap, either the
					// damage's own image or the full-size one from the service.
					if (!CacheLoader.fileExist(context, path) && !exclusion.contains(path) && !imageLoaded.containsKey(pathT))
					{
						if (damage.getImage() != null)
							imageLoaded.put(path, damage.getImage());
						else
							imageLoaded.put(path, service.getDamageImage(damage, false));
					}
					if (!CacheLoader.fileExist(context, pathT) && !exclusion.contains(pathT) && !imageLoaded.containsKey(pathT))
					{
						if (damage.getImage() != null)
							imageLoaded.put(pathT, damage.getImage());
						else
							imageLoaded.put(pathT, service.getDamageImage(damage, false));
					}
				}
			}
			for (String path : paths)
			{
				// The map check keeps a path listed twice, such as a logo shared by two vehicles,
				// from being fetched twice.
				if (!CacheLoader.fileExist(context, path) && !exclusion.contains(path) && !imageLoaded.containsKey(path))
				{
					imageLoaded.put(path, CacheLoader.getImages(context, path));
				}
			}

			boolean saveExclusion = false;
			for (Map.Entry<String, Bitmap> entry : imageLoaded.entrySet())
			{
				Bitmap image = entry.getValue();
				String key = entry.getKey();
				if (image == null)
				{
					saveExclusion = true;
					exclusion.add(key);
				}
				else
				{
					CacheLoader.writeBitmap(context, key, image);
				}
			}
			// The list is written back once, and only when at least one new key was excluded.
			if (saveExclusion)
			{
				cache.saveExclusionList(exclusion);
			}
		}
		catch (Exception e)
		{
			// Any failure is printed and swallowed, and onPostExecute still notifies the listener.
			e.printStackTrace();
		}
		return null;
	}

	@Override
	protected void onPostExecute(Void result)
	{
		if (listener != null)
			listener.onLoadComplet();
	}

}
