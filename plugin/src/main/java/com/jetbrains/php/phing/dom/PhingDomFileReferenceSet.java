/*
 * Splits a Phing attribute's path into soft file references and decides which directories they
 * resolve from. The path is converted to forward slashes and one trailing slash is cut before it
 * is split; each segment becomes a PhingDomFileReference. Resolution roots come from
 * computeDefaultContexts: the local roots for an absolute path; otherwise the phing task's dir, or
 * the build file's directory for imports, or the project basedir; otherwise the platform default.
 */
package com.jetbrains.php.phing.dom;

import com.intellij.openapi.util.NlsSafe;
import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.vfs.newvfs.ManagingFS;
import com.intellij.psi.ElementManipulators;
import com.intellij.psi.PsiDirectory;
import com.intellij.psi.PsiFileSystemItem;
import com.intellij.psi.impl.source.resolve.reference.impl.providers.FileReference;
import com.intellij.psi.impl.source.resolve.reference.impl.providers.FileReferenceSet;
import com.intellij.psi.xml.XmlAttributeValue;
import com.intellij.util.xml.GenericAttributeValue;
import com.jetbrains.php.phing.dom.predefined.PhingPredefinedElement;
import com.jetbrains.php.phing.dom.predefined.PhingPredefinedImportTask;
import com.jetbrains.php.phing.dom.predefined.PhingPredefinedPhingTask;
import com.jetbrains.php.phing.dom.predefined.PhingPredefinedProject;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;

public class PhingDomFileReferenceSet extends FileReferenceSet {
  /**
   * Kept for getPathString and for finding the enclosing Phing element when contexts are computed.
   */
  private final GenericAttributeValue<?> myValue;

  public PhingDomFileReferenceSet(GenericAttributeValue<?> attribValue) {
    // The whole raw attribute text is split, starting at offset zero within it.
    this(attribValue, attribValue.getRawText(), 0);
  }

  private PhingDomFileReferenceSet(GenericAttributeValue<?> attribValue, String pathSubstring, int beginOffset) {
    // Adding the value's offset inside its attribute maps each segment's range onto the attribute
    // text; case sensitivity follows the containing file's virtual file.
    super(cutTrailingSlash(FileUtil.toSystemIndependentName(pathSubstring)),
          attribValue.getXmlAttributeValue(),
          ElementManipulators.getOffsetInElement(attribValue.getXmlAttributeValue()) + beginOffset,
          null,
          attribValue.getXmlAttribute().getContainingFile().getViewProvider().getVirtualFile().isCaseSensitive());
    myValue = attribValue;
  }

  public GenericAttributeValue<?> getAttributeValue() {
    return myValue;
  }

  private static String cutTrailingSlash(final String path) {
    // Only one slash is cut, so "a/b//" becomes "a/b/".
    if (path.endsWith("/")) {
      return path.substring(0, path.length() - 1);
    }
    return path;
  }

  @Override
  protected boolean isSoft() {
    // Soft references are not reported as errors when they fail to resolve.
    return true;
  }

  @Override
  public FileReference createFileReference(final TextRange range, final int index, final String text) {
    return new PhingDomFileReference(this, range, index, text);
  }

  @Override
  @NotNull
  public XmlAttributeValue getElement() {
    // The cast holds because the constructor always passes the XmlAttributeValue as the element.
    XmlAttributeValue element = (XmlAttributeValue)super.getElement();
    return element;
  }

  @Override
  @NlsSafe
  @NotNull
  public String getPathString() {
    // The path used for checks is the DOM string value, not the raw text that the references were
    // split from.
    return myValue.getStringValue();
  }

  @Override
  public boolean isAbsolutePathReference() {
    // FileUtil.isAbsolute also accepts OS-style absolute paths, such as those that start with a
    // drive letter.
    if (super.isAbsolutePathReference()) {
      return true;
    }
    final String pathString = getPathString();
    return FileUtil.isAbsolute(pathString);
  }

  @Override
  @NotNull
  public Collection<PsiFileSystemItem> computeDefaultContexts() {
    PhingPredefinedElement element = myValue.getParentOfType(PhingPredefinedElement.class, false);
    final PhingPredefinedProject containingProject = element != null ? element.findPhingProject() : null;
    if (containingProject != null) {
      if (isAbsolutePathReference()) {
        // An absolute path can start at any local file system root.
        Collection collection = toFileSystemItems(ManagingFS.getInstance().getLocalRoots());
        return collection;
      }
      VirtualFile root = null;
      // A phing task's dir attribute is used only when it resolves to a directory.
      if (element instanceof PhingPredefinedPhingTask) {
        PsiFileSystemItem dirValue = ((PhingPredefinedPhingTask)element).findDir().getValue();
        if (dirValue instanceof PsiDirectory) {
          root = dirValue.getVirtualFile();
        }
      }
      if (root == null) {
        String basedir;
        // Imports resolve relative to the directory holding the build file; other elements resolve
        // relative to the project basedir.
        if (element instanceof PhingPredefinedImportTask) {
          basedir = containingProject.getContainingFileDir();
        }
        else {
          basedir = containingProject.getProjectBasedirPath();
        }
        if (basedir != null) {
          root = LocalFileSystem.getInstance().findFileByPath(basedir);
        }
      }
      if (root != null) {
        Collection collection = toFileSystemItems(new VirtualFile[]{root});
        return collection;
      }
    }
    // With no project or no usable root, the default contexts of FileReferenceSet apply.
    Collection collection = super.computeDefaultContexts();
    return collection;
  }
}
