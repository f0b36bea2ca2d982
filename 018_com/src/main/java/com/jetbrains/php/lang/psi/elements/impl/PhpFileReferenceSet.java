package com.jetbrains.php.lang.psi.elements.impl;

import com.intellij.openapi.util.SystemInfo;
import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.vfs.VirtualFileManager;
import com.intellij.psi.PsiDirectory;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementResolveResult;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiFileSystemItem;
import com.intellij.psi.PsiNamedElement;
import com.intellij.psi.PsiReferenceProvider;
import com.intellij.psi.ResolveResult;
import com.intellij.psi.impl.source.resolve.reference.impl.providers.FileReference;
import com.intellij.psi.impl.source.resolve.reference.impl.providers.FileReferenceSet;
import com.intellij.util.IncorrectOperationException;
import com.intellij.util.PathUtil;
import com.jetbrains.php.config.PhpProjectConfigurationFacade;
import com.jetbrains.php.lang.psi.PhpFile;
import com.jetbrains.php.lang.psi.PhpPsiElementFactory;
import com.jetbrains.php.lang.psi.elements.Include;
import com.jetbrains.php.phar.PharFileSystem;
import com.jetbrains.php.phar.PharFileType;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpFileReferenceSet extends FileReferenceSet {
  private final boolean myFromPhar;

  /**
   * Non-static, so each reference reads myFromPhar of the set that created it.
   */
  private class PhpFileReference extends FileReference {

    public PhpFileReference(PhpFileReferenceSet referenceSet, TextRange range, int index, String text) {
      super(referenceSet, range, index, text);
    }

    @Override
    public IncludeImpl getElement() {
      return (IncludeImpl) super.getElement();
    }

    @Override
    @Nullable
    public String getText() {
      // The include element turns the raw segment text and its range into a file path, and a null
      // from it makes the segment text null. Backslashes then become forward slashes and one
      // trailing slash is dropped, so lib\ becomes lib.
      String text = getElement().computeFilePath(super.getText(), super.getRangeInElement());
      if (text == null) {
        return null;
      }
      text = FileUtil.toSystemIndependentName(text);
      return text.endsWith("/") ? text.substring(0, text.length() - "/".length()) : text;
    }

    @NotNull
    @Override
    public String getUnresolvedMessagePattern() {
      // Reports the path as the include element computes it from the canonical text, not the raw
      // segment text.
      return "File " + getCanonicalRepresentationText() + " does not exists";
    }

    @Nullable
    public String getCanonicalRepresentationText() {
      String canonicalText = getCanonicalText();
      return getElement().computeFilePath(canonicalText, super.getRangeInElement());
    }

    @Override
    @NotNull
    protected ResolveResult[] innerResolve(boolean caseSensitive) {
      // The base resolve runs first. For a phar path, each result that is a phar-typed file is
      // replaced in place by its directory in the phar file system, so later segments can descend
      // into the archive. Results with no such directory are left as they were.
      final ResolveResult[] innerResult = super.innerResolve(caseSensitive);
      if (myFromPhar) {
        for (int i = 0; i < innerResult.length; i++) {
          final ResolveResult resolveResult = innerResult[i];
          final ResolveResult correspondingPharFile = getCorrespondingPharFileResult(resolveResult);
          if (correspondingPharFile != null) {
            innerResult[i] = correspondingPharFile;
          }
        }
      }
      return innerResult;
    }

    @Override
    public PsiElement handleElementRename(String newElementName) throws IncorrectOperationException {
      // do nothing
      return getElement();
    }

    @Override
    public PsiElement bindToElement(@NotNull PsiElement element) throws IncorrectOperationException {
      // Rebuilds the include text with this segment's range replaced by the new target's name and
      // appends a semicolon before parsing it as an Include. For example, include 'a/b.php' with
      // the range over b.php, bound to c.php, gives include 'a/c.php';. The element must be a
      // PsiNamedElement or the cast fails.
      final String elementText = getElement().getText();
      final String newText = elementText.substring(0, getRangeInElement().getStartOffset())
        + ((PsiNamedElement)element).getName() + elementText.substring(getRangeInElement().getEndOffset()) + ";";

      final Include newExpression = PhpPsiElementFactory.createFromText(getElement().getProject(), Include.class, newText);
      // Fails, showing the text, when the factory cannot build an Include from it.
      assert newExpression != null : newText;
      return getElement().replace(newExpression);
    }

    public String toString() {
      // Debug form: class name, computed text, range, and the raw element text inside that range.
      return getClass().getSimpleName() + " '" + getText() + "' " + getRangeInElement() + " = <" + getRangeInElement().substring(getElement().getText()) + ">";
    }
  }


  public PhpFileReferenceSet(IncludeImpl element, @Nullable PsiReferenceProvider provider) {
    super(cutTrailingSlashOrPharPrefix(FileUtil.toSystemIndependentName(element.getStaticPath())), element, getOffset(element), provider, SystemInfo.isFileSystemCaseSensitive);

    final String staticPath = element.getStaticPath();
    // Matching .phar anywhere also catches archive paths written without the protocol, for example
    // lib/app.phar/src/a.php.
    myFromPhar = staticPath != null && (staticPath.startsWith("phar://") || staticPath.contains(".phar"));
  }

  private static int getOffset(IncludeImpl element) {
    int offset = element.getFilePathRelativeOffset();
    final String staticPath = element.getStaticPath();
    if (staticPath != null && staticPath.startsWith("phar://")) {
      offset += "phar://".length();
    }
    return offset;
  }

  private static String cutTrailingSlashOrPharPrefix(String text) {
    if (text.endsWith("/")) {
      text = text.substring(0, text.length()-1);
    }
    if (text.startsWith("phar://")) {
      text = text.substring("phar://".length());
    }
    return text;
  }

  /**
   * Hard references, so an unresolved include path is reported as an error.
   */
  protected boolean isSoft() {
    return false;
  }

  /**
   * Hook the base set calls once for each path segment.
   */
  public PhpFileReference createFileReference(final TextRange range, final int index, final String text) {
    return new PhpFileReference(this, range, index, text);
  }

  @Override
  public IncludeImpl getElement() {
    return (IncludeImpl)super.getElement();
  }

  @Nullable
  public String getPathString() {
    return getElement().getStaticPath();
  }

  /**
   * Besides the base check, the include's file name also counts as absolute under the rules of
   * isAbsolutePathAllowFileProtocol.
   */
  public boolean isAbsolutePathReference() {
    if (super.isAbsolutePathReference()) return true;
    final String pathString = getElement().getFileName();
    return isAbsolutePathAllowFileProtocol(pathString);
  }

  public static boolean isAbsolutePathAllowFileProtocol(final String pathString) {
    if (pathString == null) return false;
    String usedPathString = pathString;
    if (usedPathString.startsWith("file://")) {
      usedPathString = usedPathString.substring("file://".length());
    }
    boolean isAbsolute = usedPathString.length() >= 1 && (usedPathString.charAt(0) == '/' || usedPathString.charAt(0) == '\\');
    if (isAbsolute) return true;
    return FileUtil.isAbsolute(usedPathString);
  }

  @NotNull
  public Collection<PsiFileSystemItem> computeDefaultContexts() {
    // Only includes inside PHP files get these contexts; any other include falls back to the base
    // set.
    if (getElement().getContainingFile() instanceof PhpFile) {
      ArrayList<VirtualFile> virtualFiles = new ArrayList<VirtualFile>();
      Collection<PsiFileSystemItem> contexts = new ArrayList<PsiFileSystemItem>();
      String path = getElement().getDynamicPath();
      String resultPath;

      if (!StringUtil.isEmptyOrSpaces(path)) {
        if (!isAbsolutePathReference()) {
          try {
            // Uses the original element's file. Any exception here is rethrown as an Error naming
            // the element and its text, keeping the exception's stack trace.
            path = getElement().getOriginalElement().getContainingFile().getContainingDirectory().getVirtualFile().getPath() + "/" + path;
          }
          catch (Exception e) {
            Error error = new Error(e.getMessage() + " while processing element " + getElement() + " '" + getElement().getText() + "'");
            error.setStackTrace(e.getStackTrace());
            throw error;
          }
        }
        resultPath = PathUtil.getCanonicalPath(path);
        final VirtualFile vFile = VirtualFileManager.getInstance().findFileByUrl("file://" + resultPath);
        virtualFiles.add(vFile);
      }
      else if (isAbsolutePathReference()) {
        // An absolute path with no dynamic part resolves from the local filesystem root.
        virtualFiles.add(LocalFileSystem.getInstance().getRoot());
      }
      else {
        // Otherwise the containing file's directory comes first, then each non-empty include path
        // entry. Rooted entries are used as they are, and relative ones are appended to that
        // directory.
        final String[] otherRoots = PhpProjectConfigurationFacade.getInstance(getElement().getProject()).getEffectiveIncludePath();

        final VirtualFile vFile = getElement().getContainingFile().getOriginalFile().getVirtualFile().getParent();
        if (vFile != null) {
          virtualFiles.add(vFile);
          path = vFile.getPath();
          for (String subPath : otherRoots) {
            if (subPath.length() != 0) {
              if (subPath.charAt(0) == '/' || subPath.charAt(0) == '\\' || (SystemInfo.isWindows && subPath.length() > 1 && subPath.charAt(1) == ':')) {
                // rooted path without a drive letter on Windows gets the drive of the base directory
                if (SystemInfo.isWindows && subPath.length() > 2 && subPath.charAt(1) != ':') {
                  // For example, base C:/proj with the entry \lib gives C:\lib.
                  subPath = path.substring(0, 2) + subPath;
                }
              }
              else {
                // For example, base /srv/app with the entry lib gives /srv/app/lib on Unix.
                subPath = path + File.separatorChar + subPath;
              }
              // Entries that do not exist give null here and are skipped below.
              virtualFiles.add(LocalFileSystem.getInstance().findFileByPath(subPath));
            }
          }
        }
      }

      // Null files and files with no PSI directory are skipped, so contexts keep the list order:
      // the current directory before the include path entries.
      for (VirtualFile v : virtualFiles) {
        final PsiDirectory directory = v != null ? getElement().getContainingFile().getViewProvider().getManager()
          .findDirectory(v) : null;
        if (directory != null) {
          contexts.add(directory);
        }
      }
      if (contexts != null) return contexts;
    }
    return super.computeDefaultContexts();
  }

  @Nullable
  private static ResolveResult getCorrespondingPharFileResult(ResolveResult resolveResult) {
    // Only a PsiFile whose virtual file has the phar file type qualifies. Its path is looked up,
    // with a refresh, in the phar file system, and the matching PSI directory becomes a new
    // result. If any step finds nothing, the result is null and the caller keeps the original
    // result.
    final PsiElement element = resolveResult.getElement();
    if (!(element instanceof PsiFile)) return null;

    final VirtualFile file = ((PsiFile)element).getVirtualFile();
    if (file == null || file.getFileType() != PharFileType.INSTANCE) {
      return null;
    }

    final VirtualFile realPharFile = PharFileSystem.getInstance().refreshAndFindFileByPath(file.getPath());
    if (realPharFile == null) return null;

    final PsiDirectory dir = element.getManager().findDirectory(realPharFile);
    if (dir == null) return null;

    return new PsiElementResolveResult(dir);
  }
}
