/*
 * Text view showing the ground length covered by the scale drawable's width at the current zoom.
 * attachController registers it as a map listener and computes the value once, and the listed map
 * events recompute it. The text is rebuilt in a reused StringBuilder and, only when it differs
 * from what is shown, a ScaleTextUpdater is posted to the map view.
 */
package ru.yandex.yandexmapkit.map.scale;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;
import android.widget.TextView;

import ru.yandex.yandexmapkit.MapController;
import ru.yandex.yandexmapkit.R;
import ru.yandex.yandexmapkit.map.MapEvent;
import ru.yandex.yandexmapkit.map.OnMapListener;
import ru.yandex.yandexmapkit.map.Tile;
import ru.yandex.yandexmapkit.utils.CoordConversion;

import unnamed.ScaleTextUpdater;

public class ScaleView extends TextView implements OnMapListener
{
	/**
	 * Null until attachController runs, so map events must not reach this view before then.
	 */
	private MapController	mapController;
	private Context					context;
	public StringBuilder		textBuilder	= new StringBuilder(8);

	/**
	 * Pixel width of the scale drawable, measured once; the RGB_565 copy keeps the same width.
	 */
	private int							bitmapWidth;

	public ScaleView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		
		this.context = context;

		Resources resources = context.getResources();

		setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, R.drawable.ymk_scale);

		Bitmap scaleBitmap = BitmapFactory.decodeResource(resources, R.drawable.ymk_scale, null);
		
		if (scaleBitmap.getConfig() == null
				|| (scaleBitmap.getConfig() != Bitmap.Config.RGB_565)) {
			scaleBitmap = scaleBitmap.copy(Bitmap.Config.RGB_565, false);
		}

		bitmapWidth = scaleBitmap.getWidth();
	}

	public void attachController(MapController controller)
	{
		mapController = controller;
		mapController.addMapListener(this);
		updateScale();
	}

	@Override
	public void onMapActionEvent(MapEvent event)
	{
		// Messages not listed here, such as 3, leave the text unchanged.
		switch (event.getMsg())
		{
			case 1:
			case 2:
			case 4:
			case 5:
			case 6:
			case 7:
			case 8:
			case 9:
				updateScale();
				break;
		}
	}

	private void updateScale()
	{
		float zoom = mapController.getZoomCurrent();
		// At zoom 15 the step is 256, so a 100-pixel bar gives a scale of 25600. A fractional step
		// is truncated by the long cast, so zoom 15.5 gives 362.
		double step = Math.pow(2, (23 - zoom));
		long scale = bitmapWidth * (long) step;

		// The result is treated as meters by the formatting below.
		double distXY = CoordConversion.getDistanceXY(scale, mapController.getMapModel().getY());

		if (Tile.isDebugEnabled()) {
			distXY /= 2;
		}
		
		 textBuilder.setLength(0);
		// 437.8 shows as 430 m, 2345 as 2,3 km, 45678 as 45 km, and 234567 as 23 followed by a 0,
		// which is 230 km.
		if (distXY < 1000){
			int rounded = (int) (distXY/10);
			textBuilder.append(rounded*10);	
			textBuilder.append(context.getString(R.string.ymk_meters_short));
		}
		else if (distXY < 10000){
	        int integerValue = (int) (distXY/1000);
	        int fractionalValue = (int)((distXY%1000)/100);
	        textBuilder.append(integerValue).append(',').append(fractionalValue);
	        textBuilder.append(context.getString(R.string.ymk_kilometers_short));
	    }
	    else if (distXY < 100000){
	    	 textBuilder.append((int) (distXY/1000));
	         textBuilder.append(context.getString(R.string.ymk_kilometers_short));
	    }
	    else{
	    	 textBuilder.append((long) (distXY/10000));
	         textBuilder.append("0").append(context.getString(R.string.ymk_kilometers_short));          
	    }
	    
		// Posts only when the text changed, so repeated events at the same zoom and position queue
		// no updates.
		if(!textBuilder.toString().equals(getText().toString())){
			mapController.getMapView().post(new ScaleTextUpdater(this));
		}
	}
}
