/*
 * Lifecycle states of a RenderSurface; the render loop and drawFrame() stay idle in NONE or
 * PAUSED.
 */
package com.lanvolor.render;

public enum RenderState {
	NONE,PAUSED,INITED,OLD
};
