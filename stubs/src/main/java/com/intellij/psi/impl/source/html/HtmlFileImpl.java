// Stand-in for the IDE platform's HtmlFileImpl: the PSI of an HTML file (no document model here).
package com.intellij.psi.impl.source.html;

import com.intellij.openapi.fileTypes.FileType;
import com.intellij.openapi.fileTypes.FileTypeRegistry;
import com.intellij.psi.FileViewProvider;
import com.intellij.psi.impl.source.PsiFileImpl;
import com.intellij.psi.tree.IFileElementType;
import com.intellij.psi.xml.XmlDocument;
import com.intellij.psi.xml.XmlFile;

import org.jetbrains.annotations.NotNull;

public class HtmlFileImpl extends PsiFileImpl implements XmlFile {
  public HtmlFileImpl(@NotNull FileViewProvider provider, @NotNull IFileElementType type) {
    super(type, type, provider);
  }

  @Override
  public @NotNull FileType getFileType() {
    return FileTypeRegistry.getInstance().getFileTypeByFileName(getName());
  }

  @Override
  public XmlDocument getDocument() {
    // This stub always gives null, where the IDE's HtmlFileImpl gives the XmlDocument at the root
    // of the file's tree.
    return null;
  }
}
