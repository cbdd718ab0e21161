// Stand-in for Mojang Brigadier's Suggestion (not served here): one completion text.
package com.mojang.brigadier.suggestion;

public record Suggestion(int start, String text) {
    public String getText() { return text; }
}
