/*
 * Base for list adapters that keeps a context, uses the position as the item id and alternates row
 * backgrounds.
 */
package be.valrania.mymove.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.View;
import android.widget.BaseAdapter;

import be.valrania.mymove.R;

public abstract class MyMoveAdapter extends BaseAdapter {

	protected Context context;
	
	public MyMoveAdapter(Context context) {
		super();
		this.context = context;
	}
	
	public long getItemId(int position) {
	    return position;
	}
	
	@SuppressLint("NewApi")	@SuppressWarnings("deprecation")
	public void setBackgroundByPosition(View view, int position) {
		// Even rows get the first gradient and odd rows the second, so rows 0, 2 and 4 look alike.
		if(position % 2 == 0) {
    		view.setBackgroundDrawable(this.context.getResources().getDrawable(R.drawable.background_gradient_list_fist));
    	}
    	else {
    		view.setBackgroundDrawable(this.context.getResources().getDrawable(R.drawable.background_gradient_list_second));
    	}
	}
	
	
	
}
