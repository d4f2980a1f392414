// Stand-in of the Paper 1.21 server API type org.bukkit.entity.EntityType: only the members FlareTokens calls.
package org.bukkit.entity;

import java.util.*;
import java.util.function.*;
import java.io.*;
import java.net.*;

public enum EntityType {
    ;
    public boolean isAlive() { throw new UnsupportedOperationException(); }
}
