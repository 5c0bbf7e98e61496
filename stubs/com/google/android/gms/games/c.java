/*
 * Stand-in for the Play Games entry points the game calls, under its names: g (achievements)
 * and j (leaderboards). There is no Play Games service here. Each call on a connected client
 * records what was sent, per id, for a test to read (c.g.getSteps, c.j.getScore, and clear() on
 * each); the screens are plain Intents (ACTION_ACHIEVEMENTS, ACTION_LEADERBOARD with the id in
 * EXTRA_LEADERBOARD_ID) that nothing on the device answers. A call on a client that is not
 * connected throws IllegalStateException.
 */
package com.google.android.gms.games;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.HashMap;
import java.util.Map;

public final class c {

    public static final String ACTION_ACHIEVEMENTS = "com.google.android.gms.games.ACHIEVEMENTS";
    public static final String ACTION_LEADERBOARD = "com.google.android.gms.games.LEADERBOARD";
    public static final String EXTRA_LEADERBOARD_ID = "com.google.android.gms.games.LEADERBOARD_ID";

    public static final Achievements g = new Achievements();
    public static final Leaderboards j = new Leaderboards();

    private c() {
    }

    private static void checkConnected(GoogleApiClient client) {
        if (!client.isConnected()) {
            throw new IllegalStateException("Not connected");
        }
    }

    public static final class Achievements {
        private final Map<String, Integer> steps = new HashMap<String, Integer>();

        /** Sets the steps of an incremental achievement; the last value per id is kept. */
        public synchronized void a(GoogleApiClient client, String id, int n) {
            checkConnected(client);
            // A lower value replaces a higher one here; Play Games never lowers steps.
            steps.put(id, n);
        }

        /** The achievements screen. */
        public Intent a(GoogleApiClient client) {
            checkConnected(client);
            return new Intent(ACTION_ACHIEVEMENTS);
        }

        // Test hooks.
        public synchronized Integer getSteps(String id) {
            return steps.get(id);
        }

        public synchronized void clear() {
            steps.clear();
        }
    }

    public static final class Leaderboards {
        private final Map<String, Long> scores = new HashMap<String, Long>();

        /** Submits a score; the last value per leaderboard id is kept. */
        public synchronized void a(GoogleApiClient client, String id, long score) {
            checkConnected(client);
            // A worse score replaces a better one here; Play Games keeps the best.
            scores.put(id, score);
        }

        /** The screen of one leaderboard. */
        public Intent a(GoogleApiClient client, String id) {
            checkConnected(client);
            Intent intent = new Intent(ACTION_LEADERBOARD);
            intent.putExtra(EXTRA_LEADERBOARD_ID, id);
            return intent;
        }

        // Test hooks.
        public synchronized Long getScore(String id) {
            return scores.get(id);
        }

        public synchronized void clear() {
            scores.clear();
        }
    }
}
