package com.jetbrains.php.debug.xdebug.dbgp.messages;

/**
 * Output the script wrote to its standard output while stdout is redirected to the IDE.
 */
public class StdoutNotification extends StreamNotification {
}
