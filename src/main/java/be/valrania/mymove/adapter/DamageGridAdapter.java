/*
 * Fills each gallery cell with a damage thumbnail. It uses the image already on the damage, then
 * the cached image found by its uuid. Failing both, it shows a placeholder and starts an
 * AsyncLoaderDamage that fetches the image through the application's service.
 */
package be.valrania.mymove.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import be.valrania.mymove.R;
import be.valrania.mymove.application.KeyzeeApplication;
import be.valrania.mymove.loader.AsyncLoaderDamage;
import be.valrania.mymove.sdk.service.ServiceKeyzee;
import be.valrania.mymove.sdk.service.impl.ServiceKeyzeeImpl;
import be.valrania.mymove.sdk.service.pojo.KeyzeeDamage;
import be.valrania.mymove.utils.CacheLoader;

import java.util.List;

public class DamageGridAdapter extends AbstractListAdapter<KeyzeeDamage>
{

    public DamageGridAdapter(Context context, List<KeyzeeDamage> damages)
    {
        super(context, damages);
    }

    @Override
    public View getView(final int position, final View convertView, final ViewGroup parent)
    {
        View vi = convertView;
        // Inflates a new cell only when there is no recycled view to reuse.
        if (vi == null)
            vi = mInflater.inflate(R.layout.damage_rowgrid, null);

        ImageView img = (ImageView) vi.findViewById(R.id.damage_row_img);
        KeyzeeDamage dmg = mItems.get(position);
        ProgressBar prgss = (ProgressBar) vi.findViewById(R.id.damage_row_progress);

        // Load image from cache if wasn't loaded
        Bitmap bmp = dmg.getImage() == null? CacheLoader.getImagesStore(mContext, dmg.getUuid()) : dmg.getImage();
        // Either source having a bitmap means the cell is shown at once, with no network load.
        if (bmp != null)
        {
            img.setImageBitmap(bmp);
        }
        // Load image from web service
        else
        {
        	// The placeholder stays until the loader, which receives this ImageView, replaces it.
        	img.setImageResource(R.drawable.damage);
            ServiceKeyzee service = ((KeyzeeApplication) mContext.getApplicationContext()).getService();
			new AsyncLoaderDamage(img, (ServiceKeyzeeImpl) service, dmg, false).execute();
			
        }
        // The progress bar is hidden in every case, including while the background load runs.
        prgss.setVisibility(View.GONE);

        return vi;
    }
}
