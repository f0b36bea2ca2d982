package com.jetbrains.php.tools.quality;

import com.intellij.execution.ExecutionException;
import com.intellij.execution.configurations.GeneralCommandLine;
import com.intellij.execution.process.OSProcessHandler;
import com.intellij.openapi.util.Key;

import org.jetbrains.annotations.NotNull;

/**
 * Runs a quality tool process and feeds its output to the tool's message processor: stdout lines are
 * parsed as they come, and at the end the processor is finished before anyone waiting hears that the
 * process ended, so its messages are complete by then.
 */
public class QualityToolProcessHandler extends OSProcessHandler {
  private final QualityToolOutputProcessor myOutputProcessor;

  public QualityToolProcessHandler(@NotNull GeneralCommandLine commandLine, @NotNull QualityToolMessageProcessor messageProcessor)
    throws ExecutionException {
    super(commandLine);
    myOutputProcessor = new QualityToolOutputProcessor(messageProcessor);
  }

  @Override
  public void notifyTextAvailable(String text, Key outputType) {
    myOutputProcessor.notifyTextAvailable(text, outputType);
    super.notifyTextAvailable(text, outputType);
  }

  @Override
  protected void notifyProcessTerminated(int exitCode) {
    myOutputProcessor.notifyProcessTerminated(exitCode);
    super.notifyProcessTerminated(exitCode);
  }
}
