/*
 * Represents a PHP function call and resolves it to function declarations. Resolution first looks
 * for a top-level function in the containing file whose key is the namespace plus the name. The
 * project index is searched by name, with a namespace filter, only when that finds nothing.
 * Renaming swaps the name token, completion offers every indexed function, and declaration
 * processing passes through the call's argument list.
 */
package com.jetbrains.php.lang.psi.elements.impl;

import com.intellij.codeInsight.lookup.LookupElement;
import com.intellij.lang.ASTNode;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.PsiFile;
import com.intellij.psi.ResolveResult;
import com.intellij.psi.ResolveState;
import com.intellij.psi.scope.PsiScopeProcessor;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.ArrayUtil;
import com.intellij.util.IncorrectOperationException;
import com.jetbrains.php.PhpIndex;
import com.jetbrains.php.codeInsight.typeInference.PhpTypeInferenceUtil;
import com.jetbrains.php.completion.PhpVariantsUtil;
import com.jetbrains.php.lang.psi.PhpFile;
import com.jetbrains.php.lang.psi.PhpPsiElementFactory;
import com.jetbrains.php.lang.psi.elements.ConstantReference;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.FunctionReference;
import com.jetbrains.php.lang.psi.elements.ParameterList;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;
import com.jetbrains.php.lang.psi.elements.PhpUse;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;
import com.jetbrains.php.lang.psi.resolve.types.PhpTypeSignatureKey;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import gnu.trove.THashSet;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class FunctionReferenceImpl extends PhpReferenceImpl implements FunctionReference {
  public FunctionReferenceImpl(ASTNode node) {
    super(node);
  }

  @Override
  public void accept(@NotNull PsiElementVisitor visitor) {
    if (visitor instanceof PhpElementVisitor) {
      ((PhpElementVisitor)visitor).visitPhpFunctionCall(this);
    }
    else {
      visitor.visitElement(this);
    }
  }

  @Override
  public boolean processDeclarations(@NotNull PsiScopeProcessor processor, @NotNull ResolveState state, PsiElement lastParent,
                                     @NotNull PsiElement source) {
    final ParameterList parameterList = getParameterList();
    // The argument list is searched unless the lookup came up from inside it, which avoids walking
    // it twice; a false result stops the search immediately.
    if (lastParent != parameterList && parameterList != null) {
      if (!parameterList.processDeclarations(processor, state, null, source)) {
        return false;
      }
    }
    return super.processDeclarations(processor, state, lastParent, source);
  }

  @Nullable
  public ParameterList getParameterList() {
    return PsiTreeUtil.getChildOfType(this, ParameterList.class);
  }

  @NotNull
  public PsiElement[] getParameters() {
    // A call with no argument list yields an empty array rather than null.
    PsiElement[] elements = getParameterList() != null ? getParameterList().getParameters():PsiElement.EMPTY_ARRAY;
    return elements;
  }

  @Override
  @NotNull
  public Collection<? extends PhpNamedElement> resolveGlobal(boolean incompleteCode) {
    Collection<? extends PhpNamedElement> locals = resolveLocal();
    // Any same-file match wins outright, and the project index is never consulted in that case.
    if (locals.size() > 0) return locals;

    PhpIndex phpIndex = PhpIndex.getInstance(getProject());
    Collection<Function> functions = phpIndex.getFunctionsByName(getName());
    String namespaceName = getNamespaceName();
    // The final flag is true when getImmediateNamespaceName is empty; the filtered list is copied
    // into a set so duplicate declarations appear once.
    Collection<PhpNamedElement> filtered = phpIndex.filterNamedByNamespace(functions, namespaceName, getImmediateNamespaceName()
      .isEmpty());
    Set<PhpNamedElement> result = new THashSet<PhpNamedElement>(filtered.size());
    result.addAll(filtered);
    return result;
  }

  @NotNull
  public String getSignature() {
    // The signature is built from the bare name only, so calls with the same name share it
    // regardless of namespace.
    return PhpTypeSignatureKey.FUNCTION.sign(getName());
  }

  @Override
  @NotNull
  public Collection<? extends PhpNamedElement> resolveLocal() {
    return resolveLocal(this);
  }

  @NotNull
  public PhpType resolveLocalType() {
    return PhpTypeInferenceUtil.getLocalType(this);
  }

  @NotNull
  private static Set<? extends PhpNamedElement> resolveLocal(@NotNull FunctionReference reference) {
    String name = reference.getName();
    // An empty or null name resolves to nothing.
    if (StringUtil.isEmpty(name)) {
      return Collections.emptySet();
    }
    else {
      Set<PhpNamedElement> result = new THashSet<PhpNamedElement>();
      PsiFile file = reference.getContainingFile();
      // Top-level definitions are keyed by namespace name plus name; only a Function entry is
      // accepted, so a non-function definition under the same key is ignored and the set holds at
      // most one element.
      Map<String, PhpNamedElement> map = ((PhpFile)file).getTopLevelDefs();
      String fqn = reference.getNamespaceName() + reference.getName();

      final PhpNamedElement topLevelDef = map.get(fqn);
      if (topLevelDef instanceof Function) {
        result.add(topLevelDef);
      }
      return result;
    }
  }

  public PsiElement handleElementRename(String newElementName) throws IncorrectOperationException {
    final ASTNode nameNode = getNameNode();
    // Like FunctionImpl.setName, the new token comes from a parsed constant reference and nothing
    // happens when the name is unchanged.
    if (nameNode != null && !getName().equals(newElementName)) {
      final ConstantReference constantReference = PhpPsiElementFactory.createConstantReference(getProject(), newElementName);
      nameNode.getTreeParent().replaceChild(nameNode, constantReference.getNameNode());
    }
    return this;
  }

  public PsiElement bindToElement(@NotNull PsiElement element) throws IncorrectOperationException {
    throw new IncorrectOperationException("Method bindToElement is not yet implemented in " + getClass().getName());
  }

  public boolean isReferenceTo(PsiElement element) {
    // Only functions and use declarations can be targets; every resolve candidate is checked, and
    // a match needs both a valid result and the identical element.
    if (element instanceof Function || element instanceof PhpUse) {
      final ResolveResult[] resolveResults = multiResolve(false);
      for (ResolveResult result : resolveResults) {
        if (result.isValidResult() && result.getElement() == element) {
          return true;
        }
      }
    }
    return false;
  }

  @NotNull
  public Object[] getVariants() {
    final List<Function> variants = new ArrayList<Function>();
    final PhpIndex phpIndex = PhpIndex.getInstance(getProject());
    // Passing null requests all function names; every declaration for each name is collected, so
    // same-named functions from different namespaces each become a lookup item.
    for (String functionName : phpIndex.getAllFunctionNames(null)) {
      variants.addAll(phpIndex.getFunctionsByName(functionName));
    }
    final List<LookupElement> lookupItems = PhpVariantsUtil.getLookupItems(variants, null);
    final Object[] os = ArrayUtil.toObjectArray(lookupItems);
    return os;
  }
}
