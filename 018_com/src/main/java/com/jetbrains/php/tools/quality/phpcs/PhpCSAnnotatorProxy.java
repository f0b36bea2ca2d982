/*
 * Runs phpcs on one file for the annotator and turns its output into messages. runTool builds the
 * arguments from the inspection settings: file path, optional -n, the standard and the encoding.
 * It maps the file name passed to the tool back to the original name, then starts the process with
 * the shared local configuration and the project's blacklist. A missing custom ruleset path, or an
 * internal error from the process, marks the processor fatal.
 */
package com.jetbrains.php.tools.quality.phpcs;

import com.intellij.execution.ExecutionException;
import com.intellij.util.ArrayUtil;
import com.jetbrains.php.tools.quality.QualityToolAnnotator;
import com.jetbrains.php.tools.quality.QualityToolAnnotatorInfo;
import com.jetbrains.php.tools.quality.QualityToolConfiguration;
import com.jetbrains.php.tools.quality.QualityToolMessageProcessor;
import com.jetbrains.php.tools.quality.QualityToolProcessHandler;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public class PhpCSAnnotatorProxy extends QualityToolAnnotator {
  public static final PhpCSAnnotatorProxy INSTANCE = new PhpCSAnnotatorProxy();

  @NotNull
  protected QualityToolConfiguration getConfiguration() {
    final PhpCSLocalConfiguration instance = PhpCSLocalConfiguration.getInstance();
    assert instance != null;
    return instance;
  }

  protected String getInspectionId() {
    // The ID comes from a freshly created inspection, so it matches whatever that class reports.
    return new PhpCSValidationInspection().getID();
  }

  protected void runTool(QualityToolMessageProcessor messageProcessor, QualityToolAnnotatorInfo collectedInfo) throws ExecutionException {
    final List<String> params = new ArrayList<String>();

    // The analysed file path goes first; all options follow it.
    params.add(collectedInfo.getFile().getPath());

    final PhpCSValidationInspection inspection = (PhpCSValidationInspection) collectedInfo.getInspection();

    if (inspection.IGNORE_WARNINGS) {
      params.add("-n");
    }
    // An empty standard adds no --standard option at all.
    if (!inspection.CODING_STANDARD.isEmpty()) {
      String codingStandard = inspection.CODING_STANDARD;
      // With CODING_STANDARD "Custom" and CUSTOM_RULESET_PATH "/home/rules", the argument becomes
      // --standard=/home/rules.
      if (PhpCSLocalConfiguration.CUSTOM_CODING_STANDARD.equals(codingStandard)) {
        codingStandard = inspection.CUSTOM_RULESET_PATH;
        if (codingStandard == null || codingStandard.isEmpty()) {
          // Returns before the process is started, so phpcs never runs without a ruleset path.
          messageProcessor.setFatalError();
          return;
        }
      }
      params.add("--standard=" + codingStandard);
    }
    params.add("--encoding=utf-8");

    messageProcessor.addSubstitution(collectedInfo.getFileName(), collectedInfo.getOriginalFileName());

    QualityToolProcessHandler.runToolProcess(collectedInfo.getToolPath(),
        PhpCSLocalConfiguration.getInstance(),
          PhpCSBlackList.getInstance(collectedInfo.getProject()),
        messageProcessor,
        collectedInfo.getOriginalFile(),
        ArrayUtil.toStringArray(params));

    // The error popup appears only for on-the-fly runs, but every internal error marks the result
    // fatal.
    if (messageProcessor.getInternalErrorMessage() != null) {
      if (collectedInfo.isOnTheFly()) {
        QualityToolProcessHandler.showProcessErrorMessage(
            collectedInfo,
            PhpCSBlackList.getInstance(collectedInfo.getProject()),
            messageProcessor.getInternalErrorMessage().getMessageText());
      }
      messageProcessor.setFatalError();
    }
  }

  protected QualityToolMessageProcessor createMessageProcessor(final QualityToolAnnotatorInfo collectedInfo) {
    // The per-file message cap comes from the application-wide configuration.
    return new PhpCSMessageProcessor(collectedInfo, PhpCSLocalConfiguration.getInstance().getMaxMessagesPerFile());
  }
}
