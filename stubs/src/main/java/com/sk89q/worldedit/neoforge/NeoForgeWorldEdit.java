// Stand-in for WorldEdit's NeoForge mod class (not served here): loaded as mod "worldedit"; registers the stand-in's region commands.
package com.sk89q.worldedit.neoforge;

import com.sk89q.worldedit.command.RegionCommands;

import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

@Mod("worldedit")
public final class NeoForgeWorldEdit {
    public NeoForgeWorldEdit() {
        NeoForge.EVENT_BUS.addListener(RegisterCommandsEvent.class, e -> RegionCommands.register(e.getDispatcher()));
    }
}
