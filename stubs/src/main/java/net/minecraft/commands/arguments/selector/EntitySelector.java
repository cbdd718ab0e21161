// Stand-in for Minecraft's EntitySelector (not served here): @a/@p/@s/@e/@r or a player name, resolved against a command source.
package net.minecraft.commands.arguments.selector;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

public class EntitySelector {
    private final String text;
    private final boolean playersOnly;
    private final boolean single;

    public EntitySelector(String text, boolean playersOnly, boolean single) {
        this.text = text;
        this.playersOnly = playersOnly;
        this.single = single;
    }

    public String text() { return text; }

    public List<ServerPlayer> findPlayers(CommandSourceStack source) throws CommandSyntaxException {
        List<ServerPlayer> all = source.getServer() == null ? List.of() : source.getServer().getPlayerList().getPlayers();
        List<ServerPlayer> out = new ArrayList<>();
        switch (text) {
            // Here @e yields only the online players; in Minecraft it selects entities of every
            // type.
            case "@a", "@e" -> out.addAll(all);
            case "@s" -> {
                if (source.getEntity() instanceof ServerPlayer p) out.add(p);
            }
            case "@p" -> all.stream().min(Comparator.comparingDouble(p -> p.position().distanceToSqr(source.getPosition()))).ifPresent(out::add);
            case "@r" -> {
                if (!all.isEmpty()) out.add(all.get(new java.util.Random().nextInt(all.size())));
            }
            default -> {
                for (ServerPlayer p : all) if (p.getName().getString().equals(text) || p.getStringUUID().equals(text)) out.add(p);
            }
        }
        if (out.isEmpty()) throw CommandSyntaxException.simple("No player was found", null);
        return single ? List.of(out.get(0)) : out;
    }

    /**
     * Because this returns findPlayers, entity arguments never resolve to a non-player here,
     * unlike Minecraft.
     */
    public List<? extends Entity> findEntities(CommandSourceStack source) throws CommandSyntaxException {
        return findPlayers(source);
    }

    public ServerPlayer findSinglePlayer(CommandSourceStack source) throws CommandSyntaxException {
        return findPlayers(source).get(0);
    }

    public boolean isPlayersOnly() { return playersOnly; }
}
