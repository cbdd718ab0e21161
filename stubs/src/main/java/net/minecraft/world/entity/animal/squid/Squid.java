// Stand-in for Minecraft's Squid (not served here): a squid (a plain water animal here).
package net.minecraft.world.entity.animal.squid;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.animal.fish.WaterAnimal;
import net.minecraft.world.level.Level;

public class Squid extends WaterAnimal {
    public float tentacleMovement, oldTentacleMovement, tentacleSpeed;
    public Squid(EntityType<? extends Squid> type, Level level) {
        super(type, level);
    }

    /** Event 19 restarts the tentacle stroke. */
    @Override
    public void handleEntityEvent(byte event) {
        if (event == 19) tentacleMovement = 0.0F;
        else super.handleEntityEvent(event);
    }

    @Override
    public void aiStep() {
        super.aiStep();
        oldTentacleMovement = tentacleMovement;
        tentacleMovement += tentacleSpeed == 0 ? 0.1F : tentacleSpeed;
        // Stops at a full turn; Minecraft's server restarts the stroke itself.
        if (tentacleMovement > (float) (Math.PI * 2)) tentacleMovement = (float) (Math.PI * 2);
    }
}
