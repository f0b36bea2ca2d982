/*
 * Adds nothing to StreamNotification and uses its base64 decoding unchanged.
 */
package com.jetbrains.php.debug.xdebug.dbgp.messages;

public class StderrNotification extends StreamNotification {
}
