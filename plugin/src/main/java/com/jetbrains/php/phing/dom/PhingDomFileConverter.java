/*
 * Converts a file or folder attribute between its text and the PSI file or directory it names, and
 * gives the attribute the path references of PhingDomFileReferenceSet. fromString tries each
 * default context folder of that set in turn and returns the first match. toString writes back the
 * item's full path.
 */
package com.jetbrains.php.phing.dom;

import com.intellij.openapi.util.io.FileUtil;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFileSystemItem;
import com.intellij.psi.PsiManager;
import com.intellij.psi.PsiReference;
import com.intellij.util.xml.ConvertContext;
import com.intellij.util.xml.Converter;
import com.intellij.util.xml.CustomReferenceConverter;
import com.intellij.util.xml.GenericAttributeValue;
import com.intellij.util.xml.GenericDomValue;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Resolves a file or folder attribute of a Phing build file, from the folders that
 * PhingDomFileReferenceSet gives for it.
 */
public class PhingDomFileConverter extends Converter<PsiFileSystemItem> implements CustomReferenceConverter<PsiFileSystemItem> {
  @Nullable
  @Override
  public PsiFileSystemItem fromString(@Nullable String s, @NotNull ConvertContext context) {
    // Nothing resolves for an empty value, or for a value that is not an attribute, because the
    // reference set is built on an attribute value.
    if (s == null || s.isEmpty() || !(context.getInvocationElement() instanceof GenericAttributeValue)) return null;
    GenericAttributeValue<?> value = (GenericAttributeValue<?>)context.getInvocationElement();
    if (value.getXmlAttributeValue() == null) return null;
    PhingDomFileReferenceSet set = new PhingDomFileReferenceSet(value);
    // Turns backslashes into slashes, so the path fits findFileByRelativePath and findFileByPath.
    String path = FileUtil.toSystemIndependentName(set.getPathString());
    for (PsiFileSystemItem root : set.computeDefaultContexts()) {
      // An absolute path is looked up directly and gives the same answer in every pass. A relative
      // one, such as lib/a.php, is tried under each context folder until one holds it.
      VirtualFile found = FileUtil.isAbsolute(path)
                          ? LocalFileSystem.getInstance().findFileByPath(path)
                          : root.getVirtualFile() == null ? null : root.getVirtualFile().findFileByRelativePath(path);
      if (found != null) {
        PsiManager manager = PsiManager.getInstance(value.getXmlAttributeValue().getProject());
        // Gives a PsiDirectory for a folder and a PsiFile for anything else.
        return found.isDirectory() ? manager.findDirectory(found) : manager.findFile(found);
      }
    }
    return null;
  }

  @Nullable
  @Override
  public String toString(@Nullable PsiFileSystemItem item, @NotNull ConvertContext context) {
    // Writes the item's absolute path rather than the text as first written, or null when the item
    // has no virtual file.
    return item == null || item.getVirtualFile() == null ? null : item.getVirtualFile().getPath();
  }

  @Override
  public PsiReference @NotNull [] createReferences(GenericDomValue<PsiFileSystemItem> value, PsiElement element,
                                                    ConvertContext context) {
    // A value that is not an attribute, or has no XML value, gets no references.
    return value instanceof GenericAttributeValue && ((GenericAttributeValue<?>)value).getXmlAttributeValue() != null
           ? new PhingDomFileReferenceSet((GenericAttributeValue<?>)value).getAllReferences()
           : PsiReference.EMPTY_ARRAY;
  }
}
