/*
 * Offers string array keys as completion variants when the caret is inside a string literal used
 * as an array index. addCompletions finds the enclosing literal and array access and first adds
 * field names for ArrayObject-compatible variables. It then resolves the indexed reference and
 * collects keys from references to its declaration: other index accesses, assigned array literals
 * and array_key_exists calls. It searches the current file, then the declaring file, and the
 * project scope only on repeated invocation, with one shared visited set. Each key is re-escaped
 * to match the quote style of the literal being typed.
 */
package com.jetbrains.php.completion;

import com.intellij.codeInsight.completion.CompletionParameters;
import com.intellij.codeInsight.completion.CompletionProvider;
import com.intellij.codeInsight.completion.CompletionResultSet;
import com.intellij.codeInsight.lookup.LookupElementBuilder;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.search.LocalSearchScope;
import com.intellij.psi.search.SearchScope;
import com.intellij.psi.search.searches.ReferencesSearch;
import com.intellij.util.ProcessingContext;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.PhpIndex;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.ArrayAccessExpression;
import com.jetbrains.php.lang.psi.elements.ArrayCreationExpression;
import com.jetbrains.php.lang.psi.elements.ArrayHashElement;
import com.jetbrains.php.lang.psi.elements.ArrayIndex;
import com.jetbrains.php.lang.psi.elements.AssignmentExpression;
import com.jetbrains.php.lang.psi.elements.Field;
import com.jetbrains.php.lang.psi.elements.FunctionReference;
import com.jetbrains.php.lang.psi.elements.ParameterList;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.elements.PhpReference;
import com.jetbrains.php.lang.psi.elements.StringLiteralExpression;
import com.jetbrains.php.lang.psi.elements.Variable;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;
import com.jetbrains.php.util.PhpStringUtil;

import java.util.Set;

import org.jetbrains.annotations.NotNull;

class PhpArrayIndexCompletionProvider extends CompletionProvider<CompletionParameters> {
    /**
     * A variable's type must be convertible to this type before class field names are offered as
     * keys.
     */
    private static final PhpType ARRAY_OBJECT = new PhpType().add("\\ArrayObject");

    @Override
    protected void addCompletions(@NotNull final CompletionParameters parameters, ProcessingContext context, @NotNull final CompletionResultSet result) {
        // Prefers the position in the original file. When that is absent, it falls back to the
        // completion copy's element mapped to its original.
        PsiElement position = parameters.getOriginalPosition();
        if (position == null) {
            position = parameters.getPosition().getOriginalElement();
        }

        // Completion only proceeds when the position sits inside a string literal that is itself
        // inside an array access expression.
        StringLiteralExpression literal = (StringLiteralExpression) PhpPsiUtil.getParentByCondition(position, true, StringLiteralExpression.INSTANCEOF);
        if (literal == null) {
            return;
        }

        final ArrayAccessExpression array = (ArrayAccessExpression) PhpPsiUtil.getParentByCondition(position, true, ArrayAccessExpression.INSTANCEOF);
        if (array == null) {
            return;
        }

        final Project project = array.getProject();
        PhpIndex phpIndex = PhpIndex.getInstance(project);
        PsiElement arrayValue = array.getValue();

        // Field names are added before the resolve check, so ArrayObject-typed variables get them
        // even when the reference does not resolve.
        addArrayObjectFields(result, arrayValue, project, phpIndex);

        if (!(arrayValue instanceof PhpReference)) {
            return;
        }
        PsiElement decl = ((PhpReference) arrayValue).resolve();
        if (decl == null) {
            return;
        }

        // This is the quote style of the literal being typed, and every key found later is
        // converted to it.
        final boolean singleQuote = literal.isSingleQuote();

        final Set<PhpPsiElement> visited = ContainerUtil.newHashSet();

        final PsiFile currentFile = position.getContainingFile();
        if (currentFile != null) {
            searchAndProcessReferences(decl.getOriginalElement(), new LocalSearchScope(currentFile), result, array, singleQuote, visited);
        }

        final PsiFile declFile = decl.getContainingFile();
        // The identity check stops the current file from being searched twice when it also holds
        // the declaration.
        if (declFile != null && declFile != currentFile) {
            searchAndProcessReferences(decl.getOriginalElement(), new LocalSearchScope(declFile), result, array, singleQuote, visited);
        }

        // The first invocation shows only the local results plus a hint to press again. Later
        // invocations also search the index's scope, and the visited set skips references already
        // handled.
        if (parameters.getInvocationCount() <= 1) {
            result.addLookupAdvertisement(PhpBundle.message("completion.press.again.to.see.global.variants", PhpCompletionContributor.getCompletionActionShortcut()));
        } else {
            searchAndProcessReferences(decl.getOriginalElement(), phpIndex.getSearchScope(), result, array, singleQuote, visited);
        }

        // For a class field, keys also come from its default array value.
        if (decl instanceof Field) {
            PsiElement aeValue = ((Field) decl).getDefaultValue();
            addArrayHashVariants(result, aeValue, singleQuote);
        }
    }

    private static void searchAndProcessReferences(@NotNull PsiElement element, @NotNull SearchScope scope, @NotNull CompletionResultSet result, @NotNull final ArrayAccessExpression array, final boolean singleQuote, @NotNull Set<PhpPsiElement> visited) {
        ReferencesSearch.search(element, scope, true).findAll().stream()
                .filter(PhpPsiElement.class::isInstance)
                .map(PhpPsiElement.class::cast)
                .filter(visited::add) // and only process each of these once
                .forEach(reference -> {
                    final PsiElement parent = reference.getParent();
                    // Excluding the access being completed stops its own literal from being
                    // offered as a variant.
                    if (parent != array && parent instanceof ArrayAccessExpression) {
                        // found index variant, add to result
                        final ArrayIndex index = ((ArrayAccessExpression) parent).getIndex();
                        if (index != null)
                            if (index.getValue() instanceof StringLiteralExpression) {
                                addIndex(result, (StringLiteralExpression) index.getValue(), singleQuote);
                            }
                    } else if (parent instanceof AssignmentExpression) {
                        // found array definition as array initializer: $a = ['foo' => 'bar']
                        PsiElement aeValue = ((AssignmentExpression) parent).getValue();
                        addArrayHashVariants(result, aeValue, singleQuote);
                    } else if (parent instanceof ParameterList && parent.getParent() instanceof FunctionReference) {
                        // check if this is call to array_key_exists
                        addArrayKeyExistsVariants(result, (FunctionReference) parent.getParent(), (ParameterList) parent, singleQuote);
                    }
                });
    }

    /**
     * Adds the names of the own fields of each class in the variable's global type, but only when
     * ARRAY_OBJECT is convertible from that type. One FQN may map to several classes, and each one
     * contributes. The argument is returned unchanged, and the caller ignores it.
     */
    private static PsiElement addArrayObjectFields(CompletionResultSet result, PsiElement arrayValue, Project project, PhpIndex phpIndex) {
        if (arrayValue instanceof Variable) {
            final Variable value = (Variable) arrayValue;
            final PhpType type = value.getType().global(project);
            if (ARRAY_OBJECT.isConvertibleFrom(type, phpIndex)) {
                for (String fqn : type.getTypes()) {
                    for (PhpClass it : phpIndex.getClassesByFQN(fqn)) {
                        if (null != it) {
                            for (Field field : it.getOwnFields()) {
                                String name = field.getName();
                                result.addElement(LookupElementBuilder.create(name));
                            }
                        }
                    }
                }
            }
        }
        return arrayValue;
    }

    private static void addArrayHashVariants(CompletionResultSet result, PsiElement aeValue, boolean singleQuote) {
        // Only string-literal keys of key => value entries are taken. Computed keys and entries
        // without keys add nothing.
        if (aeValue instanceof ArrayCreationExpression) {
            for (ArrayHashElement element : ((ArrayCreationExpression) aeValue).getHashElements()) {
                final PhpPsiElement key = element.getKey();
                if (key instanceof StringLiteralExpression) {
                    addIndex(result, (StringLiteralExpression) key, singleQuote);
                }
            }
        }
    }

    private static void addArrayKeyExistsVariants(@NotNull CompletionResultSet result, @NotNull FunctionReference functionReference, @NotNull ParameterList parameterList, boolean singleQuote) {
        final String functionName = functionReference.getName();
        // Only a two-argument call whose first argument is a string literal, as in
        // array_key_exists('foo', $a), contributes that literal as a key.
        if (PhpLangUtil.equalsFunctionNames(functionName, "array_key_exists")) {
            PsiElement[] parameters = parameterList.getParameters();
            if (parameters.length == 2 && parameters[0] instanceof StringLiteralExpression) {
                addIndex(result, (StringLiteralExpression) parameters[0], singleQuote);
            }
        }
    }

    private static void addIndex(@NotNull CompletionResultSet result, @NotNull StringLiteralExpression key, boolean singleQuote) {
        String index = key.getContents();
        // Literals with empty contents add no variant.
        if (StringUtil.isNotEmpty(index)) {
            boolean keySingleQuote = key.isSingleQuote();
            // When the key was written in the other quote style, its contents are unescaped from
            // that style and re-escaped for the literal being typed. This keeps the inserted text
            // meaning the same string. Keys that isUnescapableText rejects are dropped instead.
            if (keySingleQuote != singleQuote) {
                if (!PhpStringUtil.isUnescapableText(index, keySingleQuote)) {
                    // skip keys that can't be converted to the other quote style
                    return;
                }
                index = PhpStringUtil.unescapeText(index, keySingleQuote);
                index = PhpStringUtil.escapeText(index, singleQuote);
            }
            result.addElement(LookupElementBuilder.create(index));
        }
    }
}
