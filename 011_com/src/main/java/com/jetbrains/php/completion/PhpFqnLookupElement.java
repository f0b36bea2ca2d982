/*
 * Builds PHP completion items that match both their usual lookup string and their fully qualified
 * name with every backslash removed. A derived variant turns an item into a Foo::class expression:
 * its lookup string ends in class, and on insertion it puts :: before that suffix, commits the
 * document, then runs the normal insertion. When fully qualified class completion is enabled, each
 * insert first records a usage statistic.
 */
package com.jetbrains.php.completion;

import com.google.common.collect.ImmutableSet;
import com.intellij.codeInsight.completion.InsertionContext;
import com.intellij.codeInsight.lookup.LookupElementPresentation;
import com.intellij.psi.PsiDocumentManager;
import com.jetbrains.php.PhpIcons;
import com.jetbrains.php.codeInsight.PhpCodeInsightUtil;
import com.jetbrains.php.completion.insert.PhpReferenceInsertHandler;
import com.jetbrains.php.completion.statistics.PhpCompletionUsageCollector;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.ClassReference;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.elements.Statement;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;

import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpFqnLookupElement extends PhpLookupElement {

    private final String myBareFqn;

    public PhpFqnLookupElement(@NotNull PhpNamedElement namedElement) {
        super(namedElement);
        // Strips every backslash from the superclass FQN, so \App\Model\User becomes AppModelUser;
        // the regex literal matches one backslash.
        myBareFqn = myFQN.replaceAll("\\\\", "");
    }

    @Override
    public @NotNull Set<String> getAllLookupStrings() {
        // Both strings go to the matcher, so namespace segments typed without separators can still
        // find the item.
        return ImmutableSet.of(getLookupString(), getBareFqn());
    }

    protected String getBareFqn() {
        return myBareFqn;
    }

    @Override
    public void handleInsert(@NotNull InsertionContext context) {
        if (PhpVariantsUtil.fqcnCompletionEnabled()) {
            // Runs before the superclass handler, so the reference is inspected before that
            // handler changes the text.
            triggerFqcnUsage(context);
        }
        super.handleInsert(context);
    }

    @Override
    public @NotNull PhpLookupElement createClassElement() {
        final PhpNamedElement element = getNamedElement();
        // Without a backing element no class variant can be built, so the item itself is returned.
        if (element == null) {
            return this;
        }

        final PhpFqnLookupElement result = new PhpFqnLookupElement(element) {
            @Override
            public @NotNull String getLookupString() {
                return super.getLookupString() + "class";
            }

            @Override
            protected void doRender(LookupElementPresentation presentation, @Nullable PhpType myPhpType, boolean deprecated) {
                super.doRender(presentation, myPhpType, deprecated);
                presentation.setItemText(presentation.getItemText() + "::class");
            }

            @Override
            public void handleInsert(@NotNull InsertionContext context) {
                // The inserted text Fooclass becomes Foo::class once :: lands five characters
                // before the tail; the commit keeps the PSI in sync before the superclass handler
                // reads it.
                context.getDocument().insertString(context.getTailOffset() - "class".length(), "::");
                PsiDocumentManager.getInstance(context.getProject()).commitDocument(context.getDocument());
                super.handleInsert(context);
            }

            @Override
            protected String getBareFqn() {
                // The bare form gets the same suffix, so AppModelUserclass also matches.
                return super.getBareFqn() + "class";
            }

            @Override
            protected void updatePresentation(PhpNamedElement myNamedElement) {
                super.updatePresentation(myNamedElement);
                icon = PhpIcons.CONSTANT;
            }
        };
        result.myIsClassElement = true;
        result.handler = PhpReferenceInsertHandler.getInstance();
        return result;
    }

    private void triggerFqcnUsage(@NotNull InsertionContext context) {
        // Walks up from the token at the start offset to the nearest class reference, stopping at
        // the enclosing statement.
        final ClassReference classReference = PhpPsiUtil.getParentByCondition(context.getFile().findElementAt(context.getStartOffset()),
                false, ClassReference.INSTANCEOF, Statement.INSTANCEOF);
        // A reference that already carries a namespace qualifier records nothing.
        if (classReference == null || !classReference.getImmediateNamespaceName().isEmpty()) {
            return;
        }

        final PhpPsiElement scope = PhpCodeInsightUtil.findScopeForUseOperator(classReference);

        // Counts only when the name computed for this FQN within the use-operator scope is still
        // fully qualified.
        if (scope != null && PhpLangUtil.isFqn(PhpCodeInsightUtil.createQualifiedName(scope, myFQN))) {
            PhpCompletionUsageCollector.triggerInsertFqcn(getProject());
        }
    }
}
