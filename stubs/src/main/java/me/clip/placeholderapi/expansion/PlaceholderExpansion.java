// Stand-in of the Paper 1.21 server API type me.clip.placeholderapi.expansion.PlaceholderExpansion: only the members FlareTokens calls.
package me.clip.placeholderapi.expansion;

import java.util.*;
import java.util.function.*;
import java.io.*;
import java.net.*;
import me.clip.placeholderapi.PlaceholderHook;

public abstract class PlaceholderExpansion extends PlaceholderHook {
    public PlaceholderExpansion() { }
    public boolean register() { throw new UnsupportedOperationException(); }
    public boolean canRegister() { throw new UnsupportedOperationException(); }
    public String getAuthor() { throw new UnsupportedOperationException(); }
    public String getIdentifier() { throw new UnsupportedOperationException(); }
    public String getVersion() { throw new UnsupportedOperationException(); }
    public boolean persist() { throw new UnsupportedOperationException(); }
}
