/*
 * Sends "info constants" with no arguments beyond the optional request id and reads the reply as a
 * variables response.
 */
package com.jetbrains.php.debug.phpdbg.messages.requests;

public class PhpdbgGetConstantsRequest extends PhpdbgRequest<PhpdbgGetVariablesResponse> {
  public PhpdbgGetConstantsRequest() {
    super("info constants");
  }
}
