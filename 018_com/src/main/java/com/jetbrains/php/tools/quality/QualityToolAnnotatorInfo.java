/*
 * Carries one file's data from collectInformation through doAnnotate to the subclass's tool launch
 * and message processor. The temp copy is added later by setTempFile, and the caret context by
 * setContextElement when an editor is present.
 */
package com.jetbrains.php.tools.quality;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;

import java.io.File;

import org.jetbrains.annotations.NotNull;

public class QualityToolAnnotatorInfo {
    /**
     * Null until createTempFile succeeds, and null again whenever the copy could not be written.
     */
    private File myTempFile;
    private VirtualFile myOriginalFile;
    private final PsiFile myPsiFile;
    private QualityToolValidationInspection myInspection;
    private Project myProject;
    private boolean myIsOnTheFly = true;
    private String myToolPath;
    private PsiElement myContextElement;

    public QualityToolAnnotatorInfo(@NotNull PsiFile psiFile, QualityToolValidationInspection inspection, Project project, @NotNull String toolPath, boolean isOnTheFly) {
        myInspection = inspection;
        myProject = project;
        myPsiFile = psiFile;
        // The original virtual file is taken at construction; testTool and getOriginalFileName
        // read from it.
        myOriginalFile = psiFile.getVirtualFile();
        myToolPath = toolPath;
        myIsOnTheFly = isOnTheFly;
    }

    public File getFile() {
        return myTempFile;
    }

    public PsiFile getPsiFile() {
        return myPsiFile;
    }

    public QualityToolValidationInspection getInspection() {
        return myInspection;
    }

    public Project getProject() {
        return myProject;
    }

    public @NotNull String getToolPath() {
        return myToolPath;
    }

    public VirtualFile getOriginalFile() {
        return myOriginalFile;
    }

    public String getFileName() {
        // Needs setTempFile to have been called first.
        return truncateExtension(myTempFile.getName());
    }

    public String getOriginalFileName() {
        return truncateExtension(myOriginalFile.getName());
    }
    
    /**
     * Strips everything from the last dot on; for example "a.b.php" gives "a.b", and a name with
     * no dot comes back unchanged.
     */
    static private String truncateExtension(@NotNull String fileName) {
        final int extPos = fileName.lastIndexOf(".");
        if (extPos >= 0) {
            return fileName.substring(0, extPos);
        }

        return fileName;
    }

    public boolean isOnTheFly() {
        return myIsOnTheFly;
    }

    public void setTempFile(File tempFile) {
        myTempFile = tempFile;
    }

    /**
     * Null for batch runs and when no element was found before the caret.
     */
    public PsiElement getContextElement() {
        return myContextElement;
    }

    public void setContextElement(PsiElement contextElement) {
        myContextElement = contextElement;
    }


}
