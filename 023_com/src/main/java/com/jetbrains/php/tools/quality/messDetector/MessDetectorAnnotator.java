/*
 * Runs the PHP Mess Detector on one file and turns its output into inspection results. The base
 * annotator first asks getConfiguration for the project's selected setup; a validation failure
 * yields null and is only logged. runTool then builds the command arguments from the file path,
 * the output format and the inspection's enabled rule sets, and launches the process with the
 * project blacklist. Output goes to the processor from createMessageProcessor, and an internal
 * error is shown only for on-the-fly runs but marks the result fatal in every case.
 */
package com.jetbrains.php.tools.quality.messDetector;

import com.intellij.codeInspection.LocalInspectionTool;
import com.intellij.execution.ExecutionException;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.util.ArrayUtil;
import com.jetbrains.php.config.interpreters.PhpInterpreter;
import com.jetbrains.php.config.interpreters.PhpInterpretersManagerImpl;
import com.jetbrains.php.config.interpreters.PhpSdkFileTransfer;
import com.jetbrains.php.tools.quality.QualityToolAnnotator;
import com.jetbrains.php.tools.quality.QualityToolAnnotatorInfo;
import com.jetbrains.php.tools.quality.QualityToolConfiguration;
import com.jetbrains.php.tools.quality.QualityToolMessageProcessor;
import com.jetbrains.php.tools.quality.QualityToolProcessCreator;
import com.jetbrains.php.tools.quality.QualityToolValidationException;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class MessDetectorAnnotator extends QualityToolAnnotator {
  private static final Logger LOG = Logger.getInstance(MessDetectorAnnotator.class);
  /**
   * Shared stateless instance; the class keeps no per-run fields, so one object can serve every
   * run.
   */
  static final MessDetectorAnnotator INSTANCE = new MessDetectorAnnotator();
  private static final String TEMP_DIRECTORY = "phpmd_temp.tmp";

  @Nullable
  @Override
  protected QualityToolConfiguration getConfiguration(@NotNull Project project, @NotNull LocalInspectionTool inspection) {
    QualityToolConfiguration selectedConfiguration;
    try {
      selectedConfiguration = MessDetectorProjectConfiguration.getInstance(project).findSelectedConfiguration(project);
    }
    catch (QualityToolValidationException e) {
      // A broken or missing configuration is not an error for the caller: it is logged as a
      // warning and null is returned.
      LOG.warn(e.getMessage());
      return null;
    }
    return selectedConfiguration;
  }

  @NotNull
  @Override
  protected String getTemporaryFilesFolder() {
    return TEMP_DIRECTORY;
  }


  @NotNull
  @Override
  protected String getInspectionId() {
    // The ID is read from a fresh inspection object, so it always matches whatever that inspection
    // reports.
    return new MessDetectorValidationInspection().getID();
  }

  @Override
  protected void runTool(@NotNull QualityToolMessageProcessor messageProcessor,
                         @NotNull QualityToolAnnotatorInfo annotatorInfo,
                         @NotNull PhpSdkFileTransfer transfer) throws ExecutionException {
    // Positional arguments in this order: the file to check, then the report format, then the rule
    // sets.
    final List<String> params = new ArrayList<String>();
    params.add(annotatorInfo.getFilePath());
    params.add("xml");
    final MessDetectorValidationInspection inspection = (MessDetectorValidationInspection)annotatorInfo.getInspection();

    // Rule-set paths depend on whether the interpreter is remote, so the option string is built
    // per run.
    String enabledOptions = inspection.getRuleSetsOption(isRemote(annotatorInfo.getProject(), annotatorInfo.getInterpreterId()));
    // With no rule sets enabled there is nothing to check, so the tool is not started and no
    // messages are produced.
    if (enabledOptions.isEmpty()) {
      return;
    }
    params.add(enabledOptions);
    final MessDetectorBlackList blackList = MessDetectorBlackList.getInstance(annotatorInfo.getProject());
    QualityToolProcessCreator.runToolProcess(annotatorInfo.getProject(), annotatorInfo.getInterpreterId(), annotatorInfo.getToolPath(), annotatorInfo.getTimeout(),
                                             blackList, messageProcessor, null, annotatorInfo.getOriginalFile(),
                                             transfer, ArrayUtil.toStringArray(params));
    // The process has finished here, so any internal error has already been collected by the
    // processor.
    if (messageProcessor.getInternalErrorMessage() != null) {
      if (annotatorInfo.isOnTheFly()) {
        final String message = messageProcessor.getInternalErrorMessage().getMessageText();
        showProcessErrorMessage(annotatorInfo, blackList, message);
      }
      // Set even when no message is shown, so batch runs also learn that the result is unusable.
      messageProcessor.setFatalError();
    }
  }

  /**
   * Returns false for a null or empty interpreter ID and for an ID that matches no known
   * interpreter.
   */
  private static boolean isRemote(@Nullable Project project, @Nullable String interpreterId) {
    if (StringUtil.isNotEmpty(interpreterId)) {
      PhpInterpreter interpreter = PhpInterpretersManagerImpl.getInstance(project).findInterpreterById(interpreterId);
      return interpreter != null && interpreter.isRemote();
    }
    return false;
  }

  @Override
  protected QualityToolMessageProcessor createMessageProcessor(@NotNull QualityToolAnnotatorInfo collectedInfo) {
    // The per-file message cap from the collected info is handed to the processor, which limits
    // the messages it reports.
    return new MessDetectorMessageProcessor(collectedInfo.getMaxMessagesPerFile(), collectedInfo);
  }
}
