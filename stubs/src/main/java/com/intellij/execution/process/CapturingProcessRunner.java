// Stand-in for the IDE platform's CapturingProcessRunner: runs a handler's process to its end and
// collects its output.
package com.intellij.execution.process;

public class CapturingProcessRunner {
  private final BaseProcessHandler myHandler;

  public CapturingProcessRunner(BaseProcessHandler handler) {
    myHandler = handler;
  }

  public ProcessOutput runProcess() {
    StringBuilder stdout = new StringBuilder();
    StringBuilder stderr = new StringBuilder();
    java.util.concurrent.CompletableFuture<Integer> exit = new java.util.concurrent.CompletableFuture<>();
    myHandler.addProcessListener(new ProcessAdapter() {
      // Everything but STDERR, system messages included, lands in stdout; the platform drops
      // system text.
      @Override
      public void onTextAvailable(ProcessEvent event, com.intellij.openapi.util.Key outputType) {
        (outputType == ProcessOutputTypes.STDERR ? stderr : stdout).append(event.getText());
      }

      @Override
      public void processTerminated(ProcessEvent event) {
        exit.complete(event.getExitCode());
      }
    });
    myHandler.startNotify();
    return new ProcessOutput(stdout.toString(), stderr.toString(), exit.join());
  }
}
