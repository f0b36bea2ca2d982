/*
 * Runs PHP_CodeSniffer as an editor annotator. getConfiguration resolves the project's selected
 * configuration, and createMessageProcessor builds an XML message processor. runTool turns the
 * inspection's settings into command-line arguments, launches the tool process and feeds its
 * output to that processor. The processor is shared state: runTool registers a file-name
 * substitution on it before the run, reads its internal error afterwards, and marks it fatal when
 * the custom ruleset is missing or an internal error occurred. The class keeps no instance fields,
 * so one shared INSTANCE is exposed.
 */
package com.jetbrains.php.tools.quality.phpcs;

import com.intellij.execution.ExecutionException;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.project.Project;
import com.intellij.util.ArrayUtil;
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

public class PhpCSAnnotatorProxy extends QualityToolAnnotator {
  private static final Logger LOG = Logger.getInstance(PhpCSAnnotatorProxy.class);
  private static final String RUNNING_CODE_SNIFFER_ANNOTATOR = "Running Code Sniffer annotator";
  private static final String TEMP_DIRECTORY = "phpcs_temp.tmp";

  public static final PhpCSAnnotatorProxy INSTANCE = new PhpCSAnnotatorProxy();

  @Nullable
  protected QualityToolConfiguration getConfiguration(@NotNull Project project) {
    // A validation failure is logged as a warning and turned into null, so callers get no
    // configuration instead of an exception.
    try {
      return PhpCSProjectConfiguration.getInstance(project).findSelectedConfiguration(project);
    }
    catch (QualityToolValidationException e) {
      LOG.warn(e.getMessage());
      return null;
    }
  }

  @Override
  protected String getTemporaryFilesFolder() {
    return TEMP_DIRECTORY;
  }

  @Override
  protected String getProcessTitle() {
    return RUNNING_CODE_SNIFFER_ANNOTATOR;
  }

  @Override
  protected String getInspectionId() {
    return new PhpCSValidationInspection().getID();
  }

  @Override
  protected void runTool(@NotNull QualityToolMessageProcessor messageProcessor, @NotNull QualityToolAnnotatorInfo collectedInfo)
    throws ExecutionException {
    // The file path goes first and the options follow; for example, IGNORE_WARNINGS true with
    // CODING_STANDARD "PSR2" yields [path, "-n", "--standard=PSR2", "--encoding=utf-8",
    // "--report=xml"].
    final List<String> params = new ArrayList<String>();
    params.add(collectedInfo.getFilePath());
    final PhpCSValidationInspection inspection = (PhpCSValidationInspection)collectedInfo.getInspection();
    if (inspection.IGNORE_WARNINGS) {
      params.add("-n");
    }

    // An empty standard adds no --standard option, leaving the choice to the tool itself.
    if (!inspection.CODING_STANDARD.isEmpty()) {
      String codingStandard = inspection.CODING_STANDARD;
      // prevent running annotator for invalid custom rules
      if (PhpCSConfigurationManager.CUSTOM_CODING_STANDARD.equals(codingStandard)) {
        // The custom marker is replaced by the ruleset path; a null or empty path marks the
        // processor fatal and returns before any process is started.
        codingStandard = inspection.CUSTOM_RULESET_PATH;
        if (codingStandard == null || codingStandard.isEmpty()) {
          messageProcessor.setFatalError();
          return;
        }
      }

      params.add("--standard=" + codingStandard);
    }

    params.add("--encoding=utf-8");
    // XML output matches the XML message processor built in createMessageProcessor.
    params.add("--report=xml");
    // Messages that name the file as passed to the tool are reported against the original file
    // name instead.
    messageProcessor.addSubstitution(collectedInfo.getFileName(), collectedInfo.getOriginalFileName());
    QualityToolProcessCreator.runToolProcess(collectedInfo.getProject(), collectedInfo.getInterpreterId(),
                                             collectedInfo.getToolPath(), collectedInfo.getTimeout(),
                                             PhpCSBlackList.getInstance(collectedInfo.getProject()),
                                             messageProcessor, collectedInfo.getOriginalFile(),
                                             ArrayUtil.toStringArray(params));
    // After the run, an internal error is shown and logged only for on-the-fly checks, but it
    // marks the processor fatal in both cases.
    if (messageProcessor.getInternalErrorMessage() != null) {
      if (collectedInfo.isOnTheFly()) {
        PhpCSBlackList blackList = PhpCSBlackList.getInstance(collectedInfo.getProject());
        String message = messageProcessor.getInternalErrorMessage().getMessageText();
        showProcessErrorMessage(collectedInfo, blackList, message);
        logWarning(collectedInfo, message, null);
      }
      messageProcessor.setFatalError();
    }
  }

  @Override
  protected QualityToolMessageProcessor createMessageProcessor(@NotNull QualityToolAnnotatorInfo collectedInfo) {
    final PhpCSValidationInspection inspection = (PhpCSValidationInspection)collectedInfo.getInspection();

    // The per-file message limit and the sniff-name flag come from the collected info and the
    // inspection.
    return new PhpCSXmlMessageProcessor(collectedInfo, collectedInfo.getMaxMessagesPerFile(), inspection.SHOW_SNIFF_NAMES);
  }
}
