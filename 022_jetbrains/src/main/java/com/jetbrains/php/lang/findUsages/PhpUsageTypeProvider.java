/*
 * Labels each PHP usage with a kind shown in find-usages results. Class references are classified
 * by the node type of their direct parent, method references by how the resolved callee relates to
 * the method the call sits in, method implementations as overriding, and function references as
 * plain calls. Non-PHP elements, parentless elements and anything unmatched get null.
 * haveCommonSuperMethod serves the method-reference case by intersecting the two methods'
 * super-method sets.
 */
package com.jetbrains.php.lang.findUsages;

import com.intellij.psi.PsiElement;
import com.intellij.psi.tree.IElementType;
import com.intellij.usages.impl.rules.UsageType;
import com.intellij.usages.impl.rules.UsageTypeProvider;
import com.jetbrains.php.PhpClassHierarchyUtils;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.parser.PhpElementTypes;
import com.jetbrains.php.lang.parser.PhpStubElementTypes;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.ClassReference;
import com.jetbrains.php.lang.psi.elements.FunctionReference;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.MethodReference;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpClassMember;
import com.jetbrains.php.lang.psi.elements.PhpExpression;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.elements.impl.MethodImpl;

import gnu.trove.THashSet;

import java.util.Set;

import org.jetbrains.annotations.NotNull;

public class PhpUsageTypeProvider implements UsageTypeProvider {

  /**
   * PHP-specific labels; the other kinds returned are the platform's UsageType constants.
   */
  private static final UsageType FUNCTION_CALL = new UsageType("Function call");
  private static final UsageType METHOD_CALL = new UsageType("Method call");
  private static final UsageType CLASS_EXTENDS_LIST = new UsageType("Usage in extends clause");
  private static final UsageType CLASS_IMPLEMENTS_LIST = new UsageType("Usage in implements clause");
  private static final UsageType TYPE_HINTING = new UsageType("Usage in type hinting");
  private static final UsageType OVERRIDING_IMPLEMENTING = new UsageType("Overriding/implementing methods");
  private static final UsageType IMPORT_STATEMENT = new UsageType("Usage in import statement");

  public UsageType getUsageType(PsiElement element) {
    if (!(element instanceof PhpPsiElement)) {
      return null;
    }

    PsiElement parent = element.getParent();
    if (parent == null) {
      return null;
    }

    // Only the direct parent's type is checked, so a class reference under any other parent falls
    // through to the final null.
    if (element instanceof ClassReference) {
      IElementType type = parent.getNode().getElementType();
      if (PhpElementTypes.EXTENDS_LIST == type) {
        return CLASS_EXTENDS_LIST;
      }
      if (PhpElementTypes.IMPLEMENTS_LIST == type) {
        return CLASS_IMPLEMENTS_LIST;
      }
      if (PhpElementTypes.NEW_EXPRESSION == type) {
        return UsageType.CLASS_NEW_OPERATOR;
      }
      if (PhpElementTypes.INSTANCEOF_EXPRESSION == type) {
        return UsageType.CLASS_INSTANCE_OF;
      }
      if (PhpElementTypes.CAST_EXPRESSION == type) {
        return UsageType.CLASS_CAST_TO;
      }
      if (PhpElementTypes.CATCH == type) {
        return UsageType.CLASS_CATCH_CLAUSE_PARAMETER_DECLARATION;
      }
      // A class reference that qualifies a field, method or class-constant access, as in
      // Foo::bar(), is a static member access.
      if (PhpElementTypes.FIELD_REFERENCE == type || PhpElementTypes.METHOD_REFERENCE == type ||
          PhpElementTypes.CLASS_CONSTANT_REFERENCE == type) {
        return UsageType.CLASS_STATIC_MEMBER_ACCESS;
      }
      if (PhpStubElementTypes.PARAMETER == type) {
        return TYPE_HINTING;
      }
      if (PhpStubElementTypes.USE == type) {
        return IMPORT_STATEMENT;
      }
    }
    else if (element instanceof MethodReference) {
      MethodReference methodReference = (MethodReference)element;

      // The containing method is null when the call sits in no method, and resolve may give null
      // or a non-method; either way the call gets the plain METHOD_CALL label.
      Method containingMethod = (Method)PhpPsiUtil.getParentByCondition(element, false, Method.INSTANCEOF);
      PsiElement callMethodElement = methodReference.resolve();
      if (containingMethod != null && callMethodElement instanceof Method) {
        Method callMethod = (Method)callMethodElement;
        // Identity check: a call resolving to the very method it sits in is recursion.
        if (containingMethod == callMethod) {
          return UsageType.RECURSION;
        }

        PhpNamedElement containingClass =
          (PhpNamedElement)PhpPsiUtil.getParentByCondition(element, true, PhpClass.INSTANCEOF);
        // A callee sharing a super method with the caller counts as delegation: a parent qualifier
        // makes it delegation to super, and any other qualifier or none makes it delegation to
        // another instance. Example: parent::foo() inside B::foo, where B extends A, resolves to
        // A::foo, which both sets hold.
        if (containingClass != null && haveCommonSuperMethod(containingMethod, callMethod)) {
          PhpExpression classReference = methodReference.getClassReference();
          if (classReference != null && PhpLangUtil.equalsClassNames("parent", classReference.getText())) {
            return UsageType.DELEGATE_TO_SUPER;
          }
          else {
            return UsageType.DELEGATE_TO_ANOTHER_INSTANCE;
          }
        }
      }

      return METHOD_CALL;
    }
    else if (element instanceof MethodImpl) {
      return OVERRIDING_IMPLEMENTING;
    }
    else if (element instanceof FunctionReference) {
      return FUNCTION_CALL;
    }

    return null;
  }

  /**
   * Gathers every Method reported as a super member of each method, adds each method to its own
   * set, and returns true when the sets intersect; the processors return true so the whole
   * hierarchy is walked. Adding the methods themselves is what lets a call to a direct super
   * method match: for B::foo overriding A::foo the sets are {A::foo, B::foo} and {A::foo}.
   */
  private static boolean haveCommonSuperMethod(@NotNull Method m1, @NotNull Method m2) {
    final Set<Method> superMethods1 = new THashSet<Method>();
    final Set<Method> superMethods2 = new THashSet<Method>();
    PhpClassHierarchyUtils.processSuperMembers(m1, new PhpClassHierarchyUtils.HierarchyClassMemberProcessor() {
      @Override
      public boolean process(PhpClassMember classMember, PhpClass subClass, PhpClass baseClass) {
        if (classMember instanceof Method) {
          superMethods1.add((Method)classMember);
        }
        return true;
      }
    });
    PhpClassHierarchyUtils.processSuperMembers(m2, new PhpClassHierarchyUtils.HierarchyClassMemberProcessor() {
      @Override
      public boolean process(PhpClassMember classMember, PhpClass subClass, PhpClass baseClass) {
        if (classMember instanceof Method) {
          superMethods2.add((Method)classMember);
        }
        return true;
      }
    });

    superMethods1.add(m1);
    superMethods2.add(m2);

    superMethods1.retainAll(superMethods2);
    return superMethods1.size() > 0;
  }
}
