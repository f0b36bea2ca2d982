package com.jetbrains.php.debug.zend.messages;

import com.jetbrains.php.debug.zend.MessageId;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Map;

/**
 * Asks for the profiler data of one script, by its index in the profiler totals' script list (message 10012). The scriptId follows the request id as a 4-byte int.
 */
public class GetScriptProfilerInfoRequest extends ZendDebugRequest<GetScriptProfilerInfoResponse> {
  private final int myScriptId;

  public GetScriptProfilerInfoRequest(int scriptId) {
    myScriptId = scriptId;
  }

  @Override
  public short getMessageId() {
    return MessageId.MSG_GET_SCRIPT_PROFILER_INFO;
  }

  @Override
  public void serialize(DataOutputStream out) throws IOException {
    super.serialize(out);
    out.writeInt(myScriptId);
  }

  @Override
  protected void appendParameters(Map<String, String> parameters) {
    super.appendParameters(parameters);
    appendParameters(parameters, "scriptid", myScriptId);
  }
}
