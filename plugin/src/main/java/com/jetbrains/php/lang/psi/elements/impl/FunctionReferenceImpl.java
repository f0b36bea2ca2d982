/*
 * PSI node for a PHP function call that resolves its callee in two stages. resolveLocal looks only
 * at the containing file's top-level definitions: functions, function use imports, or the __invoke
 * methods of classes for a call on a variable. resolveGlobal starts from those results, follows
 * use aliases, and turns to the project-wide PhpIndex when no local function matched. getSignature
 * encodes the lookup as a type signature string, and getFQN prefers a single local target over the
 * textual name. The static helpers split call targets into recursive and non-recursive ones for
 * type inference.
 */
package com.jetbrains.php.lang.psi.elements.impl;

import com.intellij.lang.ASTNode;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.PsiFile;
import com.intellij.psi.ResolveResult;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.containers.MultiMap;
import com.jetbrains.php.PhpIndex;
import com.jetbrains.php.codeInsight.PhpCodeInsightUtil;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.parser.PhpElementTypes;
import com.jetbrains.php.lang.psi.PhpFile;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.AssignmentExpression;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.FunctionReference;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.Parameter;
import com.jetbrains.php.lang.psi.elements.ParameterList;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.elements.PhpReference;
import com.jetbrains.php.lang.psi.elements.PhpUse;
import com.jetbrains.php.lang.psi.elements.Statement;
import com.jetbrains.php.lang.psi.elements.Variable;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;
import com.jetbrains.php.lang.psi.resolve.types.PhpTypeSignatureKey;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import gnu.trove.THashSet;

import java.util.Collection;
import java.util.Collections;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class FunctionReferenceImpl extends PhpReferenceImpl implements FunctionReference {
  public FunctionReferenceImpl(ASTNode node) {
    super(node);
  }

  public void accept(@NotNull PsiElementVisitor visitor) {
    if (visitor instanceof PhpElementVisitor) {
      ((PhpElementVisitor)visitor).visitPhpFunctionCall(this);
    } else {
      visitor.visitElement(this);
    }
  }

  @Nullable
  public ParameterList getParameterList() {
    return PsiTreeUtil.getChildOfType(this, ParameterList.class);
  }

  @NotNull public PsiElement[] getParameters() {
    ParameterList parameterList = getParameterList();
    // A call with no argument list child yields an empty array, not null.
    final PsiElement[] parameters = parameterList != null ? parameterList.getParameters() : PsiElement.EMPTY_ARRAY;

    return parameters;
  }

  @NotNull
  public Collection<? extends PhpNamedElement> resolveGlobal(boolean smart) {
    // Local targets seed the lookup. A PhpUse that has a target swaps in the imported name and
    // namespace, so with several imports the last one wins; local functions are kept directly.
    Collection<? extends PhpNamedElement> multiResolve = resolveLocal();

    String name = getName();
    String namespaceName = getNamespaceName();

    Set<PhpNamedElement> result = new THashSet<PhpNamedElement>();
    for (PhpNamedElement obj : multiResolve) {
      if (obj instanceof PhpUse) {
        PhpReference target = ((PhpUse)obj).getTargetReference();
        if (target != null) {
          name = target.getName();
          namespaceName = target.getNamespaceName();
        }
      }
      else  if (obj instanceof Function) {
        result.add((Function) obj);
      }
    }

    // The index is consulted only when no local function was found, so a definition in this file
    // shadows project-wide ones.
    if (result.size() == 0) {
      // An empty or null name means the callee is an expression such as $f() rather than an
      // identifier.
      if (!StringUtil.isNotEmpty(name)) {
        // a call on a variable resolves to __invoke of the variable's classes
        PhpPsiElement first = getFirstPsiChild();

        if (first instanceof Variable) {
          PhpIndex phpIndex = PhpIndex.getInstance(getProject());
          PhpType type = ((Variable)first).getType();

          // Each type of the variable, made location-aware, is looked up as a class FQN; one FQN
          // may match several indexed classes.
          for (String typeString : type.globalLocationAware(first).getTypes()) {
            for (PhpClass phpClass : phpIndex.getAnyByFQN(typeString)) {
              Method magicInvoke = phpClass.findMethodByName("__invoke");
              if (magicInvoke != null) {
                PhpClass aClass = magicInvoke.getContainingClass();
                // An __invoke whose containing class PhpLangUtil.isObject reports is not counted
                // as a target.
                if (aClass != null && !PhpLangUtil.isObject(aClass)) {
                  result.add(magicInvoke);
                }
              }
            }
          }
        }
      } else {
        PhpIndex phpIndex = PhpIndex.getInstance(getProject());
        Collection<Function> allByName = phpIndex.getFunctionsByName(name);

        // The last flag passes whether the call was written without any namespace qualifier.
        Collection<Function> filtered =
          phpIndex.filterByNamespace(allByName, namespaceName, getImmediateNamespaceName().isEmpty());
        result.addAll(filtered);
      }
    }

    return result;
  }

  @NotNull
  public String getSignature() {
    String fqn = getName();

    if (StringUtil.isNotEmpty(fqn)) {
      // Example: an unqualified foo() inside namespace \A has an empty immediate namespace and a
      // namespace other than "\", so the signature of \foo is appended after '|'.
      String signature = PhpTypeSignatureKey.FUNCTION.sign(getFQN());

      // an unqualified call may also fall back to the global function
      if (getImmediateNamespaceName().isEmpty() && !"\\".equals(getNamespaceName())) {
        signature += '|' + PhpTypeSignatureKey.FUNCTION.sign('\\' + fqn);
      }

      return signature;
    }
    else {
      // A nameless call on a variable becomes one __invoke method signature per type, joined by
      // '|'.
      PhpPsiElement first = getFirstPsiChild();

      if (first instanceof Variable) {
        StringBuilder result = new StringBuilder();
        PhpType type = ((Variable)first).getType();

        for (String typeString : type.getTypes()) {
          // Types that PhpType.isNotExtendablePrimitiveType reports are skipped, since they cannot
          // carry an __invoke method.
          if (!PhpType.isNotExtendablePrimitiveType(typeString)) {
            if (result.length() > 0) {
              result.append("|");
            }
            // signIfUnsigned keeps an already signed type as it is, so the class part is signed
            // exactly once before ".__invoke".
            result.append(PhpTypeSignatureKey.METHOD.sign(PhpTypeSignatureKey.CLASS.signIfUnsigned(typeString) + "." + "__invoke"));
          }
        }

        return result.toString();
      }
    }

    // A callee that is neither a name nor a variable yields an empty signature.
    return "";
  }

  @NotNull
  @Override
  public PhpType resolveLocalType() {
    return PhpCodeInsightUtil.getLocalType(this);
  }

  /**
   * The targets that do not hold the reference itself, i.e. that the reference does not call from inside their own body.
   */
  public static @NotNull Collection<PhpNamedElement> getNonRecursiveTargets(@NotNull PsiElement reference,
                                                                             @NotNull Collection<? extends PhpNamedElement> targets) {
    Collection<PhpNamedElement> result = new java.util.ArrayList<>();
    for (PhpNamedElement target : targets) {
      // The ancestor test is strict, so only calls inside a target's body count as recursive, not
      // the target element itself.
      if (!PsiTreeUtil.isAncestor(target, reference, true)) result.add(target);
    }
    return result;
  }

  /**
   * The type of the targets the reference calls from inside their own body: only their declared and doc types,
   * since inferring from the body would come back to the call.
   */
  public static @NotNull PhpType getTypeFromRecursiveTargets(@NotNull Collection<? extends PhpNamedElement> targets,
                                                             @NotNull Collection<PhpNamedElement> nonRecursiveTargets) {
    PhpType type = new PhpType();
    for (PhpNamedElement target : targets) {
      // Membership uses contains, so nonRecursiveTargets should come from getNonRecursiveTargets
      // over the same targets.
      if (nonRecursiveTargets.contains(target)) continue;
      type.add(target.getDocType());
      if (target instanceof Function function) {
        type.add(function.getDeclaredType());
      }
    }
    return type;
  }

  /**
   * Adds to {@code result} the closures assigned to {@code variable} in this file.
   */
  public static void addAssignedClosures(@NotNull Variable variable, @NotNull Set<PhpNamedElement> result) {
    Variable container = variable;
    // Each declaration found for the variable is later walked up to its enclosing assignment.
    Collection<? extends PhpNamedElement> elements = VariableImpl.collectDeclarationsWithExternalRef(container, false);
    for (PhpNamedElement element : elements) {
      // A parameter has no assignment in this file from which to read a closure.
      if (element instanceof Parameter) {
        continue;
      }
      // The upward search stops at the enclosing statement, so a declaration that is not inside an
      // assignment yields null.
      AssignmentExpression assignmentExpression = (AssignmentExpression) PhpPsiUtil.getParentByCondition(element, true, AssignmentExpression.INSTANCEOF, Statement.INSTANCEOF);
      if (assignmentExpression != null) {
        PhpPsiElement psiElement = assignmentExpression.getValue();

        if (PhpPsiUtil.isOfType(psiElement, PhpElementTypes.CLOSURE)) {
          // The closure's first PHP child is the named function element that gets added.
          result.add((PhpNamedElement) psiElement.getFirstPsiChild());
        }
      }
    }
  }

  @NotNull
  public Collection<? extends PhpNamedElement> resolveLocal() {
    Set<PhpNamedElement> result = ContainerUtil.newTroveSet();
    String name = getName();

    if (StringUtil.isEmpty(name)) {
      PhpPsiElement container = this.getFirstPsiChild();
      if (container instanceof Variable) {
        addAssignedClosures((Variable)container, result);
        PsiFile file = this.getContainingFile();
        if (file instanceof PhpFile) {
          MultiMap<String, PhpNamedElement> topLevelDefs = ((PhpFile)file).getTopLevelDefs();
          // Only the variable's local type is used, and each type FQN is looked up among this
          // file's top-level definitions; findOwnMethodByName ignores inherited __invoke methods.
          for (String phpTypeFQN : ((Variable) container).resolveLocalType().getTypes()) {
            for (PhpNamedElement fqnObject : topLevelDefs.get(phpTypeFQN)) {
              if (fqnObject instanceof PhpClass) {
                Method function = ((PhpClass) fqnObject).findOwnMethodByName("__invoke");
                if (function != null) {
                  result.add(function);
                }
              }
            }
          }
          // Returns before the name-based branch. A non-PHP file or a callee that is not a
          // variable falls through to an immutable empty set.
          return result;
        }
      }
      return Collections.emptySet();
    } else {
      String ns = getImmediateNamespaceName();
      // A leading backslash marks a fully qualified call; a call inside a use statement that is
      // outside any class is treated the same way.
      boolean inUse = ns.length() > 0 && ns.charAt(0) == '\\';
      inUse =
              inUse || PhpPsiUtil.getParentByCondition(this, false, PhpUse.INSTANCEOF) != null &&
              PhpPsiUtil.getParentByCondition(this, true, PhpClass.INSTANCEOF) == null;
      PsiFile file = this.getContainingFile();
      if (file instanceof PhpFile) {
        MultiMap<String, PhpNamedElement> topLevelDefs = ((PhpFile)file).getTopLevelDefs();

        String fqn = getNamespaceName() + name;
        Collection<PhpNamedElement> els = topLevelDefs.get(fqn);
        // Example: bar() in namespace \A looks up \A\bar first, and only when this file defines
        // none, \bar.
        if (ns.isEmpty() && els.isEmpty()) {
          els = topLevelDefs.get("\\" + name);
        }
        for (PhpNamedElement el : els) {
          // && binds tighter than ||, so a Function always qualifies. A function use import counts
          // only for an unqualified call that is not in use context.
          if (el instanceof Function || el instanceof PhpUse && !inUse && PhpUseImpl.isOfFunction((PhpUse) el) && ns.isEmpty()) {
            result.add(el);
          }
        }
      }
    }

    return result;
  }

  public boolean isReferenceTo(PsiElement elem) {
    // For a Function, the FQNs are compared first, which avoids resolving; otherwise the element
    // must appear as a valid result of multiResolve.
    if (elem instanceof Function || elem instanceof PhpUse) {
      if (elem instanceof Function) {
        if (PhpLangUtil.equalsFunctionNames(getFQN(), ((Function)elem).getFQN())) {
          return true;
        }
      }

      for (ResolveResult result : multiResolve(false)) {
        if (result.isValidResult() && result.getElement() == elem) {
          return true;
        }
      }
    }
    return false;
  }

  @Nullable
  @Override
  public String getFQN() {
    Collection<? extends PhpNamedElement> elements = resolveLocal();

    // Exactly one local target supplies the FQN, while zero or several fall back to the
    // superclass. resolveLocal runs on every call, including those made through getSignature.
    return elements.size() == 1 ? ContainerUtil.getFirstItem(elements).getFQN() : super.getFQN();
  }
}
