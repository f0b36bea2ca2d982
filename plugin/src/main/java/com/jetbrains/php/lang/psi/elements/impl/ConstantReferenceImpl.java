/*
 * Models a reference to a PHP constant by name and resolves it in two stages. resolveLocal
 * searches the containing file's top-level definitions under the reference's namespace-qualified
 * name, keeping constants and, only for unqualified references outside use-skipping contexts, use
 * statements. resolveGlobal builds on that result: a matched use statement redirects the lookup to
 * its target's name and namespace, and the project index is consulted only when no local constant
 * was found. getType gives the null, true and false literals fixed types and delegates every other
 * constant to the superclass.
 */
package com.jetbrains.php.lang.psi.elements.impl;

import com.intellij.lang.ASTNode;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.util.containers.MultiMap;
import com.jetbrains.php.PhpIndex;
import com.jetbrains.php.codeInsight.typeInference.PhpTypeInferenceUtil;
import com.jetbrains.php.completion.PhpCompletionUtil;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.psi.PhpFile;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.Constant;
import com.jetbrains.php.lang.psi.elements.ConstantReference;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;
import com.jetbrains.php.lang.psi.elements.PhpReference;
import com.jetbrains.php.lang.psi.elements.PhpUse;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;
import com.jetbrains.php.lang.psi.resolve.types.PhpTypeSignatureKey;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import gnu.trove.THashSet;

import java.util.Collection;
import java.util.Collections;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ConstantReferenceImpl extends PhpReferenceImpl implements ConstantReference {
  public ConstantReferenceImpl(ASTNode node) {
    super(node);
  }

  @Override
  public void accept(@NotNull PsiElementVisitor visitor) {
    if (visitor == null) {
      throw new IllegalArgumentException(String.format("Argument for @NotNull parameter '%s' of %s.%s must not be null", "visitor", "com/jetbrains/php/lang/psi/elements/impl/ConstantReferenceImpl", "accept"));
    }
    // Non-PHP visitors go straight to visitElement, unlike ConstantImpl, which defers to its
    // superclass.
    if (visitor instanceof PhpElementVisitor) {
      ((PhpElementVisitor) visitor).visitPhpConstantReference(this);
    } else {
      visitor.visitElement(this);
    }
  }

  @Override
  @NotNull
  public Collection<? extends PhpNamedElement> resolveGlobal(boolean incompleteCode) {
    // The lookup starts from the reference's own name and namespace, which a local use statement
    // may replace below.
    final Collection<? extends PhpNamedElement> phpNamedElements = resolveLocal();
    String globalName = getName();
    String globalNamespace = getNamespaceName();

    final Set<PhpNamedElement> result = new THashSet<PhpNamedElement>();

    for (PhpNamedElement e : phpNamedElements) {
      // A use statement redirects the index lookup to its target; with several uses, the last one
      // iterated over wins, since the set's order is unspecified.
      if (e instanceof PhpUse) {
        final PhpReference targetReference = ((PhpUse) e).getTargetReference();
        if (targetReference != null) {
          globalName = targetReference.getName();
          globalNamespace = targetReference.getNamespaceName();
        }
      } else if (e instanceof Constant) {
        result.add(e);
      }
    }

    // The index is searched only when the file yielded no constant, matching by name first and
    // then filtering by namespace; the flag passed is true when the reference carries no namespace
    // qualifier.
    if (result.size() == 0) {
      final PhpIndex phpIndex = PhpIndex.getInstance(getProject());
      final Collection<Constant> phpConstants = phpIndex.getConstantsByName(globalName);

      final Collection<Constant> filterByNamespace = phpIndex.filterByNamespace(phpConstants, globalNamespace,
              getImmediateNamespaceName().isEmpty());

      result.addAll(filterByNamespace);
    }

    if (result == null) {
      throw new IllegalStateException(String.format("@NotNull method %s.%s must not return null", "com/jetbrains/php/lang/psi/elements/impl/ConstantReferenceImpl", "resolveGlobal"));
    }
    return result;

  }

  @Override
  @NotNull
  public String getSignature() {
    // The type signature is keyed by the bare name only, without the namespace.
    final String result = PhpTypeSignatureKey.CONSTANT.sign(getName());
    if (result == null) {
      throw new IllegalStateException(String.format("@NotNull method %s.%s must not return null", "com/jetbrains/php/lang/psi/elements/impl/ConstantReferenceImpl", "getSignature"));
    }
    return result;
  }

  @Override
  @NotNull
  public Collection<? extends PhpNamedElement> resolveLocal() {
    final Collection<? extends PhpNamedElement> result = resolveLocal(this);
    if (result == null) {
      throw new IllegalStateException(String.format("@NotNull method %s.%s must not return null", "com/jetbrains/php/lang/psi/elements/impl/ConstantReferenceImpl", "resolveLocal"));
    }
    return result;
  }

  @Override
  @NotNull
  public PhpType resolveLocalType() {
    final PhpType localType = PhpTypeInferenceUtil.getLocalType(this);
    if (localType == null) {
      throw new IllegalStateException(String.format("@NotNull method %s.%s must not return null", "com/jetbrains/php/lang/psi/elements/impl/ConstantReferenceImpl", "resolveLocalType"));
    }
    return localType;
  }

  @NotNull
  private static Collection<? extends PhpNamedElement> resolveLocal(ConstantReferenceImpl constRef) {
    // An empty or null name resolves to nothing rather than querying the file's definitions.
    final String name = constRef.getName();
    if (StringUtil.isEmpty(name)) {
      Set emptySet = Collections.emptySet();
      if (emptySet == null) {
        throw new IllegalStateException(String.format("@NotNull method %s.%s must not return null", "com/jetbrains/php/lang/psi/elements/impl/ConstantReferenceImpl", "resolveLocal"));
      }
      return emptySet;
    }

    Set<PhpNamedElement> result = new THashSet<PhpNamedElement>();
    String immediateNS = constRef.getImmediateNamespaceName();
    // Uses are skipped for a fully qualified reference such as \FOO, whose immediate namespace
    // starts with a backslash, and for a reference inside a use statement that is not within a
    // class.
    boolean skipUses =
            immediateNS.length() > 0 && immediateNS.charAt(0) == '\\' ||
                    PhpPsiUtil.getParentByCondition(constRef, false, PhpUse.INSTANCEOF) != null &&
                    PhpPsiUtil.getParentByCondition(constRef, true, PhpClass.INSTANCEOF) == null;

    PhpFile file = (PhpFile) constRef.getContainingFile();
    MultiMap<String,PhpNamedElement> defs = file.getTopLevelDefs();

    // The definitions map is keyed by the namespace name concatenated with the bare name, so only
    // an exact qualified match is found.
    String fqn = constRef.getNamespaceName() + name;
    Collection<PhpNamedElement> elements = defs.get(fqn);

    for (PhpNamedElement element : elements) {
      // Constants are always kept; use statements are kept only when uses are not skipped and the
      // reference has no namespace qualifier at all.
      if (element instanceof Constant || (element instanceof PhpUse && !skipUses && immediateNS.isEmpty())) {
        result.add(element);
      }
    }

    if (result == null) {
      throw new IllegalStateException(String.format("@NotNull method %s.%s must not return null", "com/jetbrains/php/lang/psi/elements/impl/ConstantReferenceImpl", "resolveLocal"));
    }
    return result;
  }

  @NotNull
  public Object[] getVariants() {
    // The reference itself offers no completion variants and returns the shared empty array.
    Object[] result = PhpCompletionUtil.EMPTY_ARRAY;
    if (result == null) {
      throw new IllegalStateException(String.format("@NotNull method %s.%s must not return null", "com/jetbrains/php/lang/psi/elements/impl/ConstantReferenceImpl", "getVariants"));
    }
    return result;
  }

  @Override
  public boolean isReferenceTo(PsiElement psiElement) {
    // Only constants or use statements can match, and only when resolve() returns that exact
    // element.
    return (psiElement instanceof Constant || psiElement instanceof PhpUse) && psiElement == resolve();
  }

  @Override
  @Nullable
  public ASTNode getNameNode() {
    return getNode().findChildByType(PhpTokenTypes.IDENTIFIER);
  }

  @Override
  @NotNull
  public PhpType getType() {
    // null gets the NULL type and true or false get BOOLEAN; any other constant takes the type
    // computed by the superclass.
    if (PhpLangUtil.isNull(this)) {
      PhpType result = PhpType.NULL;
      if (result == null) {
        throw new IllegalStateException(String.format("@NotNull method %s.%s must not return null", "com/jetbrains/php/lang/psi/elements/impl/ConstantReferenceImpl", "getType"));
      }
      return result;
    } else if(PhpLangUtil.isTrue(this) || PhpLangUtil.isFalse(this)) {
        PhpType result  = PhpType.BOOLEAN;
        if (result == null) {
          throw new IllegalStateException(String.format("@NotNull method %s.%s must not return null", "com/jetbrains/php/lang/psi/elements/impl/ConstantReferenceImpl", "getType"));
        }
        return result;
    } else {
      PhpType result = super.getType();
      if (result == null) {
        throw new IllegalStateException(String.format("@NotNull method %s.%s must not return null", "com/jetbrains/php/lang/psi/elements/impl/ConstantReferenceImpl", "getType"));
      }
      return result;
    }
  }
}
