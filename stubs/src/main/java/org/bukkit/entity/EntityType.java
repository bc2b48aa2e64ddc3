// Stand-in for Paper's org.bukkit.entity.EntityType (1.20.4 names; a list of common entity types).
package org.bukkit.entity;

public enum EntityType {
    PLAYER, ZOMBIE, SKELETON, CREEPER, SPIDER, ENDERMAN, WITCH, SLIME, COW, PIG, SHEEP, CHICKEN, HORSE, WOLF,
    VILLAGER, DROPPED_ITEM, EXPERIENCE_ORB, ARMOR_STAND, ITEM_FRAME, ARROW, MINECART, BOAT
}
