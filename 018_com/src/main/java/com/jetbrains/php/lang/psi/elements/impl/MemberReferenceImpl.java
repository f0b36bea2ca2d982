/*
 * Resolves PHP member accesses such as `$obj->name` and `Foo::name` to the class members they
 * name, and lists those members for completion. Local resolution looks only at classes defined in
 * the containing file, while global resolution asks the project-wide PhpIndex and falls back to
 * ResolveExtended when nothing is found. Both paths, the signature and completion start from
 * getClassReference(), the expression before the operator. They hand each candidate class to the
 * abstract resolveMember, which subclasses implement for their member kind. isTooDeep guards every
 * walk down a chain of nested member references.
 */
package com.jetbrains.php.lang.psi.elements.impl;

import com.intellij.codeInsight.lookup.LookupElement;
import com.intellij.lang.ASTNode;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.IncorrectOperationException;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.PhpIndex;
import com.jetbrains.php.completion.PhpVariantsUtil;
import com.jetbrains.php.completion.UsageContext;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.psi.PhpFile;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.ClassReference;
import com.jetbrains.php.lang.psi.elements.FieldReference;
import com.jetbrains.php.lang.psi.elements.MemberReference;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpClassMember;
import com.jetbrains.php.lang.psi.elements.PhpExpression;
import com.jetbrains.php.lang.psi.elements.PhpModifier;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.elements.PhpReference;
import com.jetbrains.php.lang.psi.elements.Variable;
import com.jetbrains.php.lang.psi.resolve.ResolveExtended;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;
import com.jetbrains.php.lang.psi.resolve.types.PhpTypeSignatureKey;

import gnu.trove.THashSet;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Base class for elements referencing class members.
 */
public abstract class MemberReferenceImpl extends PhpReferenceImpl implements MemberReference {

  public MemberReferenceImpl(ASTNode node) {
    super(node);
  }

  @Override
  @Nullable
  public PhpExpression getClassReference() {
    // The qualifier is the first PSI child. A child that is not an expression yields null, and
    // callers treat that as having no qualifier.
    PhpPsiElement reference = getFirstPsiChild();
    if (reference instanceof PhpExpression) {
      return (PhpExpression) reference;
    }
    return null;
  }

  @Override
  @NotNull
  public PhpModifier.State getReferenceType() {
    final PhpExpression ref = getClassReference();

    // With no qualifier the reference is DYNAMIC. The PARENT test runs before the `::` test, so
    // `parent::foo()` yields PARENT even though a scope-resolution token follows. `Foo::bar`
    // yields STATIC, and `$a->b` yields DYNAMIC.
    if (ref instanceof ClassReference || ref != null) {
      if (!(ref instanceof Variable || ref instanceof FieldReference) && "parent".equals(ref.getName())) {
        return PhpModifier.State.PARENT;
      }

      final PsiElement nextSibling = ref.getNextSibling();
      if (nextSibling != null && nextSibling.getNode().getElementType() == PhpTokenTypes.SCOPE_RESOLUTION) {
        return PhpModifier.State.STATIC;
      }
    }

    return PhpModifier.State.DYNAMIC;
  }

  /**
   * @see com.jetbrains.php.lang.psi.elements.MemberReference
   */
  @Override
  @NotNull
  public Collection<? extends PhpNamedElement> resolveLocal() {
    return resolveLocal(this);
  }

  /**
   * @see com.jetbrains.php.lang.psi.elements.MemberReference
   */
  @NotNull
  @Override
  public PhpType resolveLocalType() {
    // The result is the union of the declared types of every member found in the file. An empty
    // set of members gives an empty type.
    PhpType resultType = new PhpType();
    final Collection<? extends PhpNamedElement> elements = resolveLocal();

    for (PhpNamedElement element : elements) {
      resultType.add(element);
    }

    PhpExpression classReference = getClassReference();

    // When the members' type is exactly `static`, the local type of the class reference is used
    // instead, so `Foo::create()` returning `static` becomes Foo.
    if (resultType.equals(PhpType.STATIC) && classReference instanceof ClassReference) {
      PhpType type = ((ClassReference)classReference).resolveLocalType();
      return type;
    }

    return resultType;
  }

  /**
   * @see com.jetbrains.php.lang.psi.elements.MemberReference
   */
  @NotNull
  private static Collection<? extends PhpNamedElement> resolveLocal(@NotNull MemberReferenceImpl r) {
    // A set is used so that a member reached through several of the qualifier's types is returned
    // once.
    Set<PhpNamedElement> result = new THashSet<PhpNamedElement>();
    final PhpExpression classReference = r.getClassReference();

    if (classReference instanceof PhpReference) {
      // A chain of more than 200 nested references yields no result instead of walking it.
      if (isTooDeep(classReference)) {
        return Collections.emptySet();
      }

      PsiElement classScope = null;

      // Use placement context to resolve $this
      if (classReference instanceof Variable && "$this".equals(classReference.getText())) {
        // `$this` is resolved from the nearest enclosing class rather than from its own type. A
        // trait is skipped because its `$this` depends on the class that uses it.
        classScope = PhpPsiUtil.getParentByCondition(classReference, true, PhpClass.INSTANCEOF);
      }

      if (classScope instanceof PhpClass && !((PhpClass)classScope).isTrait()) {
        result.addAll(r.resolveMember((PhpClass) classScope, true));
      }
      else {
        final Collection<? extends PhpNamedElement> elements = ((PhpReference) classReference).resolveLocal();

        for (PhpNamedElement element : elements) {
          final PhpType type = element.getType();
          final Collection<String> types = type.getTypes();
          // This assumes the containing file is a PhpFile. Each fully qualified type name of the
          // qualifier is looked up among that file's top-level definitions, and names defined
          // elsewhere are ignored.
          final Map<String, PhpNamedElement> map = ((PhpFile) r.getContainingFile()).getTopLevelDefs();

          for (String fqn : types) {
            final PhpNamedElement topLevelDef = map.get(fqn);

            if (topLevelDef instanceof PhpClass) {
              result.addAll(r.resolveMember((PhpClass) topLevelDef, true));
            }
          }
        }
      }
    }

    return result;
  }

  /**
   * @see com.jetbrains.php.lang.psi.elements.MemberReference
   */
  @Override
  @NotNull
  public Collection<? extends PhpNamedElement> resolveGlobal(final boolean incompleteCode) {
    Set<PhpNamedElement> result = new THashSet<PhpNamedElement>();
    PhpExpression classReference = getClassReference();

    if (classReference != null) {
      PhpExpression cr = classReference;

      if (isTooDeep(cr)) {
        return Collections.emptySet();
      }

      final Project project = getProject();
      PhpType phpType = classReference.getType();
      phpType = phpType.globalLocationAware(classReference);
      Set<String> types = phpType.getTypes();

      for (String fqn : types) {
        // A `$this` or `static` type is replaced by walking one qualifier further down the chain
        // and taking the first global type of that qualifier. For `$a->b()->c`, when `$a->b()` has
        // type `static`, the type of `$a` is used. The walked qualifier stays in classReference
        // for the following types of the loop.
        while (classReference instanceof MemberReference && ("$this".equals(fqn) || "static".equals(fqn))) {
          classReference = ((MemberReference) classReference).getClassReference();

          if (classReference != null) {
            fqn = ContainerUtil.getFirstItem(classReference.getType().global(project).getTypes());
          }
        }

        // One name may match several indexed classes, and members are collected from each of them.
        Collection<PhpClass> classes = PhpIndex.getInstance(project).getAnyByFQN(fqn);
        for (PhpClass phpClass : classes) {
          result.addAll(resolveMember(phpClass, false));
        }
      }
    }

    final Set<PhpNamedElement> ex;
    // ResolveExtended is consulted only when the normal lookup found nothing, and its result is
    // used only when it is not empty.
    if (result.size() == 0 && (ex = ResolveExtended.resolveMembers(this)).size() > 0) {
      return ex;
    }
    else {
      return result;
    }
  }

  /**
   * Returns true when the chain of member references is more than 200 levels deep.
   */
  public static boolean isTooDeep(PhpExpression reference) {
    // Each step counts one nested MemberReference. On the 201st step d reaches 201 and true is
    // returned, while a chain of exactly 200 returns false.
    int d = 0;

    while (reference instanceof MemberReference) {
      if (++d > 200) {
        return true;
      }

      reference = ((MemberReference) reference).getClassReference();
    }

    return false;
  }

  @Override
  @NotNull
  public String getSignature() {
    PhpExpression reference = getClassReference();

    if (reference != null) {
      String rs = null;

      // A type equal to `\null` in any letter case is skipped. rs keeps the last remaining type,
      // signed as a class unless it already carries a signature.
      for (String type: reference.getType().getTypes()) {
        if (type.equalsIgnoreCase("\\null")) {
          continue;
        }

        rs = PhpTypeSignatureKey.CLASS.signIfUnsigned(type);
      }

      // A result longer than two characters is combined with this member's name as "class.member"
      // and signed with the key of the subclass. In any other case the signature is the empty
      // string.
      if (rs != null && rs.length() > 2) {
        return getTypeSignatureKey().sign(rs + "." + getName());
      }
    }

    return "";
  }

  protected abstract PhpTypeSignatureKey getTypeSignatureKey();

  public abstract Set<? extends PhpNamedElement> resolveMember(@NotNull final PhpClass classScope, boolean local);

  @Override
  @NotNull
  public Object[] getVariants() {
    PhpExpression classReference = getClassReference();
    // Completion requires a qualifier, and the assertion enforces this.
    assert classReference != null;
    PhpType phpType = classReference.getType();

    phpType = phpType.globalLocationAware(classReference);

    final List<LookupElement> list = new ArrayList<LookupElement>();
    // One context is shared by all candidate classes. Only its target class changes per class,
    // while the access filter always uses the class that encloses this reference.
    final UsageContext context = new UsageContext(getReferenceType());
    Set<String> types = phpType.getTypes();

    for (String fqn : types) {
      final Project project = getProject();
      PhpClass phpClass;

      while (classReference instanceof MemberReference && ("$this".equals(fqn) || "static".equals(fqn))) {
        classReference = ((MemberReference) classReference).getClassReference();
        assert classReference != null;
        fqn = ContainerUtil.getFirstItem(classReference.getType().global(project).getTypes());
      }

      PhpIndex index = PhpIndex.getInstance(project);
      Collection<PhpClass> classes = index.getAnyByFQN(fqn);

      for (PhpClass aClass : classes) {
        phpClass = aClass;
        context.setClassForAccessFilter (PsiTreeUtil.getParentOfType(this, PhpClass.class));
        context.setTargetObjectClass(phpClass);
        list.addAll(PhpVariantsUtil.getLookupItems(phpClass.getMethods(), context));
        list.addAll(PhpVariantsUtil.getLookupItems(phpClass.getFields(), context));
      }
    }

    // Extra suggestions from ResolveExtended are added after the members of the indexed classes.
    list.addAll(PhpVariantsUtil.getLookupItems(ResolveExtended.suggestMembers(this), context));

    return list.toArray(new LookupElement[list.size()]);
  }

  public boolean isReferenceTo(PsiElement element) {
    // The element must be a class member and must be the same object that resolve() returns, so an
    // equal but distinct element does not match.
    return element instanceof PhpClassMember && element == resolve();
  }

  public PsiElement bindToElement(@NotNull PsiElement element) throws IncorrectOperationException {
    throw new IncorrectOperationException("Method bindToElement is not yet implemented in " + getClass().getName());
  }

  public abstract PsiElement handleElementRename(String newElementName) throws IncorrectOperationException;
}
