// Stand-in for the class-progression mod's class level: XP gathered towards the next level, which needs more each level.
package com.drameno.nextlvl.progression.capability;

public class ClassProgress implements IClassProgress {
    private int level;
    private int xp;

    public ClassProgress(int level, int xp) {
        this.level = level;
        this.xp = xp;
    }

    public static int xpForLevel(int level) {
        return 100 + 50 * level;
    }

    @Override
    public int getLevel() {
        return level;
    }

    public int getXp() {
        return xp;
    }

    public void setLevel(int level) {
        this.level = level;
        this.xp = 0;
    }

    @Override
    public int getXpToNextLevel() {
        return xpForLevel(level) - xp;
    }

    /** Levels up each time the XP gathered reaches what the level needs. */
    @Override
    public void addXp(int amount) {
        xp += amount;
        while (xp >= xpForLevel(level)) {
            xp -= xpForLevel(level);
            level++;
        }
    }
}
