/*
 * Resolves a PHPDoc link string such as "\Foo\Bar::baz()", "$count" or "foo" to the PSI element it
 * names, using the project's PHP index. The constructor records the name of the class enclosing
 * the context element, and resolveLink splits the link into class, function, field or unqualified
 * parts, then searches the index, falling back to members of that enclosing class. Each find
 * helper returns the first index hit or null.
 */
package com.jetbrains.php.lang.documentation;

import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.SmartList;
import com.jetbrains.php.PhpIndex;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.Variable;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpDocLinkResolver {
  private final String myLink;
  private final PhpIndex myIndex;
  /**
   * Simple name of the PhpClass enclosing the context element; left null when the context is
   * outside any class, which turns off the enclosing-class fallbacks in resolveLink.
   */
  private String myClassName;

  public PhpDocLinkResolver(@NotNull String link, @NotNull PsiElement context) {
    myLink = link;
    myIndex = PhpIndex.getInstance(context.getProject());
    final PhpClass classContext = PsiTreeUtil.getParentOfType(context, PhpClass.class);

    if (classContext != null) {
      myClassName = classContext.getName();
    }
  }

  @Nullable
  public PsiElement resolveLink() {
    // At most one of fieldName and unqualifiedName is set, while functionName can coexist with
    // either because the "()" check runs independently of the branch below.
    String className = null;
    String functionName = null;
    String fieldName = null;
    String unqualifiedName = null;
    PhpClass clazz = myIndex.getClassByName(myClassName);

    // A "::" at index 0 is not treated as a class separator, so "::foo()" yields no class name and
    // resolves as a plain function.
    int doubleColIndex = myLink.indexOf("::");
    if (doubleColIndex > 0) {
      className = myLink.substring(0, doubleColIndex);
    }
    else if (myLink.startsWith("\\")) {
      // With no "::", a leading backslash marks the whole link as a fully qualified class name.
      className = myLink;
    }

    if (myLink.endsWith("()")) {
      // For "\Foo\Bar::baz()" the "::" sits at index 8, so the name is taken from index 10 up to
      // the "()" at 13, giving "baz".
      functionName = myLink.substring(doubleColIndex > 0 ? doubleColIndex + 2 : 0, myLink.indexOf("()"));
    }

    if (myLink.startsWith("function ")) {
      // "function foo" becomes "foo": cutting at the length of "function" leaves " foo", and trim
      // removes the space.
      functionName = myLink.substring("function".length()).trim();
    }
    else if (myLink.contains("$")) {
      // Everything after the first "$" is taken as the field name, so "Foo::$count" and "$count"
      // both give "count".
      final int nameStart = myLink.indexOf("$") + 1;

      if (nameStart <= myLink.length()) {
        fieldName = myLink.substring(nameStart, myLink.length());
      }
    }
    else {
      // This also runs for "baz()" links, yielding "baz()", which the class branch below ignores
      // because functionName takes precedence there.
      unqualifiedName = myLink.substring(doubleColIndex > 0 ? doubleColIndex + 2 : 0, myLink.length());
    }

    // Without a class part, lookups go global first: function or variable from the index, then the
    // enclosing class's method or field.
    if (className == null) {
      if (functionName != null) {
        PsiElement resolved = findFunction(functionName);

        if (resolved == null && myClassName != null && clazz != null) {
          resolved = clazz.findMethodByName(functionName);
        }

        return resolved;
      }
      else if (fieldName != null) {
        PsiElement resolved = findVariable(fieldName);

        if (resolved == null && myClassName != null && clazz != null) {
          resolved = clazz.findFieldByName(fieldName, false);
        }

        return resolved;
      }
      else if (unqualifiedName != null) {
        PsiElement resolved = null;

        // A bare name prefers members of the enclosing class, then a global class, then a global
        // function.
        if (myClassName != null && clazz != null) {
          resolved = clazz.findMethodByName(unqualifiedName);

          if (resolved == null) {
            resolved = clazz.findFieldByName(unqualifiedName, false);
          }
        }

        if (resolved == null) {
          resolved = findClass(unqualifiedName);
        }

        if (resolved == null) {
          resolved = findFunction(unqualifiedName);
        }

        return resolved;
      }

      return null;
    }

    clazz = findClass(className);

    if (clazz != null) {
      // In a qualified link a method is tried first, then an own field, then a field that may be
      // inherited, per the second argument; if the link names no member that matches, the class
      // itself is returned.
      PsiElement resolved = clazz.findMethodByName(functionName == null ? unqualifiedName : functionName);

      if (resolved == null) {
        resolved = clazz.findFieldByName(fieldName == null ? unqualifiedName : fieldName, false);
      }

      if (resolved == null) {
        resolved = clazz.findFieldByName(fieldName == null ? unqualifiedName : fieldName, true);
      }

      if (resolved != null) {
        return resolved;
      }

      return clazz;
    }

    return null;
  }

  @Nullable
  private PhpClass findClass(@NotNull String name) {
    // Classes are looked up by FQN when the name contains a backslash anywhere, but interfaces and
    // traits only when it starts with one; results are concatenated in class, interface, trait
    // order and the first is returned.
    Collection<PhpClass> classes = new SmartList<PhpClass>(StringUtil.containsChar(name, '\\')
                                                            ? myIndex.getClassesByFQN(name)
                                                            : myIndex.getClassesByName(name));
    classes.addAll(StringUtil.startsWithChar(name, '\\') ? myIndex.getInterfacesByFQN(name) : myIndex.getInterfacesByName(name));
    classes.addAll(StringUtil.startsWithChar(name, '\\') ? myIndex.getTraitsByFQN(name) : myIndex.getTraitsByName(name));
    if (classes.size() > 0) {
      return classes.toArray(new PhpClass[classes.size()])[0];
    }

    return null;
  }

  @Nullable
  private Function findFunction(@NotNull String name) {
    Collection<Function> functions = myIndex.getFunctionsByName(name);
    if (functions.size() > 0) {
      return functions.toArray(new Function[functions.size()])[0];
    }

    return null;
  }

  @Nullable
  private Variable findVariable(@NotNull String name) {
    final Collection<Variable> variables = myIndex.getVariablesByName(name);
    if (variables.size() > 0) {
      return variables.toArray(new Variable[variables.size()])[0];
    }

    return null;
  }
}
