/*
 * Represents a PHP function call in the syntax tree and resolves its name to function
 * declarations. A global lookup takes matches from the project-wide PhpIndex and keeps those in
 * this reference's namespace. A local lookup uses a per-file map from case-insensitive name hash
 * to functions, which is built by walking the file and stored on it. isReferenceTo compares
 * targets against the inherited multiResolve results. Declaration lookup offers the argument list
 * before deferring to the superclass, and renaming grafts in a new name node.
 */
package com.jetbrains.php.lang.psi.elements.impl;

import com.intellij.codeInsight.lookup.LookupElement;
import com.intellij.lang.ASTNode;
import com.intellij.openapi.util.Key;
import com.intellij.openapi.util.UserDataCache;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.PsiFile;
import com.intellij.psi.ResolveResult;
import com.intellij.psi.ResolveState;
import com.intellij.psi.impl.source.resolve.reference.impl.providers.FileBasedUserDataCache;
import com.intellij.psi.scope.PsiScopeProcessor;
import com.intellij.psi.util.CachedValue;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.ArrayUtil;
import com.intellij.util.IncorrectOperationException;
import com.intellij.util.SmartList;
import com.jetbrains.php.PhpIndex;
import com.jetbrains.php.completion.PhpVariantsUtil;
import com.jetbrains.php.lang.psi.PhpPsiElementFactory;
import com.jetbrains.php.lang.psi.elements.ConstantReference;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.FunctionReference;
import com.jetbrains.php.lang.psi.elements.ParameterList;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;
import com.jetbrains.php.lang.psi.elements.PhpUse;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;
import com.jetbrains.php.lang.psi.visitors.PhpRecursiveElementVisitor;

import gnu.trove.THashSet;
import gnu.trove.TIntObjectHashMap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * @see com.jetbrains.php.lang.psi.elements.FunctionReference
 * @see com.jetbrains.php.lang.psi.elements.Function
 */
public class FunctionReferenceImpl extends PhpReferenceImpl implements FunctionReference {
  public FunctionReferenceImpl(ASTNode node) {
    super(node);
  }

  @Override
  public void accept(@NotNull PsiElementVisitor visitor) {
    // PHP-aware visitors get the specific callback, and any other visitor sees a generic element.
    if (visitor instanceof PhpElementVisitor) ((PhpElementVisitor) visitor).visitPhpFunctionCall(this);
    else visitor.visitElement(this);
  }

  public boolean processDeclarations(@NotNull PsiScopeProcessor processor, @NotNull ResolveState state, PsiElement lastParent, @NotNull PsiElement place) {
    ParameterList parameterList = getParameterList();

    // The argument list is processed only when the lookup did not climb up out of it, and a false
    // return from it ends the whole walk.
    if (lastParent != parameterList) {
      if (parameterList != null) {
        if (!parameterList.processDeclarations(processor, state, null, place)) return false;
      }
    }

    return super.processDeclarations(processor, state, lastParent, place);
  }

  @Nullable
  public ParameterList getParameterList() {
    // Gives the first ParameterList child, or null if the call has none.
    return (ParameterList) PsiTreeUtil.getChildOfType(this, ParameterList.class);
  }

  @NotNull
  public Collection<? extends PhpNamedElement> resolveGlobal(boolean interfaceContext) {
    // A set is used so the result holds no duplicate declarations.
    Set<PhpNamedElement> result = new THashSet<PhpNamedElement>();
    PhpIndex phpIndex = PhpIndex.getInstance(getProject());
    Collection<Function> functions = phpIndex.getFunctionsByName(this.getName());
    // Functions from the index share the name but may live in any namespace, so only those in this
    // reference's namespace are kept.
    Collection<PhpNamedElement> targetScopeFunctions = PhpIndex.filterNamedByNamespace(functions, this.getNamespaceName());
    result.addAll(targetScopeFunctions);
    return result;
  }

  @NotNull
  public String getSignature() {
    // A call to foo gives the signature "#Ffoo".
    return "#F" + this.getName();
  }

  /**
   * Key under which the computed function map is stored on each file.
   */
  private static final Key<CachedValue<TIntObjectHashMap<List<Function>>>> MY_CACHED_FILE_FUNCTIONS = Key.create("Php.File.Functions");
  /**
   * The map is produced by doCompute on first use for a file and then reused through the key from
   * getKey.
   */
  private static final UserDataCache<CachedValue<TIntObjectHashMap<List<Function>>>, PsiFile,
      Object> ourCachedFileFunctionsCache = new FileBasedUserDataCache<TIntObjectHashMap<List<Function>>>() {
    @Override
    protected TIntObjectHashMap<List<Function>> doCompute(PsiFile file) {
      final TIntObjectHashMap<List<Function>> result = new TIntObjectHashMap<List<Function>>();
      file.accept(new PhpRecursiveElementVisitor() {
        @Override
        public void visitPhpFunction(Function function) {
          // Functions without a name are left out of the map.
          final String name = function.getName();
          if (name != null) {
            // Keys ignore case, so "Foo" and "foo" land in the same bucket; distinct names may
            // also share a hash, which is why each bucket is a list.
            final int key = StringUtil.stringHashCodeInsensitive(name);
            List<Function> functions = result.get(key);
            if (functions == null) {
              // The bucket list is created the first time its key is seen, and later functions
              // with the same key are appended to it.
              result.put(key, functions = new SmartList<Function>());
            }
            functions.add(function);
          }
        }
      });
      return result;
    }

    protected Key<CachedValue<TIntObjectHashMap<List<Function>>>> getKey() {
      return MY_CACHED_FILE_FUNCTIONS;
    }
  };

  @NotNull
  public Set<? extends PhpNamedElement> resolveLocal() {
    final String name = getName();
    // A call with no name cannot match anything.
    if (name == null) return Collections.emptySet();

    CachedValue<TIntObjectHashMap<List<Function>>> cache = ourCachedFileFunctionsCache.get(MY_CACHED_FILE_FUNCTIONS, getContainingFile(), this);
    final TIntObjectHashMap<List<Function>> functionsMap = cache.getValue();
    // Uses the same case-insensitive hash as the map builder, so a call to "FOO" finds the bucket
    // holding "foo".
    final List<Function> functions = functionsMap.get(StringUtil.stringHashCodeInsensitive(name));
    // A missing bucket means the file declares no function with this name.
    if (functions == null) return Collections.emptySet();
    final Set<PhpNamedElement> results = new THashSet<PhpNamedElement>(functions.size());
    for (Function f : functions) {
      // The name check removes bucket entries that only share the hash, keeping true
      // case-insensitive matches.
      if (name.equalsIgnoreCase(f.getName())) results.add(f);
    }
    return results;
  }

  public PsiElement handleElementRename(String newElementName) throws IncorrectOperationException {
    final ASTNode nameNode = getNameNode();
    // The tree is changed only when the name actually differs. The factory builds a constant
    // reference from newElementName, and its name node replaces the old one so the arguments stay
    // untouched.
    if (nameNode != null && !getName().equals(newElementName)) {
      ConstantReference constantReference = PhpPsiElementFactory.createConstantReference(getProject(), newElementName);
      nameNode.getTreeParent().replaceChild(nameNode, constantReference.getNameNode());
    }
    return this;
  }

  public PsiElement bindToElement(@NotNull PsiElement psiElement) throws IncorrectOperationException {
    throw new IncorrectOperationException("Method bindToElement is not yet implemented in " + getClass().getName());
  }

  public boolean isReferenceTo(PsiElement psiElement) {
    // Only functions and use statements can be targets. Each valid resolve result is compared by
    // identity.
    if (psiElement instanceof Function || psiElement instanceof PhpUse) {
      for (ResolveResult result : multiResolve(false)) {
        if (result.isValidResult() && result.getElement() == psiElement) {
          return true;
        }
      }
    }

    return false;
  }

  @NotNull
  public Object[] getVariants() {
    // Completion offers every function under every name in the index, turned into lookup items.
    final List<Function> variants = new ArrayList<Function>();
    final PhpIndex phpIndex = PhpIndex.getInstance(getProject());
    for(String functionName : phpIndex.getAllFunctionNames(null)) {
      variants.addAll(phpIndex.getFunctionsByName(functionName));
    }
    final List<LookupElement> lookupItems = PhpVariantsUtil.getLookupItems(variants, null);
    return ArrayUtil.toObjectArray(lookupItems);
  }
}
