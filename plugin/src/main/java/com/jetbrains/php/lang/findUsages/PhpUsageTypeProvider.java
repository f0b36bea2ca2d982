/*
 * Classifies each PHP usage into a labelled usage type for the find-usages results tree. Only PHP
 * PSI elements that have a parent are classified, and a parent import statement wins over every
 * other rule. Class references are classified by their parent's node type, with one grouping node
 * looked through for type hints. Method references are checked for recursion and for delegation
 * between methods that share a super method, computed by haveCommonSuperMethod. Method
 * declarations count as overriding or implementing, function references as calls, and anything
 * else gets null.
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
import com.jetbrains.php.lang.psi.elements.PhpExpression;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.elements.PhpUse;
import com.jetbrains.php.lang.psi.elements.impl.MethodImpl;

import gnu.trove.THashSet;

import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpUsageTypeProvider implements UsageTypeProvider {

  /**
   * Labels for cases the platform's built-in UsageType constants do not cover; the built-in
   * constants are used directly below where they fit.
   */
  private final static UsageType FUNCTION_CALL = new UsageType("Function call");
  private final static UsageType METHOD_CALL = new UsageType("Method call");
  private final static UsageType CLASS_EXTENDS_LIST = new UsageType("Usage in extends clause");
  private final static UsageType CLASS_IMPLEMENTS_LIST = new UsageType("Usage in implements clause");
  private final static UsageType TYPE_HINTING = new UsageType("Usage in type hinting");
  private final static UsageType OVERRIDING_IMPLEMENTING = new UsageType("Overriding/implementing methods");
  private final static UsageType IMPORT_STATEMENT = new UsageType("Usage in import statement");
  private final static UsageType RETURN_TYPE = new UsageType("Usage in return type");

  @Nullable
  @Override
  public UsageType getUsageType(@Nullable PsiElement element) {
    if (!(element instanceof PhpPsiElement)) return null;
    final PsiElement parent = element.getParent();
    if (parent == null) return null;
    // Checked before the element kind, so any reference directly inside a use statement, a class
    // reference included, counts as an import.
    if (parent instanceof PhpUse) return IMPORT_STATEMENT;
    if (element instanceof ClassReference) {
      // The parent node's element type tells which syntax the class name appears in, for example
      // an extends list or a new expression.
      final IElementType type = parent.getNode().getElementType();
      if (PhpElementTypes.EXTENDS_LIST == type) return CLASS_EXTENDS_LIST;
      if (PhpElementTypes.IMPLEMENTS_LIST == type) return CLASS_IMPLEMENTS_LIST;
      if (PhpElementTypes.NEW_EXPRESSION == type) return UsageType.CLASS_NEW_OPERATOR;
      if (PhpElementTypes.INSTANCEOF_EXPRESSION == type) return UsageType.CLASS_INSTANCE_OF;
      if (PhpElementTypes.CAST_EXPRESSION == type) return UsageType.CLASS_CAST_TO;
      if (PhpElementTypes.CATCH == type) return UsageType.CLASS_CATCH_CLAUSE_PARAMETER_DECLARATION;
      // A class name qualifying a static member access, such as in A::$f, A::m() or A::C.
      if (PhpElementTypes.FIELD_REFERENCE == type || PhpElementTypes.METHOD_REFERENCE == type || PhpElementTypes.CLASS_CONSTANT_REFERENCE == type) {
        return UsageType.CLASS_STATIC_MEMBER_ACCESS;
      }
      // A type hint is a PARAMETER_TYPE or RETURN_TYPE node, maybe with a (A&B) group between.
      final PsiElement hint = PhpPsiUtil.isOfType(parent, PhpElementTypes.CLASS_REFERENCES_GROUP) ? parent.getParent() : parent;
      if (PhpPsiUtil.isOfType(hint, PhpElementTypes.PARAMETER_TYPE)) return TYPE_HINTING;
      if (PhpPsiUtil.isOfType(hint, PhpElementTypes.RETURN_TYPE)) return RETURN_TYPE;
    } else if (element instanceof MethodReference) {
      MethodReference methodReference = (MethodReference) element;
      // The method in whose body the call is written; null when the call is outside any method,
      // and then no recursion or delegation case applies.
      Method containingMethod = PhpPsiUtil.getParentByCondition(element, false, Method.INSTANCEOF);
      PsiElement callMethodElement = methodReference.resolve();
      if (containingMethod != null && callMethodElement instanceof Method) {
        Method callMethod = (Method) callMethodElement;
        // A call that resolves to the very method it is written in, for example foo() calling
        // $this->foo(), is labelled recursion.
        if (containingMethod == callMethod) {
          return UsageType.RECURSION;
        }
        // This result only gates the delegation check on the call being inside a class; it is not
        // used otherwise.
        PhpNamedElement containingClass = PhpPsiUtil.getParentByCondition(element, true, PhpClass.INSTANCEOF);
        if (containingClass != null && haveCommonSuperMethod(containingMethod, callMethod)) {
            final PhpExpression classReference = methodReference.getClassReference();
            // A qualifier of "parent", as in parent::foo(), marks delegation to the super
            // implementation; any other qualifier, such as $other->foo(), is delegation to another
            // instance.
            if (classReference != null && PhpLangUtil.equalsClassNames("parent", classReference.getText())) {
              return UsageType.DELEGATE_TO_SUPER;
            } else {
              return UsageType.DELEGATE_TO_ANOTHER_INSTANCE;
            }
          }
      }

      // Reached by any other method reference, including one that does not resolve to a Method.
      return METHOD_CALL;
    } else if (element instanceof MethodImpl) {
      // Reached only for elements that are not class or method references; a method declaration is
      // listed as overriding or implementing the searched method.
      return OVERRIDING_IMPLEMENTING;
    } else if (element instanceof FunctionReference) {
      return FUNCTION_CALL;
    }


    // Null leaves the usage without a specific type.
    return null;
  }

  /**
   * Collects the super methods of each method, adds each method to its own set, and tests whether
   * the two sets intersect. If B::run and C::run both override A::run, both sets hold A::run and
   * the result is true; if B::run calls A::run via parent::run(), A::run is a super of the first
   * and is the second, so it is true as well.
   */
  private static boolean haveCommonSuperMethod(@NotNull Method m1, @NotNull Method m2) {
    Set<Method> superMethods1 = new THashSet<>();
    Set<Method> superMethods2 = new THashSet<>();
    // Only Method members are kept; any other member kind reported by the hierarchy walk is
    // ignored.
    PhpClassHierarchyUtils.processSuperMembers(m1, (classMember, subClass, baseClass) -> {
      if (classMember instanceof Method) {
        superMethods1.add(classMember);
      }
      // Returning true lets the traversal continue so every super member is collected.
      return true;
    });
    PhpClassHierarchyUtils.processSuperMembers(m2, (classMember, subClass, baseClass) -> {
      if (classMember instanceof Method) {
        superMethods2.add(classMember);
      }
      return true;
    });
    // Adding the methods themselves lets a direct override match the method it overrides, not just
    // a shared ancestor.
    superMethods1.add(m1);
    superMethods2.add(m2);
    // retainAll turns superMethods1 into the intersection of the two sets.
    superMethods1.retainAll(superMethods2);
    return superMethods1.size() > 0;
  }

}
