// Stand-in of the Paper 1.21 server API type org.bukkit.configuration.InvalidConfigurationException.
package org.bukkit.configuration;

/**
 * Bukkit's also has a constructor without arguments.
 */
public class InvalidConfigurationException extends Exception {
    public InvalidConfigurationException(String message) { super(message); }
    public InvalidConfigurationException(String message, Throwable cause) { super(message, cause); }
    public InvalidConfigurationException(Throwable cause) { super(cause); }
}
