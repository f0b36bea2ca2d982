// Stand-in for the IDE platform's PsiFileFactory: builds PSI files from text; the host provides the service.
package com.intellij.psi;

import com.intellij.lang.Language;
import com.intellij.openapi.fileTypes.FileType;
import com.intellij.openapi.project.Project;

public abstract class PsiFileFactory {
  public static PsiFileFactory getInstance(Project project) {
    return project.getService(PsiFileFactory.class);
  }

  public abstract PsiFile createFileFromText(String name, Language language, CharSequence text);

  public abstract PsiFile createFileFromText(String name, FileType fileType, CharSequence text);

  /** The file type is the one registered for the name's extension. */
  public PsiFile createFileFromText(String name, String text) {
    return createFileFromText(name, com.intellij.openapi.fileTypes.FileTypeRegistry.getInstance().getFileTypeByFileName(name), text);
  }

  public PsiFile createFileFromText(String name, Language language, CharSequence text, boolean eventSystemEnabled,
                                    boolean markAsCopy) {
    return createFileFromText(name, language, text);
  }

  public PsiFile createFileFromText(String name, FileType fileType, CharSequence text, long modificationStamp,
                                    boolean eventSystemEnabled) {
    return createFileFromText(name, fileType, text);
  }
}
