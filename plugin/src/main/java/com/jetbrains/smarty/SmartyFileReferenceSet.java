package com.jetbrains.smarty;

import com.intellij.openapi.util.SystemInfo;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.vfs.newvfs.ManagingFS;
import com.intellij.psi.PsiDirectory;
import com.intellij.psi.PsiFileSystemItem;
import com.intellij.psi.PsiReferenceProvider;
import com.intellij.psi.impl.source.resolve.reference.impl.providers.FileReferenceSet;
import com.jetbrains.smarty.lang.SmartyIncludeTag;

import java.util.ArrayList;
import java.util.Collection;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class SmartyFileReferenceSet extends FileReferenceSet {

  /**
   * Kept so isAbsolutePathReference can check the raw file name, before separators were
   * normalized.
   */
  private SmartyIncludeTag myIncludeElement;

  public SmartyFileReferenceSet(SmartyIncludeTag element, @Nullable PsiReferenceProvider provider) {
    // A trailing slash is cut so the last path segment is not empty. The start offset is relative
    // to the element, e.g. 110 - 100 = 10.
    super(cutTrailingSlash(FileUtil.toSystemIndependentName(element.getFileName())),
        element,
        element.getTextOffset() - element.getTextRange().getStartOffset(),
        provider,
        true);
    myIncludeElement = element;
  }

  @NotNull
  public Collection<PsiFileSystemItem> computeDefaultContexts() {
    final ArrayList<VirtualFile> roots = new ArrayList<VirtualFile>();
    final Collection<PsiFileSystemItem> result = new ArrayList<PsiFileSystemItem>();
    // Absolute names resolve from the file-system root, relative names from the directory of the
    // original file.
    if (isAbsolutePathReference()) {
      roots.add(SystemInfo.isWindows ? ManagingFS.getInstance().findRoot("", LocalFileSystem.getInstance()) : LocalFileSystem.getInstance().findFileByPath("/"));
    } else {
      // The original file is used so that a copied PSI file still maps to the real location; a
      // file with no virtual file or parent adds no root.
      final VirtualFile virtualFile = getElement().getContainingFile().getOriginalFile().getVirtualFile();
      final VirtualFile parent = virtualFile != null ? virtualFile.getParent() : null;
      if (parent != null) {
        roots.add(parent);
      }
    }
    for (VirtualFile file : roots) {
      PsiDirectory directory;
      // A root may be null or lack a PSI directory; such roots are skipped, so the result can be
      // empty.
      directory = file != null ? getElement().getContainingFile().getViewProvider().getManager().findDirectory(file) : null;
      if (directory != null) {
        result.add(directory);
       }
    }
    return result;
  }

  /**
   * Removes at most one slash, so "a/b//" becomes "a/b/".
   */
  private static String cutTrailingSlash(String text) {
    if (text.endsWith("/")) {
      return text.substring(0, text.length() - 1);
    }
    return text;
  }

  @Override
  public boolean isAbsolutePathReference() {
    if (super.isAbsolutePathReference()) return true;
    String text= myIncludeElement.getFileName();
    return isAbsolutePathAllowFileProtocol(text);
  }

  public static boolean isAbsolutePathAllowFileProtocol(@Nullable String text) {
    if (text == null) return false;
    if (text.startsWith("file://")) {
      text = text.substring(7);
    }
    // A leading slash or backslash counts as absolute on every OS; forms such as "C:\x" are left
    // to FileUtil.
    if (text.length() >= 1 && (text.charAt(0) == '/' || text.charAt(0) == '\\')) return true;
    return FileUtil.isAbsoluteFilePath(text);
  }

}
