// Stand-in for NeoForge's BabyEntitySpawnEvent, written for this build: posted when two mobs breed; cancelling stops the birth.
package net.neoforged.neoforge.event.entity.living;

import net.minecraft.world.entity.Mob;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.ICancellableEvent;

public class BabyEntitySpawnEvent extends Event implements ICancellableEvent {
    private final Mob parentA;
    private final Mob parentB;

    public BabyEntitySpawnEvent(Mob parentA, Mob parentB) {
        this.parentA = parentA;
        this.parentB = parentB;
    }

    public Mob getParentA() {
        return parentA;
    }

    public Mob getParentB() {
        return parentB;
    }

}
