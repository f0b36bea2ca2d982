package com.jetbrains.php.tools.quality;

import com.intellij.execution.process.ProcessOutputTypes;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.util.Key;

import org.jetbrains.annotations.NotNull;

public class QualityToolOutputProcessor {
  /**
   * The logger is registered under the process handler class, so these entries appear in that
   * category.
   */
  private final static Logger LOG = Logger.getInstance(QualityToolProcessHandler.class);
  /**
   * The limit is checked before appending, so the buffer can exceed it by one chunk: 499
   * characters plus a 300-character chunk gives 799, and the next chunk only sets the truncated
   * flag.
   */
  final static int MAX_ERR_OUTPUT_LENGTH = 500;

  private final StringBuffer errOutput;
  private boolean errOutputTruncated;
  private final QualityToolMessageProcessor myMessageProcessor;
  private int myLineCount = 0;

  public QualityToolOutputProcessor(@NotNull QualityToolMessageProcessor messageProcessor) {
    errOutput = new StringBuffer();
    errOutputTruncated = false;
    myMessageProcessor = messageProcessor;
  }

  public void notifyTextAvailable(String text, Key outputType) {
    if (outputType == ProcessOutputTypes.STDOUT) {
      // Counts stdout chunks; the count appears only in the debug log.
      myLineCount++;
      this.myMessageProcessor.parseLine(text);

    }
    else if (outputType == ProcessOutputTypes.STDERR) {
      LOG.info("STDERR: " + text);
      processError(text);
    }
  }

  private void processError(String text) {
    if (!errOutputTruncated) {
      if (errOutput.length() < MAX_ERR_OUTPUT_LENGTH) {
        errOutput.append(text);
      }
      else {
        errOutputTruncated = true;
      }
    }
  }

  public void notifyProcessTerminated(int exitCode) {
    LOG.debug("Process finished with exit code " + exitCode
              + ", stdout line count = " + myLineCount
              + ", messages = " + this.myMessageProcessor.getMessageCount());

    try {
      this.myMessageProcessor.done();
    }
    catch (QualityToolExecutionException e) {
      // The failure text joins stderr under the same limit, so it is reported only when the exit
      // code is nonzero.
      processError(e.getMessage());
    }

    // A zero exit code discards collected stderr even when it is not empty.
    if (exitCode != 0 && errOutput.length() > 0) {
      this.myMessageProcessor.addInternalMessage(
        1,
        errOutput.toString()
      );
    }
  }
}
