/*
 * Keeps one read save as values fixed by the constructor and handed back unchanged by the getters;
 * getLevels returns the array itself, so callers share it.
 */
package com.lanvolor.engine;

/**
 * One read save: the per-level records and the three counters stored after them.
 */
public class SaveData {

    private final PrimitiveHolder[] levels;
    private final int arcadeBestScore;
    private final int currentLevel;
    private final int bestLevel;

    /**
     * Nothing is checked here: levels may be null and the counters may hold any int, negative ones
     * included.
     */
    public SaveData(PrimitiveHolder[] levels, int arcadeBestScore, int currentLevel, int bestLevel) {
        this.levels = levels;
        this.arcadeBestScore = arcadeBestScore;
        this.currentLevel = currentLevel;
        this.bestLevel = bestLevel;
    }

    public PrimitiveHolder[] getLevels() {
        return levels;
    }

    public int getArcadeBestScore() {
        return arcadeBestScore;
    }

    public int getCurrentLevel() {
        return currentLevel;
    }

    public int getBestLevel() {
        return bestLevel;
    }
}
