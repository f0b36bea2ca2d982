/*
 * Decides which HTML elements a selection should be wrapped in, and offers PHP alternative-syntax
 * if, while and for blocks as the wrappers. getElementsToSurround first trims whitespace off both
 * selection ends with narrowDown. It then maps each end to its HTML leaf and lifts that leaf with
 * findSuitableParent to a tag, text, attribute value or non-XML element. Two lifted elements with
 * the same parent are returned as a pair, otherwise their common ancestor is returned alone. The
 * PhpInHtmlSurrounderBase surrounders then wrap the text from the first to the last returned
 * element.
 */
package com.jetbrains.php.surroundWith.inHtml;

import com.intellij.lang.html.HTMLLanguage;
import com.intellij.lang.surroundWith.SurroundDescriptor;
import com.intellij.lang.surroundWith.Surrounder;
import com.intellij.lang.xml.XMLLanguage;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.FileViewProvider;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiWhiteSpace;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.psi.xml.XmlElementType;
import com.intellij.psi.xml.XmlTokenType;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpInHtmlSurroundDescriptor implements SurroundDescriptor {
    /**
     * In each template text, #BODY# is replaced by the selected text, and $caret marks where the
     * caret lands afterwards, inside the condition parentheses.
     */
    public static final Surrounder IF_SURROUNDER = PhpInHtmlSurrounderBase.createSurrounder("<? if(): >...<? endif ?>", 
                               "<? if($caret):?>\n#BODY#\n<? endif ?>");
    public static final Surrounder WHILE_SURROUNDER = PhpInHtmlSurrounderBase.createSurrounder("<? while(): >...<? endwhile ?>", 
                               "<? while($caret): ?>\n#BODY#\n<? endwhile ?>");
    public static final Surrounder FOR_SURROUNDER = PhpInHtmlSurrounderBase.createSurrounder("<? for(): >...<? endfor ?>",
                               "<? for($caret;;): ?>\n#BODY#\n<? endfor ?>");
    private final static Surrounder[] CONTROL_STATEMENT_SURROUNDERS = {
        IF_SURROUNDER,
        WHILE_SURROUNDER,
        FOR_SURROUNDER
    };
    
    
    

    @NotNull
    public PsiElement[] getElementsToSurround(PsiFile file, int startOffset, int endOffset) {
        final FileViewProvider viewProvider = file.getViewProvider();
        
        TextRange adjustedRange = narrowDown(viewProvider, startOffset, endOffset);
        if (adjustedRange != null) {
            PsiElement startElement = viewProvider.findElementAt(adjustedRange.getStartOffset(), HTMLLanguage.INSTANCE);
            // The end offset is exclusive, so the last selected character sits at the end offset
            // minus one.
            PsiElement endElement = viewProvider.findElementAt(adjustedRange.getEndOffset() - 1, HTMLLanguage.INSTANCE);
            if (startElement != null && endElement != null) {
                //climb from tokens up to the nearest tag, text or attribute value
                startElement = findSuitableParent(startElement);
                endElement = findSuitableParent(endElement);
                
                // When both ends are siblings, or the same element (which is then listed twice),
                // the pair is returned. The surrounder reads only the first and last entries, so
                // the wrapped span covers everything between them.
                if (startElement.getParent() == endElement.getParent()) {
                    PsiElement[] elements = new PsiElement[] {
                                                startElement, endElement
                                            };
                    return elements;
                }
                // Ends at different depths, such as text inside a tag and a sibling of that tag,
                // are covered by wrapping their whole common ancestor.
                PsiElement commonParent = PsiTreeUtil.findCommonParent(startElement, endElement);
                PsiElement[] elements = new PsiElement[] {
                                            commonParent
                                        };
                return elements;
            }
        }
        // An all-whitespace selection, or an offset with no HTML element, gives an empty array, so
        // nothing is wrapped.
        return PsiElement.EMPTY_ARRAY;
    }

    /**
     * Moves a start that falls in whitespace to the end of that whitespace, and an end in
     * whitespace to its start. For 10..20 with whitespace at 10..12 and 18..20 this yields 12..18,
     * and it gives null when only whitespace remains.
     */
    @Nullable
    private static TextRange narrowDown(@NotNull final FileViewProvider viewProvider, final int startOffset, final int endOffset) {
        int newStartOffset = startOffset;
        int newEndOffset = endOffset;
        final PsiElement startElement = viewProvider.findElementAt(startOffset, HTMLLanguage.INSTANCE);
        if (startElement instanceof PsiWhiteSpace) {
            newStartOffset = startElement.getTextRange().getEndOffset();
        }

        final PsiElement endElement = viewProvider.findElementAt(endOffset - 1, HTMLLanguage.INSTANCE);
        if (endElement instanceof PsiWhiteSpace) {
            newEndOffset = endElement.getTextRange().getStartOffset();
        }

        if (newStartOffset < newEndOffset) {
            return new TextRange(newStartOffset, newEndOffset);
        }
        return null;
    }

    /**
     * Check if element is a tag, text or attribute value; if not, it can be
     * some other xml element, so move position one level up.
     * @param element
     * the element to start from
     */
    @NotNull
    private static PsiElement findSuitableParent(@NotNull final PsiElement element) {
        PsiElement curr = element;
        while (  curr != null 
              && !(curr instanceof PsiFile)) {
            IElementType currType = curr.getNode().getElementType();
            //Stop at the nearest tag, text, attribute value or non-xml element
            if (  currType == XmlElementType.HTML_TAG
               || currType == XmlElementType.XML_TEXT
               || currType == XmlTokenType.XML_ATTRIBUTE_VALUE_TOKEN
               || !curr.getLanguage().isKindOf(XMLLanguage.INSTANCE)
                ) {
                return curr;
            } else {
                curr = curr.getParent();
            }
        }
        // Reaching the file or a null parent without a match falls back to the starting token.
        return element;
    }

    @NotNull
    public Surrounder[] getSurrounders() {
        return CONTROL_STATEMENT_SURROUNDERS;
    }

    /**
     * Not exclusive, so surrounders from other descriptors can be offered for the same selection.
     */
    public boolean isExclusive() {
        return false;
    }

}
