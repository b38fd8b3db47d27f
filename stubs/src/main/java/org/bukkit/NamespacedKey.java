// Stand-in for the Bukkit API: a namespace:key pair naming persistent data.
package org.bukkit;

public record NamespacedKey(String namespace, String key) {

    @Override
    public String toString() {
        return namespace + ":" + key;
    }
}
