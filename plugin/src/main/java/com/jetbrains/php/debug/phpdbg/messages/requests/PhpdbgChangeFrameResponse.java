/*
 * Reply to a frame change, read only for request id and severity by the base class.
 */
package com.jetbrains.php.debug.phpdbg.messages.requests;

public class PhpdbgChangeFrameResponse extends PhpdbgResponse {
}
