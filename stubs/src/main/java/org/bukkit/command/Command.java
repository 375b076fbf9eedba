// A stand-in for the game server's API, not the real one.
package org.bukkit.command;

public abstract class Command {
}
