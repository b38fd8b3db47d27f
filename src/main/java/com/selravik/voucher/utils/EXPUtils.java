/*
 * Converts a player's Bukkit experience state (a whole level plus a 0–1 progress bar) into
 * experience points, and checks, charges or grants levels as fractional doubles. getPlayerTotalExp
 * combines getExpAtLevel and getExpToNextLevel. The level helpers all treat level plus bar
 * progress as one number, so 5 levels with the bar a quarter full counts as 5.25.
 */
package com.selravik.voucher.utils;

import java.math.BigDecimal;

import org.bukkit.entity.Player;

public class EXPUtils {

    public static int getPlayerTotalExp(Player player) {
        int level = player.getLevel();
        float levelProgress = player.getExp();
        int totalExp = getExpAtLevel(level);
        int expToNextLevel = getExpToNextLevel(level);
        // The bar fraction scales the current level's span: at level 10 with the bar half full,
        // 160 + round(0.5 * 27) = 160 + 14 = 174.
        totalExp += Math.round(levelProgress * expToNextLevel);
        return totalExp;
    }

    public static int getExpAtLevel(int level) {
        if (level <= 15) {
            // The formula has three quadratic pieces; the int cast truncates, so at level 20 it
            // gives 2.5*400 - 810 + 360 = 550.
            return (level * level) + (6 * level);
        } else if (level <= 30) {
            return (int) ((2.5 * level * level) - (40.5 * level) + 360);
        } else {
            return (int) ((4.5 * level * level) - (162.5 * level) + 2220);
        }
    }

    public static int getExpToNextLevel(int level) {
        if (level >= 30) {
            return 112 + (level - 30) * 9;
        } else if (level >= 15) {
            return 37 + (level - 15) * 5;
        } else {
            return 7 + (level * 2);
        }
    }

    public static boolean takePlayerLevels(Player player, double levels) {
        double currentLevels = player.getLevel() + player.getExp();
        if (currentLevels < levels) {
            return false;
        }

        double newLevels = currentLevels - levels;
        int newLevel = (int) Math.floor(newLevels);
        float newExp = (float) (newLevels - newLevel);

        // The level is rebuilt from zero: 5.25 minus 2.5 leaves 2.75, which becomes level 2 with
        // the bar at 0.75.
        player.setLevel(0);
        player.setExp(0);
        player.giveExpLevels(newLevel);
        player.setExp(newExp);

        return true;
    }

    public static void givePlayerLevels(Player player, double levels) {
        if (levels <= 0) return;

        int wholeLevels = (int) Math.floor(levels);
        float partialLevel = (float) (levels - wholeLevels);

        if (wholeLevels > 0) {
            player.giveExpLevels(wholeLevels);
        }

        // The fraction goes onto the bar, capped at 0.99 so it never completes a level; a bar at
        // 0.8 given 0.5 ends at 0.99.
        if (partialLevel > 0) {
            float currentExp = player.getExp();
            player.setExp(Math.min(0.99f, currentExp + partialLevel));
        }
    }

    public static boolean hasEnoughLevels(Player player, double levels) {
        double currentLevels = player.getLevel() + player.getExp();
        return currentLevels >= levels;
    }

    public static double getPlayerLevels(Player player) {
        return player.getLevel() + player.getExp();
    }

    /**
     * The fee is a fraction: 100 with 0.05 gives 105. Decimal arithmetic keeps 100 with 0.1 at 110,
     * where doubles give 110.00000000000001, which rounds up to a whole extra level.
     */
    public static double calculateCostWithFee(double baseAmount, double feePercentage) {
        return BigDecimal.valueOf(baseAmount).multiply(BigDecimal.valueOf(1 + feePercentage)).doubleValue();
    }

}
