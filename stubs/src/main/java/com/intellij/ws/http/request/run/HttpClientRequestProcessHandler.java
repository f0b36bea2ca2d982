// Stand-in for the HTTP client plugin's HttpClientRequestProcessHandler: the process handler of a running HTTP request.
package com.intellij.ws.http.request.run;

import com.intellij.execution.process.ProcessHandler;

public class HttpClientRequestProcessHandler extends ProcessHandler {
  private boolean myStartNotified;

  @Override
  public void startNotify() {
    myStartNotified = true;
  }

  @Override
  public boolean isStartNotified() {
    return myStartNotified;
  }

  @Override
  public void destroyProcess() {
  }
}
