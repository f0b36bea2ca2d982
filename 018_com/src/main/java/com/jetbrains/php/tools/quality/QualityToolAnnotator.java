/*
 * Runs an external PHP quality tool as an IDE external annotator, in three stages.
 * collectInformation checks that the file is a top-level PHP file and that the subclass's
 * inspection is present, enabled and not suppressed. It then packs the file, inspection and tool
 * path into a QualityToolAnnotatorInfo. doAnnotate skips files with parse errors, writes the
 * file's current text to a temp copy, and runs the tool into a message processor; in unit-test
 * mode it feeds a stored output file instead. It deletes the copy in every case. apply passes the
 * processor's messages to a fresh appender that makes holder annotations. Subclasses supply the
 * configuration, inspection id, processor and tool launch.
 */
package com.jetbrains.php.tools.quality;

import com.intellij.codeHighlighting.HighlightDisplayLevel;
import com.intellij.codeInsight.daemon.HighlightDisplayKey;
import com.intellij.codeInsight.daemon.impl.SeverityRegistrar;
import com.intellij.codeInspection.InspectionProfile;
import com.intellij.codeInspection.LocalInspectionTool;
import com.intellij.codeInspection.ex.InspectionManagerEx;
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

public abstract class QualityToolAnnotator extends ExternalAnnotator<QualityToolAnnotatorInfo, QualityToolMessageProcessor> {
    public final QualityToolAnnotatorInfo collectInformation(@NotNull PsiFile file, @Nullable Editor editor, boolean isOnTheFly) {

        // A non-null context marks a file embedded in another file, so such fragments are never
        // sent to the tool.
        if (file instanceof PhpFile && file.getLanguage() == PhpLanguage.INSTANCE && file.getContext() == null) {
            InspectionProfile inspectionProfile = InspectionProjectProfileManager.getInstance(file.getProject()).getInspectionProfile();

            String id = getInspectionId();
            LocalInspectionToolWrapper localInspectionToolWrapper = (LocalInspectionToolWrapper) inspectionProfile.getInspectionTool(id, file);

            // A null wrapper means the current profile has no tool with this id.
            if (localInspectionToolWrapper == null) return null;

            // The enabled check runs only for on-the-fly passes; batch runs skip it.
            if (isOnTheFly) {
                if (!inspectionProfile.isToolEnabled(HighlightDisplayKey.find(id), file)) {
                    return null;
                }
            }

            LocalInspectionTool tool = (LocalInspectionTool) localInspectionToolWrapper.getTool();
            if (InspectionManagerEx.inspectionResultSuppressed(file, tool))return null;

            String toolPath = getConfiguration().getToolPath();
            // Without a configured tool path there is nothing to run.
            if (toolPath == null || toolPath.isEmpty()) return null;

            // The cast requires the inspection registered under getInspectionId to be a
            // QualityToolValidationInspection.
            final QualityToolAnnotatorInfo info = new QualityToolAnnotatorInfo(file, (QualityToolValidationInspection) tool, file.getProject(), toolPath, isOnTheFly);

            // Walks up from the element just before the caret to the nearest group statement or
            // the file itself, and records it as the context element. If the walk runs off the
            // tree, the file is used.
            if (isOnTheFly && editor != null) {
                int caretPos = editor.getCaretModel().getOffset();
                PsiElement currElement = file.findElementAt(caretPos - 1);
                if (currElement != null) {
                    PsiElement parent = currElement;
                    while (parent != null) {
                        if (PhpElementTypes.ANY_GROUP_STATEMENT.contains(parent.getNode().getElementType()) || parent instanceof PsiFile) {
                            break;
                        }
                        parent = parent.getParent();
                    }

                    if (parent == null) {
                        parent = file;
                    }

                    info.setContextElement(parent);
                }
            }

            return info;
        }

        return null;
    }

    @Override
    public final QualityToolAnnotatorInfo collectInformation(@NotNull PsiFile file, @NotNull Editor editor) {
        // The editor-based entry point always counts as on-the-fly.
        return collectInformation(file, editor, true);
    }
    
    protected abstract @NotNull QualityToolConfiguration getConfiguration();
    
    protected abstract String getInspectionId();

    @Override
    public final @Nullable QualityToolMessageProcessor doAnnotate(QualityToolAnnotatorInfo collectedInfo) {
        ContextValidator validator = new ContextValidator();
        // Any PsiErrorElement in the tree cancels the run, so the tool only sees text that parses.
        if (!validator.isValid(collectedInfo.getPsiFile())) {
            return null;
        }

        try {
            createTempFile(collectedInfo);
        } catch (IOException e) {
            // If the copy can't be written, no result is produced and nothing is annotated.
            return null;
        }

        try {
            QualityToolMessageProcessor messageProcessor = createMessageProcessor(collectedInfo);

            try {
                // In unit-test mode the tool is not launched; its output is read from a stored
                // file.
                if (ApplicationManager.getApplication().isUnitTestMode()) {
                    testTool(messageProcessor, collectedInfo);
                } else {
                    runTool(messageProcessor, collectedInfo);
                }
                // A fatal error from the processor gives null, so apply annotates nothing.
                return messageProcessor.isFatalError() ? null : messageProcessor;
            } catch (ExecutionException e) {
                return null;
            }
            catch (IOException fe) {
               // Only testTool throws IOException here, so this covers unreadable test data.
               throw new RuntimeException("Can not read test data file: " + fe.getMessage());
            }
        } finally {
            // Runs after the temp file exists, on every path including exceptions, so the copy
            // never outlives the run.
            removeTempFile(collectedInfo);
        }
    }

    protected abstract void runTool(QualityToolMessageProcessor messageProcessor, QualityToolAnnotatorInfo collectedInfo) throws ExecutionException;
    protected abstract QualityToolMessageProcessor createMessageProcessor(QualityToolAnnotatorInfo collectedInfo);

    /**
     * Example: "/a/foo.php" reads "/a/foo.txt". If that file is missing, the processor gets no
     * lines and done is not called.
     */
    private static void testTool(QualityToolMessageProcessor messageProcessor, QualityToolAnnotatorInfo annotatorInfo) throws IOException
    {
        VirtualFile originalFile = annotatorInfo.getOriginalFile();
        final String testDataPath = originalFile.getPath().replace(".php", ".txt");
        File testFile = new File(testDataPath);
        if (!testFile.exists()) {
          return;
        }

        BufferedReader input =  new BufferedReader(new InputStreamReader(new FileInputStream(testFile)));

        try {
            String line;
            while((line = input.readLine()) != null )
            {
                messageProcessor.parseLine(line);
            }

            // Called once, after the last line.
            messageProcessor.done();
        }
        finally {
            input.close();
        }
    }

    private static void createTempFile(QualityToolAnnotatorInfo collectedInfo) throws IOException {
        // Using a fresh directory per run lets the copy keep the original file name without
        // clashing. The ".tmp" suffix is what removeTempFile checks before deleting the directory.
        final File tempDir = FileUtil.createTempDirectory("", ".tmp");
        File tempFile = new File(tempDir.getPath() + File.separator + collectedInfo.getOriginalFile().getName());
        try {
            FileUtil.writeToFile(tempFile, collectedInfo.getPsiFile().getText());
        } catch (IOException e) {
            // The directory is removed on failure and the temp file is never recorded, so
            // removeTempFile does nothing later.
            FileUtil.delete(tempDir);
            throw e;
        }
        collectedInfo.setTempFile(tempFile);
    }

    private static void removeTempFile(QualityToolAnnotatorInfo collectedInfo) {
        File tempFile = collectedInfo.getFile();
        if (tempFile != null) {

            File parentDir = tempFile.getParentFile();
            tempFile.delete();

            if (parentDir != null && parentDir.exists()) {
                // Only a ".tmp" directory is deleted, which matches the directories createTempFile
                // makes; File.delete removes a directory only when it is empty.
                if (parentDir.getName().endsWith(".tmp")) {
                    parentDir.delete();
                }
            }
        }
    }
    
    @Override
    public void apply(@NotNull PsiFile file, QualityToolMessageProcessor annotationResult, @NotNull AnnotationHolder holder) {
        // A new appender per call starts its line counters at zero for each pass.
        OnTheFlyAnnotationAppender appender = new OnTheFlyAnnotationAppender(file, new OnTheFlyAnnotationTarget(file.getProject(), holder));
        appender.apply(annotationResult);
    }

    protected static class OnTheFlyAnnotationTarget implements QualityToolAnnotationAppender.AnnotationTarget {
        private final AnnotationHolder myHolder;
        private final Project myProject;

        public OnTheFlyAnnotationTarget(Project project, AnnotationHolder holder) {
            myHolder = holder;
            myProject = project;
        }

        /**
         * ERROR, WARNING and WEAK_WARNING map to holder annotations of the same kind. Any other
         * level becomes an info annotation coloured by the project's severity registrar, falling
         * back to the application-level registrar when the project has no attributes for it.
         */
        public void createAnnotation(final HighlightDisplayLevel severity, final TextRange range, final String messageText) {
            final Annotation annotation;
            if (severity == HighlightDisplayLevel.ERROR) {
                annotation = myHolder.createErrorAnnotation(range, messageText);
            } else if (severity == HighlightDisplayLevel.WARNING) {
                annotation = myHolder.createWarningAnnotation(range, messageText);
            }
            else if (severity == HighlightDisplayLevel.WEAK_WARNING) {
                annotation = myHolder.createWeakWarningAnnotation(range, messageText);
            }
            else {
                annotation = myHolder.createInfoAnnotation(range, messageText);
                TextAttributes key = SeverityRegistrar.getInstance(myProject).getTextAttributesBySeverity(severity.getSeverity());
                if (key == null) {
                    key = SeverityRegistrar.getInstance().getTextAttributesBySeverity(severity.getSeverity());
                }
                if (key != null) {
                    annotation.setEnforcedTextAttributes(key);
                }
            }

            // The annotation is dropped once the user types, since the tool's result describes the
            // text as it was.
            annotation.setNeedsUpdateOnTyping(true);
        }
    }

    private static class OnTheFlyAnnotationAppender extends QualityToolAnnotationAppender {
        public OnTheFlyAnnotationAppender(PsiFile file, AnnotationTarget holder) {
            super(file, holder);
        }
    }

    /**
     * Walks a PSI tree and fails at the first PsiErrorElement. Once the flag is false, each later
     * visit returns at once. The flag is never reset, so each instance serves one check.
     */
    private static class ContextValidator extends PsiRecursiveElementVisitor {
        private boolean myIsValid = true;

        public boolean isValid(PsiElement rootElement) {
            // A null root counts as valid.
            if (rootElement == null)  {
                return true;
            }
            // PSI reads need a read action, and doAnnotate does not hold one.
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
            if (!myIsValid) return;
            if (element instanceof PsiErrorElement) {
                myIsValid = false;
                return;
            }
            super.visitElement(element);
        }
    }
}
