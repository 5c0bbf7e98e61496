/*
 * While the game helper reports a connection, submits LevelManager.getTotalScore() under the story
 * leaderboard id read from resources. It then passes c.j.a's result for that id to
 * startActivityForResult with request code 0. Any throwable is only logged.
 */
package com.lanvolor.cubes3d;

import android.util.Log;

import com.google.android.gms.games.c;
import com.lanvolor.audio.ResourceUtil;

class ShowLeaderboard implements Runnable
{
	final Cubes3DActivity activity;

	ShowLeaderboard(Cubes3DActivity activity)
	{
		this.activity = activity;
	}

	@Override
	public void run()
	{
		try
		{
			if (activity.gameHelper.isConnected())
			{
				String storyLeaderboardID = ResourceUtil.getString2(R.string.leaderboard_id);
				activity.submitScore(storyLeaderboardID, LevelManager.getTotalScore());
				activity.startActivityForResult(c.j.a(activity.gameHelper.getApiClient(), storyLeaderboardID), 0);
			}
		}
		
		catch (Throwable ex)
		{
			// getMessage may be null, which only the form with the throwable takes.
			Log.i("Visiting leaderboard", ex.getMessage(), ex);
		}
	}
}
