// Stand-in for the IDE platform's FileTemplateUtil: makes a file in a folder from a template and its properties.
package com.intellij.ide.fileTemplates;

import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiDirectory;
import com.intellij.psi.PsiElement;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Properties;

public final class FileTemplateUtil {
  private FileTemplateUtil() {
  }

  /** Writes the template's text, with the properties filled in, to a new file; the template's extension is added when the name lacks one. */
  public static PsiElement createFromTemplate(FileTemplate template, String fileName, Properties properties, PsiDirectory directory,
                                              ClassLoader classLoader) throws Exception {
    String text = template.getText(properties == null ? new Properties() : properties);
    String extension = template.getExtension();
    String name = fileName.contains(".") || extension.isEmpty() ? fileName : fileName + "." + extension;
    VirtualFile file = directory.getVirtualFile().createChildData(null, name);
    Files.writeString(file.toNioPath(), text, StandardCharsets.UTF_8);
    file.refresh(false, false);
    return directory.getManager().findFile(file);
  }
}
