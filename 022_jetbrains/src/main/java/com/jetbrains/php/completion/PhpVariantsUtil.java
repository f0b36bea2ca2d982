/*
 * Builds completion lookup items for PHP classes, members, functions, namespaces, constants and
 * variables, and attaches an insert handler to each. Candidates pass through filters first:
 * classes by the usage context, members by static-ness and by visibility from the class doing the
 * access. Then each survivor goes through getLookupItem, which sets bold, type text, a '$' prefix
 * for fields and the handler that getInsertHandler picks by element type. For classes, a handler
 * chosen from the context replaces a missing one. All methods are static and share no state.
 */
package com.jetbrains.php.completion;

import com.intellij.codeInsight.completion.InsertHandler;
import com.intellij.codeInsight.lookup.LookupElement;
import com.intellij.openapi.util.text.StringUtil;
import com.jetbrains.php.completion.insert.PhpClassConstructorInsertHandler;
import com.jetbrains.php.completion.insert.PhpClassStaticInsertHandler;
import com.jetbrains.php.completion.insert.PhpFunctionInsertHandler;
import com.jetbrains.php.completion.insert.PhpMethodInsertHandler;
import com.jetbrains.php.completion.insert.PhpNamespaceInsertHandler;
import com.jetbrains.php.completion.insert.PhpReferenceInsertHandler;
import com.jetbrains.php.completion.insert.PhpVariableInsertHandler;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocVariable;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.Constant;
import com.jetbrains.php.lang.psi.elements.Field;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.Parameter;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpElementWithModifier;
import com.jetbrains.php.lang.psi.elements.PhpModifier;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;
import com.jetbrains.php.lang.psi.elements.PhpNamespace;
import com.jetbrains.php.lang.psi.elements.Variable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpVariantsUtil {
  private PhpVariantsUtil() {
  }

  @NotNull
  public static List<LookupElement> getLookupItemsForClasses(@NotNull Collection<PhpClass> classes, @NotNull ClassUsageContext context) {
    // A class is kept when at least one holds: the context is generic, instanceof or extends; it
    // is an interface in implements; it has static members in a static context; or it is a
    // non-abstract class after new. Any class passing PhpLangUtil.isObject is always dropped.
    List<PhpNamedElement> filteredClasses = new ArrayList<PhpNamedElement>();
    for (PhpClass klass : classes) {
      if (klass instanceof PhpClass && PhpLangUtil.isObject((PhpClass)klass)) {
        continue;
      }

      // The empty branch means a class matching this whole conjunction is left out. For example,
      // an abstract class after new with no other context flag fails every keep case and is
      // skipped.
      if (klass instanceof PhpClass &&
          !context.isGeneric() &&
          !context.isInInstanceof() &&
          !context.isInExtends() &&
          (!context.isInImplements() || !klass.isInterface()) &&
          (!context.isStatic() || !klass.hasStaticMembers()) &&
          (!context.isInNew() || klass.isAbstract())) {
      }
      else {
        filteredClasses.add(klass);
      }
    }

    List<LookupElement> lookupElements = new ArrayList<LookupElement>();
    List<String> usedClassNames = new ArrayList<String>();
    for (PhpNamedElement namedElement : filteredClasses) {
      // Classes with the same fully qualified name appear once; the first one in iteration order
      // wins.
      if (usedClassNames.contains(namedElement.getFQN())) {
        continue;
      }
      usedClassNames.add(namedElement.getFQN());

      PhpLookupElement lookupItem = getLookupItem(namedElement, null);
      // getInsertHandler gives no handler to element types it does not know, so the handler chosen
      // from the class context fills that gap.
      if (lookupItem.handler == null) {
        InsertHandler<LookupElement> insertHandler = getInsertHandlerForClassContext(context);
        lookupItem.handler = insertHandler;
      }

      lookupElements.add(lookupItem);
    }

    return lookupElements;
  }

  public static InsertHandler<LookupElement> getInsertHandlerForClassContext(ClassUsageContext context) {
    InsertHandler<LookupElement> insertHandler;
    // new takes precedence over static when both flags are set.
    if (context.isInNew()) {
      insertHandler = PhpClassConstructorInsertHandler.getInstance();
    }
    else if (context.isStatic()) {
      insertHandler = PhpClassStaticInsertHandler.getInstance();
    }
    else {
      insertHandler = PhpReferenceInsertHandler.getInstance();
    }
    return insertHandler;
  }

  public static List<LookupElement> getLookupItems(Collection<? extends PhpNamedElement> elements,
                                                   boolean includeMagic,
                                                   @Nullable UsageContext context) {
    List<PhpNamedElement> filteredElements = new ArrayList<PhpNamedElement>();
    for (PhpNamedElement namedElement : elements) {
      //noinspection ConstantConditions
      if (context != null && namedElement instanceof PhpElementWithModifier) {
        // __clone is only offered when the access state is PARENT, for example after parent::.
        if (isDirectClone(namedElement, context.getState())) {
          continue;
        }

        PhpModifier modifier = ((PhpElementWithModifier)namedElement).getModifier();
        // The static check is skipped for methods when the accessing class is the target object's
        // class. Fields must match static-ness exactly; other members are dropped only when a
        // static access meets a non-static member.
        if (modifier.getState() != null &&
            !(namedElement instanceof Method && classesEqual(context.getClassForAccessFilter(), context.getTargetObjectClass()))) {
          if (namedElement instanceof Field) {
            if (modifier.isStatic() != context.getState().isStatic()) {
              continue;
            }
          }
          else if (context.getState().isStatic() && !modifier.isStatic()) {
            continue;
          }
        }

        // A private member is kept only when the accessing class and the member's declaring class
        // have the same fully qualified name.
        if (modifier.isPrivate() && classesEqual(context.getClassForAccessFilter(), (PhpClass)PhpPsiUtil.getParentByCondition(namedElement, PhpClass.INSTANCEOF))) {
          filteredElements.add(namedElement);
        }
        if (modifier.isProtected()) {
          PhpClass elementClass = (PhpClass)PhpPsiUtil.getParentByCondition(namedElement, PhpClass.INSTANCEOF);
          if (elementClass != null) {
            boolean isTrait = elementClass.isTrait();
            PhpClass classForAccessFilter = context.getClassForAccessFilter();
            if (classForAccessFilter != null) {
              PhpClass curClass = classForAccessFilter;
              // Walks from the accessing class up its superclass chain. A protected member is kept
              // if its declaring class is on that chain, or if the declaring class is a trait used
              // by a class on it.
              while (curClass != null) {
                if (isTrait) {
                  for (PhpClass traitClass : curClass.getTraits()) {
                    if (classesEqual(elementClass, traitClass)) {
                      filteredElements.add(namedElement);
                      break;
                    }
                  }
                }
                if (classesEqual(elementClass, curClass)) {
                  filteredElements.add(namedElement);
                  break;
                }
                curClass = curClass.getSuperClass();
              }
            }
          }
        }
        if (modifier.isPublic()) {
          filteredElements.add(namedElement);
        }
      }
      else {
        filteredElements.add(namedElement);
      }
    }

    List<LookupElement> lookupElements = new ArrayList<LookupElement>();

    for (PhpNamedElement namedElement : filteredElements) {
      assert namedElement != null;
      // With includeMagic false, names starting with "__" are dropped, for example __construct or
      // __get.
      if (!includeMagic && StringUtil.startsWith(namedElement.getNameCS(), "__")) {
        continue;
      }
      lookupElements.add(getLookupItem(namedElement, context));
    }

    return lookupElements;
  }

  private static boolean isDirectClone(@NotNull PhpNamedElement namedElement, PhpModifier.State state) {
    //noinspection ConstantConditions
    return namedElement instanceof Method &&
           PhpLangUtil.equalsMethodNames(namedElement.getNameCS(), "__clone") &&
           !state.equals(PhpModifier.State.PARENT);
  }

  /**
   * Compares by fully qualified name; a null on either side counts as unequal.
   */
  private static boolean classesEqual(@Nullable PhpClass c1, @Nullable PhpClass c2) {
    return c1 != null && c2 != null && StringUtil.equals(c1.getFQN(), c2.getFQN());
  }

  public static PhpLookupElement getLookupItem(PhpNamedElement element, @Nullable UsageContext context) {
    PhpLookupElement item = new PhpLookupElement(element);
    if (context != null) {
      PhpClass targetObjectClass = context.getTargetObjectClass();
      // Bold marks members declared directly in the target object's class; this is a reference
      // comparison with the enclosing class element.
      if (PhpPsiUtil.getParentByCondition(element, PhpClass.INSTANCEOF) == targetObjectClass) {
        item.bold = true;
      }
    }

    if (element instanceof Field) {
      item.typeText = element.getType().toString();
      // Non-constant fields get a '$' prefix unless the access is dynamic, so a field count is
      // offered as $count in a non-dynamic access.
      if (!((Field)element).isConstant() && context != null && !context.getState().isDynamic()) {
        item.lookupString = '$' + item.lookupString;
      }
    }
    else if (element instanceof Method) {
      item.typeText = element.getType().toString();
    }

    item.handler = getInsertHandler(element);
    return item;
  }

  @Nullable
  public static LookupElement getLookupElementForVariable(@NotNull PhpNamedElement element) {
    //noinspection ConstantConditions
    String name = element.getName();

    // Returns null for an empty name or one ending with the marker that platform completion
    // inserts at the caret, so that marker is never offered as a variable.
    if (name.length() > 0 && !name.endsWith("IntellijIdeaRulezzz")) {
      PhpLookupElement phpLookupElement = new PhpLookupElement(element);
      phpLookupElement.handler = getInsertHandler(element);
      return phpLookupElement;
    }

    return null;
  }

  @Nullable
  public static InsertHandler getInsertHandler(PhpNamedElement element) {
    InsertHandler handler = null;
    // The first matching type wins, so Method is tested before Function. Any other element type,
    // such as a class or field, gets null.
    if (element instanceof Method) {
      handler = PhpMethodInsertHandler.getInstance();
    }
    else if (element instanceof Function) {
      handler = PhpFunctionInsertHandler.getInstance();
    }
    else if (element instanceof PhpNamespace) {
      handler = PhpNamespaceInsertHandler.getInstance();
    }
    else if (element instanceof Constant) {
      handler = PhpReferenceInsertHandler.getInstance();
    }
    else if (element instanceof Parameter || element instanceof Variable || element instanceof PhpDocVariable) {
      handler = PhpVariableInsertHandler.getInstance();
    }
    return handler;
  }
}
