/*
 * Reads the notification that opens a debug session: a protocol id followed by file name, URI,
 * query and mode strings. The values are exposed through getters and as entries in the parameter
 * map.
 */
package com.jetbrains.php.debug.zend.messages;

import com.jetbrains.php.debug.zend.ZendDebugUtil;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.URLDecoder;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

public class SessionStartNotification extends ZendDebugDebuggerNotification {

  private int myProtocolId;
  @NotNull
  private String myFilename;
  @NotNull
  private String myUri;
  @NotNull
  private String myQuery;
  @NotNull
  private String myMode;

  @Override
  public short getMessageId() {
    return 2005;
  }

  @Override
  public ZendDebugDebuggerNotification deserialize(final DataInputStream in) throws IOException {
    myProtocolId = in.readInt();
    myFilename = ZendDebugUtil.readString(in);
    myUri = ZendDebugUtil.readString(in);
    // Only the query is URL-decoded as UTF-8, which turns percent escapes into characters and plus
    // signs into spaces. A malformed escape makes URLDecoder throw IllegalArgumentException.
    myQuery = URLDecoder.decode(ZendDebugUtil.readString(in), "UTF-8");
    myMode = ZendDebugUtil.readString(in);
    return this;
  }

  public int getProtocolId() {
    return myProtocolId;
  }

  @NotNull
  public String getFilename() {
    return myFilename;
  }

  @NotNull
  public String getUri() {
    return myUri;
  }

  @NotNull
  public String getQuery() {
    return myQuery;
  }

  @NotNull
  public String getMode() {
    return myMode;
  }

  @Override
  protected void appendParameters(Map<String, String> parameters) {
    // These keys are added after the parent's entries, and the query entry holds the decoded
    // value, not the raw one.
    super.appendParameters(parameters);
    appendParameters(parameters, "protocol_id", myProtocolId);
    appendParameters(parameters, "filename", myFilename);
    appendParameters(parameters, "uri", myUri);
    appendParameters(parameters, "query", myQuery);
    appendParameters(parameters, "mode", myMode);
  }
}
