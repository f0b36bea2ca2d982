package com.jetbrains.php.debug.xdebug.dbgp.messages;

/**
 * The engine's confirmation that a breakpoint is removed; it carries nothing beyond the request id.
 */
public class BreakpointRemoveResponse extends DbgpResponse {
}
