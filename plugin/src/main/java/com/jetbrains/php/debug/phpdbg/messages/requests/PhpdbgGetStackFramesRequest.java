/*
 * Sends "back" to fetch the call stack, with only the optional request-id argument, and parses the
 * reply as stack frames.
 */
package com.jetbrains.php.debug.phpdbg.messages.requests;

public class PhpdbgGetStackFramesRequest extends PhpdbgRequest<PhpdbgGetStackFramesResponse> {
  public PhpdbgGetStackFramesRequest() {
    super("back");
  }
}
