/*
 * Sends phpdbg's "step" command with only the optional request id and expects a step-into
 * response.
 */
package com.jetbrains.php.debug.phpdbg.messages.requests;

public class PhpdbgStepIntoRequest extends PhpdbgRequest<PhpdbgStepIntoResponse> {
  public PhpdbgStepIntoRequest() {
    super("step");
  }
}
