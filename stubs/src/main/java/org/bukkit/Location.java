// Stand-in for Paper's org.bukkit.Location (only the members Server Doctor calls).
package org.bukkit;

public class Location {
    /**
     * Held strongly; Paper's Location keeps its world by weak reference.
     */
    private final World world;
    private final double x, y, z;

    public Location(World world, double x, double y, double z) {
        this.world = world;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public World getWorld() { return world; }
    public int getBlockX() { return (int) Math.floor(x); }
    public int getBlockY() { return (int) Math.floor(y); }
    public int getBlockZ() { return (int) Math.floor(z); }
}
