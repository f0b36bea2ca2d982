/*
 * Resolves, signs and completes PHP member accesses such as "$a->b", "A::b" and "parent::b", where
 * the first PSI child is the qualifier expression. Each path gets class FQNs from the qualifier's
 * type and turns them into classes, traits or interfaces, through a walk over the current file for
 * local resolution or through the project-wide PhpIndex otherwise. It then hands each class to the
 * subclass's resolveMember or collects its methods and fields as lookup items. When the index
 * route finds nothing, ResolveExtended supplies extra members.
 */
package com.jetbrains.php.lang.psi.elements.impl;

import com.intellij.codeInsight.lookup.LookupElement;
import com.intellij.lang.ASTNode;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.ResolveResult;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.ArrayUtil;
import com.intellij.util.IncorrectOperationException;
import com.jetbrains.php.PhpIndex;
import com.jetbrains.php.completion.PhpVariantsUtil;
import com.jetbrains.php.completion.UsageContext;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.psi.elements.ClassReference;
import com.jetbrains.php.lang.psi.elements.FieldReference;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.MemberReference;
import com.jetbrains.php.lang.psi.elements.MethodReference;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpClassMember;
import com.jetbrains.php.lang.psi.elements.PhpExpression;
import com.jetbrains.php.lang.psi.elements.PhpModifier;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.elements.PhpReference;
import com.jetbrains.php.lang.psi.elements.PhpTypedElement;
import com.jetbrains.php.lang.psi.elements.Variable;
import com.jetbrains.php.lang.psi.resolve.PhpResolveResult;
import com.jetbrains.php.lang.psi.resolve.ResolveExtended;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;
import com.jetbrains.php.lang.psi.visitors.PhpRecursiveElementVisitor;

import gnu.trove.THashSet;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class MemberReferenceImpl extends PhpReferenceImpl implements MemberReference {

  public MemberReferenceImpl(final ASTNode node) {
    super(node);
  }

  @Nullable
  public PhpExpression getClassReference() {
    // The qualifier is the first PSI child; anything that is not a PhpExpression counts as having
    // no qualifier.
    PhpPsiElement reference = getFirstPsiChild();
    if (reference instanceof PhpExpression) {
      return (PhpExpression)reference;
    }
    return null;
  }

  /**
   * The PARENT test runs before the "::" test because "parent::x" also has a scope-resolution
   * token after its qualifier: "parent::x" gives PARENT, "Foo::x" gives STATIC, and "$o->x" or an
   * unqualified member gives DYNAMIC.
   */
  @NotNull
  public PhpModifier.State getReferenceType() {
    PhpExpression ref = getClassReference();

    if (ref instanceof ClassReference || ref != null) {
      // A variable is excluded so that a variable whose name is "parent" is not taken for the
      // parent keyword.
      if (!(ref instanceof Variable) && "parent".equals(ref.getName())) { // parent::member
        return PhpModifier.State.PARENT;
      }

      // The result is decided by the token right after the qualifier, not by the qualifier's kind.
      if (ref.getNextSibling().getNode().getElementType() == PhpTokenTypes.SCOPE_RESOLUTION) {
        return PhpModifier.State.STATIC;
      }
    }
    return PhpModifier.State.DYNAMIC;
  }

  /**
   * Resolution confined to the containing file: each element the qualifier resolves to locally
   * supplies a type, and every class in the file whose FQN is in that type passes to resolveMember
   * with local set to true.
   */
  @NotNull
  public Set<? extends PhpNamedElement> resolveLocal() {
    final Set<PhpNamedElement> result = new THashSet<PhpNamedElement>();
    final PhpExpression classReference = getClassReference();

    if (classReference instanceof PhpReference) {
      Set<? extends PhpNamedElement> phpNamedElements = ((PhpReference)classReference).resolveLocal();

      for (PhpNamedElement element : phpNamedElements) {
        final PhpType type = element.getType();

        // The whole file is walked again for every resolved qualifier element, and duplicates are
        // absorbed by the set.
        getContainingFile().accept(new PhpRecursiveElementVisitor() {
          // Leaving this empty stops the visitor from descending into function bodies, so classes
          // declared there are never matched.
          @Override
          public void visitPhpFunction(Function function) {
            // members of classes declared inside functions are not collected
          }

          @Override
          public void visitPhpClass(PhpClass phpClass) {
            final Collection<String> types = type.getTypes();

            if (types.contains(phpClass.getFQN())) {
              result.addAll(resolveMember(phpClass, true, false));
            }
          }
        });
      }
    }

    return result;
  }

  /**
   * Index-based resolution: the qualifier's type is globalized, each FQN is looked up as class,
   * trait and interface, and every hit goes to resolveMember with local set to false.
   */
  @NotNull
  public Collection<? extends PhpNamedElement> resolveGlobal(boolean incompleteCode) {
    final Set<PhpNamedElement> result = new THashSet<PhpNamedElement>();
    Set<PhpNamedElement> resolveResults;

    PhpExpression classReference = getClassReference();

    if (classReference != null) {
      PhpType typeL = classReference.getType();

      Set<String> types = typeL.global(getProject()).getTypes();

      for (String type : types) {
        // "$this" or "static" says nothing on its own, so the loop steps to the qualifier's own
        // qualifier and takes the first of its types. For "$a->b->c" with b typed "$this", the
        // type of "$a" is used. The loop ends when the qualifier is no longer a MemberReference or
        // has no types.
        while (("$this".equals(type) || "static".equals(type)) && classReference instanceof MemberReference) {
          classReference = ((MemberReference)classReference).getClassReference();
          if (classReference != null) {
            Set<String> innerTypes = classReference.getType().global(getProject()).getTypes();
            if (innerTypes.isEmpty()) break;
            type = innerTypes.iterator().next();
          }
        }

        Collection<PhpClass> classes = PhpIndex.getInstance(getProject()).getClassesByFQN(type);

        classes.addAll(PhpIndex.getInstance(getProject()).getTraitsByFQN(type));
        classes.addAll(PhpIndex.getInstance(getProject()).getInterfacesByFQN(type));

        for (PhpClass aClass : classes) {
          result.addAll(resolveMember(aClass, false, incompleteCode));
        }
      }
    }


    // ResolveExtended is consulted only when the index produced nothing, and its result replaces
    // the empty set only if it is non-empty.
    if (result.size() == 0 && (resolveResults = ResolveExtended.resolveMembers(this)).size() > 0) {
      return resolveResults;
    }

    return result;
  }


  /**
   * Builds a lazy signature string from the qualifier's signature or first type. A qualifier typed
   * "\Foo" becomes "#C\Foo", so method "bar" gives "#M#C\Foo.bar" and a field gives
   * "#P#C\Foo.bar".
   */
  @NotNull
  public String getSignature() {
    String rs = null;

    // resolve class:
    PhpExpression reference = getClassReference();

    if (reference instanceof PhpReference) {
      rs = ((PhpReference)reference).getSignature();
    }
    else if (reference != null) {
      PhpType type = reference.getType();
      if (!type.isEmpty()) {
        rs = type.getTypes().iterator().next();

        // Types that already start with "#" are signatures themselves and are kept as they are,
        // while plain FQNs get the "#C" prefix.
        if (!StringUtil.startsWith(rs, "#")) {
          rs = "#C" + rs;
        }
      }
    }

    // Anything no longer than a bare two-character prefix yields the empty string instead of a
    // member signature.
    if (rs != null && rs.length() > 2) {
      String s = ((this instanceof MethodReference) ? "#M" : "#P") + rs + "." + getName();
      if (s != null) return s;
    }
    else {
      String s = "";
      if (s != null) return s;
    }
    throw new IllegalStateException("@NotNull method com/jetbrains/php/lang/psi/elements/impl/MemberReferenceImpl.getSignature must not return null");
  }

  /**
   * resolveLocal passes local as true and incompleteCode as false, while resolveGlobal passes
   * local as false and forwards its own incompleteCode.
   */
  public abstract Set<? extends PhpNamedElement> resolveMember(PhpClass aClass, boolean local, boolean incompleteCode);

  /**
   * Completion: the qualifier's resolve targets supply types, and every method and field of the
   * matching classes, traits and interfaces becomes a lookup item filtered by the UsageContext.
   */
  @NotNull
  @Override
  public Object[] getVariants() {
    PsiElement oReference = getFirstPsiChild();
    final PsiElement reference = oReference;
    assert reference != null;

    ResolveResult[] references = {new PhpResolveResult(reference)};
    // By default the qualifier itself is the only target. Variables and field references ending in
    // "]" are not multi-resolved, so their own type is used directly.
    if (reference instanceof PhpReference &&
        !(reference instanceof Variable) &&
        (!(reference instanceof FieldReference) || reference.getLastChild().getNode().getElementType() != PhpTokenTypes.chRBRACKET)) {
      references = ((PhpReference)reference).multiResolve(true);
    }


    List<LookupElement> list = new ArrayList<LookupElement>();
    // The reference type sets the usage context, so static, dynamic and parent accesses can filter
    // members differently.
    final UsageContext context = new UsageContext(getReferenceType());

    for (ResolveResult result : references) {
      PsiElement element = result.getElement();
      if (element instanceof PhpTypedElement) {
        PhpType type = ((PhpTypedElement)element).getType();
        Collection<String> types = type.global(getProject()).getTypes();

        for (String fqn : types) {
          // This is the same "$this"/"static" unwrapping as in resolveGlobal; it stops when the new
          // qualifier is missing.
          while (("$this".equals(fqn) || "static".equals(fqn)) && oReference instanceof MemberReference) {
            oReference = ((MemberReference)oReference).getClassReference();
            if (oReference == null) break;
            fqn = ((PhpTypedElement)oReference).getType().global(getProject()).getTypes().iterator().next();
          }

          Collection<PhpClass> classes = PhpIndex.getInstance(getProject()).getClassesByFQN(fqn);

          classes.addAll(PhpIndex.getInstance(getProject()).getTraitsByFQN(fqn));
          Collection<PhpClass> interfaces = PhpIndex.getInstance(getProject()).getInterfacesByFQN(fqn);
          classes.addAll(interfaces);

          for (PhpClass phpClass : classes) {
            // The access filter uses the class enclosing this reference, while the target is the
            // class whose members are offered.
            context.setClassForAccessFilter(PsiTreeUtil.getParentOfType(this, PhpClass.class));
            context.setTargetObjectClass(phpClass);

            list.addAll(PhpVariantsUtil.getLookupItems(phpClass.getMethods(), context));
            list.addAll(PhpVariantsUtil.getLookupItems(phpClass.getFields(), context));
          }
        }
      }
    }

    // Extended suggestions are always appended, even when the index found classes.
    list.addAll(PhpVariantsUtil.getLookupItems(ResolveExtended.suggestMembers(this), context));

    Object[] os = list.toArray(new LookupElement[list.size()]);
    if (os != null) return os;
    throw new IllegalStateException(
      "@NotNull method com/jetbrains/php/lang/psi/elements/impl/MemberReferenceImpl.getVariants must not return null");
  }

  /**
   * The match is by identity with the single resolve() result, and only class members can match.
   */
  public boolean isReferenceTo(final PsiElement element) {
    return element instanceof PhpClassMember && element == resolve();
  }

  public PsiElement bindToElement(@NotNull final PsiElement element) throws IncorrectOperationException {
    if (element == null) {
      throw new IllegalArgumentException(
        "Argument 0 for @NotNull parameter of com/jetbrains/php/lang/psi/elements/impl/MemberReferenceImpl.bindToElement must not be null");
    }
    throw new IncorrectOperationException("Method bindToElement is not yet implemented in " + getClass().getName());
  }

  public abstract PsiElement handleElementRename(final String newElementName) throws IncorrectOperationException;

  /**
   * Resolves the qualifier to one element and looks up its type only when that type holds exactly
   * one FQN. Traits are not looked up, interfaces are added unless classesOnly is set, and any
   * other case returns an empty set.
   */
  @NotNull
  public Collection<PhpClass> resolveClassesAndInterfaces(boolean classesOnly) {
    final PhpExpression classReference = getClassReference();

    if (classReference instanceof PhpReference) {
      PsiElement target = ((PhpReference)classReference).resolve();

      Set<String> resolvedTypes = null;
      if (target instanceof PhpTypedElement) {
        resolvedTypes = ((PhpTypedElement)target).getType().getTypes();
      }

      if (resolvedTypes != null && resolvedTypes.size() == 1) {
          String lookupType = ArrayUtil.toStringArray(resolvedTypes)[0];
          Collection<PhpClass> classes = PhpIndex.getInstance(getElement().getProject()).getClassesByFQN(lookupType);

          if (!classesOnly) {
            final Collection<PhpClass> interfaces = PhpIndex.getInstance(getElement().getProject()).getInterfacesByFQN(lookupType);
            classes.addAll(interfaces);
          }

          if (classes != null) {
            return classes;
          }
      }
      else {
        Set set = Collections.emptySet();
        if (set != null) {
          return set;
        }
      }
    }
    else {
      Set set = Collections.emptySet();
      if (set != null) {
        return set;
      }
    }
    throw new IllegalStateException(
      "@NotNull method com/jetbrains/php/lang/psi/elements/impl/MemberReferenceImpl.resolveClassesAndInterfaces must not return null");
  }
}
