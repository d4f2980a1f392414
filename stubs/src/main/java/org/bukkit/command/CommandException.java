// Stand-in of the Paper 1.21 server API type org.bukkit.command.CommandException: a command that failed with an exception.
package org.bukkit.command;

public class CommandException extends RuntimeException {
    public CommandException(String msg) { super(msg); }

    public CommandException(String msg, Throwable cause) { super(msg, cause); }
}
