/*
 * Sends "info globals" with no arguments beyond the optional request id and reads the reply as a
 * variables response.
 */
package com.jetbrains.php.debug.phpdbg.messages.requests;

public class PhpdbgGetGlobalsRequest extends PhpdbgRequest<PhpdbgGetVariablesResponse> {
  public PhpdbgGetGlobalsRequest() {
    super("info globals");
  }
}
