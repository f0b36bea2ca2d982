/*
 * Reads a profiler summary reply. It takes the request id, request URI, query parameters and
 * script path, then a summary time split into two ints, and finally a list of script strings
 * prefixed by its count.
 */
package com.jetbrains.php.debug.zend.messages;

import com.jetbrains.php.debug.zend.ZendDebugUtil;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public class GetProfilerInfoResponse extends ZendDebugResponse {

  @NotNull
  private String myRequestUri;
  @NotNull
  private String myQueryParameters;
  /**
   * The summary time arrives as two ints, read S then M; the getters return them as they are,
   * without combining them.
   */
  private int mySummaryTimeS;
  private int mySummaryTimeM;
  private String[] myScripts;
  @NotNull
  private String myScriptFilePath;

  @Override
  public short getMessageId() {
    return 11011;
  }

  @Override
  public ZendDebugResponse deserialize(final DataInputStream in) throws IOException {
    myRequestId = in.readInt();
    myRequestUri = ZendDebugUtil.readString(in);
    myQueryParameters = ZendDebugUtil.readString(in);
    myScriptFilePath = ZendDebugUtil.readString(in);
    mySummaryTimeS = in.readInt();
    mySummaryTimeM = in.readInt();
    // An int between the summary time and the scripts count is read and dropped so that the count
    // is taken from the right position.
    in.readInt();
    final int length = in.readInt();
    // A negative count is reported as a malformed stream, while zero gives an empty scripts array.
    if (length < 0) {
      throw new IOException("Invalid scripts count: " + length);
    }
    final List<String> scripts = new ArrayList<>();
    for (int i = 0; i < length; i++) {
      scripts.add(ZendDebugUtil.readString(in));
    }
    myScripts = scripts.toArray(new String[0]);

    return this;
  }

  @NotNull
  public String getRequestUri() {
    return myRequestUri;
  }

  @NotNull
  public String getQueryParameters() {
    return myQueryParameters;
  }

  @NotNull
  public String getScriptFilePath() {
    return myScriptFilePath;
  }

  public int getSummaryTimeS() {
    return mySummaryTimeS;
  }

  public int getSummaryTimeM() {
    return mySummaryTimeM;
  }

  public String[] getScripts() {
    return myScripts;
  }

}
