// Stand-in of PlaceholderAPI's API type me.clip.placeholderapi.expansion.PlaceholderExpansion: a set of placeholders under one identifier, registered with the stand-in PlaceholderAPI plugin.
package me.clip.placeholderapi.expansion;

import me.clip.placeholderapi.PlaceholderHook;
import standin.plugins.PlaceholderAPI;

public abstract class PlaceholderExpansion extends PlaceholderHook {
    public PlaceholderExpansion() { }

    /** Registers this expansion; false when PlaceholderAPI is not running, canRegister() says no or the identifier is taken. */
    public boolean register() {
        PlaceholderAPI papi;
        try {
            papi = PlaceholderAPI.running();
        } catch (IllegalStateException notRunning) {
            return false;
        }
        return canRegister() && papi.register(this);
    }

    public boolean canRegister() { return true; }

    public abstract String getAuthor();

    /** The first word of its placeholders: %identifier_params%. */
    public abstract String getIdentifier();

    public abstract String getVersion();

    /** Whether the expansion stays registered when PlaceholderAPI reloads its expansions (the stand-in never does). */
    public boolean persist() { return false; }
}
