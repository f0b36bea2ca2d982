// Stand-in for the IDE platform's CapturingProcessHandler: starts a command line and collects its
// output.
package com.intellij.execution.process;

import com.intellij.execution.ExecutionException;
import com.intellij.execution.configurations.GeneralCommandLine;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CompletableFuture;

public class CapturingProcessHandler {
  private final GeneralCommandLine myCommandLine;
  private final Process myProcess;

  public CapturingProcessHandler(GeneralCommandLine commandLine) throws ExecutionException {
    myCommandLine = commandLine;
    myProcess = commandLine.createProcess();
  }

  public Process getProcess() {
    return myProcess;
  }

  /**
   * The charset and command line string are ignored, and output is always read as UTF-8; the
   * platform decodes it with the given charset.
   */
  public CapturingProcessHandler(Process process, java.nio.charset.Charset charset, String commandLine) {
    myCommandLine = null;
    myProcess = process;
  }

  public GeneralCommandLine getCommandLine() {
    return myCommandLine;
  }

  public ProcessOutput runProcess() {
    CompletableFuture<String> stderr = CompletableFuture.supplyAsync(() -> read(myProcess.getErrorStream()));
    String stdout = read(myProcess.getInputStream());
    try {
      return new ProcessOutput(stdout, stderr.join(), myProcess.waitFor());
    }
    catch (InterruptedException e) {
      Thread.currentThread().interrupt();
      return new ProcessOutput(stdout, stderr.join(), -1);
    }
  }

  /** Runs the process for at most the given milliseconds; a process still running then is killed. */
  public ProcessOutput runProcess(int timeoutInMilliseconds) {
    CompletableFuture<String> stderr = CompletableFuture.supplyAsync(() -> read(myProcess.getErrorStream()));
    CompletableFuture<String> stdout = CompletableFuture.supplyAsync(() -> read(myProcess.getInputStream()));
    int exitCode = -1;
    try {
      if (myProcess.waitFor(timeoutInMilliseconds, java.util.concurrent.TimeUnit.MILLISECONDS)) {
        exitCode = myProcess.exitValue();
      }
      else {
        myProcess.destroyForcibly();
      }
    }
    catch (InterruptedException e) {
      Thread.currentThread().interrupt();
      myProcess.destroyForcibly();
    }
    return new ProcessOutput(stdout.join(), stderr.join(), exitCode);
  }

  private static String read(InputStream in) {
    try (in) {
      return new String(in.readAllBytes(), StandardCharsets.UTF_8);
    }
    catch (IOException e) {
      return "";
    }
  }

  /** Runs the process to its end; the indicator is not polled here. */
  public ProcessOutput runProcessWithProgressIndicator(com.intellij.openapi.progress.ProgressIndicator indicator) {
    return runProcess();
  }
}
