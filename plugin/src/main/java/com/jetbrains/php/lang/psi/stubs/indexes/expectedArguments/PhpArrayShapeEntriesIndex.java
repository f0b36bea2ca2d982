/*
 * Reads #[ArrayShape] attributes on a PSI owner and turns each keyed entry of the attribute's
 * array literal into a key and a type. Keys come from getExpectedFunctionArguments, given the
 * entry's position, and one entry can yield several keys, each given the same type. Types come
 * from getShapeType. Results come in two forms: flat PhpArrayShapeEntry pairs, and PhpShapeEntry
 * trees that recurse into nested array literals. Owners that are not attribute owners, and
 * attributes whose first argument is not an array literal, contribute nothing.
 */
package com.jetbrains.php.lang.psi.stubs.indexes.expectedArguments;

import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.jetbrains.php.lang.psi.elements.ArrayCreationExpression;
import com.jetbrains.php.lang.psi.elements.ArrayHashElement;
import com.jetbrains.php.lang.psi.elements.ClassConstantReference;
import com.jetbrains.php.lang.psi.elements.ClassReference;
import com.jetbrains.php.lang.psi.elements.PhpAttribute;
import com.jetbrains.php.lang.psi.elements.PhpAttributesOwner;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.elements.StringLiteralExpression;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

/**
 * Array shapes declared by #[ArrayShape(['key' => 'type', ...])] on functions (their return
 * value), parameters and fields. The keys are read like expected argument values, the types from
 * their strings ('int|string', '\Foo') or class constants (Foo::class).
 */
public final class PhpArrayShapeEntriesIndex {
  public static final String ARRAY_SHAPE_ATTRIBUTE_FQN = "\\JetBrains\\PhpStorm\\ArrayShape";

  private PhpArrayShapeEntriesIndex() {
  }

  /**
   * Pairs a key with its type. equals and hashCode cover both, so equal entries collapse in
   * hash-based sets.
   */
  public static final class PhpArrayShapeEntry {
    private final PhpExpectedFunctionArgument myKey;
    private final PhpType myType;

    public PhpArrayShapeEntry(@NotNull PhpExpectedFunctionArgument key, @NotNull PhpType type) {
      myKey = key;
      myType = type;
    }

    public @NotNull PhpExpectedFunctionArgument getKey() {
      return myKey;
    }

    public @NotNull PhpType getType() {
      return myType;
    }

    @Override
    public boolean equals(Object o) {
      return o instanceof PhpArrayShapeEntry && myKey.equals(((PhpArrayShapeEntry)o).myKey) && myType.equals(((PhpArrayShapeEntry)o).myType);
    }

    @Override
    public int hashCode() {
      return Objects.hash(myKey, myType);
    }
  }

  /**
   * Whether the entry's key is a constant, whose value the shape's user has to look up.
   */
  public static boolean isConstantToBeInlined(@NotNull PhpArrayShapeEntry entry) {
    return entry.getKey() instanceof PhpExpectedFunctionConstantArgument || entry.getKey() instanceof PhpExpectedFunctionClassConstantArgument;
  }

  public static @NotNull List<PhpArrayShapeEntry> getArrayShapes(@Nullable PsiElement owner) {
    List<PhpArrayShapeEntry> result = new ArrayList<>();
    if (!(owner instanceof PhpAttributesOwner)) return result;
    for (PhpAttribute attribute : ((PhpAttributesOwner)owner).getAttributes(ARRAY_SHAPE_ATTRIBUTE_FQN)) {
      if (!(attribute.getParameter(0) instanceof ArrayCreationExpression)) continue;
      // The hash elements are copied into an array so that the loop index i gives each entry's
      // position, counting the elements skipped below as well.
      PhpPsiElement[] elements = java.util.stream.StreamSupport.stream(((ArrayCreationExpression)attribute.getParameter(0)).getHashElements().spliterator(), false).toArray(PhpPsiElement[]::new);
      for (int i = 0; i < elements.length; i++) {
        if (!(elements[i] instanceof ArrayHashElement)) continue;
        ArrayHashElement element = (ArrayHashElement)elements[i];
        // Entries without a key, such as ['int'], are skipped but still take up a position.
        if (element.getKey() == null) continue;
        Collection<PhpExpectedFunctionArgument> keys = PhpExpectedFunctionArgumentsIndex.getExpectedFunctionArguments(element.getKey(), 0, i, null);
        // The type is worked out once per entry and shared by every key the entry yields.
        PhpType type = getShapeType(element.getValue());
        for (PhpExpectedFunctionArgument key : keys) {
          result.add(new PhpArrayShapeEntry(key, type));
        }
      }
    }
    return result;
  }

  /**
   * The owner's #[ArrayShape] entries as shape entries: an entry whose value is an array literal holds that literal's
   * entries as its children.
   */
  public static @NotNull List<PhpShapeEntriesIndex.PhpShapeEntry> getArrayShapes(@NotNull Project project, @Nullable PsiElement owner) {
    List<PhpShapeEntriesIndex.PhpShapeEntry> result = new ArrayList<>();
    if (!(owner instanceof PhpAttributesOwner)) return result;
    for (PhpAttribute attribute : ((PhpAttributesOwner)owner).getAttributes(ARRAY_SHAPE_ATTRIBUTE_FQN)) {
      if (attribute.getParameter(0) instanceof ArrayCreationExpression array) result.addAll(getShapeEntries(array));
    }
    return result;
  }

  private static @NotNull List<PhpShapeEntriesIndex.PhpShapeEntry> getShapeEntries(@NotNull ArrayCreationExpression array) {
    List<PhpShapeEntriesIndex.PhpShapeEntry> result = new ArrayList<>();
    // i counts every hash element, keyed or not, so positions here match those in the flat
    // getArrayShapes.
    int i = 0;
    for (ArrayHashElement element : array.getHashElements()) {
      if (element.getKey() != null) {
        List<PhpShapeEntriesIndex.PhpShapeEntry> children =
          element.getValue() instanceof ArrayCreationExpression nested ? getShapeEntries(nested) : Collections.emptyList();
        for (PhpExpectedFunctionArgument key : PhpExpectedFunctionArgumentsIndex.getExpectedFunctionArguments(element.getKey(), 0, i, null)) {
          result.add(new PhpShapeEntriesIndex.PhpShapeEntry(key, getShapeType(element.getValue()), children, false));
        }
      }
      i++;
    }
    return result;
  }

  private static @NotNull PhpType getShapeType(@Nullable PsiElement value) {
    PhpType type = new PhpType();
    if (value instanceof StringLiteralExpression) {
      // The string is split on '|', and each non-empty part gets a leading backslash unless it
      // already has one. So 'int|\Foo' gives \int and \Foo, and 'int||' gives only \int.
      for (String part : ((StringLiteralExpression)value).getContents().split("\\|")) {
        String name = part.trim();
        if (name.isEmpty()) continue;
        type.add(name.startsWith("\\") ? name : "\\" + name);
      }
    }
    else if (value instanceof ClassConstantReference && "class".equalsIgnoreCase(((ClassConstantReference)value).getName())
             && ((ClassConstantReference)value).getClassReference() instanceof ClassReference) {
      // Foo::class contributes the class reference's FQN, and the 'class' check ignores case.
      type.add(((ClassReference)((ClassConstantReference)value).getClassReference()).getFQN());
    }
    else if (value instanceof ArrayCreationExpression) {
      // A nested array literal is typed as plain array. Its entries' types go to the children in
      // getShapeEntries, not here.
      type.add(PhpType.ARRAY);
    }
    // Any other value, such as a number or a variable, leaves the type empty.
    return type;
  }
}
