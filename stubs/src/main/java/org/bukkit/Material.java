// Stand-in for Paper's org.bukkit.Material: a modest list of real material names (no invented values).
package org.bukkit;

import java.util.Locale;

public enum Material {
    AIR, CAVE_AIR, VOID_AIR,
    // blocks
    STONE, GRASS_BLOCK, DIRT, COBBLESTONE, SAND, GRAVEL, GLASS, OBSIDIAN, BEDROCK, NETHERRACK, END_STONE,
    SANDSTONE, BRICKS, STONE_BRICKS, OAK_LOG, OAK_PLANKS, GLOWSTONE, ICE, TNT, WATER, LAVA, LIME_CONCRETE,
    RED_CONCRETE, BLACK_STAINED_GLASS_PANE, GRAY_STAINED_GLASS_PANE,
    // blocks with tile entities and work blocks
    CHEST, TRAPPED_CHEST, ENDER_CHEST, BARREL, SHULKER_BOX, HOPPER, FURNACE, BLAST_FURNACE, SMOKER,
    DROPPER, DISPENSER, BREWING_STAND, ENCHANTING_TABLE, BEACON, SPAWNER, JUKEBOX, LECTERN, BEEHIVE,
    CAMPFIRE, BELL, CONDUIT, COMMAND_BLOCK, OAK_SIGN, SPRUCE_SIGN, BIRCH_SIGN, OAK_WALL_SIGN, OAK_HANGING_SIGN,
    PLAYER_HEAD, CRAFTING_TABLE, ANVIL, SMITHING_TABLE, GRINDSTONE, TORCH,
    // redstone
    REDSTONE, REDSTONE_TORCH, REPEATER, COMPARATOR, LEVER, PISTON, OBSERVER,
    // items
    DIAMOND, EMERALD, COAL, IRON_INGOT, GOLD_INGOT, NETHERITE_INGOT, STICK, DIAMOND_SWORD, DIAMOND_PICKAXE,
    IRON_SWORD, IRON_PICKAXE, BOW, ARROW, SHIELD, IRON_CHESTPLATE, DIAMOND_CHESTPLATE, ELYTRA, TOTEM_OF_UNDYING,
    BREAD, APPLE, GOLDEN_APPLE, BOOK, WRITTEN_BOOK, ENCHANTED_BOOK, PAPER, CLOCK, BARRIER, ENDER_PEARL,
    EXPERIENCE_BOTTLE, NAME_TAG, BUCKET, ITEM_FRAME, ARMOR_STAND;

    public boolean isAir() { return this == AIR || this == CAVE_AIR || this == VOID_AIR; }

    /** Upper-cases, turns spaces into '_', drops a "minecraft:" prefix; null when unknown. */
    public static Material matchMaterial(String name) {
        String n = name.trim().toUpperCase(Locale.ROOT).replaceAll("\\s+", "_");
        if (n.startsWith("MINECRAFT:")) n = n.substring("MINECRAFT:".length());
        try {
            // Only names in this enum resolve; any other real material gives null here, where
            // Paper's Material would find it.
            return valueOf(n);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
