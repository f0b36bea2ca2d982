package com.jetbrains.php.lang.psi.elements;

import com.intellij.openapi.util.Condition;
import com.intellij.psi.PsiElement;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.ArrayFactory;
import com.jetbrains.php.lang.documentation.phpdoc.psi.tags.PhpDocTag;
import com.jetbrains.php.lang.psi.elements.impl.FieldImpl;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.Collection;
import java.util.List;

/**
 * A class field or class constant.
 */
public interface Field extends PhpClassMember, RWAccess, PhpAttributesOwner, PhpTypeDeclarationOwner {
  Field[] EMPTY_ARRAY = new Field[0];

  Condition<PsiElement> INSTANCEOF = element -> element instanceof Field;

  boolean isConstant();

  @Nullable PsiElement getDefaultValue();

  @Nullable String getDefaultValuePresentation();

  /**
   * The declaration statement the field stands in; null for fields that no statement declares.
   */
  default @Nullable PhpClassFieldsList getParentList() {
    return null;
  }

  boolean isReadonly();

  /**
   * The type written in the declaration; empty without one.
   */
  default @NotNull PhpType getDeclaredType() {
    PhpTypeDeclaration declaration = getTypeDeclaration();
    return declaration != null ? declaration.getType() : PhpType.EMPTY;
  }

  /**
   * Null where nothing declares a type (doc-comment and synthetic properties).
   */
  @Override
  default @Nullable PhpTypeDeclaration getTypeDeclaration() {
    return null;
  }

  ArrayFactory<Field> ARRAY_FACTORY = count -> count == 0 ? EMPTY_ARRAY : new Field[count];

  default boolean isFinal() {
    return getModifier().isFinal();
  }

  /**
   * The get and set hooks of a property (PHP 8.4); empty when it has none.
   */
  default @NotNull List<PhpPropertyHook> getPropertyHooksList() {
    return List.of();
  }

  /**
   * Whether the property is abstract (PHP 8.4 abstract hooked properties).
   */
  default boolean isAbstract() {
    return getModifier().isAbstract();
  }

  /**
   * The get hook of the property, or null.
   */
  default @Nullable PhpPropertyHook getGetHook() {
    for (PhpPropertyHook hook : getPropertyHooksList()) {
      if (hook.getHookType() == PhpPropertyHook.PhpPropertyHookType.GET) return hook;
    }
    return null;
  }

  /**
   * The set hook of the property, or null.
   */
  default @Nullable PhpPropertyHook getSetHook() {
    for (PhpPropertyHook hook : getPropertyHooksList()) {
      if (hook.getHookType() == PhpPropertyHook.PhpPropertyHookType.SET) return hook;
    }
    return null;
  }

  /**
   * Whether the declaration has a hooks block (braces after the property), even an empty one.
   */
  default boolean hasPropertyHooksContainer() {
    return getNode() != null && FieldImpl.getPropertyHooksContainer(this) != null;
  }

  /**
   * A hooked property with no backing value: no hook reads or writes {@code $this->name} and
   * there is no short set hook (which writes the backing value).
   */
  default boolean isVirtualProperty() {
    List<PhpPropertyHook> hooks = getPropertyHooksList();
    if (hooks.isEmpty()) return false;
    for (PhpPropertyHook hook : hooks) {
      if (hook.getHookType() == PhpPropertyHook.PhpPropertyHookType.SET && hook.isShort()) return false;
      for (FieldReference reference : PsiTreeUtil.findChildrenOfType(hook, FieldReference.class)) {
        if (reference.getClassReference() instanceof Variable variable && "this".equals(variable.getName()) &&
            getName() != null && getName().equals(reference.getName())) {
          return false;
        }
      }
    }
    return true;
  }
}
