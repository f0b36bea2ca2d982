// Stand-in for the HTTP client plugin's HttpRequestDebugger: starts a debug session for an HTTP request before it is sent.
package com.intellij.ws.http.request.debug;

import com.intellij.execution.ExecutionException;
import com.intellij.openapi.project.Project;
import com.intellij.ws.http.request.run.HttpClientRequestProcessHandler;
import com.intellij.ws.rest.client.RestClientRequest;
import org.jetbrains.annotations.NotNull;

public interface HttpRequestDebugger {
  String getPresentableName();

  void startDebugSession(@NotNull Project project, @NotNull RestClientRequest request, @NotNull String hostName,
                         @NotNull HttpClientRequestProcessHandler executeProcessHandler) throws ExecutionException;
}
