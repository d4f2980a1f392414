// Stand-in of the Paper 1.21 server API type io.papermc.paper.threadedregions.scheduler.ScheduledTask: a task of the Paper/Folia schedulers.
package io.papermc.paper.threadedregions.scheduler;

public interface ScheduledTask {
    ScheduledTask.CancelledState cancel();
    ScheduledTask.ExecutionState getExecutionState();
    default boolean isCancelled() {
        ExecutionState s = getExecutionState();
        return s == ExecutionState.CANCELLED || s == ExecutionState.CANCELLED_RUNNING;
    }
    public enum CancelledState {
        CANCELLED_BY_CALLER, CANCELLED_ALREADY, NEXT_RUNS_CANCELLED, NEXT_RUNS_CANCELLED_ALREADY, RUNNING, ALREADY_EXECUTED;
    }
    public enum ExecutionState {
        IDLE, RUNNING, FINISHED, CANCELLED, CANCELLED_RUNNING;
    }
}
