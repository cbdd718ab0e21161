// Stand-in for Minecraft's JumpControl (not served here): whether a mob wants to jump.
package net.minecraft.world.entity.ai.control;

import net.minecraft.world.entity.Mob;

public class JumpControl {
    protected final Mob mob;
    protected boolean jump;

    public JumpControl(Mob mob) {
        this.mob = mob;
    }

    public void jump() { jump = true; }
    public void tick() { mob.setJumping(jump); jump = false; }
}
