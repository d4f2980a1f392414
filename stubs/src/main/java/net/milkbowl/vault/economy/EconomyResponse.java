// Stand-in of the Paper 1.21 server API type net.milkbowl.vault.economy.EconomyResponse: only the members FlareTokens calls.
package net.milkbowl.vault.economy;

import java.util.*;
import java.util.function.*;
import java.io.*;
import java.net.*;

public class EconomyResponse {
    public boolean transactionSuccess() { throw new UnsupportedOperationException(); }
}
