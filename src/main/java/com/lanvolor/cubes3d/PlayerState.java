package com.lanvolor.cubes3d;

import com.lanvolor.engine.PrimitiveHolder;

/**
 * Holds how often a level was started and whether its solution was viewed; new entries start at
 * 0 and not viewed.
 */
public class PlayerState extends PrimitiveHolder
{
	private byte playCount;
	private boolean solutionViewed;

	public PlayerState()
	{
		playCount = 0;
		solutionViewed = false;
	}

	public void setSolutionViewed(boolean solutionViewed)
	{
		this.solutionViewed = solutionViewed;
	}

	public void setPlayCount(byte playCount)
	{
		this.playCount = playCount;
	}

	public byte getPlayCount()
	{
		return playCount;
	}

	public boolean isSolutionViewed()
	{
		return solutionViewed;
	}
}
