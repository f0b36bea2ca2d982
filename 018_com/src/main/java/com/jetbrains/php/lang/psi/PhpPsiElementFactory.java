/*
 * Builds PHP PSI elements by parsing short PHP snippets in a throwaway file and pulling the wanted
 * node out of the parsed tree. Most public creators wrap their argument in a template that gives
 * it a parseable context, such as a class, a method body or a statement. They then call one of the
 * generic lookups, which parse through createDummyFile and search the tree by class, by element
 * type, by token set or by a fixed child path. The lookups differ in whether they stop descending
 * at a match and whether a miss trips an assertion or returns null. Each call parses a new file,
 * so calls share no state besides the logger and message constant.
 */
package com.jetbrains.php.lang.psi;

import com.intellij.lang.ASTNode;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Ref;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiFileFactory;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.tree.TokenSet;
import com.jetbrains.php.lang.PhpFileType;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocType;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.psi.elements.ClassConstantReference;
import com.jetbrains.php.lang.psi.elements.ClassReference;
import com.jetbrains.php.lang.psi.elements.ConstantReference;
import com.jetbrains.php.lang.psi.elements.ExtendsList;
import com.jetbrains.php.lang.psi.elements.FieldReference;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.FunctionReference;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.MethodReference;
import com.jetbrains.php.lang.psi.elements.Parameter;
import com.jetbrains.php.lang.psi.elements.PhpNamespaceReference;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.elements.PhpReturn;
import com.jetbrains.php.lang.psi.elements.PhpUseList;
import com.jetbrains.php.lang.psi.elements.Statement;
import com.jetbrains.php.lang.psi.elements.Variable;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;
import com.jetbrains.php.lang.psi.visitors.PhpRecursiveElementVisitor;
import com.jetbrains.php.util.PhpContractUtil;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpPsiElementFactory {
    private static final Logger LOG = Logger.getInstance("com.jetbrains.php.lang.psi.PhpPsiElementFactory");
    /**
     * Prefixed to the full dummy file text in assertion messages, so a failed lookup shows exactly
     * what was parsed.
     */
    private static final String CANNOT_CREATE_ELEMENT_FROM_TEXT = "cannot create element from text:\n";

    /**
     * Only static factory methods exist, so the class is never instantiated.
     */
    private PhpPsiElementFactory() {
    }

    /**
     * The name is placed after extends in a minimal class, so the parser produces an extends list
     * holding it as a reference; the first ExtendsList found is returned.
     */
    public static PsiElement createExtendsList(Project project, String fqn) {
        return createPhpPsiFromText(project, ExtendsList.class, "class A extends " + fqn + " {}");
    }

    @NotNull
    public static Method createClassEmptyConstructor(@NotNull Project project) {
        // Routed through createMethod, which supplies the enclosing class that a constructor
        // needs.
        return createMethod(project, "public function __construct(){ }");
    }

    @NotNull
    public static ConstantReference createConstantReference(Project project, @NotNull String constantName) {
        // Uses the lenient lookup, which returns the last ConstantReference in traversal order or
        // null; a null result only surfaces through the assert.
        final ConstantReference element = PhpPsiElementFactory.createFromText(project, ConstantReference.class, constantName);
        assert element != null : "createConstantReference failed for '" + constantName + "'";
        return element;
    }

    @NotNull
    public static ClassConstantReference createClassConstantReferenceUsingSelf(Project project, @NotNull String constantName) {
        final StringBuilder exprBuilder = new StringBuilder();
        // The class and method wrapper places self::NAME in a method body, where self refers to
        // the enclosing class.
        exprBuilder.append("class A{\npublic function f(){\n");
        exprBuilder.append("self::").append(constantName).append(";\n");
        exprBuilder.append("}\n}");

        final ClassConstantReference element = PhpPsiElementFactory.createFromText(project, ClassConstantReference.class, exprBuilder.toString());
        assert element != null : "createClassConstantReferenceUsingSelf failed for '" + constantName + "'";
        return element;
    }

    @NotNull
    public static FieldReference createFieldReferenceUsingSelf(Project project, @NotNull String fieldName) {
        final StringBuilder exprBuilder = new StringBuilder();
        exprBuilder.append("class A{\npublic function f(){\n");
        // No semicolon follows the field access here, unlike the constant variant; the lookup
        // still returns the last FieldReference the parser produced.
        exprBuilder.append("self::$").append(fieldName).append("\n");
        exprBuilder.append("}}");
        final FieldReference element = PhpPsiElementFactory.createFromText(project, FieldReference.class, exprBuilder.toString());
        assert element != null : "createFieldReferenceUsingSelf failed for '" + fieldName + "'";
        return element;
    }

    @NotNull
    public static FieldReference createFieldReferenceUsingThis(Project project, @NotNull String fieldName) {
        final StringBuilder exprBuilder = new StringBuilder();
        exprBuilder.append("class A{\npublic function f(){\n");
        // The name is appended after $this-> without a dollar sign, so callers pass the bare field
        // name, e.g. "x" gives $this->x.
        exprBuilder.append("$this->").append(fieldName).append("\n");
        exprBuilder.append("}}");
        final FieldReference element = PhpPsiElementFactory.createFromText(project, FieldReference.class, exprBuilder.toString());
        //noinspection ConstantConditions
        assert element != null : "createFieldReferenceUsingThis failed for '" + fieldName + "'";
        return element;
    }

    @NotNull
    public static Parameter createParameter(Project project, @NotNull String parameterName) {
        // Adds the dollar sign, so a name "a" becomes the parameter text "$a".
        return createComplexParameter(project, "$" + parameterName);
    }

    @NotNull
    public static Parameter createComplexParameter(Project project, @NotNull String parameterText) {
        StringBuilder builder = new StringBuilder();
        // The text goes between the parentheses of a throwaway function, so it may carry a type or
        // default value, e.g. "int $a = 1" parses as function foo(int $a = 1){}.
        builder.append("function foo(").append(parameterText).append("){}");
        return createPhpPsiFromText(project, Parameter.class, builder.toString());
    }

    @NotNull
    public static Variable createVariable(@NotNull Project project, @NotNull final String variableName, boolean dollarPrefix) {
        // Callers must pass the name without a leading dollar; the dollar is added below when
        // dollarPrefix is set.
        LOG.assertTrue(!variableName.startsWith("$"));
        final String text;
        if (dollarPrefix) {
            text = "$" + variableName + ";";
        } else {
            // Without the prefix the name is wrapped in a string interpolation, e.g. "x" becomes
            // "${x}"; both forms end with a semicolon so they parse as a statement.
            text = "\"${" + variableName + "}\";";
        }
        return createPhpPsiFromText(project, Variable.class, text);
    }

    @NotNull
    private static PsiFile createDummyFile(Project project, String fileText) {
        // The PHP open tag is prepended to every snippet, so callers pass bare PHP code; the final
        // false disables PSI events for this file.
        return PsiFileFactory.getInstance(project).createFileFromText(
                "DUMMY__." + PhpFileType.INSTANCE.getDefaultExtension(), PhpFileType.INSTANCE,
                "<?php\n" + fileText, System.currentTimeMillis(), false
        );
    }

    @NotNull
    public static Statement createStatement(@NotNull Project project, @NotNull String statementText) {
        // first child of the file, then the third child below it
        final Statement statement = createFromText(project, Statement.class, statementText, new int[]{0, 2});
        return statement;
    }

    @NotNull
    public static ClassReference createClassReference(@NotNull Project project, @NotNull String qualifiedName) {
        final ClassReference referenceElement =
                createPhpPsiFromText(project, ExtendsList.class, "class A extends " + qualifiedName + " {}").getReferenceElement();
        return referenceElement;
    }

    @NotNull
    public static PhpReturn createReturnStatement(@NotNull Project project, @Nullable String argument) {
        final StringBuilder statementTextBuilder = new StringBuilder();
        statementTextBuilder.append("return");
        // A null argument yields a bare "return;", while "5" yields "return 5;".
        if (argument != null) {
            statementTextBuilder.append(" ").append(argument);
        }
        statementTextBuilder.append(";");

        return PhpPsiElementFactory.createPhpPsiFromText(project, PhpReturn.class, statementTextBuilder.toString());
    }

    @NotNull
    public static Function createFunction(@NotNull Project project, @NotNull String text) {
        return PhpPsiElementFactory.createPhpPsiFromText(project, Function.class, text);
    }

    @NotNull
    public static FunctionReference createFunctionReference(@NotNull Project project, @NotNull String text) {
        // The semicolon turns a call such as "foo()" into a complete statement so it parses.
        return PhpPsiElementFactory.createPhpPsiFromText(project, FunctionReference.class, text + ";");
    }

    @NotNull
    public static Method createMethod(@NotNull Project project, @NotNull String text) {
        StringBuilder dummyFileTextBuilder = new StringBuilder();
        // The text is wrapped in class A{...} so the function it declares parses as a method
        // rather than a standalone function.
        dummyFileTextBuilder.append("class A{");
        dummyFileTextBuilder.append(text);
        dummyFileTextBuilder.append("}");
        return PhpPsiElementFactory.createPhpPsiFromText(project, Method.class, dummyFileTextBuilder.toString());
    }

    @NotNull
    public static MethodReference createMethodReference(@NotNull Project project, @NotNull String text) {
        // As with function calls, the added semicolon makes a call like "$a->b()" a complete
        // statement.
        return PhpPsiElementFactory.createPhpPsiFromText(project, MethodReference.class, text + ";");
    }


    @Nullable
    public static PhpPsiElement createPhpPsiFromText(
            Project project, final TokenSet set, @NotNull String text
    ) {
        // A one-element array lets the anonymous visitor store its result.
        final PhpPsiElement[] ret = {null};
        createDummyFile(project, text).accept(new PhpElementVisitor() {
            @Override
            public void visitPhpElement(PhpPsiElement element) {
                ASTNode node = element.getNode();
                // On a match the element is kept and its children are not visited, but sibling
                // branches still are, so a later match in another branch overwrites an earlier
                // one.
                if (node != null && set.contains(node.getElementType())) {
                    ret[0] = element;
                } else {
                    // A PHP element outside the set is descended into; non-PHP elements are
                    // descended into by visitElement below.
                    element.acceptChildren(this);
                }
            }

            @Override
            public void visitElement(PsiElement element) {
                element.acceptChildren(this);
            }
        });
        // Returns null when nothing in the set was found, unlike the overloads that assert.
        return ret[0];
    }

    @NotNull
    public static PhpPsiElement createPhpPsiFromText(
            Project project, final IElementType type, @NotNull String text
    ) {
        final Ref<PhpPsiElement> ret = Ref.create();
        PsiFile dummyFile = createDummyFile(project, text);
        dummyFile.accept(new PhpElementVisitor() {
            @Override
            public void visitElement(PsiElement element) {
                element.acceptChildren(this);
            }

            @Override
            public void visitPhpElement(PhpPsiElement element) {
                final ASTNode node = element.getNode();
                // Types are compared by identity, and a matching element's children are skipped
                // just as in the token-set variant.
                if (node != null && node.getElementType() == type)
                    ret.set(element);
                else
                    element.acceptChildren(this);
            }
        });
        // A miss fails the assertion with the parsed text; with assertions disabled the method
        // returns null despite its annotation.
        assert !ret.isNull() : CANNOT_CREATE_ELEMENT_FROM_TEXT + dummyFile.getText();
        return ret.get();
    }

    @NotNull
    public static <T extends PhpPsiElement> T createPhpPsiFromText(
            @NotNull Project project, final Class<T> aClass, @NotNull String text
    ) {
        final Ref<PhpPsiElement> ret = Ref.create();
        PsiFile dummyFile = createDummyFile(project, text);
        dummyFile.accept(new PhpRecursiveElementVisitor() {
            @Override
            public void visitPhpElement(PhpPsiElement element) {
                // The class test uses isInstance, so subclasses of the requested class also match;
                // a match is not searched further inside.
                if (aClass.isInstance(element)) {
                    ret.set(element);
                } else {
                    element.acceptChildren(this);
                }
            }
        });
        PhpPsiElement element = ret.get();
        // This check also covers a null result, since isInstance is false for null.
        assert aClass.isInstance(element) : CANNOT_CREATE_ELEMENT_FROM_TEXT + dummyFile.getText();
        //noinspection unchecked
        return (T) element;
    }

    @NotNull
    public static <T extends PsiElement> T createFromText(
            @NotNull final Project project, final Class<T> aClass, final String text, final int[] path
    ) {
        PsiFile dummyFile = createDummyFile(project, text);
        PsiElement el = dummyFile;
        // Each path entry means: step to the first child, then move that many siblings right. With
        // {0, 2} the walk takes the file's first child, then that child's first child moved two
        // siblings along, i.e. its third child.
        for (int skip : path) {
            // Each step asserts the current node exists, so a path longer than the tree fails with
            // the parsed text instead of a bare null dereference.
            assert el != null : CANNOT_CREATE_ELEMENT_FROM_TEXT + dummyFile.getText();
            el = el.getFirstChild();
            for (int i = 0; i < skip; ++i) {
                assert el != null : CANNOT_CREATE_ELEMENT_FROM_TEXT + dummyFile.getText();
                el = el.getNextSibling();
            }
        }
        assert aClass.isInstance(el) : CANNOT_CREATE_ELEMENT_FROM_TEXT + dummyFile.getText();
        //noinspection unchecked
        return (T) el;
    }


    @Nullable
    public static <T extends PsiElement> T createFromText(
            @NotNull Project project, final Class<T> aClass, final String text
    ) {
        final PsiElement[] ret = {null};
        createDummyFile(project, text).accept(new PhpElementVisitor() {
            @Override
            public void visitElement(PsiElement element) {
                // Every match overwrites the previous one and descent continues past it, so the
                // result is the last match in pre-order, which may be nested inside an earlier
                // one; null if none.
                if (aClass.isInstance(element)) {
                    ret[0] = element;
                }
                element.acceptChildren(this);
            }
        });
        //noinspection unchecked
        return (T) ret[0];
    }

    @Nullable
    public static <T extends PsiElement> T createFirstFromText(
            @NotNull Project project, final Class<T> aClass, final String text
    ) {
        final PsiElement[] ret = {null};
        createDummyFile(project, text).accept(new PhpElementVisitor() {
            @Override
            public void visitElement(PsiElement element) {
                // Descent stops at a match, so elements nested inside it are never considered;
                // later sibling branches still run and can replace it, and null means no match.
                if (aClass.isInstance(element)) {
                    ret[0] = element;
                } else {
                    element.acceptChildren(this);
                }
            }
        });
        //noinspection unchecked
        return (T) ret[0];
    }

    public static PsiElement createFromText(Project project, final IElementType elementType, final String text) {
        final PsiElement[] ret = {null};
        createDummyFile(project, text).accept(new PhpElementVisitor() {
            @Override
            public void visitElement(PsiElement element) {
                final ASTNode node = element.getNode();
                // Compares types on every node including leaf tokens, which is how the operator
                // and comma creators below find single tokens; the last match in traversal order
                // wins.
                if (node != null && node.getElementType() == elementType) {
                    ret[0] = element;
                }
                element.acceptChildren(this);
            }
        });
        return ret[0];
    }

    public static PsiFile createPsiFileFromText(Project project, String text) {
        // Exposes the dummy file itself, already prefixed with the PHP open tag.
        return createDummyFile(project, text);
    }

    @NotNull
    public static PhpExpressionCodeFragment createExpressionCodeFragment(@NotNull Project project,
                                                                         @NotNull CharSequence text,
                                                                         @Nullable PsiElement context,
                                                                         boolean isPhysical) {
        // The fragment name uses the PHP file extension so it is treated as PHP; context is passed
        // on to the fragment for callers that need it.
        final String name = "fragment." + PhpFileType.INSTANCE.getDefaultExtension();
        return new PhpExpressionCodeFragment(project, name, text, context, isPhysical);
    }


    @NotNull
    public static PsiElement createOpConcat(@NotNull Project project) {
        // The concatenation token is taken from a minimal expression that contains exactly one dot
        // operator.
        return PhpPsiElementFactory.createFromText(project, PhpTokenTypes.opCONCAT, "'1'.'1';");
    }

    @NotNull
    public static PsiElement createOpConcatAsgn(@NotNull Project project) {
        // The snippet holds a single .= so the lookup returns that assignment operator token.
        return PhpPsiElementFactory.createFromText(project, PhpTokenTypes.opCONCAT_ASGN, "$a.='1';");
    }

    @NotNull
    public static PsiElement createArrow(@NotNull Project project) {
        // The arrow token comes from a field access on $a.
        return PhpPsiElementFactory.createFromText(project, PhpTokenTypes.ARROW, "$a->b;");
    }

    @NotNull
    public static PsiElement createComma(@NotNull Project project) {
        // The two-parameter list holds exactly one comma token, the one returned.
        return PhpPsiElementFactory.createFromText(project, PhpTokenTypes.opCOMMA, "function foo($a,$b){}");
    }


    @NotNull
    public static PhpUseList createUseStatement(@NotNull Project project, @NotNull String fqn, @Nullable String alias) {
        // The name must pass the fully qualified check and the alias must carry no namespace
        // qualifier.
        PhpContractUtil.assertFqn(fqn);
        PhpContractUtil.assertNoQualifier(alias);
        PhpUseList list = PhpPsiElementFactory.createFromText(
                project,
                PhpUseList.class,
                "<?php\nuse " + StringUtil.trimStart(fqn, "\\") + (alias == null ? "" : " as " + alias) + ";\n"
        );
        return list;
    }

    @NotNull
    public static PhpNamespaceReference createNamespaceReference(@NotNull Project project, @NotNull String namespaceReference, boolean phpDoc) {
        // The name must be non-empty and must not end in a backslash, since a segment is appended
        // after a backslash below.
        LOG.assertTrue(!StringUtil.endsWith(namespaceReference, "\\"));
        LOG.assertTrue(!StringUtil.isEmpty(namespaceReference));

        if (phpDoc) {
            PhpNamespaceReference reference = PhpPsiElementFactory.createFromText(
                    project,
                    PhpNamespaceReference.class,
                    "<?php\n/*** @var " + namespaceReference + "\\Bar */\n"
            );
            if (reference != null) {
                return reference;
            }
        } else {
            PhpNamespaceReference reference = PhpPsiElementFactory.createFromText(
                    project,
                    PhpNamespaceReference.class,
                    "<?php\nnew " + namespaceReference + "\\A();\n"
            );
            if (reference != null) {
                return reference;
            }
        }

        //noinspection ConstantConditions
        return null;
    }

    @NotNull
    public static PhpDocType createPhpDocType(@NotNull Project project, @NotNull String qualifiedName) {
        return PhpPsiElementFactory.createPhpPsiFromText(
                project,
                PhpDocType.class,
                "/** @var " + qualifiedName + "  */\n"
        );
    }
}
