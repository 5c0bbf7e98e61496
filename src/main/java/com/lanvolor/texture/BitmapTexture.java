/*
 * A textured material model that holds an array of bitmaps and manages their GL texture ids
 * through the model's load, unload and release callbacks. The first onLoad creates textures, or
 * uploads again to ids already set, and later onLoad calls do nothing. onUnload deletes the
 * current ids and creates new ones from the same bitmaps. onRelease acts only when the object owns
 * its bitmaps: it deletes the textures and recycles the bitmaps.
 */
package com.lanvolor.texture;

import android.graphics.Bitmap;
import android.util.Log;

import com.lanvolor.audio.TextureUtils;
import com.lanvolor.b.render.Model;

public class BitmapTexture extends Model {
	
	private boolean ownsBitmaps;
	private boolean loaded;

	public BitmapTexture(Bitmap[] textures, float[] ambient, float[] diffuse,
			float[] specular, float shininess, boolean ownsBitmaps) {
		this(textures, ambient, diffuse, specular, shininess, ownsBitmaps, false);
	}

	public BitmapTexture(Bitmap[] textures, float[] ambient, float[] diffuse,
			float[] specular, float shininess, boolean ownsBitmaps, boolean hidden) {
		super(ambient, diffuse, specular, shininess);
		this.bitmaps = textures;
		this.ownsBitmaps = ownsBitmaps;
		this.hidden = hidden;
		this.loaded = false;
	}
	
	@Override
	public void onLoad() {
		if (!loaded && bitmaps != null) {
			if ( hasTextures() ) {
				// Already loaded, upload again
				TextureUtils.uploadTextures(this.getTextureIds(), bitmaps);
			} else {
				// Load first time
				int[] textures = TextureUtils.createTextures(bitmaps);
				this.setTextureIds(textures);
			}
			// Set only here and never cleared, so onLoad does its work once; onUnload does its own
			// recreation without it.
			loaded = true;
		}
	}

	@Override
	public void onUnload() {
		if (bitmaps != null) {
			// Delete existing textures
			int tids[] = getTextureIds();
			if (tids != null) {
				try {
					TextureUtils.deleteTextures(tids);
				} catch (Exception e) {
					Log.i("Texture oglReInit", "DeleteTextures", e);
				} finally {
					// Cleared even when deletion throws, so the old ids are not kept.
					this.setTextureIds(null);
				}
			}
			
			tids = TextureUtils.createTextures(bitmaps);
			this.setTextureIds(tids);
		}
	}

	public void setOwnsBitmaps(boolean ownsBitmaps) {
		this.ownsBitmaps = ownsBitmaps;
	}
	
	@Override
	public void onRelease() {
		// Without ownership, release leaves both the GL textures and the bitmaps untouched.
		if ( ownsBitmaps ) {
			// Delete existing textures
			int tids[] = getTextureIds();
			if (tids != null) {
				try {
					TextureUtils.deleteTextures(tids);
				} catch (Exception e) {
					Log.i("Texture close", "DeleteTextures", e);
				} finally {
					this.setTextureIds(null);
				}
			}
			
			if (bitmaps != null) {
				for (int i=0; i<bitmaps.length; i++) {
					Bitmap b = bitmaps[i];
					if ( b != null ) b.recycle();
				}
				// Nulled after recycling, so onLoad and onUnload skip this object from then on.
				bitmaps = null;
			}
		}
	}

}
