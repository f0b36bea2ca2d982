/*
 * Reply to a step, read only for request id and severity by the base class.
 */
package com.jetbrains.php.debug.phpdbg.messages.requests;

public class PhpdbgStepIntoResponse extends PhpdbgResponse {
}
