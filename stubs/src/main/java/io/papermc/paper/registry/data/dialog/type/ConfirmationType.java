// Stand-in of the Paper 1.21 server API type io.papermc.paper.registry.data.dialog.type.ConfirmationType: only the members FlareTokens calls.
package io.papermc.paper.registry.data.dialog.type;

import java.util.*;
import java.util.function.*;
import java.io.*;
import java.net.*;

public interface ConfirmationType extends DialogType {
}
