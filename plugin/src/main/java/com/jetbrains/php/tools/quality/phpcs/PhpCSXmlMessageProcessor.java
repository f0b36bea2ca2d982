/*
 * Turns PHP_CodeSniffer XML report output into quality-tool messages. getMessageStart and
 * getMessageEnd find an error or warning element within a line of output. The handler's parseTag
 * reads the line number, severity and sniff source from that element's attributes. getMessageText
 * can then put the sniff name in front of the text. Warnings take the highlight level set on the
 * inspection, and severityToDisplayLevel returns null for errors.
 */
package com.jetbrains.php.tools.quality.phpcs;

import com.intellij.codeHighlighting.HighlightDisplayLevel;
import com.intellij.openapi.options.Configurable;
import com.intellij.openapi.project.Project;
import com.jetbrains.php.tools.quality.QualityToolAnnotatorInfo;
import com.jetbrains.php.tools.quality.QualityToolMessage;
import com.jetbrains.php.tools.quality.QualityToolXmlMessageProcessor;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.xml.sax.Attributes;

public class PhpCSXmlMessageProcessor extends QualityToolXmlMessageProcessor {

    private static final String ERROR_MESSAGE_START = "<error";
    private static final String ERROR_MESSAGE_END = "</error>";
    private static final String ERROR_TAG = "error";
    private static final String WARNING_MESSAGE_START = "<warning";
    private static final String WARNING_MESSAGE_END = "</warning>";
    private static final String WARNING_TAG = "warning";
    private static final String LINE_NUMBER_ATTR = "line";
    private static final String SNIFF_NAME_ATTR = "source";
    private final HighlightDisplayLevel myWarningsHighlightLevel;
    private final boolean myShowSniffNames;

    /**
     * maxMessages and info go to the parent processor unchanged.
     */
    protected PhpCSXmlMessageProcessor(QualityToolAnnotatorInfo info, int maxMessages, boolean showSniffNames) {
        super(info, maxMessages);
        // The inspection behind info must be a PhpCSValidationInspection, or the cast throws. The
        // warning level is read once here, so later changes to it do not reach this processor.
        myWarningsHighlightLevel = ((PhpCSValidationInspection) info.getInspection()).getWarningLevel();
        myShowSniffNames = showSniffNames;
    }


    @Override
    protected QualityToolXmlMessageProcessor.XMLMessageHandler getXmlMessageHandler() {
        return new QualityToolXmlMessageProcessor.XMLMessageHandler() {

            // Holds the source attribute of the most recent error or warning tag. It stays null if
            // that attribute is absent.
            private String mySniffName;

            @Override
            protected void parseTag(@NotNull String tagName, @NotNull Attributes attributes) {
                // Tags other than error and warning are ignored, so line, severity and sniff name
                // keep the values from the last recognised tag.
                if (ERROR_TAG.equals(tagName)) {
                    myLineNumber = parseLineNumber(attributes.getValue(LINE_NUMBER_ATTR));
                    mySeverity = QualityToolMessage.Severity.ERROR;
                    mySniffName = attributes.getValue(SNIFF_NAME_ATTR);
                } else if (WARNING_TAG.equals(tagName)) {
                    myLineNumber = parseLineNumber(attributes.getValue(LINE_NUMBER_ATTR));
                    mySeverity = QualityToolMessage.Severity.WARNING;
                    mySniffName = attributes.getValue(SNIFF_NAME_ATTR);
                }
            }

            @Override
            public String getMessageText() {
                final String messageText = super.getMessageText();
                // For example, source "Generic.Files.LineLength" and text "Line too long" give
                // "Generic.Files.LineLength: Line too long". The prefix is added only when the
                // option is on and the tag had a source.
                if (myShowSniffNames && mySniffName != null) {
                    return mySniffName + ": " + messageText;
                } else {
                    return messageText;
                }
            }
        };
    }

    @Override
    public int getMessageStart(@NotNull String line) {
        // An error opening is looked for first, and a warning opening only if the line has none.
        // The result is -1 when the line has neither.
        int messageStart = line.indexOf(ERROR_MESSAGE_START);
        if (messageStart < 0) {
            messageStart = line.indexOf(WARNING_MESSAGE_START);
        }
        return messageStart;
    }

    @Override
    public int getMessageEnd(@NotNull String line) {
        // Same precedence as getMessageStart: a closing error tag is looked for first, then a
        // closing warning tag. The result is -1 when neither is found.
        int messageEnd = line.indexOf(ERROR_MESSAGE_END);
        if (messageEnd < 0) {
            messageEnd = line.indexOf(WARNING_MESSAGE_END);
        }
        return messageEnd;
    }

    @Override
    @Nullable
    protected String getMessagePrefix() {
        return "phpcs";
    }

    @Nullable
    @Override
    protected HighlightDisplayLevel severityToDisplayLevel(@NotNull QualityToolMessage.Severity severity) {
        // Only warnings map to the configured level. Every other severity yields null.
        if (QualityToolMessage.Severity.WARNING.equals(severity)) {
            return myWarningsHighlightLevel;
        }
        return null;
    }

    @NotNull
    protected String getQuickFixFamilyName() {
        return "PHP Code Sniffer";
    }

    /**
     * Returns a fresh settings page for the given project on each call.
     */
    protected Configurable getToolConfigurable(@NotNull Project project) {
        return new PhpCSConfigurable(project);
    }

    @Override
    protected PhpCSQualityToolType getQualityToolType() {
        return PhpCSQualityToolType.INSTANCE;
    }
}
