/*
 * A PSI element that acts as its own reference, from its full text to a config variable in the
 * same Smarty file. resolve walks the file's config variables through
 * SmartyFile.visitAllConfigVariables and keeps a variable whose name equals the text. multiResolve
 * wraps that single target, caching it in the project's ResolveCache unless the code is
 * incomplete. getVariants walks the same variables to offer their distinct names for completion.
 */
package com.jetbrains.smarty.lang.psi;

import com.intellij.codeInsight.lookup.LookupElementBuilder;
import com.intellij.extapi.psi.ASTWrapperPsiElement;
import com.intellij.lang.ASTNode;
import com.intellij.openapi.util.Ref;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementResolveResult;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiPolyVariantReference;
import com.intellij.psi.PsiReference;
import com.intellij.psi.ResolveResult;
import com.intellij.psi.impl.source.resolve.ResolveCache;
import com.intellij.util.ArrayUtil;
import com.intellij.util.Function;
import com.intellij.util.IncorrectOperationException;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.smarty.SmartyFile;

import java.util.HashSet;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

public class SmartyConfigReference extends ASTWrapperPsiElement implements PsiPolyVariantReference {

  /**
   * Adapts the single resolve() target into zero or one ResolveResult so that ResolveCache can
   * store the outcome for each element.
   */
  private static final ResolveCache.PolyVariantResolver<SmartyConfigReference> MY_RESOLVER = new ResolveCache.PolyVariantResolver<SmartyConfigReference>() {
    @Override
    public ResolveResult[] resolve(SmartyConfigReference expression, boolean incompleteCode) {
      final PsiElement resolve = expression.resolve();
      if (resolve == null) {
        return ResolveResult.EMPTY_ARRAY;
      }
      return new PsiElementResolveResult[]{new PsiElementResolveResult(resolve)};
    }
  };

  public SmartyConfigReference(@NotNull ASTNode node) {
    super(node);
  }

  @NotNull
  @Override
  public ResolveResult[] multiResolve(boolean incompleteCode) {
    // Only complete-code resolution is cached; incomplete-code requests call the resolver directly
    // and recompute every time.
    if (!incompleteCode) {
      return ResolveCache.getInstance(getProject()).resolveWithCaching(this, MY_RESOLVER, true, false);
    }
    else {
      return MY_RESOLVER.resolve(this, incompleteCode);
    }
  }

  @Override
  public PsiElement getElement() {
    return this;
  }

  @Override
  public TextRange getRangeInElement() {
    // The range spans the whole text, so the entire element is the reference, matching
    // getCanonicalText, which also uses the full text.
    return new TextRange(0, getTextLength());
  }

  @Override
  public PsiElement resolve() {
    // A Ref carries the match out of the anonymous callback, which can only capture final locals.
    final Ref<SmartyConfigVariable> ref = new Ref<SmartyConfigVariable>(null);
    final String referenceName = getCanonicalText();
    PsiFile containingFile = getContainingFile();
    // Outside a SmartyFile there are no config variables to search, so nothing resolves.
    if (!(containingFile instanceof SmartyFile)) {
      return null;
    }
    ((SmartyFile)containingFile).visitAllConfigVariables(new Function<SmartyConfigVariable, Boolean>() {
      @Override
      public Boolean fun(SmartyConfigVariable smartyConfigVariable) {
        // Matching is an exact, case-sensitive string comparison of the variable name with this
        // element's text.
        if (smartyConfigVariable.getName().equals(referenceName)) {
          ref.set(smartyConfigVariable);
          return false;
        }
        return true;
      }
    });
    return ref.get();
  }

  @NotNull
  @Override
  public String getCanonicalText() {
    String text = getText();
    return text;
  }

  @Override
  public PsiElement handleElementRename(String newElementName) throws IncorrectOperationException {
    throw new IncorrectOperationException("Not supported yet");
  }

  @Override
  public PsiElement bindToElement(@NotNull PsiElement element) throws IncorrectOperationException {
    throw new IncorrectOperationException("Not supported yet");
  }

  @Override
  public boolean isReferenceTo(PsiElement element) {
    // Compares names only, without resolving, so any SmartyConfigVariable with the same name
    // counts as a target.
    return element instanceof SmartyConfigVariable && getCanonicalText().equals(((SmartyConfigVariable)element).getName());
  }

  @NotNull
  @Override
  public Object[] getVariants() {
    // A set removes duplicate names: two variables named "title" give one completion entry.
    // Entries follow HashSet order, not declaration order.
    final Set<String> result = new HashSet<String>();
    PsiFile containingFile = getContainingFile();
    // Without a SmartyFile, completion offers nothing.
    if (!(containingFile instanceof SmartyFile)) {
      Object[] objects = ArrayUtil.EMPTY_OBJECT_ARRAY;
      return objects;
    }
    ((SmartyFile)containingFile).visitAllConfigVariables(new Function<SmartyConfigVariable, Boolean>() {
      @Override
      public Boolean fun(SmartyConfigVariable smartyConfigVariable) {
        result.add(smartyConfigVariable.getName());
        return true;
      }
    });
    // Each distinct name is turned into a LookupElementBuilder entry for the completion list.
    Object[] objects = ContainerUtil.map2Array(result, Object.class, new Function<String, Object>() {
      @Override
      public Object fun(String s) {
        return LookupElementBuilder.create(s);
      }
    });
    return objects;
  }

  @Override
  public boolean isSoft() {
    return false;
  }

  @Override
  public PsiReference getReference() {
    // The element is its own reference, consistent with getElement returning this.
    return this;
  }

  @Override
  public String toString() {
    // Prints the element type's debug name, e.g. CONFIG_VARIABLE_REFERENCE.
    return getNode().getElementType().toString();
  }
}
