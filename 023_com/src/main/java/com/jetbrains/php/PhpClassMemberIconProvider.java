/*
 * Supplies icons for PHP class constants, fields and methods by pairing an image for the member
 * kind with an image for its access level. Thirty RowIcons are created once and filled in by the
 * static initializer through wrapIcon. getIcon sends fields to getFieldIcon and methods to
 * getMethodIcon, and each of these picks one of the prebuilt icons from the member's modifiers.
 * Any other element gets null. Because the icons are static and shared by every call, they are set
 * up only once and reused unchanged.
 */
package com.jetbrains.php;

import com.intellij.ide.IconProvider;
import com.intellij.openapi.project.DumbService;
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
   * Each RowIcon has two slots: slot 0 holds the member-kind image and slot 1 holds the access
   * image.
   */
  private static RowIcon PRIVATE_CONST = new RowIcon(2);
  private static RowIcon PROTECTED_CONST = new RowIcon(2);
  private static RowIcon PUBLIC_CONST = new RowIcon(2);

  private static RowIcon PRIVATE_FIELD = new RowIcon(2);
  private static RowIcon PROTECTED_FIELD = new RowIcon(2);
  private static RowIcon PUBLIC_FIELD = new RowIcon(2);

  private static RowIcon PRIVATE_STATIC_FIELD = new RowIcon(2);
  private static RowIcon PROTECTED_STATIC_FIELD = new RowIcon(2);
  private static RowIcon PUBLIC_STATIC_FIELD = new RowIcon(2);

  private static RowIcon PRIVATE_METHOD = new RowIcon(2);
  private static RowIcon PROTECTED_METHOD = new RowIcon(2);
  private static RowIcon PUBLIC_METHOD = new RowIcon(2);

  /**
   * Test icons apply only to methods that are not abstract, final or static and that PHPUnit code
   * recognizes as tests.
   */
  private static RowIcon PRIVATE_TEST_METHOD = new RowIcon(2);
  private static RowIcon PROTECTED_TEST_METHOD = new RowIcon(2);
  private static RowIcon PUBLIC_TEST_METHOD = new RowIcon(2);

  private static RowIcon PRIVATE_ABSTRACT_METHOD = new RowIcon(2);
  private static RowIcon PROTECTED_ABSTRACT_METHOD = new RowIcon(2);
  private static RowIcon PUBLIC_ABSTRACT_METHOD = new RowIcon(2);
  private static RowIcon PRIVATE_STATIC_METHOD = new RowIcon(2);
  private static RowIcon PROTECTED_STATIC_METHOD = new RowIcon(2);
  private static RowIcon PUBLIC_STATIC_METHOD = new RowIcon(2);
  private static RowIcon PRIVATE_FINAL_METHOD = new RowIcon(2);
  private static RowIcon PROTECTED_FINAL_METHOD = new RowIcon(2);
  private static RowIcon PUBLIC_FINAL_METHOD = new RowIcon(2);
  private static RowIcon PRIVATE_ABSTRACT_STATIC_METHOD = new RowIcon(2);
  private static RowIcon PROTECTED_ABSTRACT_STATIC_METHOD = new RowIcon(2);
  private static RowIcon PUBLIC_ABSTRACT_STATIC_METHOD = new RowIcon(2);
  private static RowIcon PRIVATE_FINAL_STATIC_METHOD = new RowIcon(2);
  private static RowIcon PROTECTED_FINAL_STATIC_METHOD = new RowIcon(2);
  private static RowIcon PUBLIC_FINAL_STATIC_METHOD = new RowIcon(2);

  static {
    // Example: PRIVATE_CONST gets PhpIcons.CONSTANT in slot 0 and the private access icon in slot
    // 1.
    wrapIcon(PRIVATE_CONST, PhpIcons.CONSTANT, PhpModifier.Access.PRIVATE);
    wrapIcon(PROTECTED_CONST, PhpIcons.CONSTANT, PhpModifier.Access.PROTECTED);
    wrapIcon(PUBLIC_CONST, PhpIcons.CONSTANT, PhpModifier.Access.PUBLIC);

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

  @Override
  public Icon getIcon(@NotNull PsiElement element, @Iconable.IconFlags int flags) {
    // Fields are checked before methods, and each type goes to its own selector.
    if (element instanceof Field) {
      return getFieldIcon((Field)element);
    }

    if (element instanceof Method) {
      return getMethodIcon((Method)element);
    }

    return null;
  }

  /**
   * Being a constant outranks being static, so a constant gets a constant icon whatever its static
   * flag. In every switch, any access other than PRIVATE or PROTECTED falls to the public icon.
   */
  public static Icon getFieldIcon(@NotNull Field field) {
    PhpModifier modifier = field.getModifier();

    if (field.isConstant()) {
      switch (modifier.getAccess()) {
        case PRIVATE: return PRIVATE_CONST;
        case PROTECTED: return PROTECTED_CONST;
        default: return PUBLIC_CONST;
      }
    } else if (modifier.isStatic()) {
      switch (modifier.getAccess()) {
        case PRIVATE: return PRIVATE_STATIC_FIELD;
        case PROTECTED: return PROTECTED_STATIC_FIELD;
        default: return PUBLIC_STATIC_FIELD;
      }
    } else {
      switch (modifier.getAccess()) {
        case PRIVATE: return PRIVATE_FIELD;
        case PROTECTED: return PROTECTED_FIELD;
        default: return PUBLIC_FIELD;
      }
    }
  }

  /**
   * The checks run in a fixed order: abstract, then final, then static, then test, then plain.
   * Example: a protected abstract static method returns PROTECTED_ABSTRACT_STATIC_METHOD, and a
   * public static method that is also a test still gets PUBLIC_STATIC_METHOD, because the static
   * branch wins before the test check is reached.
   */
  public static Icon getMethodIcon(@NotNull Method method) {
    PhpModifier.Access access = method.getAccess();

    if (method.isAbstract()) {
      if (method.isStatic()) {
        switch (access) {
          case PRIVATE: return PRIVATE_ABSTRACT_STATIC_METHOD;
          case PROTECTED: return PROTECTED_ABSTRACT_STATIC_METHOD;
          default: return PUBLIC_ABSTRACT_STATIC_METHOD;
        }
      } else {
        switch (access) {
          case PRIVATE: return PRIVATE_ABSTRACT_METHOD;
          case PROTECTED: return PROTECTED_ABSTRACT_METHOD;
          default: return PUBLIC_ABSTRACT_METHOD;
        }
      }
    } else if (method.isFinal()) {
      if (method.isStatic()) {
        switch (access) {
          case PRIVATE: return PRIVATE_FINAL_STATIC_METHOD;
          case PROTECTED: return PROTECTED_FINAL_STATIC_METHOD;
          default: return PUBLIC_FINAL_STATIC_METHOD;
        }
      } else {
        switch (access) {
          case PRIVATE: return PRIVATE_FINAL_METHOD;
          case PROTECTED: return PROTECTED_FINAL_METHOD;
          default: return PUBLIC_FINAL_METHOD;
        }
      }
    } else if (method.isStatic()) {
      switch (access) {
        case PRIVATE: return PRIVATE_STATIC_METHOD;
        case PROTECTED: return PROTECTED_STATIC_METHOD;
        default: return PUBLIC_STATIC_METHOD;
      }
    } else if (method.isValid() && !(DumbService.getInstance(method.getProject())).isDumb() && PhpUnitUtil.isTestMethod(method)) {
      switch (access) {
        case PRIVATE: return PRIVATE_TEST_METHOD;
        case PROTECTED: return PROTECTED_TEST_METHOD;
        default: return PUBLIC_TEST_METHOD;
      }
    }

    // This is reached by non-abstract, non-final, non-static methods that were not identified as
    // tests.
    switch (access) {
      case PRIVATE: return PRIVATE_METHOD;
      case PROTECTED: return PROTECTED_METHOD;
      default: return PUBLIC_METHOD;
    }
  }

  /**
   * Slot 0 receives the kind icon and slot 1 the access icon from PhpPresentationUtil.
   */
  private static void wrapIcon(@NotNull RowIcon icon, @NotNull Icon baseIcon, @NotNull PhpModifier.Access access) {
    icon.setIcon(baseIcon, 0);
    icon.setIcon(PhpPresentationUtil.getAccessIcon(access), 1);
  }
}
