// Stand-in for Minecraft's Prediction (not served here): whether an action is predicted on the client too.
package net.minecraft.util;

public enum Prediction {
    SERVER_ONLY, CLIENT_PREDICTED
}
