/*
 * Abstract drawable whose only state is a color filter. Theming, inflation, alpha, hotspot and
 * tint calls are accepted but ignored, so subclasses draw and apply the filter from getColorFilter
 * themselves.
 */
package app.graphics;

import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.ColorFilter;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

abstract public class ColorFilterDrawable extends Drawable {

	/**
	 * Holds whatever setColorFilter last received, including null.
	 */
	private ColorFilter colorFilter;
	
	@Override
	public void applyTheme(Resources.Theme theme) { 
		
	}
	
	@Override
	public boolean canApplyTheme() {
		return false;
	}

	@Override
	public int getAlpha(){
		// Always reports fully opaque, because setAlpha discards its argument.
		return 255;
	}
	
	@Override
	public ColorFilter getColorFilter(){
		return colorFilter;
	}

	@Override
	public Rect getDirtyBounds(){
		// Dirty bounds are the whole current bounds.
		return getBounds();
	}
	
	@Override
	public void getHotspotBounds(Rect outRect){
		// Copies the bounds into the caller's rect, so outRect must be non-null.
		outRect.set(getBounds());
	}
	
	@Override
	public void inflate(Resources res, XmlPullParser parser, AttributeSet attrs, Resources.Theme theme)
			throws IOException, XmlPullParserException {
		
	}
	
	@Override
	public void setAlpha(int alpha){
		// Do nothing
	}
	
	@Override
	public void setColorFilter(ColorFilter colorFilter){
		this.colorFilter = colorFilter;
	}
	
	@Override
	public void setHotspot(float x, float y){
		// Do nothing
	}
	
	@Override
	public void setHotspotBounds(int left, int top, int right, int bottom){
		// Do nothing
	}
	
	@Override
	public void setTint(int tintColor){
		// Wraps the color in a single-color state list for setTintList, which ignores it here;
		// tinting only takes effect if a subclass overrides setTintList.
		setTintList(ColorStateList.valueOf(tintColor));
	}
	
	@Override
	public void setTintList(ColorStateList tint){
		// Do nothing
	}
	
	@Override
	public void setTintMode(PorterDuff.Mode tintMode){
		// Do nothing
	}

}
