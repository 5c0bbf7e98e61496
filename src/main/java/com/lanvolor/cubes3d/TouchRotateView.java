package com.lanvolor.cubes3d;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.MotionEvent;

import com.lanvolor.engine.GameView;
import com.lanvolor.render.RenderSurface;

/**
 * A subclass of {@code GameView} that passes taps and drags on to the render surface.
 */
public class TouchRotateView extends GameView {
	/** The current touch state: 0 idle, 1 possible tap, 11 dragging. */
	private int touchState = 0;
	/** The most recent screen x-coordinate of the current touch event. */
	private float touchX;
	/** The most recent screen y-coordinate of the current touch event. */
	private float touchY;
	/** The distance in pixels, along either axis, beyond which a touch becomes a drag. */
	float tapSlop;
	/**
	 * Square of tapSlop; not read by the touch handling, which compares the larger axis distance
	 * against tapSlop.
	 */
	float tapSlopSquared;
	/** The display density factor; its inverse converts pixel drags to model units. */
	float pixelsPerUnit;
	/**
	 * Model units per pixel of drag. At 160 dpi pixelsPerUnit is 1.0, so one pixel moves one unit;
	 * at 320 dpi it is 2.0 and a pixel moves 0.5.
	 */
	float unitsPerPixel;
	
	/**
	 * Creates a new instance of {@code TouchRotateView}.
	 */
	public TouchRotateView(Context context, boolean pickingEnabled) {
		super(context, pickingEnabled);
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		tapSlop = 5.0f;
		tapSlopSquared = tapSlop * tapSlop;
		// Scales with screen density: 0.00625 * 160 = 1.0, so drags cover about the same physical
		// distance on every screen.
		pixelsPerUnit = 0.00625f * dm.densityDpi;
		unitsPerPixel = 1 / pixelsPerUnit;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		float dx, dy;
		
		// Track taps through the DOWN/UP events and dragging through ACTION_MOVE.
		switch (event.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			touchX = event.getX(0);
			touchY = event.getY(0);
			touchState = 1; // potential tap
			break;
		case MotionEvent.ACTION_UP:
			touchX = event.getX(0);
			touchY = event.getY(0);
			// Only a touch that never moved past the slop counts as a tap; a drag ends in state 11
			// and is ignored here.
			if (touchState == 1) { // a click occurred
				if (renderer != null) {
					RenderSurface rs = renderer.getScene();
					if (rs != null) {
						rs.onTap(touchX, touchY);
					}
				}
				this.performClick();
			}
			touchState = 0; // back to idle
			break;
		// A second finger resets to a possible tap, so a multi-finger gesture stops any drag in
		// progress.
		case MotionEvent.ACTION_POINTER_1_DOWN:
			touchState = 1;
			break;
		case MotionEvent.ACTION_POINTER_1_UP:
			touchState = 0;
			break;
		case MotionEvent.ACTION_MOVE:
			dx = event.getX(0) - touchX;
			dy = event.getY(0) - touchY;
			// The larger axis distance is compared, so a drag starts once either axis moves more
			// than tapSlop pixels.
			if (touchState == 1 && Math.max(Math.abs(dx), Math.abs(dy)) > tapSlop) {
				touchState = 11; // moved past the slop, now dragging
			}
			// Apply the drag to the renderer.
			if (touchState == 11 && renderer != null) {
				RenderSurface rs = renderer.getScene();
				if (rs != null) {
					// Only the dominant axis is applied, so each move event rotates about one axis
					// at a time.
					if (Math.abs(dx) >= Math.abs(dy)) {
						rs.rotateView(dx * unitsPerPixel, 0.0f);
					} else {
						// Screen y grows downward, so it is negated to make an upward drag move
						// positively.
						rs.rotateView(0.0f, -dy * unitsPerPixel);
					}
				}
			}
			// The reference point is updated on every move, so dx and dy are per-event deltas
			// rather than totals from the down point.
			touchX = event.getX(0);
			touchY = event.getY(0);
			break;
		}
		// Every event is consumed so that later MOVE and UP events keep arriving at this view.
		return true;
	}
	
	@Override
	public boolean performClick() {
		return super.performClick();
	}
}
