/*
 * Turns a documentation link string into the PSI element it names, using the project's PHP index.
 * The constructor records the index and the short name of the class that encloses the context
 * element. resolveLink splits the link into a class, function, field or plain name, tries global
 * lookups first, and then falls back to members of that enclosing class. Each lookup returns the
 * first index hit in iteration order.
 */
package com.jetbrains.php.lang.documentation;

import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.util.PsiTreeUtil;
import com.jetbrains.php.PhpIndex;
import com.jetbrains.php.lang.psi.elements.Field;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.Variable;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * This class resolves documentation links: class names, function names and cases, along with method
 * and field references.
 */
public class PhpDocLinkResolver {

    private String myLink;
    private PhpIndex myIndex;
    /**
     * Null when the context is not inside a class, and in that case no member fallback is tried.
     */
    private String myClassName;

    public PhpDocLinkResolver(@NotNull String link, @NotNull PsiElement context) {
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

        // The separator counts only after at least one character, so a link that starts with '::'
        // has no class part.
        int doubleColIndex = myLink.indexOf("::");
        if (doubleColIndex > 0) {
            className = myLink.substring(0, doubleColIndex);
        }

        if (myLink.endsWith("()")) {
            // For example, 'Foo::bar()' gives className 'Foo' and functionName 'bar', read from
            // just after '::' up to the first '()'.
            functionName = myLink.substring(doubleColIndex > 0 ? doubleColIndex + 2 : 0, myLink.indexOf("()"));
        }

        // For example, 'function foo' gives functionName 'foo', and '$x' or 'Foo::$x' gives
        // fieldName 'x', which is everything after the first '$'.
        if (myLink.startsWith("function ")) {
            functionName = myLink.substring("function".length()).trim();
        }
        else if (myLink.contains("$")) {
            int nameStart = myLink.indexOf("$") + 1;
            if (nameStart <= myLink.length()) {
                fieldName = myLink.substring(nameStart, myLink.length());
            }
        }
        else {
            // Reached for names with no '$' and no 'function ' prefix, including 'Foo::bar()',
            // where it becomes 'bar()'; in the class branch the function name set earlier still
            // wins.
            unqualifiedName = myLink.substring(doubleColIndex > 0 ? doubleColIndex + 2 : 0, myLink.length());
        }

        PsiElement resolved = null;

        // Without a class part, a global symbol is tried first and then a member of the enclosing
        // class. For example, 'Bar' tries a class named Bar, then a method and then a field Bar of
        // the enclosing class, and finally a global function Bar.
        if (className == null) {
            if (functionName != null) {
                resolved = findFunction(functionName);

                if (resolved == null && myClassName != null) {
                    resolved = findMethodOfClass(myClassName, functionName);
                }
            }
            else if (fieldName != null) {
                resolved = findVariable(fieldName);

                if (resolved == null && myClassName != null) {

                    resolved = findFieldOfClass(myClassName, fieldName);
                }
            }
            else if (unqualifiedName != null) {
                resolved = findClass(unqualifiedName);

                if (resolved == null && myClassName != null) {
                    resolved = findMethodOfClass(myClassName, unqualifiedName);
                    if (resolved == null) {
                        resolved = findFieldOfClass(myClassName, unqualifiedName);
                    }
                }

                if (resolved == null) {
                    resolved = findFunction(unqualifiedName);
                }
            }
            else {
                return null;
            }
        }
        else { // we have class name - can be only method or field
            // With a class part, the method is tried before the field, using the parsed function
            // or field name when there is one and the plain name otherwise.
            resolved = findMethodOfClass(className, functionName == null ? unqualifiedName : functionName);

            if (resolved == null) {
                resolved = findFieldOfClass(className, fieldName == null ? unqualifiedName : fieldName);
            }
        }

        return resolved;
    }

    @Nullable
    private Method findMethodOfClass(@NotNull String className, String methodName) {
        if (methodName == null) {
            return null;
        }

        Collection<Method> methods = myIndex.getMethodsByName(methodName);

        for (Method method : methods) {
            PhpClass phpClass = method.getContainingClass();
            // Matching uses the containing class's short name, so a class with the same name in
            // another namespace can match; the first such method found is returned.
            if (phpClass != null && className.equals(phpClass.getName())) {
                return method;
            }
        }

        return null;
    }

    @Nullable
    private Field findFieldOfClass(@NotNull String className, String fieldName) {
        if (fieldName == null) {
            return null;
        }

        Collection<Field> fields = myIndex.getFieldsByName(fieldName);

        for (Field field : fields) {
            PhpClass phpClass = field.getContainingClass();
            if (phpClass != null && className.equals(phpClass.getName())) {
                return field;
            }
        }

        return null;
    }

    @Nullable
    private PhpClass findClass(@NotNull String name) {
        // A leading backslash marks a fully qualified name and uses the FQN index; otherwise the
        // lookup is by short name.
        Collection<PhpClass> classes = StringUtil.startsWithChar(name, '\\')
            ? myIndex.getClassesByFQN(name)
            : myIndex.getClassesByName(name);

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

        Collection<Variable> variables = myIndex.getVariablesByName(name);

        if (variables.size() > 0) {
            return variables.toArray(new Variable[variables.size()])[0];
        }

        return null;
    }

}
