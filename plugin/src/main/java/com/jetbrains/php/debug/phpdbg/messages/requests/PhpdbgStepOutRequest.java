/*
 * Sends "leave" with only the optional request id and reads the reply with the same type as a step
 * into.
 */
package com.jetbrains.php.debug.phpdbg.messages.requests;

public class PhpdbgStepOutRequest extends PhpdbgRequest<PhpdbgStepIntoResponse> {
  public PhpdbgStepOutRequest() {
    super("leave");
  }
}
