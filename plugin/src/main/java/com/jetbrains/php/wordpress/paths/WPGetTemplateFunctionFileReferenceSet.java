package com.jetbrains.php.wordpress.paths;

import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiFileSystemItem;
import com.intellij.psi.ResolveResult;
import com.jetbrains.php.lang.PhpFileType;
import com.jetbrains.php.lang.psi.elements.FunctionReference;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.elements.impl.PhpFilePathUtils;
import com.jetbrains.php.lang.psi.elements.impl.PhpFileReferenceSet;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Resolves get_template_part style calls, where the second argument is a dash-joined suffix of the
 * first.
 */
public class WPGetTemplateFunctionFileReferenceSet extends PhpFileReferenceSet {
    private final String mySecondParameterAsText;
    private final String myFirstParameterAsText;
    private final boolean myClickOnFirstParam;

    /**
     * The second parameter of this function is a suffix of value in the first parameter.
     * e.g. get_template_part( 'template-parts/content/content', get_post_format() );
     * Acts like the first parameter has value of `template-parts/content/content-videoFormat`,
     * and checks if file exists with that name.
     * If we check first if the file exists without the second parameter and this file exists, it returns `templates/content/content.php`
     * (which would often be wrong), even if there exists more specialized file like `templates/content/content-videoFormat.php`
     */
    public WPGetTemplateFunctionFileReferenceSet(FunctionReference functionReference, PhpPsiElement parameter) {
        super(parameter, parameter, null);
        // Records whether this reference set was built on the first argument, which decides how a
        // segment is rewritten.
        myClickOnFirstParam = parameter == functionReference.getParameter(0);
        myFirstParameterAsText = PhpFilePathUtils.getStaticPath((PhpPsiElement) (functionReference.getParameter(0)));
        mySecondParameterAsText = PhpFilePathUtils.getStaticPath((PhpPsiElement) (functionReference.getParameter(1)));
        reparse();
    }

    @Override
    public @Nullable PhpFileReference createFileReference(TextRange range, int index, String text) {
        // Only on the first argument is the segment ending the first path given the suffix, so
        // "content" becomes "content-video" before any lookup.
        if (myClickOnFirstParam && isLastPartOfFilePath(text) && !StringUtil.isEmpty(mySecondParameterAsText)) {
            text += "-" + mySecondParameterAsText;
        } else if (text.equals(mySecondParameterAsText)) {
            text = myFirstParameterAsText + "-" + mySecondParameterAsText;
        }
        return new WPTemplateFileReference(range, index, text, this);
    }

    private boolean isLastPartOfFilePath(String text) {
        return myFirstParameterAsText.endsWith(text);
    }

    private class WPTemplateFileReference extends PhpFileReference {

        WPTemplateFileReference(TextRange range, int index, String text, PhpFileReferenceSet referenceSet) {
            super(referenceSet, range, index, text);
        }

        /**
         * Lookup order is the specialised name with ".php", then the name with its last dash part
         * removed; the bare first path is never tried first, so a more specific file wins.
         */
        @Override
        protected void innerResolveInContext(@NotNull String text,
                                             @NotNull PsiFileSystemItem context,
                                             @NotNull Collection<? super ResolveResult> result,
                                             boolean caseSensitive) {
            int oldSize = result.size();
            // A segment that ends the first path has no extension yet, so a plain lookup is
            // skipped for it.
            if (!isLastPartOfFilePath(text)) {
                super.innerResolveInContext(text, context, result, caseSensitive);
            }
            // Extension fallbacks run only for the final segment and only when nothing was added
            // so far.
            if (result.size() == oldSize && isLast()) { // if we didn't find the file try ending with ".php"
                super.innerResolveInContext(text + "." + PhpFileType.INSTANCE.getDefaultExtension(), context, result, caseSensitive);
                if (result.size() != oldSize) {
                    return;
                }

                String part = getFilePathWithoutSpecializedPart(text);

                // A name with no dash, or one starting with a dash, has no shorter form to fall
                // back to.
                if (StringUtil.isEmpty(part)) {
                    return;
                }

                // fall back to the file without the last dash-separated suffix,
                // e.g. `templates/cards/content.php` for `templates/cards/content-large`
                super.innerResolveInContext(part + "." + PhpFileType.INSTANCE.getDefaultExtension(), context, result, caseSensitive);
            }
        }

        private static @Nullable String getFilePathWithoutSpecializedPart(String filePath) {
            // Only the last dash is cut: "content-large-wide" becomes "content-large".
            int lastDash = StringUtil.lastIndexOf(filePath, '-', 0, filePath.length());
            if (lastDash < 0) {
                return null;
            }
            return filePath.substring(0, lastDash);
        }
    }
}
