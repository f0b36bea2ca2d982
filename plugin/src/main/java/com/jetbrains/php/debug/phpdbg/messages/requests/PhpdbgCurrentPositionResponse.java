/*
 * Position reply that reuses the frame-change response unchanged, so only request id and severity
 * are parsed.
 */
package com.jetbrains.php.debug.phpdbg.messages.requests;

public class PhpdbgCurrentPositionResponse extends PhpdbgChangeFrameResponse {
}
