// Stand-in for the Bukkit API: the sounds the plug-in and its config name.
package org.bukkit;

public enum Sound {
    ENTITY_EXPERIENCE_ORB_PICKUP, ENTITY_VILLAGER_NO, ENTITY_PLAYER_LEVELUP
}
