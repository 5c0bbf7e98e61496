/*
 * State of one glow sprite, faded by EffectManager until removal.
 */
package com.lanvolor.cubes3d;

import com.lanvolor.b.render.SceneItem;

class Glow
{
	float alpha;
	SceneItem sprite;
	final EffectManager owner;

	Glow(EffectManager owner)
	{
		this.owner = owner;
	}
}
