/*
 * Offers completion items that generate getter and setter methods when typing inside a
 * non-interface class body. addCompletions first checks the caret position with isValidPosition.
 * It then goes through the class fields, keeps those accepted by isApplicableToField, and asks
 * PhpAccessorsGenerator for accessors the field does not have yet. Each generated
 * PhpAccessorMethodData is wrapped in an AccessorLookupElement. When that element is chosen, it
 * regenerates the accessor text, then insertMethod swaps the typed text for it and reformats the
 * inserted range.
 */
package com.jetbrains.php.completion.accessors;

import com.intellij.codeInsight.completion.CompletionParameters;
import com.intellij.codeInsight.completion.CompletionProvider;
import com.intellij.codeInsight.completion.CompletionResultSet;
import com.intellij.codeInsight.completion.InsertionContext;
import com.intellij.codeInsight.lookup.LookupElement;
import com.intellij.codeInsight.lookup.LookupElementPresentation;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.editor.Editor;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiErrorElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiWhiteSpace;
import com.intellij.psi.codeStyle.CodeStyleManager;
import com.intellij.util.ProcessingContext;
import com.jetbrains.php.PhpIcons;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocComment;
import com.jetbrains.php.lang.intentions.generators.PhpAccessorMethodData;
import com.jetbrains.php.lang.intentions.generators.PhpAccessorsGenerator;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.psi.elements.Field;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpModifierList;

import org.jetbrains.annotations.NotNull;

public class PhpAccessorsCompletionProvider extends CompletionProvider<CompletionParameters> {

    private static final Logger LOG = Logger.getInstance(PhpAccessorsCompletionProvider.class);

    @Override
    protected void addCompletions(@NotNull CompletionParameters parameters, ProcessingContext context, @NotNull CompletionResultSet result) {
        PsiElement position = parameters.getPosition().getOriginalElement();
        PsiElement parent = position.getParent();
        if (isValidPosition(position)) {
            // The cast holds because isValidPosition returned true only after checking that this
            // same parent is a PhpClass.
            PhpClass phpClass = (PhpClass) parent;
            for (Field field : phpClass.getFields()) {
                if (isApplicableToField(phpClass, field)) {
                    PhpAccessorsGenerator accessorsGenerator = new PhpAccessorsGenerator(phpClass, field);
                    // Getters and setters are checked separately, so a field that already has a
                    // getter but no setter still gets setter suggestions.
                    if (accessorsGenerator.findGetters().length == 0) {
                        for (PhpAccessorMethodData data : accessorsGenerator.createGetters(true)) {
                            result.addElement(new AccessorLookupElement(data));
                        }
                    }
                    if (accessorsGenerator.findSetters().length == 0) {
                        for (PhpAccessorMethodData data : accessorsGenerator.createSetters(false, true)) {
                            result.addElement(new AccessorLookupElement(data));
                        }
                    }
                }
            }
        }
    }

    /**
     * Walks back from the caret over whitespace and error elements to the first real sibling. It
     * accepts the position only if that sibling is neither a PHP keyword token nor a modifier
     * list, so "public get<caret>" is rejected. If no sibling remains, the result is false, as it
     * is for interfaces and non-class parents.
     */
    public static boolean isValidPosition(@NotNull PsiElement position) {
        // filter out class-level completion in case when we has already started typing a class member
        PsiElement parent = position.getParent();
        if (parent instanceof PhpClass && !((PhpClass) parent).isInterface()) {
            // check that the position is not preceded by a php keyword or a modifier list
            PsiElement before = position.getPrevSibling();
            // Error elements are skipped because half-typed member text parses into them.
            while (before != null && (before instanceof PsiWhiteSpace || before instanceof PsiErrorElement)) {
                before = before.getPrevSibling();
            }
            return before != null
                    && !PhpTokenTypes.tsKEYWORDS.contains(before.getNode().getElementType())
                    && !(before instanceof PhpModifierList);
        }
        return false;
    }

    /**
     * Constants are never applicable. A field declared in currClass is accepted whatever its
     * visibility, while a field from another class is accepted only when protected or public, so
     * private fields of a parent are excluded.
     */
    private static boolean isApplicableToField(@NotNull PhpClass currClass, @NotNull Field field) {
        if (!field.isConstant()) {
            PhpClass fieldClass = field.getContainingClass();
            if (fieldClass == currClass ||
                    field.getModifier().isProtected() ||
                    field.getModifier().isPublic()) {
                return true;
            }
        }
        return false;
    }

    public static class AccessorLookupElement extends LookupElement {

        PhpAccessorMethodData myData;

        /**
         * Private constructor: only the enclosing provider creates these elements.
         */
        private AccessorLookupElement(@NotNull PhpAccessorMethodData data) {
            myData = data;
        }

        @Override
        @NotNull
        public String getLookupString() {
            return myData.getCompletionLookupString();
        }

        @Override
        public void handleInsert(InsertionContext context) {
            // The inserted text is rebuilt from the class and field instead of reusing myData's
            // method, see getTextToInsert.
            insertMethod(context, getTextToInsert());
        }

        /**
         * Replaces the range from the start offset to the tail offset, that is the typed prefix
         * plus any identifier tail, with methodText. The document is then committed so the PSI
         * matches the new text before it is formatted. For example, start 100 with a 40-character
         * methodText reformats 100 to 140.
         */
        public static void insertMethod(@NotNull final InsertionContext context, @NotNull final String methodText) {
            final Editor editor = context.getEditor();
            final int startOffset = context.getStartOffset();
            final int tailOffset = context.getTailOffset();
            // Computed from the start offset because, after the replacement, the new text spans
            // exactly methodText.length() characters from there.
            final int endOffset = startOffset + methodText.length();
            editor.getDocument().replaceString(startOffset, tailOffset, methodText);
            PsiDocumentManager.getInstance(context.getProject()).commitDocument(editor.getDocument());

            PsiFile psiFile = PsiDocumentManager.getInstance(context.getProject()).getPsiFile(editor.getDocument());
            if (psiFile != null) {
                CodeStyleManager.getInstance(context.getProject()).reformatText(psiFile,
                        startOffset, endOffset);
            } else {
                LOG.warn("Formatting failed, no PsiFile");
            }
        }

        @NotNull
        private String getTextToInsert() {
            StringBuilder sb = new StringBuilder();
            PhpAccessorsGenerator generator = new PhpAccessorsGenerator(myData.getTargetClass(), myData.getClassField());
            for (PhpAccessorMethodData methodData : generator.createAccessors(false, false)) {
                if (methodData.getAccessorType() == myData.getAccessorType()) {
                    PhpDocComment phpDoc = methodData.getDocComment();
                    if (phpDoc != null) {
                        sb.append(phpDoc.getText());
                    }
                    sb.append(methodData.getMethod().getText());
                }
            }
            return sb.toString();
        }

        @Override
        public void renderElement(LookupElementPresentation presentation) {
            super.renderElement(presentation);
            presentation.setIcon(PhpIcons.METHOD);
            // The true argument shows the "{...}" tail in grey after the lookup string.
            presentation.setTailText("{...}", true);
        }
    }
}
