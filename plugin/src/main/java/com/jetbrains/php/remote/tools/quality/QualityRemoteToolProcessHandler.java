package com.jetbrains.php.remote.tools.quality;

import com.intellij.execution.process.ProcessOutputTypes;
import com.intellij.openapi.util.Key;
import com.intellij.remote.BaseRemoteProcessHandler;
import com.intellij.remote.RemoteProcess;
import com.jetbrains.php.tools.quality.QualityToolMessageProcessor;

import java.nio.charset.StandardCharsets;

import org.jetbrains.annotations.NotNull;

/**
 * Runs a quality tool on a remote interpreter and hands each line it prints to the tool's message
 * processor; error output goes there too when the processor asks for it.
 */
public class QualityRemoteToolProcessHandler extends BaseRemoteProcessHandler<RemoteProcess> {
  @NotNull private final QualityToolMessageProcessor myMessageProcessor;

  public QualityRemoteToolProcessHandler(@NotNull RemoteProcess process,
                                         @NotNull QualityToolMessageProcessor messageProcessor,
                                         @NotNull String commandLine) {
    super(process, commandLine, StandardCharsets.UTF_8);
    myMessageProcessor = messageProcessor;
  }

  @Override
  public void notifyTextAvailable(@NotNull String text, @NotNull Key outputType) {
    if (outputType == ProcessOutputTypes.STDOUT ||
        outputType == ProcessOutputTypes.STDERR && myMessageProcessor.processStdErrMessages()) {
      myMessageProcessor.parseLine(text);
    }
    super.notifyTextAvailable(text, outputType);
  }
}
