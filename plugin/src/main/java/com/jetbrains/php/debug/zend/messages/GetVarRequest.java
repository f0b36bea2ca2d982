package com.jetbrains.php.debug.zend.messages;

import com.jetbrains.php.debug.zend.MessageId;
import com.jetbrains.php.debug.zend.ZendDebugUtil;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

/**
 * Asks for the value of a variable or expression in the top frame (message 32). The path names the
 * variable and then the keys or fields to descend through; depth is how many levels of the value
 * come back. After the request id: the first path element, the depth, the count of the other
 * elements and those elements.
 */
public class GetVarRequest extends ZendDebugRequest<GetVarResponse> {
  private final int myDepth;
  private final String[] myPath;

  public GetVarRequest(int depth, @NotNull String[] path) {
    myDepth = depth;
    myPath = path;
  }

  public GetVarRequest(@NotNull String[] path) {
    this(1, path);
  }

  public GetVarRequest(@NotNull String expression) {
    this(new String[]{expression});
  }

  @Override
  public short getMessageId() {
    return MessageId.MSG_GET_VAR;
  }

  @Override
  public void serialize(DataOutputStream out) throws IOException {
    super.serialize(out);
    writePath(out, myDepth, myPath);
  }

  /** The first path element, the depth, then the count and the rest of the path. */
  static void writePath(DataOutputStream out, int depth, String[] path) throws IOException {
    ZendDebugUtil.writeString(out, path.length == 0 ? "" : path[0]);
    out.writeInt(depth);
    out.writeInt(Math.max(path.length - 1, 0));
    for (int i = 1; i < path.length; i++) {
      ZendDebugUtil.writeString(out, path[i]);
    }
  }

  @Override
  protected void appendParameters(Map<String, String> parameters) {
    super.appendParameters(parameters);
    appendParameters(parameters, "depth", myDepth);
    appendParameters(parameters, "path", Arrays.toString(myPath));
  }
}
