package com.jetbrains.php.lang.psi.stubs.indexes.expectedArguments;

import com.jetbrains.php.lang.psi.resolve.types.PhpType;
import org.jetbrains.annotations.NotNull;

import java.util.Collections;
import java.util.List;
import java.util.Objects;

/**
 * Entries of array and object shapes. Only the entry is written here: the index over them is not
 * (see notes/left-out-core-types.md).
 */
public final class PhpShapeEntriesIndex {
  private PhpShapeEntriesIndex() {
  }

  /**
   * One key of a shape, the type under it and the shape nested under it, if any.
   */
  public static final class PhpShapeEntry {
    private final PhpExpectedFunctionArgument myKey;
    private final PhpType myType;
    private final List<PhpShapeEntry> myChildren;
    private final boolean myObjectShape;
    private final boolean myUnsealed;
    private final boolean myFromDocComment;
    private final boolean myOptional;

    public PhpShapeEntry(@NotNull PhpExpectedFunctionArgument key, @NotNull PhpType type, @NotNull List<PhpShapeEntry> children,
                         boolean objectShape) {
      this(key, type, children, objectShape, false, false, false);
    }

    public PhpShapeEntry(@NotNull PhpExpectedFunctionArgument key, @NotNull PhpType type, @NotNull List<PhpShapeEntry> children,
                         boolean objectShape, boolean unsealed, boolean fromDocComment, boolean optional) {
      myKey = key;
      myType = type;
      myChildren = children;
      myObjectShape = objectShape;
      myUnsealed = unsealed;
      myFromDocComment = fromDocComment;
      myOptional = optional;
    }

    public @NotNull PhpExpectedFunctionArgument getKey() {
      return myKey;
    }

    public @NotNull PhpType getType() {
      return myType;
    }

    public @NotNull List<PhpShapeEntry> getChildren() {
      return Collections.unmodifiableList(myChildren);
    }

    /**
     * Whether the entry is a property of an object shape rather than a key of an array shape.
     */
    public boolean isObjectShape() {
      return myObjectShape;
    }

    /**
     * Whether the shape allows keys besides the listed ones (written with "...").
     */
    public boolean isUnsealed() {
      return myUnsealed;
    }

    public boolean isFromDocComment() {
      return myFromDocComment;
    }

    /**
     * Whether the entry is written out in a declaration (a doc comment), not one made up while reading a shape (the
     * any-key levels around a nested list) or carried through a type signature.
     */
    public boolean isExplicitlyDeclared() {
      return myFromDocComment;
    }

    /**
     * Whether the key may be missing (written key?: type).
     */
    public boolean isOptional() {
      return myOptional;
    }

    @Override
    public boolean equals(Object o) {
      if (!(o instanceof PhpShapeEntry)) return false;
      PhpShapeEntry other = (PhpShapeEntry)o;
      return myObjectShape == other.myObjectShape && myUnsealed == other.myUnsealed && myOptional == other.myOptional &&
             myKey.equals(other.myKey) && myType.equals(other.myType) && myChildren.equals(other.myChildren);
    }

    @Override
    public int hashCode() {
      return Objects.hash(myKey, myType, myChildren, myObjectShape);
    }
  }
}
