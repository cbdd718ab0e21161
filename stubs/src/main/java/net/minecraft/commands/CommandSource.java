// Stand-in for Minecraft's CommandSource (not served here): where command feedback goes (the host prints it).
package net.minecraft.commands;

import net.minecraft.network.chat.Component;

public interface CommandSource {
    CommandSource NULL = new CommandSource() {
        @Override
        public void sendSystemMessage(Component message) {
        }

        @Override
        public boolean acceptsSuccess() { return false; }

        @Override
        public boolean acceptsFailure() { return false; }
    };

    void sendSystemMessage(Component message);

    default boolean acceptsSuccess() { return true; }

    default boolean acceptsFailure() { return true; }

    default boolean shouldInformAdmins() { return false; }
}
