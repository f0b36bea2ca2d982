/*
 * Builds hard file references for a PHP include and chooses the directories they resolve from. The
 * set is built from the include's static path, converted to forward slashes with one trailing
 * slash removed. Each segment becomes a PhpFileReference whose text and rebinding go through the
 * owning IncludeImpl. computeDefaultContexts gives the start directories: the dynamic path, the
 * file-system root for absolute paths, or the including file's directory plus the project's
 * effective include path.
 */
package com.jetbrains.php.lang.psi.elements.impl;

import com.intellij.openapi.util.SystemInfo;
import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.vfs.VirtualFileManager;
import com.intellij.openapi.vfs.newvfs.ManagingFS;
import com.intellij.psi.PsiDirectory;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFileSystemItem;
import com.intellij.psi.PsiNamedElement;
import com.intellij.psi.PsiReferenceProvider;
import com.intellij.psi.impl.source.resolve.reference.impl.providers.FileReference;
import com.intellij.psi.impl.source.resolve.reference.impl.providers.FileReferenceSet;
import com.intellij.util.IncorrectOperationException;
import com.intellij.util.PathUtil;
import com.jetbrains.php.config.PhpProjectConfigurationFacade;
import com.jetbrains.php.lang.psi.PhpFile;
import com.jetbrains.php.lang.psi.PhpPsiElementFactory;
import com.jetbrains.php.lang.psi.elements.Include;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpFileReferenceSet extends FileReferenceSet {
  private class PhpFileReference extends FileReference {
    public PhpFileReference(PhpFileReferenceSet referenceSet, TextRange range, int index, String text) {
      super(referenceSet, range, index, text);
    }

    public IncludeImpl getElement() {
      return (IncludeImpl) super.getElement();
    }

    @Nullable
    public String getText() {
      // The raw segment is first resolved by the include's computeFilePath, and a null there makes
      // the text null. Backslashes then become slashes and one trailing slash is dropped, so lib\
      // becomes lib.
      final String filePath = getElement().computeFilePath(super.getText(), super.getRangeInElement());
      if (filePath == null) return null;

      final String path = FileUtil.toSystemIndependentName(filePath);

      return path.endsWith("/") ? path.substring(0, path.length() - "/".length()) : path;
    }

    public String getUnresolvedMessagePattern() {
      return "File " + getCanonicalRepresentationText() + " does not exists";
    }

    @Nullable
    public String getCanonicalRepresentationText() {
      final String value = getCanonicalText();
      return getElement().computeFilePath(value, super.getRangeInElement());
    }

    public PsiElement handleElementRename(String newElementName) throws IncorrectOperationException {
      // the include is left unchanged on rename
      return getElement();
    }

    /**
     * Rebinds by rebuilding the include's text: the text before this segment, the target's name,
     * the text after it and a semicolon are parsed into a new Include that replaces the old one.
     * The cast requires the target to be a PsiNamedElement.
     */
    public PsiElement bindToElement(@NotNull PsiElement element) throws IncorrectOperationException {
      final String include = getElement().getText();
      final String newInclude = include.substring(0, getRangeInElement().getStartOffset()) +
                                ((PsiNamedElement)element).getName() +
                                include.substring(getRangeInElement().getEndOffset()) + ";";
      final Include newIncludeElement = PhpPsiElementFactory.createFromText(getElement().getProject(), Include.class, newInclude);
      assert newIncludeElement != null : newInclude;
      getElement().replace(newIncludeElement);
      return newIncludeElement;
    }

    public String toString() {
      return getClass().getSimpleName() + " '" +
             getText() + "' " + getRangeInElement() + " = <" + getRangeInElement().substring(getElement().getText()) + ">";
    }
  }

  /**
   * Matching is case-sensitive only where the host file system is, and the offset places the first
   * segment inside the include's text.
   */
  public PhpFileReferenceSet(IncludeImpl element, @Nullable PsiReferenceProvider provider) {
    super(cutTrailingSlash(FileUtil.toSystemIndependentName(element.getStaticPath())),
          element,
          element.getFilePathRelativeOffset(),
          provider,
          SystemInfo.isFileSystemCaseSensitive
    );
  }

  private static String cutTrailingSlash(String path) {
    if (path.endsWith("/")) {
      return path.substring(0, path.length() - 1);
    }

    return path;
  }

  /**
   * Returning false makes these references non-soft, so a path that does not resolve can be
   * reported.
   */
  protected boolean isSoft() {
    return false;
  }

  public PhpFileReference createFileReference(final TextRange range, final int index, String text) {
    return new PhpFileReference(this, range, index, text);
  }

  public IncludeImpl getElement() {
    return (IncludeImpl) super.getElement();
  }

  @Nullable
  public String getPathString() {
    return getElement().getStaticPath();
  }

  public boolean isAbsolutePathReference() {
    if (super.isAbsolutePathReference()) {
      return true;
    }
    final String pathString = getElement().getFileName();

    return isAbsolutePathAllowFileProtocol(pathString);
  }

  public static boolean isAbsolutePathAllowFileProtocol(String pathString) {
    if (pathString == null) {
      return false;
    }
    if (pathString.startsWith("file://")) {
      pathString = pathString.substring(7);
    }

    if (pathString.length() >= 1 && (pathString.charAt(0) == '/' || pathString.charAt(0) == '\\')) {
      return true;
    }

    return (FileUtil.isAbsoluteFilePath(pathString));
  }

  @NotNull
  public Collection<PsiFileSystemItem> computeDefaultContexts() {
    // Includes outside a PhpFile use the base class contexts.
    if (!(getElement().getContainingFile() instanceof PhpFile)) {
      final Collection<PsiFileSystemItem> defaultContexts = super.computeDefaultContexts();
      if (defaultContexts != null) {
        return defaultContexts;
      }
    }
    else {
      final List<VirtualFile> contexts = new ArrayList<VirtualFile>();
      final Collection<PsiFileSystemItem> results = new ArrayList<PsiFileSystemItem>();

      String dynamicPath;

      dynamicPath = getElement().getDynamicPath();
      if (!StringUtil.isEmptyOrSpaces(dynamicPath)) {
        if (!isAbsolutePathReference()) {
          try {
             dynamicPath = getElement().getOriginalElement().getContainingFile().getContainingDirectory().getVirtualFile().getPath() + "/" + dynamicPath;
          } catch (Exception e) {
            final Error error = new Error(e.getMessage() + " while processing element " + getElement() + " '" + getElement().getText() + "'");
            error.setStackTrace(e.getStackTrace());
            throw error;
          }
        }
        final String target = PathUtil.getCanonicalPath(dynamicPath);
        final VirtualFile vFile = VirtualFileManager.getInstance().findFileByUrl("file://" + target);
        contexts.add(vFile);
      }
      else if (isAbsolutePathReference()) {
        // For an absolute path, the context is the file-system root: on Windows, the root found
        // under an empty path; elsewhere, /.
        contexts.add(SystemInfo.isWindows ? ManagingFS.getInstance().findRoot("", LocalFileSystem.getInstance())
                                                                    : LocalFileSystem.getInstance().findFileByPath("/"));
      } else {
        final String[] effectiveIncludePath = PhpProjectConfigurationFacade.getInstance(getElement().getProject()).getEffectiveIncludePath();
        final VirtualFile vf = getElement().getContainingFile().getOriginalFile().getVirtualFile().getParent();

        if (vf != null) {
          contexts.add(vf);
          String base = vf.getPath();
          for (String path : effectiveIncludePath) {
            if (path.length() == 0) continue;
            // On Windows a rooted item without a drive borrows the base's first two characters, so
            // with base C:/proj, /lib becomes C:/lib. Relative items are appended to the base with
            // the platform separator.
            if (path.charAt(0) == '/' || path.charAt(0) == '\\' || (SystemInfo.isWindows && path.length() > 1 && path.charAt(1) == ':')) {
              if (SystemInfo.isWindows && path.length() > 2 && path.charAt(1) != ':')
                path = base.substring(0, 2) + path;
            } else {
              path = base + File.separatorChar + path;
            }
            contexts.add(LocalFileSystem.getInstance().findFileByPath(path));
          }
        }

      }
      // Missing files and those without a PSI directory are dropped, so the result may be empty.
      for(VirtualFile vFile: contexts) {
        PsiDirectory psiDir = vFile != null ? getElement().getContainingFile().getViewProvider().getManager().findDirectory(vFile) : null;
        if (psiDir != null) results.add(psiDir);
      }
      if (results != null) return results;
    }

    throw new IllegalStateException("@NotNull method com/jetbrains/php/lang/psi/elements/impl/PhpFileReferenceSet.computeDefaultContexts must not return null");
  }
}
