/*
 * Supplies the icons that the IDE shows for PHP class fields, constants and methods. Each element
 * gets one of a fixed set of shared two-slot row icons: a kind icon on the left and an
 * access-level icon on the right. All of these icons are built once, in the static initializer
 * through wrapIcon, and every call reuses them. getIcon sends fields to getFieldIcon and methods
 * to getMethodIcon. Each of those checks modifiers in a fixed priority order and then switches on
 * the access level to pick the matching prebuilt icon.
 */
package com.jetbrains.php;

import com.intellij.ide.IconProvider;
import com.intellij.openapi.project.DumbService;
import com.intellij.openapi.util.Iconable;
import com.intellij.psi.PsiElement;
import com.intellij.ui.IconManager;
import com.intellij.ui.icons.RowIcon;
import com.jetbrains.php.lang.documentation.phpdoc.PhpDocUtil;
import com.jetbrains.php.lang.psi.elements.Field;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.PhpModifier;
import com.jetbrains.php.lang.psi.elements.PhpModifier.Access;
import com.jetbrains.php.phpunit.PhpUnitUtil;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;

public final class PhpClassMemberIconProvider extends IconProvider {
  /**
   * The constant and field icons are created here at declaration, so they exist before the static
   * block fills them. Slot 0 of each row icon holds the kind icon and slot 1 holds the access
   * icon.
   */
  private static final RowIcon PRIVATE_CONSTANT = IconManager.getInstance().createRowIcon(2);
  private static final RowIcon PROTECTED_CONSTANT = IconManager.getInstance().createRowIcon(2);
  private static final RowIcon PUBLIC_CONSTANT = IconManager.getInstance().createRowIcon(2);

  private static final RowIcon PRIVATE_FINAL_CONSTANT = IconManager.getInstance().createRowIcon(2);
  private static final RowIcon PROTECTED_FINAL_CONSTANT = IconManager.getInstance().createRowIcon(2);
  private static final RowIcon PUBLIC_FINAL_CONSTANT = IconManager.getInstance().createRowIcon(2);

  private static final RowIcon PRIVATE_FIELD = IconManager.getInstance().createRowIcon(2);
  private static final RowIcon PROTECTED_FIELD = IconManager.getInstance().createRowIcon(2);
  private static final RowIcon PUBLIC_FIELD = IconManager.getInstance().createRowIcon(2);

  private static final RowIcon PRIVATE_STATIC_FIELD = IconManager.getInstance().createRowIcon(2);
  private static final RowIcon PROTECTED_STATIC_FIELD = IconManager.getInstance().createRowIcon(2);
  private static final RowIcon PUBLIC_STATIC_FIELD = IconManager.getInstance().createRowIcon(2);

  private static final RowIcon PRIVATE_READONLY_FIELD = IconManager.getInstance().createRowIcon(2);
  private static final RowIcon PROTECTED_READONLY_FIELD = IconManager.getInstance().createRowIcon(2);
  private static final RowIcon PUBLIC_READONLY_FIELD = IconManager.getInstance().createRowIcon(2);

  /**
   * The method icons are blank finals. Java requires the static block to assign each one exactly
   * once before any code reads it.
   */
  private static final RowIcon PRIVATE_METHOD;
  private static final RowIcon PROTECTED_METHOD;
  private static final RowIcon PUBLIC_METHOD;
  private static final RowIcon PRIVATE_TEST_METHOD;
  private static final RowIcon PROTECTED_TEST_METHOD;
  private static final RowIcon PUBLIC_TEST_METHOD;

  private static final RowIcon PRIVATE_ABSTRACT_METHOD;
  private static final RowIcon PROTECTED_ABSTRACT_METHOD;
  private static final RowIcon PUBLIC_ABSTRACT_METHOD;

  private static final RowIcon PRIVATE_STATIC_METHOD;
  private static final RowIcon PROTECTED_STATIC_METHOD;
  private static final RowIcon PUBLIC_STATIC_METHOD;

  private static final RowIcon PRIVATE_FINAL_METHOD;
  private static final RowIcon PROTECTED_FINAL_METHOD;
  private static final RowIcon PUBLIC_FINAL_METHOD;

  private static final RowIcon PRIVATE_ABSTRACT_STATIC_METHOD;
  private static final RowIcon PROTECTED_ABSTRACT_STATIC_METHOD;
  private static final RowIcon PUBLIC_ABSTRACT_STATIC_METHOD;

  private static final RowIcon PRIVATE_FINAL_STATIC_METHOD;
  private static final RowIcon PROTECTED_FINAL_STATIC_METHOD;
  private static final RowIcon PUBLIC_FINAL_STATIC_METHOD;

  static {
    // Static field initializers run in textual order before this block, so the fifteen constant
    // and field row icons already exist here and only need their two slots filled.
    wrapIcon(PRIVATE_CONSTANT, PhpIcons.CONSTANT, Access.PRIVATE);
    wrapIcon(PROTECTED_CONSTANT, PhpIcons.CONSTANT, Access.PROTECTED);
    wrapIcon(PUBLIC_CONSTANT, PhpIcons.CONSTANT, Access.PUBLIC);

    wrapIcon(PRIVATE_FINAL_CONSTANT, PhpIcons.FINAL_CONSTANT, Access.PRIVATE);
    wrapIcon(PROTECTED_FINAL_CONSTANT, PhpIcons.FINAL_CONSTANT, Access.PROTECTED);
    wrapIcon(PUBLIC_FINAL_CONSTANT, PhpIcons.FINAL_CONSTANT, Access.PUBLIC);

    wrapIcon(PRIVATE_FIELD, PhpIcons.FIELD, Access.PRIVATE);
    wrapIcon(PROTECTED_FIELD, PhpIcons.FIELD, Access.PROTECTED);
    wrapIcon(PUBLIC_FIELD, PhpIcons.FIELD, Access.PUBLIC);

    wrapIcon(PRIVATE_STATIC_FIELD, PhpIcons.STATIC_FIELD, Access.PRIVATE);
    wrapIcon(PROTECTED_STATIC_FIELD, PhpIcons.STATIC_FIELD, Access.PROTECTED);
    wrapIcon(PUBLIC_STATIC_FIELD, PhpIcons.STATIC_FIELD, Access.PUBLIC);

    wrapIcon(PRIVATE_READONLY_FIELD, PhpIcons.READONLY_FIELD, Access.PRIVATE);
    wrapIcon(PROTECTED_READONLY_FIELD, PhpIcons.READONLY_FIELD, Access.PROTECTED);
    wrapIcon(PUBLIC_READONLY_FIELD, PhpIcons.READONLY_FIELD, Access.PUBLIC);

    // These assignments must come before the wrapIcon calls below that use the same fields, or the
    // definite-assignment rules reject the code.
    PRIVATE_METHOD = IconManager.getInstance().createRowIcon(2);
    PROTECTED_METHOD = IconManager.getInstance().createRowIcon(2);
    PUBLIC_METHOD = IconManager.getInstance().createRowIcon(2);
    PRIVATE_TEST_METHOD = IconManager.getInstance().createRowIcon(2);
    PROTECTED_TEST_METHOD = IconManager.getInstance().createRowIcon(2);
    PUBLIC_TEST_METHOD = IconManager.getInstance().createRowIcon(2);
    PRIVATE_ABSTRACT_METHOD = IconManager.getInstance().createRowIcon(2);
    PROTECTED_ABSTRACT_METHOD = IconManager.getInstance().createRowIcon(2);
    PUBLIC_ABSTRACT_METHOD = IconManager.getInstance().createRowIcon(2);
    PRIVATE_STATIC_METHOD = IconManager.getInstance().createRowIcon(2);
    PROTECTED_STATIC_METHOD = IconManager.getInstance().createRowIcon(2);
    PUBLIC_STATIC_METHOD = IconManager.getInstance().createRowIcon(2);
    PRIVATE_FINAL_METHOD = IconManager.getInstance().createRowIcon(2);
    PROTECTED_FINAL_METHOD = IconManager.getInstance().createRowIcon(2);
    PUBLIC_FINAL_METHOD = IconManager.getInstance().createRowIcon(2);
    PRIVATE_ABSTRACT_STATIC_METHOD = IconManager.getInstance().createRowIcon(2);
    PROTECTED_ABSTRACT_STATIC_METHOD = IconManager.getInstance().createRowIcon(2);
    PUBLIC_ABSTRACT_STATIC_METHOD = IconManager.getInstance().createRowIcon(2);
    PRIVATE_FINAL_STATIC_METHOD = IconManager.getInstance().createRowIcon(2);
    PROTECTED_FINAL_STATIC_METHOD = IconManager.getInstance().createRowIcon(2);
    PUBLIC_FINAL_STATIC_METHOD = IconManager.getInstance().createRowIcon(2);

    wrapIcon(PRIVATE_METHOD, PhpIcons.METHOD, Access.PRIVATE);
    wrapIcon(PROTECTED_METHOD, PhpIcons.METHOD, Access.PROTECTED);
    wrapIcon(PUBLIC_METHOD, PhpIcons.METHOD, Access.PUBLIC);

    wrapIcon(PRIVATE_TEST_METHOD, PhpIcons.PHP_TEST_METHOD, Access.PRIVATE);
    wrapIcon(PROTECTED_TEST_METHOD, PhpIcons.PHP_TEST_METHOD, Access.PROTECTED);
    wrapIcon(PUBLIC_TEST_METHOD, PhpIcons.PHP_TEST_METHOD, Access.PUBLIC);

    wrapIcon(PRIVATE_ABSTRACT_METHOD, PhpIcons.ABSTRACT_METHOD, Access.PRIVATE);
    wrapIcon(PROTECTED_ABSTRACT_METHOD, PhpIcons.ABSTRACT_METHOD, Access.PROTECTED);
    wrapIcon(PUBLIC_ABSTRACT_METHOD, PhpIcons.ABSTRACT_METHOD, Access.PUBLIC);

    wrapIcon(PRIVATE_STATIC_METHOD, PhpIcons.STATIC_METHOD, Access.PRIVATE);
    wrapIcon(PROTECTED_STATIC_METHOD, PhpIcons.STATIC_METHOD, Access.PROTECTED);
    wrapIcon(PUBLIC_STATIC_METHOD, PhpIcons.STATIC_METHOD, Access.PUBLIC);

    wrapIcon(PRIVATE_FINAL_METHOD, PhpIcons.FINAL_METHOD, Access.PRIVATE);
    wrapIcon(PROTECTED_FINAL_METHOD, PhpIcons.FINAL_METHOD, Access.PROTECTED);
    wrapIcon(PUBLIC_FINAL_METHOD, PhpIcons.FINAL_METHOD, Access.PUBLIC);

    wrapIcon(PRIVATE_ABSTRACT_STATIC_METHOD, PhpIcons.ABSTRACT_STATIC_METHOD, Access.PRIVATE);
    wrapIcon(PROTECTED_ABSTRACT_STATIC_METHOD, PhpIcons.ABSTRACT_STATIC_METHOD, Access.PROTECTED);
    wrapIcon(PUBLIC_ABSTRACT_STATIC_METHOD, PhpIcons.ABSTRACT_STATIC_METHOD, Access.PUBLIC);

    wrapIcon(PRIVATE_FINAL_STATIC_METHOD, PhpIcons.FINAL_STATIC_METHOD, Access.PRIVATE);
    wrapIcon(PROTECTED_FINAL_STATIC_METHOD, PhpIcons.FINAL_STATIC_METHOD, Access.PROTECTED);
    wrapIcon(PUBLIC_FINAL_STATIC_METHOD, PhpIcons.FINAL_STATIC_METHOD, Access.PUBLIC);
  }

  /**
   * The flags are ignored, so the result depends only on the element's type. Any element that is
   * neither a Field nor a Method gets null, so this provider supplies no icon for it.
   */
  public Icon getIcon(final @NotNull PsiElement element, final @Iconable.IconFlags int flags) {
    if (element instanceof Field) {
      return getFieldIcon((Field)element);
    } else if (element instanceof Method) {
      return getMethodIcon((Method)element);
    }
    return null;
  }

  /**
   * Checks run in priority order: constant, then static, then readonly, then plain field. Only the
   * first matching branch decides the icon. For example, a protected field that is both static and
   * readonly returns PROTECTED_STATIC_FIELD, and its readonly flag is never consulted.
   */
  public static Icon getFieldIcon(@NotNull Field field) {
    final PhpModifier modifier = field.getModifier();

    if (field.isConstant()) {
      // Constants split on finality before access, so a public final constant returns
      // PUBLIC_FINAL_CONSTANT rather than PUBLIC_CONSTANT.
      if (field.getModifier().isFinal()) {

        // The switch expression lists all three Access values and has no default. If the enum
        // gains a value, these switches no longer compile until they handle it.
        return switch (modifier.getAccess()) {
          case PRIVATE -> PRIVATE_FINAL_CONSTANT;
          case PROTECTED -> PROTECTED_FINAL_CONSTANT;
          case PUBLIC -> PUBLIC_FINAL_CONSTANT;
        };
      }
      return switch (modifier.getAccess()) {
        case PRIVATE -> PRIVATE_CONSTANT;
        case PROTECTED -> PROTECTED_CONSTANT;
        case PUBLIC -> PUBLIC_CONSTANT;
      };
    }

    // The static check comes before the readonly check, so a field marked both static and readonly
    // gets the static icon.
    if (modifier.isStatic()) {
      return switch (modifier.getAccess()) {
        case PRIVATE -> PRIVATE_STATIC_FIELD;
        case PROTECTED -> PROTECTED_STATIC_FIELD;
        case PUBLIC -> PUBLIC_STATIC_FIELD;
      };
    }

    // This is reached only for non-constant, non-static fields.
    if (field.isReadonly()) {
      return switch (modifier.getAccess()) {
        case PRIVATE -> PRIVATE_READONLY_FIELD;
        case PROTECTED -> PROTECTED_READONLY_FIELD;
        case PUBLIC -> PUBLIC_READONLY_FIELD;
      };
    }

    return switch (modifier.getAccess()) {
      case PRIVATE -> PRIVATE_FIELD;
      case PROTECTED -> PROTECTED_FIELD;
      case PUBLIC -> PUBLIC_FIELD;
    };
  }

  /**
   * Checks run in priority order: abstract, then final, then static, then PHPUnit test, then plain
   * method. For example, a public abstract static method returns PUBLIC_ABSTRACT_STATIC_METHOD
   * even if it also carries a final doc tag, because the abstract branch returns first.
   */
  public static Icon getMethodIcon(@NotNull Method method) {
    Access access = method.getAccess();

    if (method.isAbstract()) {
      // Abstract methods split on staticness here. The final and test checks below are never
      // reached for them.
      if (method.isStatic()) {
        return switch (access) {
          case PRIVATE -> PRIVATE_ABSTRACT_STATIC_METHOD;
          case PROTECTED -> PROTECTED_ABSTRACT_STATIC_METHOD;
          case PUBLIC -> PUBLIC_ABSTRACT_STATIC_METHOD;
        };
      }

      return switch (access) {
        case PRIVATE -> PRIVATE_ABSTRACT_METHOD;
        case PROTECTED -> PROTECTED_ABSTRACT_METHOD;
        case PUBLIC -> PUBLIC_ABSTRACT_METHOD;
      };
    }

    // A method counts as final either by its keyword or by a final doc tag. The doc-tag lookup is
    // skipped while the project is in dumb mode. During that time, a method that is final only
    // through its doc tag gets the static or plain icon instead. The isDumb check must stay before
    // the lookup so that the lookup does not run in dumb mode.
    if (method.isFinal() || (!DumbService.isDumb(method.getProject()) && (PhpDocUtil.getFinalDocTag(method) != null))) {
      // Final methods split on staticness, giving, for example, PRIVATE_FINAL_STATIC_METHOD for a
      // private final static method.
      if(method.isStatic()) {
        return switch (access) {
          case PRIVATE -> PRIVATE_FINAL_STATIC_METHOD;
          case PROTECTED -> PROTECTED_FINAL_STATIC_METHOD;
          case PUBLIC -> PUBLIC_FINAL_STATIC_METHOD;
        };
      }

      return switch (access) {
        case PRIVATE -> PRIVATE_FINAL_METHOD;
        case PROTECTED -> PROTECTED_FINAL_METHOD;
        case PUBLIC -> PUBLIC_FINAL_METHOD;
      };
    }

    // Only non-abstract, non-final methods reach this point, so a static method here gets the
    // plain static icon.
    if (method.isStatic()) {
      return switch (access) {
        case PRIVATE -> PRIVATE_STATIC_METHOD;
        case PROTECTED -> PROTECTED_STATIC_METHOD;
        case PUBLIC -> PUBLIC_STATIC_METHOD;
      };

    }

    // The conditions short-circuit from left to right. The signature check runs first. The full
    // PhpUnitUtil.isTestMethod check runs only when the signature matches, the project is not in
    // dumb mode, and the element is still valid. If any of these conditions fails, the method gets
    // the plain icon. So the test icon appears only for non-abstract, non-final, non-static
    // methods that pass every check.
    if (!PhpUnitUtil.hasTestMethodSignature(method) || DumbService.getInstance(method.getProject()).isDumb() || !method.isValid() || !PhpUnitUtil.isTestMethod(
      method)) {
      return switch (access) {
        case PRIVATE -> PRIVATE_METHOD;
        case PROTECTED -> PROTECTED_METHOD;
        case PUBLIC -> PUBLIC_METHOD;
      };
    }

    // This is reached only when isTestMethod returned true for a valid element outside dumb mode.
    return switch (access) {
      case PRIVATE -> PRIVATE_TEST_METHOD;
      case PROTECTED -> PROTECTED_TEST_METHOD;
      case PUBLIC -> PUBLIC_TEST_METHOD;
    };
  }

  /**
   * Fills both slots of the given row icon in place: the kind icon at index 0 and the access icon
   * from PhpPresentationUtil at index 1. The icon is a shared static, so this is called only from
   * the static initializer, before any getIcon call can return it.
   */
  private static void wrapIcon(final @NotNull RowIcon icon, final @NotNull Icon baseIcon, final @NotNull Access access) {
    icon.setIcon(baseIcon, 0);
    icon.setIcon(PhpPresentationUtil.getAccessIcon(access), 1);
  }
}
