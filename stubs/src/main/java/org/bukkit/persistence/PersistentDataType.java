// Stand-in of the Paper 1.21 server API type org.bukkit.persistence.PersistentDataType: only the members FlareTokens calls.
package org.bukkit.persistence;

import java.util.*;
import java.util.function.*;
import java.io.*;
import java.net.*;

public interface PersistentDataType<P,C> {
    PersistentDataType<Byte,Byte> BYTE = null;
    PersistentDataType<Integer,Integer> INTEGER = null;
    PersistentDataType<Long,Long> LONG = null;
    PersistentDataType<String,String> STRING = null;
}
