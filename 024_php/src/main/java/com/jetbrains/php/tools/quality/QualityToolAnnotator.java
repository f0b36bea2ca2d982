/*
 * Runs an external PHP quality tool on the editor's file and turns its output into editor
 * annotations. collectInformation delegates to collectAnnotatorInfo, which builds a
 * QualityToolAnnotatorInfo only for top-level PHP files whose inspection is present, not
 * suppressed and has a tool path. doAnnotate then skips files with parse errors, writes the
 * current text to a temporary copy, and runs the tool through a message processor, or replays a
 * .txt fixture in unit-test mode. The copy is removed afterwards. apply hands the processor's
 * messages to an appender, which writes them through OnTheFlyAnnotationTarget. Subclasses supply
 * the configuration, the inspection id, the processor and the actual run.
 */
package com.jetbrains.php.tools.quality;

import com.intellij.codeHighlighting.HighlightDisplayLevel;
import com.intellij.codeInsight.daemon.HighlightDisplayKey;
import com.intellij.codeInsight.daemon.impl.SeverityRegistrar;
import com.intellij.codeInspection.InspectionProfile;
import com.intellij.codeInspection.LocalInspectionTool;
import com.intellij.codeInspection.SuppressionUtil;
import com.intellij.codeInspection.ex.LocalInspectionToolWrapper;
import com.intellij.execution.ExecutionException;
import com.intellij.lang.annotation.Annotation;
import com.intellij.lang.annotation.AnnotationHolder;
import com.intellij.lang.annotation.ExternalAnnotator;
import com.intellij.openapi.application.AccessToken;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.markup.TextAttributes;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.profile.codeInspection.InspectionProjectProfileManager;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiErrorElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiRecursiveElementVisitor;
import com.jetbrains.php.lang.PhpLanguage;
import com.jetbrains.php.lang.parser.PhpElementTypes;
import com.jetbrains.php.lang.psi.PhpFile;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Represent annotator for quality tools
 */
public abstract class QualityToolAnnotator extends ExternalAnnotator<QualityToolAnnotatorInfo, QualityToolMessageProcessor> {

    /**
     * Collects and gets Annotator Information for current context
     *
     * @param file       psi file for get other required information
     * @param editor     current editor
     * @param isOnTheFly real time analysis flag
     * @return Annotator Information for current context
     */
    public final QualityToolAnnotatorInfo collectAnnotatorInfo(@NotNull final PsiFile file, @Nullable Editor editor, boolean isOnTheFly) {
        if (file instanceof PhpFile && file.getLanguage() == PhpLanguage.INSTANCE && file.getContext() == null) { //Do not process injected files;
            final InspectionProfile inspectionProfile = InspectionProjectProfileManager.getInstance(file.getProject()).getInspectionProfile();
            final String id = getInspectionId();
            // The lookup takes the file, so the profile can answer per file; a null wrapper means
            // the inspection is unknown and nothing runs.
            final LocalInspectionToolWrapper localInspectionToolWrapper = (LocalInspectionToolWrapper) inspectionProfile.getInspectionTool(id, file);

            if (localInspectionToolWrapper == null) {
                return null;
            }

            // Runs that are not on the fly skip the enabled check, so only live highlighting
            // depends on the inspection being switched on.
            if (!isOnTheFly || inspectionProfile.isToolEnabled(HighlightDisplayKey.find(id), file)) {
                final LocalInspectionTool tool = localInspectionToolWrapper.getTool();

                if (SuppressionUtil.inspectionResultSuppressed(file, tool)) {
                    return null;
                }

                final String toolPath = getConfiguration().getToolPath();

                // With no tool executable configured there is nothing to run, so null stops the
                // pipeline before any temporary file is made.
                if (toolPath == null || toolPath.isEmpty()) {
                    return null;
                }

                // The cast requires the inspection registered under getInspectionId to be a
                // QualityToolValidationInspection; any other tool type fails here with a
                // ClassCastException.
                final QualityToolAnnotatorInfo info = new QualityToolAnnotatorInfo(file,
                                                                                   (QualityToolValidationInspection) tool,
                                                                                   file.getProject(),
                                                                                   toolPath,
                                                                                   isOnTheFly);
                if (isOnTheFly && editor != null) {
                    final int caretOffset = editor.getCaretModel().getOffset();

                    // Looking one character before the caret means a caret placed right after a
                    // statement still resolves to that statement.
                    PsiElement currElement = file.findElementAt(caretOffset - 1);
                    if (currElement != null) {
                        // Climbs parents until a group statement or the file itself is reached;
                        // stopping at PsiFile keeps the walk from leaving the tree.
                        while (currElement != null && !PhpElementTypes.ANY_GROUP_STATEMENT.contains(currElement.getNode().getElementType())
                               && !(currElement instanceof PsiFile)) {
                            currElement = currElement.getParent();
                        }

                        // If the parent chain ends without a match, the whole file becomes the
                        // context, so a found element always yields a non-null context.
                        if (currElement == null) {
                            currElement = file;
                        }

                        info.setContextElement(currElement);
                    }
                }
                return info;
            }
        }
        return null;
    }
    

    @Override
    @Nullable
    public QualityToolAnnotatorInfo collectInformation(@NotNull PsiFile file, @NotNull Editor editor, boolean hasErrors) {
        // When the highlighter already knows of errors, returning null skips both doAnnotate and
        // apply for this pass.
        if (hasErrors) return null;
        return collectAnnotatorInfo(file, editor, true); //TODO: Check should it be on-the-fly or not
    }

    /**
     * Must returns quality tool configuration
     *
     * @return quality tool configuration
     */
    @NotNull
    protected abstract QualityToolConfiguration getConfiguration();

    /**
     * Must return inspection ID which considers as enabled
     *
     * @return inspection ID
     */
    protected abstract String getInspectionId();

    /**
     * Collects quality tool messages for inspection result
     *
     * @param collectedInfo contextual information from collectInformation
     * @return quality tool messages for all valid contexts
     */

    @Override
    @Nullable
    public final QualityToolMessageProcessor doAnnotate(final QualityToolAnnotatorInfo collectedInfo) {
        // A fresh validator per call matters because its flag never resets; it reports false at
        // the first PsiErrorElement.
        final ContextValidator validator = new ContextValidator();
        if (collectedInfo.getProject().isDisposed() || !validator.isValid(collectedInfo.getPsiFile())) {
            return null;
        }

        // If the copy cannot be written, the run is dropped and no annotations appear.
        try {
            createTempFile(collectedInfo);
        } catch (IOException e) {
            return null;
        }
        try {
            final QualityToolMessageProcessor messageProcessor = createMessageProcessor(collectedInfo);

            // In unit-test mode the output comes from a fixture file beside the source instead of
            // a real process.
            if (ApplicationManager.getApplication().isUnitTestMode()) {
                testTool(messageProcessor, collectedInfo);
            } else {
                runTool(messageProcessor, collectedInfo);
            }


            // A fatal error discards every collected message, so partial output is never shown.
            return messageProcessor.isFatalError() ? null: messageProcessor;
        } catch (ExecutionException e) {
            //Quality tool plugin can't run at the current environment or quality tool error
        } catch (IOException fe) {
            // Only testTool declares IOException here, so this surfaces an unreadable fixture as
            // an unchecked failure.
            throw new RuntimeException("Can not read test data file: " + fe.getMessage());
        } finally {
            // Runs on success and on every exception path, so the temporary copy and its directory
            // never outlive one run.
            removeTempFile(collectedInfo);
        }
        // Reached only after an ExecutionException; null means no annotations for this pass.
        return null;
    }

    /**
     * Runs current tool at {@QualityToolAnnotatorInfo}
     *
     * @param messageProcessor message processor that context the tool specific message parser
     * @param collectedInfo contextual information from collectInformation
     * @throws ExecutionException
     */
    protected abstract void runTool(QualityToolMessageProcessor messageProcessor, QualityToolAnnotatorInfo collectedInfo)
            throws ExecutionException;

    /**
     * Creates message processor from at current {@QualityToolAnnotatorInfo}
     *
     * @param collectedInfo contextual information from collectInformation
     * @return message processor created from current context
     */
    protected abstract QualityToolMessageProcessor createMessageProcessor(QualityToolAnnotatorInfo collectedInfo);

    /**
     * Tests runs quality tool from text file
     *
     * @param messageProcessor message processor context
     * @param annotatorInfo contextual info from collectInformation
     * @throws IOException any IO exception
     */
    private static void testTool(QualityToolMessageProcessor messageProcessor, QualityToolAnnotatorInfo annotatorInfo)
            throws IOException {
        final VirtualFile originalFile = annotatorInfo.getOriginalFile();
        // The fixture path swaps ".php" for ".txt", e.g. /data/Foo.php becomes /data/Foo.txt;
        // replace changes every occurrence in the path, not just the extension.
        final String testDataPath = originalFile.getPath().replace(".php", ".txt");

        final File testFile = new File(testDataPath);
        // A missing fixture leaves the processor untouched and done is not called.
        if (!testFile.exists()) return;

        final BufferedReader input = new BufferedReader(new InputStreamReader(new FileInputStream(testFile)));
        try {
            String line;
            while ((line = input.readLine()) != null) {
                // Lines reach the processor in file order, and done follows only once every line
                // has been read.
                messageProcessor.parseLine(line);
            }

            messageProcessor.done();
        } finally {
            input.close();
        }
    }

    /**
     * Creates temporary file at file system for run quality tools
     *
     * @param collectedInfo contextual information from collectInformation
     * @throws IOException any IO exceptions
     */
    private static void createTempFile(QualityToolAnnotatorInfo collectedInfo) throws IOException {
        // Each run gets its own directory ending in ".tmp"; removeTempFile checks that suffix
        // before deleting the directory.
        final File tempDir = FileUtil.createTempDirectory("", ".tmp");

        // The copy keeps the original file name, so tool output that names the file still refers
        // to the same name.
        final File tempFile = new File(tempDir.getPath() + File.separator + collectedInfo.getOriginalFile().getName());

        final String text;
        // PSI text must be read under a read action; the token is finished in finally even if
        // getText throws.
        AccessToken readToken = ApplicationManager.getApplication().acquireReadActionLock();
        try {
            text = collectedInfo.getPsiFile().getText();
        } finally {
            readToken.finish();
        }

        // The PSI text is written, not the file on disk, so unsaved edits are what the tool
        // checks.
        FileUtil.writeToFile(tempFile, text);
        collectedInfo.setTempFile(tempFile);
    }

    /**
     * Removes temporary file that was created by {@createTempFile}
     *
     * @param collectedInfo contextual information from collectInformation
     */
    private static void removeTempFile(QualityToolAnnotatorInfo collectedInfo) {
        final File tempFile = collectedInfo.getFile();
        if (tempFile != null) {
            final File parentDir = tempFile.getParentFile();

            tempFile.delete();

            // The directory is removed only if its name ends in ".tmp", matching createTempFile;
            // File.delete leaves a non-empty directory in place.
            if (parentDir != null && parentDir.exists() && parentDir.getName().endsWith(".tmp")) {
                parentDir.delete();
            }
        }
    }

    /**
     * Applies annotation for current context and corresponding quality tool result
     *
     * @param file             psi file which considers as annotation context
     * @param annotationResult quality tool annotation result
     * @param holder           annotation holder
     */
    @Override
    public void apply(@NotNull PsiFile file, QualityToolMessageProcessor annotationResult, @NotNull final AnnotationHolder holder) {
        // The appender maps each message's line number to a document range and caps messages per
        // line before calling the target.
        final OnTheFlyAnnotationAppender appender = new OnTheFlyAnnotationAppender(file,
                                                                                   new OnTheFlyAnnotationTarget(file.getProject(),
                                                                                                                holder));

        appender.apply(annotationResult);
    }
    
    /**
     * Adapter that turns the appender's severity, range and text into AnnotationHolder calls; the
     * project is kept only to look up colours for custom severities.
     */
    protected static class OnTheFlyAnnotationTarget implements QualityToolAnnotationAppender.AnnotationTarget {
        private final AnnotationHolder myHolder;
        private final Project myProject;

        public OnTheFlyAnnotationTarget(Project project, final AnnotationHolder holder) {
            myHolder = holder;
            myProject = project;
        }

        @Override
        public void createAnnotation(HighlightDisplayLevel severity, TextRange range, String messageText) {
            final Annotation annotation;
            // Levels are compared by identity with the three standard ones; any other level, such
            // as a custom severity, becomes an info annotation with its own colours.
            if (severity == HighlightDisplayLevel.ERROR) {
                annotation = myHolder.createErrorAnnotation(range, messageText);
            } else if (severity == HighlightDisplayLevel.WARNING) {
                annotation = myHolder.createWarningAnnotation(range, messageText);
            } else if (severity == HighlightDisplayLevel.WEAK_WARNING) {
                annotation = myHolder.createWeakWarningAnnotation(range, messageText);
            } else {
                annotation = myHolder.createInfoAnnotation(range, messageText);

                // The project registrar is tried first, then the global one obtained with null; if
                // neither has attributes, the info annotation keeps its default look.
                TextAttributes key = SeverityRegistrar.getSeverityRegistrar(myProject).getTextAttributesBySeverity(severity.getSeverity());

                if (key == null) {
                    key = SeverityRegistrar.getSeverityRegistrar(null).getTextAttributesBySeverity(severity.getSeverity());
                }

                if (key != null) {
                    annotation.setEnforcedTextAttributes(key);
                }
            }

            // Each annotation is flagged to update on typing, so highlights from the last tool run
            // are refreshed as the text changes.
            annotation.setNeedsUpdateOnTyping(true);
        }
    }

    /**
     * Adds nothing to the base appender; its apply and addAnnotation do all the work.
     */
    private static class OnTheFlyAnnotationAppender extends QualityToolAnnotationAppender {
        public OnTheFlyAnnotationAppender(PsiFile file, AnnotationTarget holder) {
            super(file, holder);
        }
    }

    /**
     * Checks that a psi tree contains no error elements
     */
    private static class ContextValidator extends PsiRecursiveElementVisitor {
        /**
         * Starts true and only ever turns false, so one instance answers a single check.
         */
        private boolean myIsValid = true;

        public boolean isValid(PsiElement rootElement) {
            // A null root counts as valid, so the tool still runs.
            if (rootElement == null) {
                return true;
            }

            AccessToken readToken = ApplicationManager.getApplication().acquireReadActionLock();
            try {
                visitElement(rootElement);
            } finally {
                readToken.finish();
            }

            return myIsValid;
        }

        @Override
        public void visitElement(PsiElement element) {
            // Once an error is found, every later visit returns at once, cutting the rest of the
            // walk short.
            if (!myIsValid) {
                return;
            }

            if (element instanceof PsiErrorElement) {
                myIsValid = false;
                return;
            }


            // The recursive visitor's super call visits each child, which re-enters this method,
            // so the whole subtree is checked.
            super.visitElement(element);

        }
    }
}
