/*
 * Decides whether a class method counts as used because the PHP runtime calls it through a core
 * interface. getCoreDeclarationProvider looks up each interface the class implements in a fixed
 * table. When one of those interfaces lists the method, it returns a handler that holds that
 * interface's method set, and inferImplicitlyUsages then checks names against that set.
 */
package com.jetbrains.php.lang.inspections.deadcode.coreDeclaration;

import com.jetbrains.php.lang.inspections.reference.elements.PhpRefClassImpl;
import com.jetbrains.php.lang.inspections.reference.elements.PhpRefMethodImpl;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.Map;
import java.util.Set;

/** A core PHP interface whose methods the runtime calls itself (foreach, array access, json_encode ...). */
public final class PhpCoreHandler {
  /**
   * Keys must match getFQN's form, leading backslash included, or the lookup misses. Method names
   * are kept lower case, and callers lower-case before comparing, because PHP method names are
   * case-insensitive.
   */
  private static final Map<String, Set<String>> CORE_METHODS = Map.of(
    "\\ArrayAccess", Set.of("offsetexists", "offsetget", "offsetset", "offsetunset"),
    "\\Iterator", Set.of("current", "key", "next", "rewind", "valid"),
    "\\IteratorAggregate", Set.of("getiterator"),
    "\\Countable", Set.of("count"),
    "\\JsonSerializable", Set.of("jsonserialize"),
    "\\Serializable", Set.of("serialize", "unserialize"),
    "\\Stringable", Set.of("__tostring"));

  private final Set<String> myMethods;

  private PhpCoreHandler(@NotNull Set<String> methods) {
    myMethods = methods;
  }

  /** The handler of the core interface that the class implements and that declares the method, or null. */
  public static @Nullable PhpCoreHandler getCoreDeclarationProvider(@NotNull PhpRefClassImpl refClass, @NotNull PhpRefMethodImpl refMethod) {
    if (!(refClass.getPhpElement() instanceof PhpClass phpClass)) return null;
    String name = refMethod.getName().toLowerCase();
    for (PhpClass anInterface : phpClass.getImplementedInterfaces()) {
      Set<String> methods = CORE_METHODS.get(anInterface.getFQN());
      // The first listed interface whose set has the name wins. For example, a class implementing
      // \Countable with a method Count yields a handler over {count}.
      if (methods != null && methods.contains(name)) return new PhpCoreHandler(methods);
    }
    return null;
  }

  public boolean inferImplicitlyUsages(@NotNull PhpRefClassImpl refClass, @NotNull String methodName) {
    // Answers from the chosen set only, case-insensitively. With the \Iterator set, `Rewind` is
    // true and `reset` is false.
    return myMethods.contains(methodName.toLowerCase());
  }
}
