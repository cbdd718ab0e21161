// Stand-in for Mojang Brigadier's CommandExceptionType (not served here): marks a kind of command error.
package com.mojang.brigadier.exceptions;

public interface CommandExceptionType {
}
