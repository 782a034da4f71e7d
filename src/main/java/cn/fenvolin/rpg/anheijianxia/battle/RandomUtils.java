/*
 * Dice helpers sharing one Random: rolls pick a value from a Bounds' current up to its max, and
 * checks pass when a draw below max falls under a chance.
 */
package cn.fenvolin.rpg.anheijianxia.battle;

import java.util.Random;

import cn.fenvolin.rpg.anheijianxia.util.Bounds;

public final class RandomUtils {
    public static final Bounds defaultRoll = new Bounds(30, 4);
    public static final Random random = new Random();
    public static int rollDice(Bounds roll) {
        return randomInRange(roll.max, roll.current);
    }
    /**
     * Chance 25 passes on 25 of the 100 possible draws; 100 or more always passes, and 0 or less
     * never does.
     */
    public static boolean chancePercent(int chance) {
        return checkBelow(100, chance);
    }
    private static boolean checkBelow(int dice, int chance) {
        // nextInt requires dice above zero.
        return random.nextInt(dice) < chance;
    }
    public static boolean checkWithBonus(Bounds range, int bonus) {
        return checkBelow(range.max, range.current + bonus);
    }
    public static boolean checkRange(Bounds bounds) {
        return checkBelow(bounds.max, bounds.current);
    }
    // Random value between low and high (inclusive) when high is larger, otherwise high itself
    private static int randomInRange(int high, int low) {
        if (high > low) {
            // Example: high 10, low 3 gives nextInt(8) + 3, so a value from 3 to 10.
            return random.nextInt( high - low + 1) + low;
        }
        return high;
    }
    public static int randomWithBonus(Bounds range, int bonus) {
        return randomInRange(range.max, range.current + bonus);
    }
    public static int randomRange(Bounds bounds) {
        return randomInRange(bounds.max, bounds.current);
    }
}
