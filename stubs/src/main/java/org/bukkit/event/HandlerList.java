// A stand-in for the game server's API, not the real one.
// The stand-in's PluginManager finds handlers by their parameter type, so this list holds nothing.
package org.bukkit.event;

public class HandlerList {
}
