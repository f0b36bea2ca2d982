// Stand-in for the IDE platform's FastCgiService: a project service that starts a FastCGI backend process on demand and
// talks to it. The stand-in host serves no web requests, so the process is only started when asked for.
package org.jetbrains.io.fastCgi;

import com.intellij.execution.ExecutionException;
import com.intellij.execution.filters.TextConsoleBuilder;
import com.intellij.execution.process.OSProcessHandler;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.project.Project;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class FastCgiService implements Disposable {
  protected static final Logger LOG = Logger.getInstance(FastCgiService.class);

  protected final Project project;
  protected final ProcessHandlerHolder processHandler = new ProcessHandlerHolder();

  protected FastCgiService(@NotNull Project project) {
    this.project = project;
  }

  /** Starts the backend listening on the port; null when it cannot be started. */
  @Nullable
  protected abstract OSProcessHandler createProcessHandler(@NotNull Project project, int port) throws ExecutionException;

  protected void configureConsole(@NotNull TextConsoleBuilder consoleBuilder) {
  }

  @NotNull
  protected abstract String getConsoleToolWindowId();

  @NotNull
  protected abstract Icon getConsoleToolWindowIcon();

  /** A new id for a request that came over the channel; the reply goes back to it (the stand-in host serves none). */
  public int allocateRequestId(@NotNull io.netty.channel.Channel channel, @NotNull io.netty.handler.codec.http.HttpHeaders extraHeaders) {
    return myNextRequestId.incrementAndGet();
  }

  /** Sends the request with its body to the backend; the stand-in host has none running, so it is dropped. */
  public void send(@NotNull FastCgiRequest request, @NotNull io.netty.buffer.ByteBuf content) {
    request.getBuffer().release();
  }

  private final java.util.concurrent.atomic.AtomicInteger myNextRequestId = new java.util.concurrent.atomic.AtomicInteger();

  @Override
  public void dispose() {
    processHandler.reset();
  }

  /** The running backend process, started on first use and dropped by reset(). */
  public final class ProcessHandlerHolder {
    private OSProcessHandler myHandler;

    public synchronized OSProcessHandler get(int port) throws ExecutionException {
      if (myHandler == null) myHandler = createProcessHandler(project, port);
      return myHandler;
    }

    public synchronized void reset() {
      if (myHandler != null) myHandler.destroyProcess();
      myHandler = null;
    }
  }
}
