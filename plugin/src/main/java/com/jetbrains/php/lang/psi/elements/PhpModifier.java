package com.jetbrains.php.lang.psi.elements;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.Locale;
import java.util.Objects;

/**
 * The modifiers of a class member: its access, its abstractness and whether it is static. Instances are
 * values; the common ones are shared.
 */
public final class PhpModifier {
  /**
   * Member access; an access is weaker than another when it lets more code see the member.
   */
  public enum Access {
    PUBLIC, PROTECTED, PRIVATE;

    public boolean isPublic() {
      return this == PUBLIC;
    }

    public boolean isProtected() {
      return this == PROTECTED;
    }

    public boolean isPrivate() {
      return this == PRIVATE;
    }

    /**
     * Whether this access is more visible than the given one (public is weaker than protected, which is
     * weaker than private).
     */
    public boolean isWeakerThan(@NotNull Access access) {
      return ordinal() < access.ordinal();
    }

    /**
     * How visible the access is: private 0, protected 1, public 2.
     */
    public int getLevel() {
      return values().length - 1 - ordinal();
    }

    /**
     * The keyword: public, protected or private.
     */
    @Override
    public String toString() {
      return name().toLowerCase(Locale.ROOT);
    }
  }

  public enum Abstractness {
    ABSTRACT, IMPLEMENTED, FINAL
  }

  /**
   * STATIC and DYNAMIC tell a static member from an instance member; PARENT stands for a use through parent::.
   */
  public enum State {
    STATIC, DYNAMIC, PARENT;

    public boolean isStatic() {
      return this == STATIC;
    }

    public boolean isDynamic() {
      return this == DYNAMIC;
    }
  }

  public static final PhpModifier PUBLIC_IMPLEMENTED_DYNAMIC = new PhpModifier(Access.PUBLIC, null, Abstractness.IMPLEMENTED, State.DYNAMIC);
  public static final PhpModifier PUBLIC_IMPLEMENTED_STATIC = new PhpModifier(Access.PUBLIC, null, Abstractness.IMPLEMENTED, State.STATIC);
  public static final PhpModifier PUBLIC_FINAL_DYNAMIC = new PhpModifier(Access.PUBLIC, null, Abstractness.FINAL, State.DYNAMIC);
  public static final PhpModifier PUBLIC_ABSTRACT_DYNAMIC = new PhpModifier(Access.PUBLIC, null, Abstractness.ABSTRACT, State.DYNAMIC);

  private static final PhpModifier[] CACHE = new PhpModifier[Access.values().length * Abstractness.values().length * State.values().length];

  static {
    for (Access access : Access.values()) {
      for (Abstractness abstractness : Abstractness.values()) {
        for (State state : State.values()) {
          CACHE[index(access, abstractness, state)] = new PhpModifier(access, null, abstractness, state);
        }
      }
    }
  }

  private final Access myAccess;
  private final Access mySetAccess;
  private final Abstractness myAbstractness;
  private final State myState;

  private PhpModifier(@NotNull Access access, @Nullable Access setAccess, @NotNull Abstractness abstractness, @NotNull State state) {
    myAccess = access;
    mySetAccess = setAccess;
    myAbstractness = abstractness;
    myState = state;
  }

  private static int index(Access access, Abstractness abstractness, State state) {
    return (access.ordinal() * Abstractness.values().length + abstractness.ordinal()) * State.values().length + state.ordinal();
  }

  public static @NotNull PhpModifier instance(@NotNull Access access, @NotNull Abstractness abstractness, @NotNull State state) {
    return CACHE[index(access, abstractness, state)];
  }

  /**
   * A modifier with its own access for writing (public private(set) ...); a null set access means the same as
   * the access.
   */
  public static @NotNull PhpModifier instance(@NotNull Access access, @Nullable Access setAccess, @NotNull Abstractness abstractness,
                                              @NotNull State state) {
    return setAccess == null ? instance(access, abstractness, state) : new PhpModifier(access, setAccess, abstractness, state);
  }

  public @NotNull Access getAccess() {
    return myAccess;
  }

  /**
   * The access written for writing, as in private(set), or null when none is written.
   */
  public @Nullable Access getSetAccess() {
    return mySetAccess;
  }

  public boolean isSetPublic() {
    return (mySetAccess == null ? myAccess : mySetAccess).isPublic();
  }

  public @NotNull Abstractness getAbstractness() {
    return myAbstractness;
  }

  public @NotNull State getState() {
    return myState;
  }

  public boolean isPublic() {
    return myAccess.isPublic();
  }

  public boolean isProtected() {
    return myAccess.isProtected();
  }

  public boolean isPrivate() {
    return myAccess.isPrivate();
  }

  public boolean isAbstract() {
    return myAbstractness == Abstractness.ABSTRACT;
  }

  public boolean isFinal() {
    return myAbstractness == Abstractness.FINAL;
  }

  public boolean isStatic() {
    return myState == State.STATIC;
  }

  /**
   * The modifiers as they are written in code, such as "abstract public static" or "public private(set)".
   */
  @Override
  public String toString() {
    StringBuilder builder = new StringBuilder();
    if (isAbstract()) builder.append("abstract ");
    else if (isFinal()) builder.append("final ");
    builder.append(myAccess);
    if (mySetAccess != null) builder.append(' ').append(mySetAccess).append("(set)");
    if (isStatic()) builder.append(" static");
    return builder.toString();
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof PhpModifier m && m.myAccess == myAccess && m.mySetAccess == mySetAccess &&
           m.myAbstractness == myAbstractness && m.myState == myState;
  }

  @Override
  public int hashCode() {
    return Objects.hash(myAccess, mySetAccess, myAbstractness, myState);
  }

  public @NotNull PhpModifier copy(@NotNull Access access) {
    return instance(access, mySetAccess, myAbstractness, myState);
  }

  public @NotNull PhpModifier copy(@NotNull Abstractness abstractness) {
    return instance(myAccess, mySetAccess, abstractness, myState);
  }

  public @NotNull PhpModifier copy(@NotNull State state) {
    return instance(myAccess, mySetAccess, myAbstractness, state);
  }
}
