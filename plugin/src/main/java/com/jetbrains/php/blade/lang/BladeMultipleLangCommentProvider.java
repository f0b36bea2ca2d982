/*
 * Chooses the commenter used when commenting code inside PHP fragments injected into Blade
 * templates. canProcess and getLineCommenter both look up the Blade injection host of an injected
 * PHP file, and files that are not such fragments get no commenter. When the editor shows an
 * injected document, the host line at the selection start is checked. If every host child lying
 * wholly on that line is PHP text or a PHP fragment, the ordinary PHP commenter is returned.
 * Otherwise a reduced commenter is returned that has no line prefix and wraps the whole host line
 * in a Blade comment instead.
 */
package com.jetbrains.php.blade.lang;

import com.intellij.codeInsight.generation.CommenterDataHolder;
import com.intellij.codeInsight.generation.SelfManagingCommenter;
import com.intellij.codeInsight.generation.SelfManagingCommenterUtil;
import com.intellij.injected.editor.DocumentWindow;
import com.intellij.lang.Commenter;
import com.intellij.lang.Language;
import com.intellij.lang.injection.InjectedLanguageManager;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.FileViewProvider;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiLanguageInjectionHost;
import com.intellij.psi.templateLanguages.MultipleLangCommentProvider;
import com.intellij.psi.util.PsiUtilCore;
import com.intellij.util.ObjectUtils;
import com.jetbrains.php.blade.parser.BladeElementTypes;
import com.jetbrains.php.blade.psi.BladePsiLanguageInjectionHost;
import com.jetbrains.php.blade.psi.BladeTokenTypes;
import com.jetbrains.php.lang.PhpCommenter;
import com.jetbrains.php.lang.PhpLanguage;

import java.util.Arrays;
import java.util.function.Predicate;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class BladeMultipleLangCommentProvider implements MultipleLangCommentProvider {
    /**
     * The reduced commenter has no fields, so one shared instance serves every call.
     */
    private static final InjectedPhpCommenter REDUCED_PHP_COMMENTER = new InjectedPhpCommenter();
    private static final PhpCommenter PHP_COMMENTER = new PhpCommenter();

    @Override
    public @Nullable Commenter getLineCommenter(final @NotNull PsiFile file, final @NotNull Editor editor, final @NotNull Language lineStartLanguage, final @NotNull Language lineEndLanguage) {
        final BladePsiLanguageInjectionHost host = getBladeInjectionHost(file);
        if (host != null) {
            // Without a DocumentWindow the injected line cannot be mapped back to the host
            // document, so the reduced commenter is the fallback.
            DocumentWindow document = ObjectUtils.tryCast(editor.getDocument(), DocumentWindow.class);
            if (document == null) {
                return REDUCED_PHP_COMMENTER;
            }
            // Only the line holding the selection start is examined, so a selection over several
            // lines is judged by its first line.
            TextRange line = getHostLineRange(editor.getSelectionModel().getSelectionStart(), document);
            if (hasLineOnlyPhpFragments(host, line)) {
                return PHP_COMMENTER;
            }
            else {
                return REDUCED_PHP_COMMENTER;
            }
        }
        return null;
    }

    /**
     * True only when the host has children and every child whose range lies wholly inside the host
     * line is TEMPLATE_PHP_TEXT or PHP_FRAGMENT. Children that only overlap the line are ignored.
     * For example, a line holding just PHP text gives true, while a line that also holds another
     * Blade child gives false.
     */
    private static boolean hasLineOnlyPhpFragments(final BladePsiLanguageInjectionHost host, final @NotNull TextRange line) {
        // An empty host must give false here, because allMatch over an empty stream would return
        // true.
        if (host.getChildren().length == 0) {
            return false;
        }
        Predicate<PsiElement> filter = e -> line.contains(e.getTextRange());
        return Arrays.stream(host.getChildren()).filter(filter).
            map(PsiUtilCore::getElementType).allMatch(t -> BladeTokenTypes.TEMPLATE_PHP_TEXT == t || BladeElementTypes.PHP_FRAGMENT == t);
    }

    /**
     * Maps the injected offset to its injected line, then to the matching host line. It returns
     * that line's start and end offsets in the host document, so the range can be compared with
     * the host children's ranges.
     */
    private static @NotNull TextRange getHostLineRange(final int offset, final @NotNull DocumentWindow document) {
        int injectedLine = document.getLineNumber(offset);
        int hostLine = document.injectedToHostLine(injectedLine);
        return new TextRange(document.getDelegate().getLineStartOffset(hostLine), document.getDelegate().getLineEndOffset(hostLine));
    }

    @Override
    public boolean canProcess(final @NotNull PsiFile file, final @NotNull FileViewProvider viewProvider) {
        return getBladeInjectionHost(file) != null;
    }

    /**
     * Returns the host only for a PHP file that is an injected fragment whose host is a
     * BladePsiLanguageInjectionHost. In every other case it returns null, which also makes
     * canProcess false.
     */
    private static @Nullable BladePsiLanguageInjectionHost getBladeInjectionHost(final PsiFile file) {
        if (file.getLanguage() == PhpLanguage.INSTANCE && InjectedLanguageManager.getInstance(file.getProject()).isInjectedFragment(file)) {
            PsiLanguageInjectionHost host = InjectedLanguageManager.getInstance(file.getProject()).getInjectionHost(file);
            return host instanceof BladePsiLanguageInjectionHost ? (BladePsiLanguageInjectionHost) host : null;
        }
        return null;
    }

    /**
     * Used when a host line mixes PHP with other Blade content. Block commenting writes PHP
     * markers into the injected document, while line commenting writes Blade markers around the
     * whole host line.
     */
    private static class InjectedPhpCommenter implements Commenter, SelfManagingCommenter<CommenterDataHolder> {
        @Override
        public @Nullable String getLineCommentPrefix() {
            return null;
        }

        @Override
        public @NotNull String getBlockCommentPrefix() {
            return "/*";
        }

        @Override
        public @NotNull String getBlockCommentSuffix() {
            return "*/";
        }

        @Override
        public @Nullable String getCommentedBlockCommentPrefix() {
            return null;
        }

        @Override
        public @Nullable String getCommentedBlockCommentSuffix() {
            return null;
        }

        @Override
        public @Nullable CommenterDataHolder createLineCommentingState(final int startLine, final int endLine, final @NotNull Document document, final @NotNull PsiFile file) {
            return null;
        }

        @Override
        public @Nullable CommenterDataHolder createBlockCommentingState(final int selectionStart, final int selectionEnd, final @NotNull Document document, final @NotNull PsiFile file) {
            return null;
        }

        @Override
        public void commentLine(final int line, final int offset, final @NotNull Document document, final @Nullable CommenterDataHolder data) {
            // Wrap the whole host line in a Blade comment
            if (document instanceof DocumentWindow documentWindow) {
                Document bladeDocument = documentWindow.getDelegate();
                int bladeLine = documentWindow.injectedToHostLine(line);
                int selectionStart = bladeDocument.getLineStartOffset(bladeLine);
                int selectionEnd = bladeDocument.getLineEndOffset(bladeLine);
                SelfManagingCommenterUtil.insertBlockComment(selectionStart, selectionEnd, bladeDocument, "{{--", "--}}");
            }
        }

        @Override
        public void uncommentLine(final int line, final int offset, final @NotNull Document document, final @Nullable CommenterDataHolder data) {

        }

        @Override
        @SuppressWarnings("deprecation")
        public boolean isLineCommented(final int line, final int offset, final @NotNull Document document, final @NotNull CommenterDataHolder data) {
            return false;
        }

        @Override
        public @Nullable String getCommentPrefix(final int line, final @NotNull Document document, final @NotNull CommenterDataHolder data) {
            return null;
        }

        @Override
        public @Nullable TextRange getBlockCommentRange(final int selectionStart, final int selectionEnd, final @NotNull Document document, final @NotNull CommenterDataHolder data) {
            return SelfManagingCommenterUtil.getBlockCommentRange(selectionStart, selectionEnd, document, getBlockCommentPrefix(), getBlockCommentSuffix());
        }

        @Override
        public @Nullable String getBlockCommentPrefix(final int selectionStart, final @NotNull Document document, final @NotNull CommenterDataHolder data) {
            return getBlockCommentPrefix();
        }

        @Override
        public @Nullable String getBlockCommentSuffix(final int selectionEnd, final @NotNull Document document, final @NotNull CommenterDataHolder data) {
            return getBlockCommentSuffix();
        }

        @Override
        public void uncommentBlockComment(final int startOffset, final int endOffset, final Document document, final CommenterDataHolder data) {
            SelfManagingCommenterUtil.uncommentBlockComment(startOffset, endOffset, document, getBlockCommentPrefix(), getBlockCommentSuffix());
        }

        @Override
        public @NotNull TextRange insertBlockComment(final int startOffset, final int endOffset, final Document document, final CommenterDataHolder data) {
            return SelfManagingCommenterUtil.insertBlockComment(startOffset, endOffset, document, getBlockCommentPrefix(), getBlockCommentSuffix());
        }
    }
}
