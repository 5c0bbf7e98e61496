/*
 * While the activity's game helper reports a connection, submits LevelManager.arcadeBestScore
 * under the arcade leaderboard id read from resources. It then passes c.j.a's result for that id
 * to startActivityForResult with request code 0. Any throwable is only logged.
 */
package com.lanvolor.cubes3d;

import android.util.Log;

import com.google.android.gms.games.c;
import com.lanvolor.audio.ResourceUtil;

class ShowArcadeLeaderboard implements Runnable
{
	final Cubes3DActivity activity;
	
	ShowArcadeLeaderboard(Cubes3DActivity activity)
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
				String arcadeLeaderboardID = ResourceUtil.getString2(R.string.arcade_leaderboard_id);
				activity.submitScore(arcadeLeaderboardID, LevelManager.arcadeBestScore);
				activity.startActivityForResult(c.j.a(activity.gameHelper.getApiClient(), arcadeLeaderboardID), 0);
			}
		}

		catch (Throwable ex)
		{
			// getMessage may be null, which only the form with the throwable takes.
			Log.i("Visiting leaderboard", ex.getMessage(), ex);
		}
	}
}
