/*
 * Finds the #[ArrayShape] entries in the project that a global or class constant is used as a key
 * in, and returns them with the key rewritten to the constant's value text. shapes visits every
 * indexed ArrayShape attribute, asks PhpArrayShapeEntriesIndex for its owner's entries, and keeps
 * those that isKeyedBy ties to the constant.
 */
package com.jetbrains.php.lang.psi.stubs.indexes.expectedArguments;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.psi.stubs.StubIndex;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.psi.elements.Constant;
import com.jetbrains.php.lang.psi.elements.Field;
import com.jetbrains.php.lang.psi.elements.PhpAttribute;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.stubs.indexes.PhpAttributeIndex;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import org.jetbrains.annotations.NotNull;

/**
 * Array shape entries keyed by a constant ([self::NAME => 'string']): for a constant, the entries of the project's
 * #[ArrayShape] declarations that use it as a key, with the key replaced by the constant's value ('name').
 */
public final class PhpConstantsArrayShapesDefaultValuesIndex {
  private PhpConstantsArrayShapesDefaultValuesIndex() {
  }

  public static @NotNull Stream<PhpArrayShapeEntriesIndex.PhpArrayShapeEntry> shapes(@NotNull Project project, @NotNull PsiElement constant) {
    // Only a Constant, or a Field marked as constant, has a value to put in place of the key; any
    // other element, or a constant without a value, gives an empty stream.
    PsiElement value = constant instanceof Constant ? ((Constant)constant).getValue() :
                       constant instanceof Field && ((Field)constant).isConstant() ? ((Field)constant).getDefaultValue() : null;
    if (value == null) return Stream.empty();
    List<PhpArrayShapeEntriesIndex.PhpArrayShapeEntry> result = new ArrayList<>();
    // The attribute index is queried with the lowercased attribute FQN over all scope, so library
    // declarations are searched as well as project ones.
    StubIndex.getInstance().processElements(PhpAttributeIndex.KEY, StringUtil.toLowerCase(PhpArrayShapeEntriesIndex.ARRAY_SHAPE_ATTRIBUTE_FQN),
                                            project, GlobalSearchScope.allScope(project), PhpAttribute.class, attribute -> {
        for (PhpArrayShapeEntriesIndex.PhpArrayShapeEntry entry : PhpArrayShapeEntriesIndex.getArrayShapes(attribute.getOwner())) {
          if (isKeyedBy(entry.getKey(), constant)) {
            // The new key is a scalar holding the value's text as written, quotes included: for
            // const NAME = 'name' the key text is 'name'. Its index and order are 0, it has no set
            // and it is not a flag.
            PhpExpectedFunctionArgument key = new PhpExpectedFunctionScalarArgument(value.getText(), 0, 0, null, false, "", true);
            result.add(new PhpArrayShapeEntriesIndex.PhpArrayShapeEntry(key, entry.getType()));
          }
        }
        // Returning true keeps the processor going, so every attribute is visited.
        return true;
      });
    return result.stream();
  }

  private static boolean isKeyedBy(@NotNull PhpExpectedFunctionArgument key, @NotNull PsiElement constant) {
    // A global-constant key matches only a Constant, and only by short name: a key \NS\FOO matches
    // a constant named FOO.
    if (key instanceof PhpExpectedFunctionConstantArgument) {
      return constant instanceof Constant &&
             PhpLangUtil.equalsConstantNames(PhpLangUtil.toShortName(key.getValue()), ((Constant)constant).getName());
    }
    // A class-constant key matches a Field when the constant names are equal and the key's class
    // FQN names the field's containing class.
    if (key instanceof PhpExpectedFunctionClassConstantArgument classConstant && constant instanceof Field field) {
      PhpClass owner = field.getContainingClass();
      return owner != null && classConstant.getConstantName().equals(field.getName()) &&
             PhpLangUtil.equalsClassNames(classConstant.getClassFqn(), owner.getFQN());
    }
    return false;
  }
}
