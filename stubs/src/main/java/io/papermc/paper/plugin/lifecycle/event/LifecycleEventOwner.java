// Stand-in of the Paper 1.21 server API type io.papermc.paper.plugin.lifecycle.event.LifecycleEventOwner: only the members FlareTokens calls.
package io.papermc.paper.plugin.lifecycle.event;

import java.util.*;
import java.util.function.*;
import java.io.*;
import java.net.*;

public interface LifecycleEventOwner {
}
