/*
 * Documents a PHP class member by forwarding most queries to a source chosen by the member's kind,
 * and adds what only the member's context knows. The title gains modifier words taken from the
 * member's own doc tags. Package, subpackage and the declared-in link are read from the containing
 * class, and the namespace is always null. The delegate is chosen once in the constructor and
 * reused for every later call.
 */
package com.jetbrains.php.lang.documentation;

import com.intellij.psi.PsiElement;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocComment;
import com.jetbrains.php.lang.psi.elements.Field;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpClassMember;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * This class provides documentation for members of PHP language: methods, fields, constants, etc.
 */
public class PhpClassMemberDocSource implements PhpDocSource {

    private PhpClassMember myMember;
    /**
     * Every forwarded getter reads this field, and each constructor branch assigns a new object to
     * it, so it is never null after construction.
     */
    private final PhpDocSource mySourceDelegate;

    public PhpClassMemberDocSource(PhpClassMember element) {
        myMember = element;
        // Methods get function-style documentation and fields get named-element documentation; any
        // other member kind falls back to the generic source.
        if (element instanceof Method) {
            mySourceDelegate = new PhpFunctionDocSource((Method) element);
        } else if (element instanceof Field) {
            mySourceDelegate = new PhpNamedElementDocSource(element);
        } else {
            mySourceDelegate = new PhpDefaultDocSource(element);
        }
    }

    @Override
    @NotNull
    public String getTitle() {
        String title = mySourceDelegate.getTitle();
        PhpDocComment docComment = myMember.getDocComment();

        // Each call adds a prefix to the title when the matching tag is present, and a later
        // prefix goes in front of earlier ones. For example, the title 'function foo()' with
        // @abstract and @static becomes 'abstract function foo()' and then 'static abstract
        // function foo()'. The @staticvar step then adds nothing because 'static' is already in
        // the text.
        title = addSuffix(docComment, "abstract", null, title);
        title = addSuffix(docComment, "final", null, title);
        title = addSuffix(docComment, "static", null, title);
        title = addSuffix(docComment, "static", "staticvar", title);

        assert (title != null);
        return title;
    }

    /**
     * Returns the declaration unchanged when there is no doc comment or no tag named by tag, or
     * named by suffix when tag is null. The presence test is a plain substring match, so the word
     * appearing anywhere in the declaration, even inside a name, blocks the prefix.
     */
    private static String addSuffix(PhpDocComment docComment, String suffix, @Nullable String tag, String declaration) {
        String docTag = "@" + (tag == null ? suffix : tag);
        if (docComment != null) { // if PHPDoc is presented
            PsiElement[] abstractTags = docComment.getTagElementsByName(docTag);
            if (abstractTags.length != 0) { // and the tag is present
                if (!declaration.contains(suffix)) {
                    declaration = suffix + " " + declaration; // prefix the declaration with the modifier
                }
            }
        }
        return declaration;
    }

    @NotNull
    @Override
    public String getDescription() {
        String description = mySourceDelegate.getDescription();
        assert (description != null);
        return description;
    }

    @Nullable
    @Override
    public String getParameters() {
        return mySourceDelegate.getParameters();
    }

    @Nullable
    @Override
    public String getReturnType() {
        return mySourceDelegate.getReturnType();
    }

    @Nullable
    @Override
    public String getReturnDescription() {
        return mySourceDelegate.getReturnDescription();
    }

    @Override
    public boolean isDeprecated() {
        return mySourceDelegate.isDeprecated();
    }

    @Nullable
    @Override
    public String getSince() {
        return mySourceDelegate.getSince();
    }

    @Nullable
    @Override
    public String getUses() {
        return mySourceDelegate.getUses();
    }

    @Nullable
    @Override
    public String getLinks() {
        return mySourceDelegate.getLinks();
    }

    @Nullable
    @Override
    public String getSeeItems() {
        return mySourceDelegate.getSeeItems();
    }

    @Nullable
    @Override
    public String getVersion() {
        return mySourceDelegate.getVersion();
    }

    @Nullable
    @Override
    public String getNamespace() {
        return null;
    }

    @Nullable
    @Override
    public String getPackage() {
        // Look for package property in containing class

        PhpClass klass = myMember.getContainingClass();
        if (klass != null) {
            PhpDocSource classSource = new PhpClassDocSource(klass);
            return classSource.getPackage();
        }
        else {
            return null;
        }
    }

    @Nullable
    @Override
    public String getSubpackage() {
        // Look for subpackage property in containing class

        PhpClass klass = myMember.getContainingClass();
        if (klass != null) {
            PhpDocSource classSource = new PhpClassDocSource(klass);
            return classSource.getSubpackage();
        }
        else {
            return null;
        }
    }

    @Nullable
    @Override
    public String getDeclaredIn() {
        PhpClass klass = myMember.getContainingClass();
        if (klass != null) {
            StringBuilder buffer = new StringBuilder();
            // The result is the text that appendLink writes for the class's fully qualified name,
            // with null passed as its third argument.
            PhpNamedElementDocSource.appendLink(buffer, klass.getFQN(), null);
            return buffer.toString();
        }
        return null;
    }

    @Nullable
    @Override
    public String getThrows() {
        return mySourceDelegate.getThrows();
    }

    @Override
    public String getDeprecationInfo() {
        return mySourceDelegate.getDeprecationInfo();
    }

}
