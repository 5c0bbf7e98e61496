/*
 * Follows the same load, unload and release cycle as BitmapTexture, but treats all the bitmaps as
 * one cube map. Creation makes a cube-map texture, and a second upload targets only the first
 * texture id.
 */
package com.lanvolor.texture;

import android.graphics.Bitmap;

import com.lanvolor.audio.TextureUtils;
import com.lanvolor.b.render.Model;

public class PreloadedTexture extends Model {

	private boolean ownsBitmaps;
	private boolean loaded;

	/**
	 * The colour goes into the slot BitmapTexture uses for ambient, with null diffuse and specular
	 * and shininess 0.
	 */
	public PreloadedTexture(Bitmap[] textures, float[] color, boolean ownsBitmaps) {
		super(color, null, null, 0.0f);
		this.bitmaps = textures;
		this.ownsBitmaps = ownsBitmaps;
		this.loaded = false;
	}
	
	@Override
	public void onLoad() {
		if (!loaded && bitmaps != null) {
			if ( hasTextures() ) {
				// Already loaded, upload again
				TextureUtils.uploadCubeMap(this.getTextureIds()[0], bitmaps);
			} else {
				// Load first time
				int[] textures = TextureUtils.createCubeMapTexture(bitmaps);
				this.setTextureIds(textures);
			}
			// Blocks any further upload, even after onUnload, which recreates the cube map itself.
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
				} finally {
					// Deletion failures are ignored, and the ids are cleared either way.
					this.setTextureIds(null);
				}
			}
			
			tids = TextureUtils.createCubeMapTexture(bitmaps);
			this.setTextureIds(tids);
		}
	}

	@Override
	public void onRelease() {
		// Only an owner deletes the cube-map texture and recycles its bitmaps.
		if ( ownsBitmaps ) {
			// Delete existing textures
			int tids[] = getTextureIds();
			if (tids != null) {
				try {
					TextureUtils.deleteTextures(tids);
				} catch (Exception e) {
				} finally {
					this.setTextureIds(null);
				}
			}
			
			if (bitmaps != null) {
				for (int i=0; i<bitmaps.length; i++) {
					Bitmap b = bitmaps[i];
					if ( b != null ) b.recycle();
				}
				// With bitmaps null, onLoad and onUnload skip this object from then on.
				bitmaps = null;
			}
		}
	}

}
