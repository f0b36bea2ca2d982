/*
 * Abstract base for type providers of member references whose types may depend on generic
 * templates. `getType` resolves the reference locally and, for the first class member that
 * qualifies through its class, its substituted template info or its own doc templates, returns the
 * reference's signature parts signed with the subclass's key. Substituted template info comes from
 * the generic base and, in global mode, can fall back to super members. The static helpers are
 * generic so that providers of other element kinds can reuse the same lookup.
 */
package com.jetbrains.php.lang.psi.resolve.types.generics;

import com.intellij.openapi.util.NlsSafe;
import com.intellij.psi.PsiElement;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.PhpClassHierarchyUtils;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocComment;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocType;
import com.jetbrains.php.lang.psi.elements.MemberReference;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpClassMember;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;
import com.jetbrains.php.lang.psi.elements.PhpTypedElement;
import com.jetbrains.php.lang.psi.resolve.types.PhpCharBasedTypeKey;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;
import com.jetbrains.php.lang.psi.resolve.types.PhpTypeSignatureKey;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Set;
import java.util.function.Function;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Extends 'native' generic type specialization of member references.
 * <p/>
 * See also {@link PhpGenericsExtendedTypeProvider}.
 */
public abstract class PhpGenericsMemberBaseExtendedWithGenericTypeProvider
  extends PhpGenericsBaseExtendedWithGenericTypeProvider<PhpClassMember> {
  @Override
  public @Nullable PhpType getType(PsiElement element) {
    if (element instanceof MemberReference) {

      // The first member that passes any of the three checks decides the result, and the loop
      // returns at once.
      for (PhpNamedElement member : ((MemberReference)element).resolveLocal()) {
        if (member instanceof PhpClassMember) {
          if (mayExtendSuperTemplates(((PhpClassMember)member).getContainingClass()) ||
              !getSubstitutedTemplateInfo((PhpClassMember)member, false).isEmpty() ||
              containsTemplatesInDocTag(member)) {
            return getSignatureType((MemberReference)element);
          }
        }
      }
    }
    return null;
  }

  /**
   * Gives false without scanning when the member has no templates. Otherwise it gives true if any
   * doc type at any depth inside the member's doc tags has text equal to one of them.
   */
  public static boolean containsTemplatesInDocTag(PhpNamedElement member) {
    Collection<String> templates = getTemplates(member);
    if (templates.isEmpty()) return false;
    return member
      .getDocTags()
      .stream()
      .flatMap(t -> PsiTreeUtil.findChildrenOfType(t, PhpDocType.class).stream())
      .anyMatch(t -> ContainerUtil.exists(templates, template -> t.textMatches(template)));
  }


  /**
   * Subclasses supply the key; it is used both as the provider key and to select signature parts.
   */
  protected abstract @NotNull PhpCharBasedTypeKey getSignatureKey();

  @Override
  public char getKey() {
    return getSignatureKey().getKey();
  }

  /**
   * A class without a superclass or interfaces, or one without a doc comment, qualifies only
   * through `usedClassesTags`. A class with both a parent and a doc comment qualifies only through
   * template tags or an extended-name tag in that comment. A null class never qualifies.
   */
  public static boolean mayExtendSuperTemplates(PhpClass aClass) {
    if (aClass == null) return false;
    // has no superclass and no interfaces
    if (aClass.getSuperFQN() == null && aClass.getInterfaceNames().length == 0) {
      if (usedClassesTags(aClass).findAny().isPresent()) {
        return true;
      }
      return false;
    }

    PhpDocComment comment = aClass.getDocComment();
    if (comment == null) {
      if (usedClassesTags(aClass).findAny().isPresent()) {
        return true;
      }
      return false;
    }
    // contains template tags
    return !getTemplates(comment).isEmpty() ||
           ContainerUtil.exists(PhpGenericsTemplatesCustomDocTagValueStubProvider.getExtendedNames(), name -> comment.getTagElementsByName(name).length > 0);
  }

  /**
   * Signature parts not signed with this provider's key are dropped, so the result is empty if
   * none match.
   */
  private @NotNull PhpType getSignatureType(MemberReference element) {
    PhpType type = new PhpType();
    for (String part : element.getSignatureParts()) {
      if (getSignatureKey().signed(part)) {
        type.add(part);
      }
    }
    return type;
  }

  @Override
  protected Class<PhpClassMember> getElementClass() {
    return PhpClassMember.class;
  }

  @Override
  protected PhpClass getContainingClass(PhpClassMember element) {
    return element.getContainingClass();
  }

  @Override
  protected @Nullable Collection<TemplateInfo> getSubstitutedTemplateInfo(PhpClassMember m,
                                                                          Collection<PhpClassMember> visited,
                                                                          boolean global) {
    // The member serves both as the element and as the class member, so the supplier is the
    // identity.
    return doGetSubstitutedTemplateInfo(this, m, m, visited, member -> member, global);
  }

  public static <T extends PhpNamedElement> @Nullable Collection<TemplateInfo> doGetSubstitutedTemplateInfo(PhpGenericsBaseExtendedWithGenericTypeProvider<T> provider,
                                                                                                            T element,
                                                                                                            PhpClassMember m,
                                                                                                            Collection<T> visited,
                                                                                                            Function<PhpClassMember, T> elementSupplier,
                                                                                                            boolean global) {

    // Null from the provider becomes an empty list, and non-empty info is returned without
    // consulting super members.
    Collection<TemplateInfo> infos = provider.doGetSubstitutedTemplateInfo(element, visited);
    if (infos == null) return Collections.emptyList();
    if (!infos.isEmpty()) return infos;


    Collection<TemplateInfo> res = new ArrayList<>();
    if (global) {
      PhpDocComment comment = m.getDocComment();
      // Super members are consulted only in global mode, and only when the doc comment is missing
      // or has inheritdoc without a return tag.
      if (comment == null || (comment.hasInheritDocTag() && comment.getReturnTag() == null)) {
        PhpClassHierarchyUtils.processSuperMembers(m, (classMember, subClass, baseClass) -> {
          Collection<TemplateInfo> info = doGetSubstitutedTemplateInfo(provider,
                                                                       elementSupplier.apply(classMember),
                                                                       classMember,
                                                                       visited,
                                                                       elementSupplier,
                                                                       true);
          if (info != null) {
            res.addAll(info);
          }
          else {
            // A null marker records a super member whose info is unknown, so the combined result
            // can become null below.
            res.add(null);
          }
          // The processor returns false after the first super member it is given.
          return false;
        });
      }
    }
    // Returns null if any recursive lookup returned null; otherwise returns the collected infos,
    // possibly empty.
    return res.contains(null) ? null : res;
  }

  @Override
  protected Collection<String> getDeclaredTypes(PhpClassMember m) {
    return getDocDeclaredTypes(m);
  }

  public static @NotNull Set<@NlsSafe String> getDocDeclaredTypes(PhpTypedElement m) {
    // Signatures signed as polymorphic class lose their first two characters before the
    // parametrised parts are expanded.
    return m.getDocType().map(t -> PhpTypeSignatureKey.POLYMORPHIC_CLASS.isSigned(t) ? t.substring(2) : t).getTypesWithParametrisedParts();
  }
}
