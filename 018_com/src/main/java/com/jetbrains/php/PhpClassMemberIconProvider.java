/*
 * Supplies the icons shown for PHP class members, each a row that pairs a member kind icon with an
 * access icon. Thirty two-slot icons are filled once when the class loads. getIcon sends fields
 * and methods to two public static selectors, which pick one icon by constancy, abstractness,
 * finality, staticness, test status and access. The same shared instances are handed out on every
 * call.
 */
package com.jetbrains.php;

import com.intellij.ide.IconProvider;
import com.intellij.openapi.util.Iconable;
import com.intellij.psi.PsiElement;
import com.intellij.ui.RowIcon;
import com.jetbrains.php.lang.psi.elements.Field;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.PhpModifier;
import com.jetbrains.php.phpunit.PhpUnitUtil;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;

public class PhpClassMemberIconProvider extends IconProvider {

  /**
   * Each holds two slots, left empty here and filled by wrapIcon in the static block below.
   */
  private static final RowIcon PRIVATE_CONSTANT = new RowIcon(2);
  private static final RowIcon PROTECTED_CONSTANT = new RowIcon(2);
  private static final RowIcon PUBLIC_CONSTANT = new RowIcon(2);
  private static final RowIcon PRIVATE_FIELD = new RowIcon(2);
  private static final RowIcon PROTECTED_FIELD = new RowIcon(2);
  private static final RowIcon PUBLIC_FIELD = new RowIcon(2);
  private static final RowIcon PRIVATE_STATIC_FIELD = new RowIcon(2);
  private static final RowIcon PROTECTED_STATIC_FIELD = new RowIcon(2);
  private static final RowIcon PUBLIC_STATIC_FIELD = new RowIcon(2);
  private static final RowIcon PRIVATE_METHOD = new RowIcon(2);
  private static final RowIcon PROTECTED_METHOD = new RowIcon(2);
  private static final RowIcon PUBLIC_METHOD = new RowIcon(2);
  private static final RowIcon PRIVATE_TEST_METHOD = new RowIcon(2);
  private static final RowIcon PROTECTED_TEST_METHOD = new RowIcon(2);
  private static final RowIcon PUBLIC_TEST_METHOD = new RowIcon(2);
  private static final RowIcon PRIVATE_ABSTRACT_METHOD = new RowIcon(2);
  private static final RowIcon PROTECTED_ABSTRACT_METHOD = new RowIcon(2);
  private static final RowIcon PUBLIC_ABSTRACT_METHOD = new RowIcon(2);
  private static final RowIcon PRIVATE_STATIC_METHOD = new RowIcon(2);
  private static final RowIcon PROTECTED_STATIC_METHOD = new RowIcon(2);
  private static final RowIcon PUBLIC_STATIC_METHOD = new RowIcon(2);
  private static final RowIcon PRIVATE_FINAL_METHOD = new RowIcon(2);
  private static final RowIcon PROTECTED_FINAL_METHOD = new RowIcon(2);
  private static final RowIcon PUBLIC_FINAL_METHOD = new RowIcon(2);
  private static final RowIcon PRIVATE_ABSTRACT_STATIC_METHOD = new RowIcon(2);
  private static final RowIcon PROTECTED_ABSTRACT_STATIC_METHOD = new RowIcon(2);
  private static final RowIcon PUBLIC_ABSTRACT_STATIC_METHOD = new RowIcon(2);
  private static final RowIcon PRIVATE_FINAL_STATIC_METHOD = new RowIcon(2);
  private static final RowIcon PROTECTED_FINAL_STATIC_METHOD = new RowIcon(2);
  private static final RowIcon PUBLIC_FINAL_STATIC_METHOD = new RowIcon(2);

  static {
    // Java runs static initializers in textual order, so every field above is already constructed
    // when wrapIcon fills it.
    wrapIcon(PRIVATE_CONSTANT, PhpIcons.CONSTANT, PhpModifier.Access.PRIVATE);
    wrapIcon(PROTECTED_CONSTANT, PhpIcons.CONSTANT, PhpModifier.Access.PROTECTED);
    wrapIcon(PUBLIC_CONSTANT, PhpIcons.CONSTANT, PhpModifier.Access.PUBLIC);
    wrapIcon(PRIVATE_FIELD, PhpIcons.FIELD, PhpModifier.Access.PRIVATE);
    wrapIcon(PROTECTED_FIELD, PhpIcons.FIELD, PhpModifier.Access.PROTECTED);
    wrapIcon(PUBLIC_FIELD, PhpIcons.FIELD, PhpModifier.Access.PUBLIC);
    wrapIcon(PRIVATE_STATIC_FIELD, PhpIcons.STATIC_FIELD, PhpModifier.Access.PRIVATE);
    wrapIcon(PROTECTED_STATIC_FIELD, PhpIcons.STATIC_FIELD, PhpModifier.Access.PROTECTED);
    wrapIcon(PUBLIC_STATIC_FIELD, PhpIcons.STATIC_FIELD, PhpModifier.Access.PUBLIC);
    wrapIcon(PRIVATE_METHOD, PhpIcons.METHOD, PhpModifier.Access.PRIVATE);
    wrapIcon(PROTECTED_METHOD, PhpIcons.METHOD, PhpModifier.Access.PROTECTED);
    wrapIcon(PUBLIC_METHOD, PhpIcons.METHOD, PhpModifier.Access.PUBLIC);
    wrapIcon(PRIVATE_TEST_METHOD, PhpIcons.PHP_TEST_METHOD, PhpModifier.Access.PRIVATE);
    wrapIcon(PROTECTED_TEST_METHOD, PhpIcons.PHP_TEST_METHOD, PhpModifier.Access.PROTECTED);
    wrapIcon(PUBLIC_TEST_METHOD, PhpIcons.PHP_TEST_METHOD, PhpModifier.Access.PUBLIC);
    wrapIcon(PRIVATE_ABSTRACT_METHOD, PhpIcons.ABSTRACT_METHOD, PhpModifier.Access.PRIVATE);
    wrapIcon(PROTECTED_ABSTRACT_METHOD, PhpIcons.ABSTRACT_METHOD, PhpModifier.Access.PROTECTED);
    wrapIcon(PUBLIC_ABSTRACT_METHOD, PhpIcons.ABSTRACT_METHOD, PhpModifier.Access.PUBLIC);
    wrapIcon(PRIVATE_STATIC_METHOD, PhpIcons.STATIC_METHOD, PhpModifier.Access.PRIVATE);
    wrapIcon(PROTECTED_STATIC_METHOD, PhpIcons.STATIC_METHOD, PhpModifier.Access.PROTECTED);
    wrapIcon(PUBLIC_STATIC_METHOD, PhpIcons.STATIC_METHOD, PhpModifier.Access.PUBLIC);
    wrapIcon(PRIVATE_FINAL_METHOD, PhpIcons.FINAL_METHOD, PhpModifier.Access.PRIVATE);
    wrapIcon(PROTECTED_FINAL_METHOD, PhpIcons.FINAL_METHOD, PhpModifier.Access.PROTECTED);
    wrapIcon(PUBLIC_FINAL_METHOD, PhpIcons.FINAL_METHOD, PhpModifier.Access.PUBLIC);
    wrapIcon(PRIVATE_ABSTRACT_STATIC_METHOD, PhpIcons.ABSTRACT_STATIC_METHOD, PhpModifier.Access.PRIVATE);
    wrapIcon(PROTECTED_ABSTRACT_STATIC_METHOD, PhpIcons.ABSTRACT_STATIC_METHOD, PhpModifier.Access.PROTECTED);
    wrapIcon(PUBLIC_ABSTRACT_STATIC_METHOD, PhpIcons.ABSTRACT_STATIC_METHOD, PhpModifier.Access.PUBLIC);
    wrapIcon(PRIVATE_FINAL_STATIC_METHOD, PhpIcons.FINAL_STATIC_METHOD, PhpModifier.Access.PRIVATE);
    wrapIcon(PROTECTED_FINAL_STATIC_METHOD, PhpIcons.FINAL_STATIC_METHOD, PhpModifier.Access.PROTECTED);
    wrapIcon(PUBLIC_FINAL_STATIC_METHOD, PhpIcons.FINAL_STATIC_METHOD, PhpModifier.Access.PUBLIC);
  }

  /**
   * The flags are never read, so the same icon comes back whatever flags are asked for. Elements
   * that are neither Field nor Method get null, meaning this provider supplies no icon for them.
   */
  public Icon getIcon(@NotNull final PsiElement element, @Iconable.IconFlags int flags) {
    if (element instanceof Field) {
      return getFieldIcon((Field) element);
    } else if (element instanceof Method) {
      return getMethodIcon((Method) element);
    } else {
      return null;
    }
  }

  /**
   * A constant is matched first and keeps the constant icon whatever its static flag. Otherwise
   * static is checked before falling back to the plain field icons.
   */
  public static Icon getFieldIcon(@NotNull Field field) {
    final PhpModifier modifier = field.getModifier();
    if (field.isConstant()) {
      switch (modifier.getAccess()) {
        case PRIVATE:
          // The result is a shared static instance, so altering it would change the icon for every
          // member of that kind.
          return PRIVATE_CONSTANT;
        case PROTECTED:
          return PROTECTED_CONSTANT;
        // Any access other than private or protected lands here, so public is the fallback in
        // every switch of this class.
        default:
          return PUBLIC_CONSTANT;
      }
    }

    // Reached only for fields that are not constants.
    if (modifier.isStatic()) {
      switch (modifier.getAccess()) {
        case PRIVATE:
          return PRIVATE_STATIC_FIELD;
        case PROTECTED:
          return PROTECTED_STATIC_FIELD;
        default:
          return PUBLIC_STATIC_FIELD;
      }
    }
    switch (modifier.getAccess()) {
      case PRIVATE:
        return PRIVATE_FIELD;
      case PROTECTED:
        return PROTECTED_FIELD;
      default:
        return PUBLIC_FIELD;
    }
  }

  /**
   * Checks run in a fixed order, abstract, then final, then static, then test, and the first that
   * holds wins. For example, a protected abstract static method gets
   * PROTECTED_ABSTRACT_STATIC_METHOD, and a static test method gets a static icon rather than a
   * test one.
   */
  public static Icon getMethodIcon(@NotNull Method method) {
    final PhpModifier.Access access = method.getAccess();
    if (method.isAbstract()) {
      if (method.isStatic()) {
        switch (access) {
          case PRIVATE:
            return PRIVATE_ABSTRACT_STATIC_METHOD;
          case PROTECTED:
            return PROTECTED_ABSTRACT_STATIC_METHOD;
          default:
            return PUBLIC_ABSTRACT_STATIC_METHOD;
        }
      } else {
        switch (access) {
          case PRIVATE:
            return PRIVATE_ABSTRACT_METHOD;
          case PROTECTED:
            return PROTECTED_ABSTRACT_METHOD;
          default:
            return PUBLIC_ABSTRACT_METHOD;
        }
      }
    } else if (method.isFinal()) {
      // Reached only when the method is not abstract, so a method reporting both abstract and
      // final gets an abstract icon.
      if (method.isStatic()) {
        switch (access) {
          case PRIVATE:
            return PRIVATE_FINAL_STATIC_METHOD;
          case PROTECTED:
            return PROTECTED_FINAL_STATIC_METHOD;
          default:
            return PUBLIC_FINAL_STATIC_METHOD;
        }
      } else {
        switch (access) {
          case PRIVATE:
            return PRIVATE_FINAL_METHOD;
          case PROTECTED:
            return PROTECTED_FINAL_METHOD;
          default:
            return PUBLIC_FINAL_METHOD;
        }
      }
    } else if (method.isStatic()) {
      // Static methods that are neither abstract nor final.
      switch (access) {
        case PRIVATE:
          return PRIVATE_STATIC_METHOD;
        case PROTECTED:
          return PROTECTED_STATIC_METHOD;
        default:
          return PUBLIC_STATIC_METHOD;
      }
    } else if (method.isValid() && PhpUnitUtil.isTestMethod(method)) {
      switch (access) {
        case PRIVATE:
          return PRIVATE_TEST_METHOD;
        case PROTECTED:
          return PROTECTED_TEST_METHOD;
        default:
          return PUBLIC_TEST_METHOD;
      }
    } else {
      // Methods that are not abstract, final, static or tests end here, including any that are not
      // valid.
      switch (access) {
        case PRIVATE:
          return PRIVATE_METHOD;
        case PROTECTED:
          return PROTECTED_METHOD;
        default:
          return PUBLIC_METHOD;
      }
    }
  }

  /**
   * Slot 0 takes the member kind icon and slot 1 the access icon from PhpPresentationUtil, so each
   * row shows the kind first and the access mark second.
   */
  private static void wrapIcon(@NotNull RowIcon rowIcon, @NotNull Icon elementIcon, @NotNull PhpModifier.Access access) {
    rowIcon.setIcon(elementIcon, 0);
    rowIcon.setIcon(PhpPresentationUtil.getAccessIcon(access), 1);
  }
}
