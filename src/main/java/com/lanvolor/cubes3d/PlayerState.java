package com.lanvolor.cubes3d;

import com.lanvolor.engine.PrimitiveHolder;

/**
 * Holds a player's byte mode and enabled flag; new players start with mode 0 and disabled.
 */
public class PlayerState extends PrimitiveHolder
{
	private byte mode;
	private boolean enabled;

	public PlayerState()
	{
		mode = 0;
		enabled = false;
	}

	public void setEnabled(boolean enabled)
	{
		this.enabled = enabled;
	}

	public void setMode(byte mode)
	{
		this.mode = mode;
	}

	public byte getMode()
	{
		return mode;
	}

	public boolean isEnabled()
	{
		return enabled;
	}
}
