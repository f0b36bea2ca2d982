/*
 * PSI root of a Smarty template file. getConfigLoadTags walks the tag tree to collect the tags
 * that load config files. visitAllConfigVariables follows each such tag's single reference to a
 * SmartyConfigFile and passes that file's top-level config variables to a callback. The callback
 * can stop the whole walk by returning false.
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

public class SmartyFile extends PsiFileBase {
	protected SmartyFile(FileViewProvider viewProvider) {
		super(viewProvider, SmartyLanguage.INSTANCE);
	}

	@NotNull
	@Override
	public FileType getFileType() {
		return SmartyFileType.INSTANCE;
	}

	@NotNull
	public String getPresentableName() {
		return "SmartyFile:" + getName();
	}

	public String toString() {
		return getPresentableName();
	}

  @NotNull
  public Collection<SmartyConfigLoadTag> getConfigLoadTags() {
    // The Ref lets the anonymous visitor add to the list, and the list keeps the order in which
    // tags are visited.
    final Ref<Collection<SmartyConfigLoadTag>> ref = new Ref<Collection<SmartyConfigLoadTag>>(new LinkedList<SmartyConfigLoadTag>());
    accept(new SmartyRecursiveElementVisitor() {
      @Override
      public void visitSmartyTag(SmartyTag tag) {
          // Load tags are collected but not searched inside. Other tags are searched only when
          // isUnique returns false for their name.
          if (tag instanceof SmartyConfigLoadTag) {
            ref.get().add((SmartyConfigLoadTag) tag);
          }
          else if (!SmartyCompletionContributor.isUnique(tag.getName())) {
            visitElement(tag);
          }
      }

      // Recursion continues only through the file and through tags, so other elements end the walk
      // at that point.
      public void visitElement(PsiElement element) {
        if (element instanceof SmartyFile || element instanceof SmartyTag) {
          super.visitElement(element);
        }
      }
    });
    return ref.get();
  }

  public void visitAllConfigVariables(Function<SmartyConfigVariable, Boolean> fun) {
    PsiFile configObject = getContainingFile();
    // Config variables are looked up only when the containing file is a SmartyFile.
    if (configObject instanceof SmartyFile) {
      Collection<SmartyConfigLoadTag> configLoadTags = ((SmartyFile) configObject).getConfigLoadTags();
      for (SmartyConfigLoadTag configLoadTag : configLoadTags) {
        final PsiReference[] references = configLoadTag.getReferences();
        // A load tag whose reference count is not exactly one is skipped.
        if (references.length == 1) {
          final PsiElement resolve = references[0].resolve();
          if (resolve instanceof SmartyConfigFile) {

            // The walk starts at the last child and moves to each previous sibling, so variables
            // reach the callback in reverse file order. A false result returns from the whole
            // method, and any remaining load tags are skipped.
            final PsiElement configFileFirstChild = resolve.getLastChild();
            PsiElement child = configFileFirstChild;
            while (child != null) {
              if (child instanceof SmartyConfigVariable && !fun.fun((SmartyConfigVariable) child)) return;
              child = child.getPrevSibling();
            }
          }
        }
      }
    }
  }
}
