// Stand-in of the Paper 1.21 server API type io.papermc.paper.threadedregions.scheduler.ScheduledTask: only the members FlareTokens calls.
package io.papermc.paper.threadedregions.scheduler;

import java.util.*;
import java.util.function.*;
import java.io.*;
import java.net.*;

public interface ScheduledTask {
    ScheduledTask.CancelledState cancel();
    public enum CancelledState {
        CANCELLED_BY_CALLER, CANCELLED_ALREADY, NEXT_RUNS_CANCELLED, RUNNING, ALREADY_EXECUTED;
    }
}
