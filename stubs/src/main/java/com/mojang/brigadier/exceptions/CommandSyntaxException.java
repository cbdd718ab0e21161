// Stand-in for Mojang Brigadier's CommandSyntaxException (not served here): a command parse or run error with its message and position.
package com.mojang.brigadier.exceptions;

import com.mojang.brigadier.ImmutableStringReader;
import com.mojang.brigadier.LiteralMessage;
import com.mojang.brigadier.Message;

public class CommandSyntaxException extends Exception {
    private final CommandExceptionType type;
    private final Message message;
    private final String input;
    private final int cursor;

    public CommandSyntaxException(CommandExceptionType type, Message message) {
        this(type, message, null, -1);
    }

    public CommandSyntaxException(CommandExceptionType type, Message message, String input, int cursor) {
        super(message.getString(), null, false, false);
        this.type = type;
        this.message = message;
        this.input = input;
        this.cursor = cursor;
    }

    public static CommandSyntaxException simple(String text, ImmutableStringReader reader) {
        return new CommandSyntaxException(new SimpleCommandExceptionType(new LiteralMessage(text)), new LiteralMessage(text),
                reader == null ? null : reader.getString(), reader == null ? -1 : reader.getCursor());
    }

    @Override
    public String getMessage() {
        String m = message.getString();
        // Brigadier shows at most ten characters before the cursor, prefixed with "..." when cut.
        // This stub shows the whole text up to the cursor.
        return input == null || cursor < 0 ? m : m + " at position " + cursor + ": " + input.substring(0, Math.min(cursor, input.length())) + "<--[HERE]";
    }

    public Message getRawMessage() { return message; }
    public CommandExceptionType getType() { return type; }
    public String getInput() { return input; }
    public int getCursor() { return cursor; }
}
