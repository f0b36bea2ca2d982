/*
 * Runs PHP Mess Detector on one file and hands its XML report to a message processor. The
 * configuration is the project's selected one, and a validation failure is logged as a warning,
 * turning into a null configuration. runTool builds the arguments in the order file path, report
 * format, rule sets; the rule-set string depends on whether the configured interpreter is remote.
 * If no rule sets are enabled, no process is started. After the run, an internal error shows a
 * message only in on-the-fly mode, but it always marks the processor fatal.
 */
package com.jetbrains.php.tools.quality.messDetector;

import com.intellij.execution.ExecutionException;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.util.ArrayUtil;
import com.jetbrains.php.config.interpreters.PhpInterpreter;
import com.jetbrains.php.config.interpreters.PhpInterpretersManagerImpl;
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

  private static final String RUNNING_MESS_DETECTOR_ANNOTATOR = "Running Mess Detector annotator";

  private static final String TEMP_DIRECTORY = "phpmd_temp.tmp";


  /**
   * Single shared annotator; it keeps no per-run state, since everything it needs arrives in the
   * annotator info.
   */
  static final MessDetectorAnnotator INSTANCE = new MessDetectorAnnotator();

  @Override
  @Nullable
  protected QualityToolConfiguration getConfiguration(@NotNull Project project) {
    try {
      // The validation exception is swallowed here, so callers see only null and the reason goes
      // to the log.
      return MessDetectorProjectConfiguration.getInstance(project).findSelectedConfiguration(project);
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
    return RUNNING_MESS_DETECTOR_ANNOTATOR;
  }

  @Override
  protected String getInspectionId() {
    // A fresh inspection is created just to read its id, keeping it tied to the inspection class.
    return new MessDetectorValidationInspection().getID();
  }

  @Override
  protected void runTool(@NotNull final QualityToolMessageProcessor messageProcessor,
                         @NotNull QualityToolAnnotatorInfo annotatorInfo) throws ExecutionException {
    // Order matters: Mess Detector takes the target path, then the report format, then the rule
    // sets.
    List<String> params = new ArrayList<String>();
    params.add(annotatorInfo.getFilePath());
    params.add("xml");

    // Assumes the info carries a MessDetectorValidationInspection; any other inspection type fails
    // with a ClassCastException.
    final MessDetectorValidationInspection inspection = (MessDetectorValidationInspection)annotatorInfo.getInspection();
    final String enabledOptions = inspection.getRuleSetsOption(isRemote(annotatorInfo.getProject(), annotatorInfo.getInterpreterId()));
    // With no rule sets enabled there is nothing to check, so the method returns before starting a
    // process and leaves the processor untouched.
    if (enabledOptions.isEmpty()) {
      return;
    }
    params.add(enabledOptions);

    QualityToolProcessCreator.runToolProcess(annotatorInfo.getProject(),
                                             annotatorInfo.getInterpreterId(),
                                             annotatorInfo.getToolPath(), annotatorInfo.getTimeout(),
                                             MessDetectorBlackList.getInstance(annotatorInfo.getProject()),
                                             messageProcessor,
                                             annotatorInfo.getOriginalFile(),
                                             ArrayUtil.toStringArray(params));
    if (messageProcessor.getInternalErrorMessage() != null) {
      // Batch runs only mark the result fatal; the message and blacklist handling are shown only
      // when annotating on the fly.
      if (annotatorInfo.isOnTheFly()) {
        MessDetectorBlackList blackList = MessDetectorBlackList.getInstance(annotatorInfo.getProject());
        final String message = messageProcessor.getInternalErrorMessage().getMessageText();
        showProcessErrorMessage(annotatorInfo, blackList, message);
      }
      messageProcessor.setFatalError();
    }
  }

  /**
   * False for an empty id, for an id with no matching interpreter, and for a local interpreter.
   */
  private static boolean isRemote(@Nullable Project project, @Nullable String interpreterId) {
    if (StringUtil.isNotEmpty(interpreterId)) {
      final PhpInterpreter interpreter = PhpInterpretersManagerImpl.getInstance(project).findInterpreterById(interpreterId);
      return interpreter != null && interpreter.isRemote();
    }
    return false;
  }

  @Override
  protected QualityToolMessageProcessor createMessageProcessor(@NotNull QualityToolAnnotatorInfo collectedInfo) {
    // The per-file message cap comes from the collected info, so the processor and the run share
    // the same limit.
    return new MessDetectorMessageProcessor(collectedInfo.getMaxMessagesPerFile(), collectedInfo);
  }

}
