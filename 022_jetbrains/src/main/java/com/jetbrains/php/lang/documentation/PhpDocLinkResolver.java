/*
 * Resolves a phpDoc link string such as "Foo::bar()", "$x" or "\Ns\Foo" to a PSI element through
 * the project's PHP index. The constructor records the link, the index and the name of the class
 * enclosing the context element, which later serves as the fallback scope for links without a
 * class part. resolveLink splits the link into class, function, field and bare-name parts, then
 * tries global lookups and class members in a fixed order. The private finders return the first
 * hit the index yields.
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
   * Stays null when the context element is not inside a class, which disables every
   * enclosing-class fallback below.
   */
  private String myClassName;

  public PhpDocLinkResolver(@NotNull final String link, @NotNull PsiElement context) {
    myLink = link;
    myIndex = PhpIndex.getInstance(context.getProject());

    PhpClass classContext = PsiTreeUtil.getParentOfType(context, PhpClass.class);
    if (classContext != null) {
      myClassName = classContext.getName();
    }
  }

  @Nullable
  public PsiElement resolveLink() {
    String className = null;
    String functionName = null;
    String fieldName = null;
    String unqualifiedName = null;

    // Enclosing class, used only when the link names no class; it is replaced when the link does.
    PhpClass clazz = myIndex.getClassByName(myClassName);

    int doubleColIndex = myLink.indexOf("::");
    // The index must be greater than 0, so a link that starts with "::" gets no class part.
    if (doubleColIndex > 0) {
      className = myLink.substring(0, doubleColIndex);
    }
    else if (myLink.startsWith("\\")) {
      className = myLink;
    }

    int bracketIndex = myLink.indexOf("[]");
    // "Foo[]" sets the class part to "Foo", overriding any class part taken from "::".
    if (bracketIndex > 0) {
      className = myLink.substring(0, bracketIndex);
    }

    if (myLink.endsWith("()")) {
      // For "Foo::bar()", doubleColIndex is 3 and "()" is at 8, so substring(5, 8) gives "bar".
      functionName = myLink.substring(doubleColIndex > 0 ? doubleColIndex + 2 : 0, myLink.indexOf("()"));
    }

    if (myLink.startsWith("function ")) {
      // "function foo" gives " foo", which trims to "foo".
      functionName = myLink.substring("function".length()).trim();
    }
    else if (myLink.contains("$")) {
      int nameStart = myLink.indexOf("$") + 1;
      if (nameStart <= myLink.length()) {
        // For "Foo::$bar" the field part is "bar"; a trailing "$" gives an empty name.
        fieldName = myLink.substring(nameStart, myLink.length());
      }
    }
    else {
      // Also runs for "bar()" links, so the bare name can be set alongside the function name, e.g.
      // "bar()".
      unqualifiedName = myLink.substring(doubleColIndex > 0 ? doubleColIndex + 2 : 0, myLink.length());
    }

    PsiElement resolved;

    // Without a class part, the lookups run in this order. Functions try global functions, then
    // the enclosing class's methods. Fields try global variables, then the enclosing class's
    // fields. Bare names try the enclosing class's methods and fields, then classes, then
    // functions.
    if (className == null) {
      if (functionName != null) {
        resolved = findFunction(functionName);
        if (resolved == null && myClassName != null && clazz != null) {
          resolved = clazz.findMethodByName(functionName);
        }
      }
      else if (fieldName != null) {
        resolved = findVariable(fieldName);
        if (resolved == null && myClassName != null && clazz != null) {
          resolved = clazz.findFieldByName(fieldName, false);
        }
      }
      else if (unqualifiedName != null) {
        resolved = null;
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
      }
      else {
        return null;
      }
    }
    else {
      // With a class part, the lookup tries a method, then a field with false and then true as the
      // second argument. If the class is found but none of these match, the class itself is the
      // result, so "Foo::missing" resolves to Foo.
      clazz = findClass(className);
      if (clazz != null) {
        resolved = clazz.findMethodByName(functionName == null ? unqualifiedName : functionName);
        if (resolved == null) {
          resolved = clazz.findFieldByName(fieldName == null ? unqualifiedName : fieldName, false);
        }
        if (resolved == null) {
          resolved = clazz.findFieldByName(fieldName == null ? unqualifiedName : fieldName, true);
        }
        if (resolved == null) {
          return clazz;
        }
      }
      else {
        resolved = null;
      }
    }
    return resolved;
  }

  @Nullable
  private PhpClass findClass(@NotNull String name) {
    // Classes use the FQN lookup when the name contains a backslash anywhere, but interfaces and
    // traits use it only when the name starts with one. Results are gathered as classes, then
    // interfaces, then traits, and the first one wins.
    final Collection<PhpClass> classes = new SmartList<PhpClass>(
      StringUtil.containsChar(name, '\\') ? myIndex.getClassesByFQN(name) : myIndex.getClassesByName(name));
    classes.addAll(StringUtil.startsWithChar(name, '\\') ? myIndex.getInterfacesByFQN(name) : myIndex.getInterfacesByName(name));
    classes.addAll(StringUtil.startsWithChar(name, '\\') ? myIndex.getTraitsByFQN(name) : myIndex.getTraitsByName(name));

    if (classes.size() > 0) {
      return classes.toArray(new PhpClass[classes.size()])[0];
    }

    return null;
  }

  @Nullable
  private Function findFunction(@NotNull String name) {
    // If the name is overloaded across files, whichever function the index lists first is used.
    final Collection<Function> functions = myIndex.getFunctionsByName(name);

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
