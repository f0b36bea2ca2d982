/*
 * Runs PHP Code Sniffer on a file for the shared annotator and feeds its XML report to a message
 * processor. runTool builds the command line from the PhpCSValidationInspection settings and runs
 * the tool through QualityToolProcessCreator with the project's PhpCSBlackList. It turns any
 * internal error into a fatal one, which is also shown and logged for on-the-fly runs.
 * createMessageProcessor supplies the PhpCSXmlMessageProcessor, and getConfiguration picks the
 * project's selected Code Sniffer configuration.
 */
package com.jetbrains.php.tools.quality.phpcs;

import com.intellij.codeInspection.InspectionProfile;
import com.intellij.codeInspection.LocalInspectionTool;
import com.intellij.execution.ExecutionException;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.project.Project;
import com.intellij.util.ArrayUtil;
import com.intellij.util.PathUtil;
import com.jetbrains.php.config.interpreters.PhpSdkFileTransfer;
import com.jetbrains.php.tools.quality.QualityToolAnnotator;
import com.jetbrains.php.tools.quality.QualityToolAnnotatorInfo;
import com.jetbrains.php.tools.quality.QualityToolConfiguration;
import com.jetbrains.php.tools.quality.QualityToolMessageProcessor;
import com.jetbrains.php.tools.quality.QualityToolProcessCreator;
import com.jetbrains.php.tools.quality.QualityToolValidationException;
import com.jetbrains.php.tools.quality.QualityToolValidationInspection;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpCSAnnotatorProxy extends QualityToolAnnotator {
    private static final Logger LOG = Logger.getInstance(PhpCSAnnotatorProxy.class);

    private static final String TEMP_DIRECTORY = "phpcs_temp.tmp";

    @Nullable
    @Override
    protected QualityToolConfiguration getConfiguration(@NotNull Project project, @NotNull final LocalInspectionTool inspection) {
        try {
            // A selected configuration that fails validation is logged as a warning and returned
            // as null, so the exception does not propagate.
            return PhpCSProjectConfiguration.getInstance(project).findSelectedConfiguration(project);
        }
        catch (QualityToolValidationException e) {
            LOG.warn(e.getMessage());
            return null;
        }
    }

    @NotNull
    @Override
    protected String getTemporaryFilesFolder() {
        return TEMP_DIRECTORY;
    }

    @NotNull
    protected String getInspectionId() {
        // A new inspection is created only to read its ID.
        return new PhpCSValidationInspection().getID();
    }

    @Override
    protected void runTool(
            @NotNull final QualityToolMessageProcessor messageProcessor,
            @NotNull final QualityToolAnnotatorInfo collectedInfo,
            @NotNull final PhpSdkFileTransfer transfer) throws ExecutionException {

        List<String> params = new ArrayList<String>();
        // The file path is the first argument, ahead of every option.
        params.add(collectedInfo.getFilePath());

        final PhpCSValidationInspection inspection = (PhpCSValidationInspection) collectedInfo.getInspection();
        if (inspection.IGNORE_WARNINGS) {
            // -n tells phpcs not to report warnings, so only errors remain.
            params.add("-n");
        }

        String workingDirectory = null;
        // An empty standard adds no --standard option at all.
        if (!inspection.CODING_STANDARD.isEmpty()) {
            String codingStandard = inspection.CODING_STANDARD;
            // The value Custom means the standard is taken from CUSTOM_RULESET_PATH instead.
            if ("Custom".equals(codingStandard)) {
                codingStandard = inspection.CUSTOM_RULESET_PATH;
                if (codingStandard == null || codingStandard.isEmpty()) {
                    // A Custom standard with no path is marked fatal before the tool is started.
                    messageProcessor.setFatalError();
                    return;
                }
                // When isCodingStandardFile accepts the path, its parent folder becomes the
                // working directory, for example /rules/ruleset.xml gives /rules. Otherwise the
                // path itself is used as the working directory.
                if (PhpCSCustomRulesSetupDialog.isCodingStandardFile(codingStandard)) {
                    workingDirectory = PathUtil.getParentPath(codingStandard);
                } else {
                    workingDirectory = codingStandard;
                }
            }
            // Built-in standards are passed by name, while a Custom standard passes its path.
            params.add("--standard=" + codingStandard);
        }

        //Always set --encoding option
        params.add("--encoding=utf-8");

        // XML is the report format that PhpCSXmlMessageProcessor reads.
        params.add("--report=xml");

        // Registers a substitution from getFileName to getOriginalFileName in the processor before
        // the tool runs.
        messageProcessor.addSubstitution(collectedInfo.getFileName(), collectedInfo.getOriginalFileName());

        final PhpCSBlackList blackList = PhpCSBlackList.getInstance(collectedInfo.getProject());
        // The working directory stays null unless a Custom standard set it.
        QualityToolProcessCreator.runToolProcess(
                collectedInfo.getProject(),
                collectedInfo.getInterpreterId(),
                collectedInfo.getToolPath(),
                collectedInfo.getTimeout(),
                blackList,
                messageProcessor,
                workingDirectory,
                collectedInfo.getOriginalFile(),
                transfer,
                null, collectedInfo.isOnTheFly(),
                ArrayUtil.toStringArray(params));

        // An internal error that the processor recorded during the run makes the result fatal.
        // Only on-the-fly runs also show the message and log it.
        if (messageProcessor.getInternalErrorMessage() != null) {
            if (collectedInfo.isOnTheFly()) {
                final String message = messageProcessor.getInternalErrorMessage().getMessageText();
                showProcessErrorMessage(collectedInfo, blackList, message);

                logWarning(collectedInfo, message, null);
            }
            messageProcessor.setFatalError();
        }
    }

    @Override
    protected QualityToolMessageProcessor createMessageProcessor(@NotNull final QualityToolAnnotatorInfo collectedInfo) {
        final PhpCSValidationInspection inspection = (PhpCSValidationInspection) collectedInfo.getInspection();
        // Passes along the per-file message cap and whether sniff names are shown.
        return new PhpCSXmlMessageProcessor(collectedInfo, collectedInfo.getMaxMessagesPerFile(), inspection.SHOW_SNIFF_NAMES);
    }

    @NotNull
    @Override
    protected PhpCSQualityToolType getQualityToolType() {
        return PhpCSQualityToolType.INSTANCE;
    }

    /**
     * Not used: runTool is overridden here and builds the command line itself.
     */
    @Nullable
    @Override
    protected List<String> getOptions(@Nullable String filePath, @NotNull QualityToolValidationInspection inspection,
                                      @Nullable InspectionProfile profile, @NotNull Project project) {
        return null;
    }

    /**
     * Shared instance of this annotator.
     */
    public static final PhpCSAnnotatorProxy INSTANCE = new PhpCSAnnotatorProxy();
}
