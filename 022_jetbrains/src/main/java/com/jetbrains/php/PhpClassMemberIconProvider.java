/*
 * Chooses the icon for PHP fields and methods by pairing a kind icon with an access-level icon.
 * The static initializer builds every kind and access combination once as a two-slot row icon.
 * getIcon dispatches on element type to getFieldIcon or getMethodIcon, and these pick one of the
 * prebuilt instances, so repeated calls return shared objects rather than new icons. In each
 * choice, only private and protected are matched explicitly; any other access value gets the
 * public variant.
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
   * Each row icon has two slots: slot 0 holds the member-kind icon and slot 1 the access icon,
   * both filled by wrapIcon in the static initializer.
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
    // All thirty row icons are filled during class initialization, so they are complete before any
    // lookup method can return one.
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

    // These test-method icons are reached only for methods that are not abstract, final or static,
    // because getMethodIcon checks those first.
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
    if (element instanceof Field) {
      return getFieldIcon((Field)element);
    }
    if (element instanceof Method) {
      return getMethodIcon((Method)element);
    }
    return null;
  }

  public static Icon getFieldIcon(@NotNull Field field) {
    final PhpModifier modifier = field.getModifier();

    // Constants are checked before static, so a constant field gets the constant icon whatever
    // isStatic reports.
    if (field.isConstant()) {
      // The default branch covers public and any access value other than private or protected.
      switch (modifier.getAccess()) {
        case PRIVATE:
          return PRIVATE_CONSTANT;
        case PROTECTED:
          return PROTECTED_CONSTANT;
        default:
          return PUBLIC_CONSTANT;
      }
    }

    // Reached only for non-constant fields; a static private field, for example, returns
    // PRIVATE_STATIC_FIELD.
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

    // Plain instance fields: neither constant nor static.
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
   * Precedence is abstract, then final, then static, then test, then plain, each split by access.
   * For example, a public static final method fails isAbstract, passes isFinal and isStatic, and
   * returns PUBLIC_FINAL_STATIC_METHOD. A static PHPUnit test method gets the static icon, because
   * the static check comes before the test check.
   */
  public static Icon getMethodIcon(@NotNull Method method) {
    final PhpModifier.Access access = method.getAccess();

    if (method.isAbstract()) {
      // Abstract methods still distinguish static from instance, giving separate abstract-static
      // icons.
      if (method.isStatic()) {
        switch (access) {
          case PRIVATE:
            return PRIVATE_ABSTRACT_STATIC_METHOD;
          case PROTECTED:
            return PROTECTED_ABSTRACT_STATIC_METHOD;
          default:
            return PUBLIC_ABSTRACT_STATIC_METHOD;
        }
      }
      else {
        switch (access) {
          case PRIVATE:
            return PRIVATE_ABSTRACT_METHOD;
          case PROTECTED:
            return PROTECTED_ABSTRACT_METHOD;
          default:
            return PUBLIC_ABSTRACT_METHOD;
        }
      }
    }

    // Only non-abstract methods reach here, so no method ever gets an icon that is both final and
    // abstract.
    if (method.isFinal()) {
      if (method.isStatic()) {
        switch (access) {
          case PRIVATE:
            return PRIVATE_FINAL_STATIC_METHOD;
          case PROTECTED:
            return PROTECTED_FINAL_STATIC_METHOD;
          default:
            return PUBLIC_FINAL_STATIC_METHOD;
        }
      }
      else {
        switch (access) {
          case PRIVATE:
            return PRIVATE_FINAL_METHOD;
          case PROTECTED:
            return PROTECTED_FINAL_METHOD;
          default:
            return PUBLIC_FINAL_METHOD;
        }
      }
    }

    // Only non-abstract, non-final methods reach this static branch.
    if (method.isStatic()) {
      switch (access) {
        case PRIVATE:
          return PRIVATE_STATIC_METHOD;
        case PROTECTED:
          return PROTECTED_STATIC_METHOD;
        default:
          return PUBLIC_STATIC_METHOD;
      }
    }

    // isValid is checked first, so an invalidated method skips the PHPUnit test check and falls
    // through to the plain method icon.
    if (method.isValid() && PhpUnitUtil.isTestMethod(method)) {
      switch (access) {
        case PRIVATE:
          return PRIVATE_TEST_METHOD;
        case PROTECTED:
          return PROTECTED_TEST_METHOD;
        default:
          return PUBLIC_TEST_METHOD;
      }
    }

    // Fallback for ordinary instance methods that are not tests.
    switch (access) {
      case PRIVATE:
        return PRIVATE_METHOD;
      case PROTECTED:
        return PROTECTED_METHOD;
      default:
        return PUBLIC_METHOD;
    }
  }

  /**
   * Writes the kind icon into slot 0 and the access icon from PhpPresentationUtil into slot 1,
   * mutating the shared row icon in place.
   */
  private static void wrapIcon(@NotNull RowIcon icon, @NotNull Icon baseIcon, @NotNull PhpModifier.Access access) {
    icon.setIcon(baseIcon, 0);
    icon.setIcon(PhpPresentationUtil.getAccessIcon(access), 1);
  }
}
