package com.jetbrains.php.lang.psi.resolve.types;

import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The keys of the core signatures that PhpIndex resolves: "#C\Foo" is the class \Foo,
 * "#M#C\Foo.bar" its method bar, "#A#M#C\Foo.bar.0" that method's first parameter, and so on.
 */
public enum PhpTypeSignatureKey implements PhpTypeKey {
  CLASS('C'),
  METHOD('M'),
  FIELD('P'),
  CLASS_CONSTANT('K'),
  FUNCTION('F'),
  CONSTANT('D'),
  PARAMETER('A'),
  VARIABLE('V'),
  ARRAY_ELEMENT('E'),
  ARRAY_KEY('Y'),
  /** A class that may be overridden by a subclass: static. */
  POLYMORPHIC_CLASS('\u1650'),
  /** self in a class. */
  SELF_CLASS('\u1651'),
  /** self in a trait, which means the class that uses the trait. */
  SELF_CLASS_IN_TRAIT('\u1652'),
  /** The member of the parent class. */
  PARENT('\u1653'),
  /** The same member in the super classes. */
  SUPER_MEMBER('\u1654'),
  /** The doc comment type of the same member in the super classes. */
  DOC_OF_SUPER_MEMBER('\u1655');

  private final char myKey;

  PhpTypeSignatureKey(char key) {
    myKey = key;
  }

  public char getKey() {
    return myKey;
  }

  @Override
  public boolean is(char c) {
    return c == myKey;
  }

  @Override
  public @NotNull String sign(@Nullable CharSequence subject) {
    return "#" + myKey + subject;
  }

  public boolean isSigned(@Nullable CharSequence s) {
    return signed(s);
  }

  public @NotNull String signIfUnsigned(@NotNull String s) {
    return isSigned(s) ? s : sign(s);
  }

  /**
   * The subject of a signature of this key; other strings come back as they are.
   */
  public @NotNull String unsign(@NotNull String s) {
    return isSigned(s) ? s.substring(2) : s;
  }

  /**
   * The signature of a function or method: "#F\ns\foo" or "#M#C\ns\Foo.bar".
   */
  public static @NotNull String getSignature(@NotNull Function function) {
    if (function instanceof Method) {
      PhpClass containingClass = ((Method)function).getContainingClass();
      if (containingClass != null) {
        return METHOD.sign(CLASS.sign(containingClass.getFQN()) + "." + function.getName());
      }
    }
    return FUNCTION.sign(function.getFQN());
  }
}
