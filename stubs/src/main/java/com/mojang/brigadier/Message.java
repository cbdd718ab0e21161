// Stand-in for Mojang Brigadier's Message (not served here): text of a command message.
package com.mojang.brigadier;

public interface Message {
    String getString();
}
