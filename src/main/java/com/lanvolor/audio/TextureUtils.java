/*
 * Turns raw image resources and drawn text into Android bitmaps and uploads them as OpenGL ES 2.0
 * textures. Bitmaps come from loadBitmap or are created blank, get resized through scaleBitmap,
 * then get text, counters and small icon bitmaps painted on them with a Canvas. The finished
 * bitmaps go to uploadTexture, createTexture or the cube-map methods, which bind a texture name,
 * set its filtering and wrapping, and copy the pixels in. Every GL call needs a current GL context
 * on the calling thread, and each upload leaves its texture bound.
 */
package com.lanvolor.audio;

import static android.opengl.GLES20.*;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.opengl.GLUtils;
import android.util.Log;

import com.lanvolor.engine.GameActivity;

import java.io.IOException;
import java.io.InputStream;

public class TextureUtils {
	
	/**
	 * Returns null when opening or decoding fails, because every exception is caught and only
	 * logged, so callers must check for null. The stream is closed in the finally block on both
	 * the success and the failure path.
	 */
	public static final Bitmap loadBitmap(int resourceId) {
		Bitmap bitmap = null;
		InputStream stream = null;
				
		try {
			stream = GameActivity.getInstance().getResources().openRawResource(resourceId);
			BitmapFactory.Options options = new BitmapFactory.Options();  
			options.inScaled = false;	// Keep the original pixel size, no density scaling
			bitmap = BitmapFactory.decodeStream(stream, null, options);
		} catch (Exception e) {
			Log.i("getBitmap", "Could not read bitmap: " + e.getLocalizedMessage()); 
		} finally {
		    if (stream != null) {
		        try {
		            stream.close();
		        } catch (IOException e) {  
		        	Log.i("getBitmap", "Could not close stream: " + e.getLocalizedMessage()); 
		        }
		    } 
		} 
		   
		 return bitmap; 
	} 
	
	/**
	 * A null source yields a blank ARGB_8888 bitmap of the requested size instead of failing, so
	 * later drawing always has a canvas to paint on.
	 */
	public static final Bitmap resizeBitmap(Bitmap srcBitmap, int dstWidth, int dstHeight) {
		if (srcBitmap == null) {
			return Bitmap.createBitmap(dstWidth, dstHeight, Bitmap.Config.ARGB_8888);
		} else {
			return scaleBitmap(srcBitmap, dstWidth, dstHeight, true);
		}
	}
	
	/**
	 * Equal sizes take the getPixels/setPixels branch, which builds a new bitmap with the source's
	 * config instead of handing back the source. Other sizes go through createScaledBitmap with
	 * filtering.
	 */
	public static final Bitmap scaleBitmap(Bitmap srcBitmap, int dstWidth, int dstHeight, boolean filter) {
		if (dstWidth == srcBitmap.getWidth() && dstHeight == srcBitmap.getHeight()) {
			Bitmap dstBitmap = Bitmap.createBitmap(dstWidth, dstHeight, srcBitmap.getConfig());
			int[] pixels = new int[srcBitmap.getWidth() * srcBitmap.getHeight()];
			srcBitmap.getPixels(pixels, 0, srcBitmap.getWidth(), 0, 0, srcBitmap.getWidth(), srcBitmap.getHeight());
			dstBitmap.setPixels(pixels,0, srcBitmap.getWidth(), 0, 0, srcBitmap.getWidth(), srcBitmap.getHeight()); 
			return dstBitmap;
		} else {
			return Bitmap.createScaledBitmap(srcBitmap, dstWidth, dstHeight, true);
		}
	}
	
	public static final Bitmap createTextBitmap(String text, int width, int height, int textSize) {
		return drawText(text, null, width, height, textSize, true, Color.WHITE);
	}
	
	/**
	 * A passed-in dstBitmap is replaced by a scaled copy, so text lands on that copy and the
	 * caller must use the returned bitmap. The baseline is vertically centred with a small offset:
	 * for height 64 and text bounds 20 pixels tall it sits at 32 + 6 = 38.
	 */
	public static final Bitmap drawText(String text, Bitmap dstBitmap, int width, int height, int textSize, boolean aligned, int color) {
		if (dstBitmap == null) {
			dstBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		} else {
			dstBitmap = scaleBitmap(dstBitmap, width, height, true);
		}
		if (text == null) {
			return dstBitmap;
		}
		Canvas c = new Canvas(dstBitmap);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FAKE_BOLD_TEXT_FLAG);
		paint.setTextSize(textSize);
		Rect bounds = new Rect();
		paint.getTextBounds(text, 0, text.length(), bounds);
		paint.setColor(color);
		if (aligned) {
			// Centres the text horizontally. For width 128 and text 60 pixels wide it starts at x
			// = 34.
			c.drawText(text, 
					   0.5f * (width - bounds.width()), 
					   (0.5f * height) + (0.3f * bounds.height()), 
					   paint);
		} else {
			c.drawText(text, 
					   4, 
					   (0.5f * height) + (0.3f * bounds.height()), 
					   paint);
		}
		
		return dstBitmap;
	}
	
	/**
	 * Measures with the same anti-aliased, fake-bold paint as the drawing methods, so the result
	 * matches what they draw at this size. getTextBounds reports the box relative to the baseline,
	 * so its top is normally negative, and text must be non-null.
	 */
	public static Rect measureText(String text, float textSize) {
		Rect bounds = new Rect();
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FAKE_BOLD_TEXT_FLAG);
		paint.setTextSize(textSize);
		paint.getTextBounds(text, 0, text.length(), bounds);
		return bounds;
	}
	
	/**
	 * Prints the integer in decimal and then draws the digit bitmap at a fixed pixel position of
	 * (22, 30), whatever width and height are. Unlike drawText, the centred case puts the baseline
	 * at 40 percent of the height with no offset for text height.
	 */
	public static final Bitmap drawDigits(int digits, Bitmap dstBitmap, int width, int height, int textSize, boolean aligned, int color, Bitmap digit) {
		if (dstBitmap == null) {
			dstBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		} else {
			dstBitmap = scaleBitmap(dstBitmap, width, height, true);
		}
		Canvas c = new Canvas(dstBitmap);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FAKE_BOLD_TEXT_FLAG);
		paint.setTextSize(textSize);
		String text = Integer.toString(digits);
		Rect bounds = new Rect();
		paint.getTextBounds(text, 0, text.length(), bounds);
		paint.setColor(color);
		if (aligned) {
			c.drawText(text, 
					   0.5f * (width - bounds.width()), 
					   0.4f * height, 
					   paint);
		} else {
			c.drawText(text, 
					   4, 
					   (0.5f * height) + (0.3f * bounds.height()), 
					   paint);
		}
		
		c.drawBitmap(digit, 22,  30, paint);
		
		return dstBitmap;
	}
	
	/**
	 * Draws the number, then fills three fixed slots with either the digit bitmap or the overlay
	 * bitmap, depending on digitsOverlay.
	 */
	public static final Bitmap drawDigitsWithOverlays(int digits, Bitmap dstBitmap, int width, int height, int textSize, boolean aligned, int color, int digitsOverlay, Bitmap digit, Bitmap overlay) {
		if (dstBitmap == null) {
			dstBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		} else {
			dstBitmap = scaleBitmap(dstBitmap, width, height, true);
		}
		Canvas c = new Canvas(dstBitmap);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FAKE_BOLD_TEXT_FLAG);
		paint.setTextSize(textSize);
		String text = Integer.toString(digits);
		Rect bounds = new Rect();
		paint.getTextBounds(text, 0, text.length(), bounds);
		paint.setColor(color);
		// draw number
		if (aligned) {
			c.drawText(text, 
					   0.5f * (width - bounds.width()), 
					   0.4f * height, 
					   paint);
		} else {
			c.drawText(text, 
					   4, 
					   (0.5f * height) + (0.3f * bounds.height()), 
					   paint);
		}
		// draw overlay
		if (digitsOverlay > 2) {
			c.drawBitmap(digit, 40,  38, paint);
		} else {
			c.drawBitmap(overlay, 40,  38, paint);
		}
		if (digitsOverlay > 1) {
			c.drawBitmap(digit, 24,  38, paint);
		} else {
			c.drawBitmap(overlay, 24,  38, paint);
		}
		if (digitsOverlay > 0) {
			c.drawBitmap(digit, 8,  38, paint);
		} else {
			c.drawBitmap(overlay, 8,  38, paint);
		}
		
		return dstBitmap;
	}
	
	/**
	 * Draws a label and then a counter under it, with both bitmaps required to be non-null for
	 * their branch.
	 */
	public static final Bitmap drawLabeledText(String text, int value, int maxValue, Bitmap dstBitmap, int width, int height, int textSize, boolean aligned, int color, int counterColor, Bitmap digit, Bitmap infinity) {
		if (dstBitmap == null) {
			dstBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		} else {
			dstBitmap = scaleBitmap(dstBitmap, width, height, true);
		}
		Canvas c = new Canvas(dstBitmap);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FAKE_BOLD_TEXT_FLAG);
		paint.setTextSize(textSize);
		Rect bounds = new Rect();
		paint.getTextBounds(text, 0, text.length(), bounds);
		paint.setColor(color);
		if (aligned) {
			c.drawText(text, 
					   0.5f * (width - bounds.width()), 
					   0.4f * height, 
					   paint);
		} else {
			c.drawText(text, 
					   4, 
					   (0.5f * height) + (0.3f * bounds.height()), 
					   paint);
		}
		
		// A value of -1 draws the infinity bitmap in place of the counter text, and maxValue is
		// then ignored.
		if (value == -1) {
			c.drawBitmap(infinity, 22, 30, paint);
		} else {
			c.drawBitmap(digit, 6, 38, paint);
			String valText = Integer.toString(value);
			String maxValText = Integer.toString(maxValue);
			text = valText + "/" + maxValText;
			// The same paint is reused after the label is drawn, so the size and colour change
			// here affect only the counter. For textSize 20, value 3 and maxValue 10, "3/10" is
			// drawn at size 14 with its baseline at (22, 52).
			paint.setTextSize(0.7f * textSize);
			paint.setColor(counterColor);
			c.drawText(text, 
					   22, 
					   52, 
					   paint);
		}
		
		return dstBitmap;
	}
	
	/**
	 * Fills an existing texture name, and the parameters apply to whatever is bound, so binding
	 * must come first. GL_NEAREST minification needs no mipmaps, so the single level uploaded here
	 * is enough for sampling.
	 */
	public static final void uploadTexture(int textureId, Bitmap bitmap) {
		glBindTexture(GL_TEXTURE_2D, textureId);
		
		// nearest for minification, linear for magnification
		glTexParameterf(GL_TEXTURE_2D, GL_TEXTURE_MIN_FILTER, GL_NEAREST);
        glTexParameterf(GL_TEXTURE_2D, GL_TEXTURE_MAG_FILTER, GL_LINEAR);
    	glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_WRAP_S, GL_REPEAT);
    	glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_WRAP_T, GL_REPEAT);
		
		
		GLUtils.texImage2D(GL_TEXTURE_2D, 0, bitmap, 0);
	}

    /**
     * The array needs at least six bitmaps, in the order -X, +X, -Y, +Y, -Z, +Z. Edge clamping
     * keeps samples near a face border from wrapping onto the opposite edge of that face.
     */
    public static void uploadCubeMap(int cubeMapTextureId, Bitmap[] bitmaps) {
        glBindTexture(GL_TEXTURE_CUBE_MAP, cubeMapTextureId);
        GLUtils.texImage2D(GL_TEXTURE_CUBE_MAP_NEGATIVE_X, 0, bitmaps[0], 0);
        GLUtils.texImage2D(GL_TEXTURE_CUBE_MAP_POSITIVE_X, 0, bitmaps[1], 0);
        GLUtils.texImage2D(GL_TEXTURE_CUBE_MAP_NEGATIVE_Y, 0, bitmaps[2], 0);
        GLUtils.texImage2D(GL_TEXTURE_CUBE_MAP_POSITIVE_Y, 0, bitmaps[3], 0);
        GLUtils.texImage2D(GL_TEXTURE_CUBE_MAP_NEGATIVE_Z, 0, bitmaps[4], 0);
        GLUtils.texImage2D(GL_TEXTURE_CUBE_MAP_POSITIVE_Z, 0, bitmaps[5], 0);
        glTexParameterf(GL_TEXTURE_CUBE_MAP, GL_TEXTURE_MIN_FILTER, GL_LINEAR);
        glTexParameterf(GL_TEXTURE_CUBE_MAP, GL_TEXTURE_MAG_FILTER, GL_LINEAR);
        glTexParameteri(GL_TEXTURE_CUBE_MAP, GL_TEXTURE_WRAP_S, GL_CLAMP_TO_EDGE);
        glTexParameteri(GL_TEXTURE_CUBE_MAP, GL_TEXTURE_WRAP_T, GL_CLAMP_TO_EDGE);
    }
	
	/**
	 * The destination must be mutable for a Canvas, and the source is resized to scaleX by scaleY
	 * before being drawn with its top-left corner at (x, y).
	 */
	public static final void drawBitmapOnto(Bitmap dstBitmap, Bitmap srcBitmap, int x, int y, int scaleX, int scaleY) {
		if (srcBitmap != null) {
			Canvas c = new Canvas(dstBitmap);
			Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FAKE_BOLD_TEXT_FLAG);
			c.drawBitmap(scaleBitmap(srcBitmap, scaleX, scaleY, true), x, y, paint);
		}
	}
	
	/**
	 * Here (x, y) is the text baseline start, not its top-left corner, and null text leaves the
	 * bitmap untouched.
	 */
	public static final void drawTextOnto(String text, Bitmap dstBitmap, int x, int y, int textSize, int color) {
		if (text != null) {
			Canvas c = new Canvas(dstBitmap);
			Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FAKE_BOLD_TEXT_FLAG);
			paint.setTextSize(textSize);
			paint.setColor(color);
			c.drawText(text, x,  y, paint);
		}
	}
	
	public static final void drawTextAndBitmapOnto(String text, Bitmap dstBitmap, int x, int y, int textSize, int color,
												   Bitmap srcBitmap, int bitmapX, int bitmapY, int scaleX, int scaleY) {
		// The bitmap is drawn first, so the text is painted over it where the two overlap.
		Canvas c = new Canvas(dstBitmap);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FAKE_BOLD_TEXT_FLAG);
		c.drawBitmap(scaleBitmap(srcBitmap, scaleX, scaleY, true), bitmapX, bitmapY, paint);
		if (text != null) {
			paint.setTextSize(textSize);
			paint.setColor(color);
			c.drawText(text, x,  y, paint);
		}
	}
	
	public static final void uploadTextures(int[] textureIds, Bitmap[] bitmaps) {
		// Mismatched lengths upload nothing at all, without any error or log.
		if (textureIds.length != bitmaps.length) {
			return;
		}
		int i;
		for (i = 0; i < textureIds.length; i++) {
			uploadTexture(textureIds[i], bitmaps[i]);
		}
	}
	
	/**
	 * Returns a one-element array holding the new name, with the texture still bound. Its setup
	 * matches uploadTexture.
	 */
	public static final int[] createTexture(Bitmap bitmap) {
		int[] textureIds = new int[1];
		glGenTextures(1, textureIds, 0);
		glBindTexture(GL_TEXTURE_2D, textureIds[0]);
		// nearest for minification, linear for magnification
		glTexParameterf(GL_TEXTURE_2D, GL_TEXTURE_MIN_FILTER, GL_NEAREST);
		glTexParameterf(GL_TEXTURE_2D, GL_TEXTURE_MAG_FILTER, GL_LINEAR);
    	glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_WRAP_S, GL_REPEAT);
    	glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_WRAP_T, GL_REPEAT);
		
		GLUtils.texImage2D(GL_TEXTURE_2D, 0, bitmap, 0);
		return textureIds;
	}
	
	/**
	 * Each bitmap gets its own generated name, so the result has the same length and order as the
	 * input.
	 */
	public static final int[] createTextures(Bitmap[] bitmaps) {
		int i;
		int[] textureIds = new int[bitmaps.length];
		for (i = 0; i < bitmaps.length; i++) {
			textureIds[i] = createTexture(bitmaps[i])[0];
		}
		
		return textureIds;
	}

    /**
     * Combines glGenTextures with the same face order and parameters as uploadCubeMap, returning a
     * one-element array with the cube map left bound.
     */
    public static int[] createCubeMapTexture(Bitmap[] bitmaps) {
        int[] textureIds = new int[1];
        glGenTextures(1, textureIds, 0);
        glBindTexture(GL_TEXTURE_CUBE_MAP, textureIds[0]);
        GLUtils.texImage2D(GL_TEXTURE_CUBE_MAP_NEGATIVE_X, 0, bitmaps[0], 0);
        GLUtils.texImage2D(GL_TEXTURE_CUBE_MAP_POSITIVE_X, 0, bitmaps[1], 0);
        GLUtils.texImage2D(GL_TEXTURE_CUBE_MAP_NEGATIVE_Y, 0, bitmaps[2], 0);
        GLUtils.texImage2D(GL_TEXTURE_CUBE_MAP_POSITIVE_Y, 0, bitmaps[3], 0);
        GLUtils.texImage2D(GL_TEXTURE_CUBE_MAP_NEGATIVE_Z, 0, bitmaps[4], 0);
        GLUtils.texImage2D(GL_TEXTURE_CUBE_MAP_POSITIVE_Z, 0, bitmaps[5], 0);
        glTexParameterf(GL_TEXTURE_CUBE_MAP, GL_TEXTURE_MIN_FILTER, GL_LINEAR);
        glTexParameterf(GL_TEXTURE_CUBE_MAP, GL_TEXTURE_MAG_FILTER, GL_LINEAR);
        glTexParameteri(GL_TEXTURE_CUBE_MAP, GL_TEXTURE_WRAP_S, GL_CLAMP_TO_EDGE);
        glTexParameteri(GL_TEXTURE_CUBE_MAP, GL_TEXTURE_WRAP_T, GL_CLAMP_TO_EDGE);
        return textureIds;
    }

    /**
     * Entries for resources that fail to load stay null, because loadBitmap reports failure that
     * way.
     */
    public static final Bitmap[] loadBitmaps(int[] bitmapIds) {
		Bitmap[] bitmaps = new Bitmap[bitmapIds.length];
		for (int i = 0; i < bitmapIds.length; i++) {
			bitmaps[i] = loadBitmap(bitmapIds[i]);
		}
		
		return bitmaps;
	}
	
	public static final void deleteTextures(int[] ids) {
		// Deletes every name in the array in one call.
		glDeleteTextures(ids.length, ids, 0);
	}
    
}
