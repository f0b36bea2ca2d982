package com.jetbrains.php.tools.quality;

import com.intellij.execution.ExecutionException;
import com.intellij.execution.configurations.GeneralCommandLine;
import com.intellij.execution.process.OSProcessHandler;
import com.intellij.execution.process.ProcessHandler;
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

  /**
   * Runs the tool at toolPath directly (no interpreter) and waits up to the configuration's timeout; a
   * tool still running then is stopped and reported to the processor as a time-out.
   */
  public static void runToolProcess(@NotNull String toolPath, @NotNull QualityToolConfiguration configuration,
                                    @NotNull QualityToolMessageProcessor processor, String... params) throws ExecutionException {
    ProcessHandler handler = QualityToolProcessCreator.createProcessHandler(null, toolPath, null, processor, null, null, null, params);
    handler.startNotify();
    if (!handler.waitFor(configuration.getTimeout())) {
      handler.destroyProcess();
      processor.addInternalMessage(1, QualityToolProcessCreator.getHangupMessage(toolPath, configuration.getTimeout(), params),
                                   QualityToolMessageProcessor.ErrorMessageType.TIMEOUT);
    }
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
