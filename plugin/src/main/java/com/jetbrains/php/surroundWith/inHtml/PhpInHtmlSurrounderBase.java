/*
 * Wraps a run of PSI elements in a text template and reformats the result. isApplicable rejects
 * any element that is invalid, lies outside an XML file, or is an embedded outer-language block.
 * surroundElements puts the document text spanning the elements into the template at #BODY#,
 * strips the $caret marker, writes the text back and reformats the inserted span. Range markers
 * carry that span and the caret spot across reformatting. createSurrounder builds the concrete
 * instances.
 */
package com.jetbrains.php.surroundWith.inHtml;

import com.intellij.lang.surroundWith.Surrounder;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.RangeMarker;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.codeStyle.CodeStyleManager;
import com.intellij.psi.templateLanguages.OuterLanguageElement;
import com.intellij.psi.xml.XmlFile;
import com.intellij.psi.xml.XmlTag;
import com.intellij.psi.xml.XmlTokenType;
import com.intellij.util.IncorrectOperationException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class PhpInHtmlSurrounderBase implements Surrounder {
    protected static final String PLACEHOLDER = "#BODY#";

    protected static final String CARET_PLACEHOLDER = "$caret";
    /**
     * An empty array passes, since the loop has nothing to reject.
     */
    public boolean isApplicable(@NotNull final PsiElement[] elements) {
        for (PsiElement e : elements) {
            if (!e.isValid()) {
                return false;
            }
            if (!(e.getContainingFile() instanceof XmlFile)) {
                return false;
            }
            if (e instanceof OuterLanguageElement) {
                return false;
            }
        }
        return true;
    }

    @Nullable
    public TextRange surroundElements(@NotNull final Project project, @NotNull final Editor editor, @NotNull final PsiElement[] elements)
                                    throws IncorrectOperationException {
        if (elements.length > 0) {

            final PsiElement firstElement = elements[0];
            final PsiElement lastElement = elements[elements.length - 1];

            String template = getTemplate();
            //If elements are not xml tags, do not wrap template in new lines
            if (  !(firstElement instanceof XmlTag)
               || !(lastElement instanceof XmlTag)
                ) {
                // Without tags at both ends, the template's line breaks are dropped, and they are
                // re-added below only where a tag boundary touches the selection.
                template = template.replace("\n", ""); 
                //Keep the surrounded content on its own line when it directly
                //follows a tag end or precedes a closing tag
                PsiElement prev = firstElement.getPrevSibling();
                if (  prev != null
                   && prev.getNode().getElementType() == XmlTokenType.XML_TAG_END) {
                    template = "\n" + template;
                }
                                       
                PsiElement next = lastElement.getNextSibling();
                if (  next != null
                   && next.getNode().getElementType() == XmlTokenType.XML_END_TAG_START) {
                    template = template + "\n";
                }
            }
            final int rangeStart = firstElement.getTextRange().getStartOffset();
            final int rangeEnd = lastElement.getTextRange().getEndOffset();

            TextRange result = new TextRange(rangeStart, rangeEnd);
            // Counts the characters the template adds around the body. For the if template, 35
            // characters minus 6 for #BODY# gives 29.
            int templateLength = template.length() - PLACEHOLDER.length();

            //Collect original sequence of surrounded text
            final CharSequence original = editor.getDocument().getCharsSequence().subSequence(rangeStart, rangeEnd);
            //Populate template with existing text
            template = template.replace(PLACEHOLDER, original);
            
            //Remember caret placeholder position and remove it
            RangeMarker caretMarker = null;            
            // The index is taken after the body is substituted. Because every template here puts
            // $caret before #BODY#, it is still the offset within the prefix, 6 for the if
            // template, just inside the parentheses.
            int caretOffset = template.indexOf(CARET_PLACEHOLDER);
            if (caretOffset >= 0) {
                // Removing the 6-character marker takes the if template's added length from 29 to
                // 23, which is "<? if():?>\n" plus "\n<? endif ?>".
                templateLength -= CARET_PLACEHOLDER.length(); 
                template = template.substring(0, caretOffset) + template.substring(caretOffset + CARET_PLACEHOLDER.length());
            }

            editor.getDocument().replaceString(rangeStart, rangeEnd, template);

            if (caretOffset >= 0) {
                // Only this marker's end offset is read later, and it follows the caret spot as
                // reformatting changes the text before it.
                caretMarker = editor.getDocument().createRangeMarker(rangeStart, rangeStart + caretOffset);
            }

            // grown extends only the end offset, so the range now covers the whole inserted text,
            // in the if case from rangeStart to the old end plus 23.
            result = result.grown(templateLength);

            final RangeMarker marker = editor.getDocument().createRangeMarker(result.getStartOffset(), result.getEndOffset());

            // The PSI must match the edited document before the code style manager can reformat
            // it.
            PsiDocumentManager.getInstance(project).commitDocument(editor.getDocument());

            final PsiFile file = PsiDocumentManager.getInstance(project).getPsiFile(editor.getDocument());
            if (file != null) {
                CodeStyleManager.getInstance(project).reformatText(file, marker.getStartOffset(), marker.getEndOffset());
            }

            // The span is read back from the marker because reformatting can move its bounds.
            result = new TextRange(marker.getStartOffset(), marker.getEndOffset());
            marker.dispose();

            // When the template had a caret marker, an empty range at the caret is returned
            // instead of the wrapped span.
            if (caretMarker != null) {                
                TextRange caretRange = new TextRange(caretMarker.getEndOffset(), caretMarker.getEndOffset());
                caretMarker.dispose();
                return caretRange;
            }
            return result;
        }
        return null;
    }

    protected abstract String getTemplate();
    
    /**
     * Each call gives an anonymous subclass that returns the fixed template text and description.
     */
    protected static Surrounder createSurrounder(@NotNull final String templateDescription, @NotNull final String templateText) {
        return new PhpInHtmlSurrounderBase() {
            @Override
            protected String getTemplate() {
                return templateText;
            }

            public String getTemplateDescription() {
                return templateDescription;
            }
        };
    }
}
