/*
 * Sends "info vars" with no arguments beyond the optional request id and reads the reply as a
 * variables response.
 */
package com.jetbrains.php.debug.phpdbg.messages.requests;

public class PhpdbgGetVariablesRequest extends PhpdbgRequest<PhpdbgGetVariablesResponse> {
  public PhpdbgGetVariablesRequest() {
    super("info vars");
  }
}
