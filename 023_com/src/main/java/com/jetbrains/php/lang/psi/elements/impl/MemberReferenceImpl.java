/*
 * Abstract base for PHP references to class members. Subclasses supply the lookup of a member
 * inside a class and the signature key. The qualifier is the first PSI child. getReferenceType
 * classifies the access as parent, static or dynamic from that qualifier and the token after it.
 * resolveLocal resolves only through the containing file's top-level definitions, while
 * resolveGlobal works from the qualifier's global type and PhpIndex. Both give up with an empty
 * set when getDepth finds a qualifier chain 200 or more links deep. getSignature encodes the
 * qualifier's class types together with the member name.
 */
package com.jetbrains.php.lang.psi.elements.impl;

import com.intellij.lang.ASTNode;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.containers.MultiMap;
import com.jetbrains.php.PhpIndex;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.psi.PhpFile;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.ClassReference;
import com.jetbrains.php.lang.psi.elements.FieldReference;
import com.jetbrains.php.lang.psi.elements.MemberReference;
import com.jetbrains.php.lang.psi.elements.NewExpression;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpClassMember;
import com.jetbrains.php.lang.psi.elements.PhpExpression;
import com.jetbrains.php.lang.psi.elements.PhpModifier;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.elements.PhpReference;
import com.jetbrains.php.lang.psi.elements.Variable;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;
import com.jetbrains.php.lang.psi.resolve.types.PhpTypeSignatureKey;

import gnu.trove.THashSet;

import java.util.Collection;
import java.util.Collections;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Base class for PHP references resolved into class members.
 */
public abstract class MemberReferenceImpl extends PhpReferenceImpl implements MemberReference {
  protected MemberReferenceImpl(ASTNode astNode) {
    super(astNode);
  }

  @Nullable
  @Override
  public PhpExpression getClassReference() {
    PhpPsiElement firstPsiChild = getFirstPsiChild();

    return firstPsiChild instanceof PhpExpression ? (PhpExpression)firstPsiChild : null;
  }

  @Override
  @NotNull
  public PhpModifier.State getReferenceType() {
    PhpExpression ref = getClassReference();
    // Every non-null qualifier is checked here. A name "parent" that is not a variable or a field
    // access gives PARENT, for example parent::foo(). A following "::" gives STATIC, as in
    // Foo::bar. Everything else gives DYNAMIC, as does a missing qualifier, for example $a->b.
    if (ref instanceof ClassReference || ref != null) {
      if (!(ref instanceof Variable) && !(ref instanceof FieldReference) && "parent".equals(ref.getName())) {
        return PhpModifier.State.PARENT;
      }

      PsiElement nextSibling = ref.getNextSibling();
      if (PhpPsiUtil.isOfType(nextSibling, PhpTokenTypes.SCOPE_RESOLUTION)) {
        return PhpModifier.State.STATIC;
      }
    }
    return PhpModifier.State.DYNAMIC;
  }

  @Override
  @NotNull
  public Collection<? extends PhpNamedElement> resolveLocal() {
    Collection collection = resolveLocal(this);
    return collection;
  }

  @Override
  @NotNull
  public PhpType resolveLocalType() {
    // First pass: for each resolved element's type, a "$this" or "static" that belongs to a class
    // member is replaced by the class containing that member.
    PhpType resultType = new PhpType();
    Collection<? extends PhpNamedElement> phpNamedElements = resolveLocal();

    for (PhpNamedElement element : phpNamedElements) {
      PhpType type = element.getType();
      Collection<String> types = type.getTypes();
      for (String typeName : types) {
        if (("$this".equals(typeName) || "static".equals(typeName)) && element instanceof PhpClassMember) {
          resultType.add(((PhpClassMember)element).getContainingClass());
        }
        else {
          resultType.add(typeName);
        }
      }
    }

    // Second pass: the first remaining "static" with a ClassReference qualifier adds the
    // qualifier's local type and returns at once. Names already collected are kept, and names
    // after it are dropped.
    PhpExpression classReference = getClassReference();
    PhpType outType = new PhpType();
    for (String name : resultType.getTypes()) {
      if (name.equals("static") && classReference instanceof ClassReference) {
        PhpType type = outType.add(((ClassReference)classReference).resolveLocalType());
        return type;
      }
      outType.add(name);
    }
    return outType;
  }

  /**
   * Resolves using the containing file only. A qualifier that is not a PhpReference, or a file
   * that is not a PhpFile, gives an empty set.
   */
  @NotNull
  private static Collection<? extends PhpNamedElement> resolveLocal(@NotNull MemberReferenceImpl reference) {
    Set<PhpNamedElement> result = new THashSet<PhpNamedElement>();

    PhpExpression classReference = reference.getClassReference();
    if (classReference instanceof PhpReference) {
      if (getDepth(classReference) >= 200) {
        Set<PhpNamedElement> set = Collections.emptySet();
        return set;
      }
      // For $this inside a non-trait class, the member is looked up in the enclosing class alone
      // and the method returns at once. Inside a trait, it falls through to normal resolution.
      if (PhpLangUtil.isThisReference(classReference)) {
        PhpClass aClass = PhpPsiUtil.getParentByCondition(classReference, true, PhpClass.INSTANCEOF);
        if (aClass != null && !aClass.isTrait()) {
          result.addAll(reference.resolveMember(aClass, true));
          return result;
        }
      }
      // Each type name of the locally resolved qualifier is matched against the file's top-level
      // definitions. Only non-trait classes are searched, with resolveType set to true.
      Collection<? extends PhpNamedElement> phpNamedElements = ((PhpReference)classReference).resolveLocal();
      for (PhpNamedElement element : phpNamedElements) {
        PhpType type = element.getType();
        Collection<String> types = type.getTypes();
        PsiFile file = reference.getContainingFile();
        if (file instanceof PhpFile) {
          MultiMap<String, PhpNamedElement> defs = ((PhpFile)file).getTopLevelDefs();
          for (String fqn : types) {
            Collection<PhpNamedElement> aClasses = defs.get(fqn);
            for (PhpNamedElement aClass : aClasses) {
              if (aClass instanceof PhpClass && !((PhpClass)aClass).isTrait()) {
                Set<? extends PhpNamedElement> elements = reference.resolveMember((PhpClass)aClass, true);
                result.addAll(elements);
              }
            }
          }
        }
      }
    }

    return result;
  }

  @Override
  @NotNull
  public Collection<? extends PhpNamedElement> resolveGlobal(boolean incompleteCode) {
    Set<PhpNamedElement> result = new THashSet<PhpNamedElement>();
    PhpExpression classReference = getClassReference();
    if (classReference != null) {
      PhpExpression cr = classReference;
      if (getDepth(cr) >= 200) {
        Set<PhpNamedElement> set = Collections.emptySet();
        return set;
      }
      Project project = getProject();
      // The qualifier's type is made location-aware before its type names are walked one by one.
      // Each name may add members from one or more classes.
      PhpType phpType = classReference.getType();
      phpType = phpType.globalLocationAware(classReference);
      Set<String> types = phpType.getTypes();
      for (String fqn : types) {
        classReference = cr;
        // For a "$this" or "static" coming from a chained member access such as $a->b->c, the
        // method steps to the inner qualifier and takes the first name of its global type. That
        // name can be null, and such a type is then skipped.
        while (classReference instanceof MemberReference && ("$this".equals(fqn) || "static".equals(fqn))) {
          classReference = ((MemberReference)classReference).getClassReference();
          if (classReference != null) {
            fqn = ContainerUtil.getFirstItem(classReference.getType().global(project).getTypes());
          }
        }
        if (fqn == null) continue;

        // A variable or new expression typed "$this" or "static" is replaced by the FQN of its
        // surrounding class. When there is none, the type is skipped.
        if ((classReference instanceof Variable || classReference instanceof NewExpression) && (("$this".equals(fqn) || "static".equals(fqn)))) {
          PhpClass aClass = PhpPsiUtil.getParentByCondition(classReference, PhpClass.INSTANCEOF);
          if (aClass == null) continue;
          fqn = aClass.getFQN();
        }

        // When the qualifier sits inside the class named by the type, only that class is searched.
        // If it is a trait, every class found through its nested trait usages is searched as well.
        PhpClass aClass = PhpPsiUtil.getParentByCondition(classReference, true, PhpClass.INSTANCEOF);
        if (aClass != null && PhpLangUtil.equalsClassNames(aClass.getFQN(), fqn)) {
          result.addAll(resolveMember(aClass, false));
          // for a trait, also resolve the member in the nested trait usages
          if (aClass.isTrait()) {
            for (PhpClass phpClass : PhpIndex.getInstance(project).getNestedTraitUsages(aClass, null)) {
              result.addAll(resolveMember(phpClass, false));
            }
          }
        }
        else {
          Collection<PhpClass> classes;
          // The text after "__anonymous@" is read as an offset into the containing file, and the
          // class at that offset is used. For example, "__anonymous@120" finds the class at offset
          // 120.
          if (fqn.startsWith("__anonymous@")) {
            fqn = fqn.substring("__anonymous@".length());
            PhpClass phpClass = PsiTreeUtil.findElementOfClassAtOffset(getContainingFile(), Integer.parseInt(fqn), PhpClass.class, true);
            classes = phpClass != null ? Collections.singletonList(phpClass) : ContainerUtil.<PhpClass>emptyList();
          }
          else {
            classes = PhpIndex.getInstance(project).getAnyByFQN(fqn);
          }

          // When the enclosing class is among the indexed candidates, it alone is searched;
          // otherwise every candidate is.
          if (aClass != null && classes.contains(aClass)) {
            result.addAll(resolveMember(aClass, false));
          }
          else {
            for (PhpClass phpClass : classes) {
              result.addAll(resolveMember(phpClass, false));
            }
          }
        }
      }
    }
    return result;
  }

  /**
   * Counts the MemberReference links along the qualifier chain. A plain variable gives 0, and the
   * qualifier $a->b of $a->b->c gives 1. The pre-increment stops the loop once d reaches 202, so
   * 202 is the largest value returned.
   */
  public static int getDepth(PhpExpression reference) {
    int d = 0;
    // watch for circular references
    while (reference instanceof MemberReference && ++d <= 201) reference = ((MemberReference)reference).getClassReference();
    return d;
  }

  @Override
  @NotNull
  public String getSignature() {
    // Each qualifier type that is not a non-extendable primitive is class-signed if it is not
    // signed already. Only a signed result longer than 2 characters produces an entry, made by
    // signing "type.name" with the subclass key. Entries are joined with '|', and a missing
    // qualifier gives an empty string.
    PhpExpression reference = getClassReference();
    StringBuilder result = new StringBuilder();
    if (reference != null) {
      Set<String> types = reference.getType().getTypes();
      for (String type : types) {
        if (PhpType.isNotExtendablePrimitiveType(type)) continue;
        String rs = PhpTypeSignatureKey.CLASS.signIfUnsigned(type);
        if (rs.length() > 2) {
          if (result.length() > 0) result.append('|');
          result.append(getTypeSignatureKey().sign(rs + "." + getName()));
        }
      }
    }
    String signature = result.toString();
    return signature;
  }

  @Override
  public boolean isStatic() {
    // This checks for a "::" token among the direct children, while getReferenceType checks the
    // sibling that follows the qualifier.
    return findChildByType(PhpTokenTypes.SCOPE_RESOLUTION) != null;
  }

  protected abstract PhpTypeSignatureKey getTypeSignatureKey();

  /**
   * resolveLocal always passes resolveType true and resolveGlobal always passes false.
   */
  protected abstract Set<? extends PhpNamedElement> resolveMember(@NotNull PhpClass aClass, boolean resolveType);

  @Override
  public boolean isReferenceTo(final PsiElement element) {
    // Only class members can match, and they are compared by identity with the result of
    // resolve().
    if (element instanceof PhpClassMember) {
      final PsiElement resolved = resolve();
      return element == resolved;
    }
    return false;
  }
}
