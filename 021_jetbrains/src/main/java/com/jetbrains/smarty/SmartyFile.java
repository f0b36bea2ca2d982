/*
 * PSI root for Smarty template files, with lookups of the config variables a template loads.
 * getConfigLoadTags walks the tree and collects config load tags. visitAllConfigVariables resolves
 * each such tag to a config file and passes that file's variables to a callback until the callback
 * returns false.
 */
package com.jetbrains.smarty;

import com.intellij.extapi.psi.PsiFileBase;
import com.intellij.openapi.fileTypes.FileType;
import com.intellij.openapi.util.Ref;
import com.intellij.psi.FileViewProvider;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiReference;
import com.intellij.util.Function;
import com.jetbrains.smarty.lang.SmartyConfigLoadTag;
import com.jetbrains.smarty.lang.psi.SmartyConfigVariable;
import com.jetbrains.smarty.lang.psi.SmartyTag;

import java.util.Collection;
import java.util.LinkedList;

import org.jetbrains.annotations.NotNull;

public class SmartyFile extends PsiFileBase{
  protected SmartyFile(FileViewProvider viewProvider) {
    super(viewProvider, SmartyLanguage.INSTANCE);
  }

  @NotNull
  public FileType getFileType() {
    return SmartyFileType.INSTANCE;
  }

  @NotNull
  public String getPresentableName() {
    return "SmartyFile:" + getName();
  }

  @Override
  public String toString() {
    return getPresentableName();
  }

  @NotNull
  public Collection<SmartyConfigLoadTag> getConfigLoadTags() {
    // The LinkedList keeps the tags in the order the walk meets them.
    final Ref<Collection<SmartyConfigLoadTag>> ref = new Ref<Collection<SmartyConfigLoadTag>>(new LinkedList<SmartyConfigLoadTag>());

    accept(new SmartyRecursiveElementVisitor() {
      public void visitSmartyTag(SmartyTag tag) {
        if (tag instanceof SmartyConfigLoadTag) {
          ref.get().add((SmartyConfigLoadTag)tag);
        } else if (!SmartyCompletionContributor.isUnique(tag.getName())) {
          visitElement(tag);
        }
      }

      // Only the file and tags are handed on to the superclass visit. Any other element stops the
      // walk at that point, so load tags below such elements are not reached.
      public void visitElement(PsiElement element) {
        if (element instanceof SmartyFile || element instanceof SmartyTag) {
          super.visitElement(element);
        }
      }
    });
    return ref.get();
  }

  public void visitAllConfigVariables(Function<SmartyConfigVariable, Boolean> func) {
    final PsiFile file = getContainingFile();
    if (!(file instanceof SmartyFile)) return;
    final SmartyFile smartyFile = (SmartyFile) file;
    final Collection<SmartyConfigLoadTag> tags = smartyFile.getConfigLoadTags();
    main:
    for (SmartyConfigLoadTag tag : tags) {
      final PsiReference[] references = tag.getReferences();
      // Tags with zero or several references are skipped. So are references that resolve to
      // nothing, or to something other than a config file.
      if (references.length != 1) continue;
      final PsiReference reference = references[0];
      final PsiElement resolvedElement = reference.resolve();
      if (resolvedElement != null && resolvedElement instanceof SmartyConfigFile) {
        // Walks the config file's top-level children from last to first, so a variable defined
        // later in the file reaches func before an earlier one. A false result from func ends the
        // search across all remaining tags.
        for (PsiElement element = resolvedElement.getLastChild(); element != null; element = element.getPrevSibling()) {
          if (element instanceof SmartyConfigVariable) {
            if (!func.fun((SmartyConfigVariable)element)) {
              break main;
            }
          }
        }
      }
    }
  }
}
