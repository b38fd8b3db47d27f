// Stand-in for the Bukkit API: a place in a world, known by the player who stands there.
package org.bukkit;

public record Location(World world, String near) {
}
