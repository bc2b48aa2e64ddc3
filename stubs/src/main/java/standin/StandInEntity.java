// Stand-in for Paper's entities (implements org.bukkit.entity.Entity and its kinds): the non-player entities of a
// stand-in world, created from worlds.yml counts.
package standin;

import java.util.UUID;
import net.kyori.adventure.text.Component;
import org.bukkit.Location;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.entity.Animals;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.ExperienceOrb;
import org.bukkit.entity.Item;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Monster;
import org.bukkit.entity.Villager;
import org.bukkit.potion.PotionEffectType;
import org.jetbrains.annotations.NotNull;

class StandInEntity implements Entity {
    private final UUID uuid = UUID.randomUUID();
    private final EntityType type;
    final StandInWorld world;
    /** The chunk the entity is in, or null when its world has no loaded chunks. */
    final StandInWorld.StandInChunk chunk;
    volatile Location location;
    private volatile boolean invulnerable;

    StandInEntity(EntityType type, StandInWorld world, StandInWorld.StandInChunk chunk, Location location) {
        this.type = type;
        this.world = world;
        this.chunk = chunk;
        this.location = location;
    }

    /** The entity of the right kind for the type: hostile -> Monster, passive -> Animals, and so on. */
    static StandInEntity create(EntityType type, StandInWorld world, StandInWorld.StandInChunk chunk, Location location) {
        return switch (type) {
            case ZOMBIE, SKELETON, CREEPER, SPIDER, ENDERMAN, WITCH, SLIME -> new MonsterEntity(type, world, chunk, location);
            case COW, PIG, SHEEP, CHICKEN, HORSE, WOLF -> new AnimalEntity(type, world, chunk, location);
            case VILLAGER -> new VillagerEntity(type, world, chunk, location);
            case DROPPED_ITEM -> new ItemEntity(type, world, chunk, location);
            case EXPERIENCE_ORB -> new OrbEntity(type, world, chunk, location);
            case ARMOR_STAND -> new Living(type, world, chunk, location);
            case PLAYER -> throw new IllegalArgumentException("players join with 'join NAME', they are not world entities");
            default -> new StandInEntity(type, world, chunk, location);
        };
    }

    @Override public UUID getUniqueId() { return uuid; }
    @Override public EntityType getType() { return type; }
    @Override public void remove() { world.entities.remove(this); }
    @Override public Location getLocation() { return location; }
    @Override public boolean teleport(Location to) { location = to; return true; }
    /**
     * Fire ticks are ignored here, so nothing is set alight, unlike Paper, which stores them and
     * burns the entity.
     */
    @Override public void setFireTicks(int ticks) {}
    @Override public boolean isInvulnerable() { return invulnerable; }
    @Override public void setInvulnerable(boolean flag) { invulnerable = flag; }

    // As a CommandSender: a mob has no chat, so messages to it go nowhere.
    @Override public void sendMessage(@NotNull Component message) {}
    @Override public String getName() { return type.name(); }
    @Override public boolean hasPermission(String name) { return false; }
    @Override public boolean isOp() { return false; }

    /** A living entity with 20 health (max 20) and no potion effects kept. */
    static class Living extends StandInEntity implements LivingEntity {
        private volatile double health = 20;
        private volatile boolean invisible;

        Living(EntityType type, StandInWorld world, StandInWorld.StandInChunk chunk, Location location) {
            super(type, world, chunk, location);
        }

        @Override public double getHealth() { return health; }
        @Override public void setHealth(double value) {
            if (value < 0 || value > getMaxHealth()) throw new IllegalArgumentException("Health must be between 0 and " + getMaxHealth());
            health = value;
        }
        /**
         * This is a fixed 20 for every kind, unlike Paper, where max health comes from the
         * entity's attribute and differs by type (a cow has 10).
         */
        @Override public double getMaxHealth() { return 20; }
        /**
         * Only max health is backed here, and any other attribute gives null, whereas Paper
         * returns an instance for each attribute the entity has.
         */
        @Override public AttributeInstance getAttribute(Attribute attribute) {
            return attribute == Attribute.GENERIC_MAX_HEALTH ? this::getMaxHealth : null;
        }
        /**
         * The body is empty because effects are never kept, unlike Paper, which removes the active
         * effect.
         */
        @Override public void removePotionEffect(PotionEffectType type) {}
        @Override public boolean isInvisible() { return invisible; }
        @Override public void setInvisible(boolean value) { invisible = value; }
    }

    static final class MonsterEntity extends Living implements Monster {
        MonsterEntity(EntityType t, StandInWorld w, StandInWorld.StandInChunk c, Location l) { super(t, w, c, l); }
    }

    static final class AnimalEntity extends Living implements Animals {
        AnimalEntity(EntityType t, StandInWorld w, StandInWorld.StandInChunk c, Location l) { super(t, w, c, l); }
    }

    static final class VillagerEntity extends Living implements Villager {
        VillagerEntity(EntityType t, StandInWorld w, StandInWorld.StandInChunk c, Location l) { super(t, w, c, l); }
    }

    static final class ItemEntity extends StandInEntity implements Item {
        ItemEntity(EntityType t, StandInWorld w, StandInWorld.StandInChunk c, Location l) { super(t, w, c, l); }
    }

    static final class OrbEntity extends StandInEntity implements ExperienceOrb {
        OrbEntity(EntityType t, StandInWorld w, StandInWorld.StandInChunk c, Location l) { super(t, w, c, l); }
    }
}
