// Stand-in for the IDE platform's ColoredRemoteProcessHandler: a remote process handler whose
// output colours are not kept here.
package com.intellij.remote;

import java.nio.charset.Charset;

public class ColoredRemoteProcessHandler<T extends RemoteProcess> extends BaseRemoteProcessHandler<T> {
  public ColoredRemoteProcessHandler(T process, String commandLine, Charset charset) {
    super(process, commandLine, charset);
  }

  public void coloredTextAvailable(String text, com.intellij.openapi.util.Key attributes) {
    notifyTextAvailable(text, attributes);
  }
}
