// Stand-in for Minecraft's IdentifierArgument (not served here): a namespaced id command argument.
package net.minecraft.commands.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import net.minecraft.resources.Identifier;

public class IdentifierArgument implements ArgumentType<Identifier> {
    public static IdentifierArgument id() { return new IdentifierArgument(); }

    public static Identifier getId(CommandContext<?> context, String name) { return context.getArgument(name, Identifier.class); }

    @Override
    public Identifier parse(StringReader reader) throws CommandSyntaxException {
        // Minecraft's argument stops at the first character not allowed in an id; this one reads
        // up to the next space.
        int start = reader.getCursor();
        while (reader.canRead() && reader.peek() != ' ') reader.skip();
        String text = reader.getString().substring(start, reader.getCursor());
        Identifier id = Identifier.tryParse(text);
        if (id == null) {
            reader.setCursor(start);
            throw CommandSyntaxException.simple("Invalid resource location: " + text, reader);
        }
        return id;
    }
}
