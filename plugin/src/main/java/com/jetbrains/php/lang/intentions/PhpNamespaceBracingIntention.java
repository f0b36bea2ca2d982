/*
 * Turns every unbraced `namespace X;` among the current namespace's siblings into the braced
 * `namespace X { ... }` form by editing the document text directly. invoke collects the namespaces
 * and hands each one, in document order, to braceOneNamespace. That method swaps the semicolon for
 * an opening brace and has closeNamespaceAndOffset insert the closing text. PSI offsets still
 * describe the unedited text until the document is committed. So every edit is shifted by
 * globalOffset, the running count of inserted characters, threaded through each call. The text
 * ranges that were touched are collected, then reformatted once after a commit, and finally the
 * whole file's indentation is adjusted.
 */
package com.jetbrains.php.lang.intentions;

import com.intellij.codeInsight.intention.PsiElementBaseIntentionAction;
import com.intellij.lang.ASTNode;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.codeStyle.CodeStyleManager;
import com.intellij.util.IncorrectOperationException;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.parser.PhpElementTypes;
import com.jetbrains.php.lang.psi.elements.GroupStatement;
import com.jetbrains.php.lang.psi.elements.PhpNamespace;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpNamespaceBracingIntention extends PsiElementBaseIntentionAction {

    /**
     * The same bundle message is set again as the action's text in isAvailable.
     */
    public static final String TEXT = PhpBundle.message("intention.namespace.bracing");

    private static final String OPEN_BRACE = " {";
    private static final String CLOSE_BRACE = "}";
    private static final String OPEN_PHP_TAG = "<?php";
    private static final String CLOSE_PHP_TAG = "?>";

    /**
     * Closing text used when the namespace body contains a `?>` tag before its last statement, so
     * the brace has to sit inside its own PHP block.
     */
    private static final String CLOSE_BRACE_IN_PHP_TAG = "<?php } ?>";

    public void invoke(@NotNull Project project, Editor editor, @NotNull PsiElement element) throws IncorrectOperationException {
        // isAvailable requires the caret element's parent to be a namespace, so this grandparent
        // is the container that holds all the namespaces.
        final PsiElement parent = element.getParent().getParent();

        final Document document = editor.getDocument();
        // Difference between offsets in the unedited PSI and in the edited document; it grows with
        // each insertion.
        int globalOffset = 0;
        final List<TextRange> rangesToFormat = new ArrayList<TextRange>();
        final List<PhpNamespace> namespaceList = getNamespaces(parent);

        for (int i = 0; i < namespaceList.size(); i++) {
            globalOffset = braceOneNamespace(document, globalOffset, i, rangesToFormat, namespaceList);
        }

        final PsiDocumentManager psiDocumentManager = PsiDocumentManager.getInstance(project);
        final PsiFile pf = element.getContainingFile();
        // Commit so the PSI matches the edited text before reformatting; the second commit brings
        // in the reformatting before indents are adjusted over the whole file.
        psiDocumentManager.commitDocument(editor.getDocument());
        CodeStyleManager.getInstance(project).reformatText(pf, rangesToFormat);

        psiDocumentManager.commitDocument(editor.getDocument());

        final TextRange textRange = pf.getTextRange();
        CodeStyleManager.getInstance(project).adjustLineIndent(pf, textRange);
    }

    /**
     * Only direct children are collected, in child order, which is the document order that the
     * offset bookkeeping in invoke needs.
     */
    public List<PhpNamespace> getNamespaces(PsiElement parentElement) {
        final List<PhpNamespace> namespaceList;
        namespaceList = new ArrayList<PhpNamespace>();
        for (PsiElement childElement : parentElement.getChildren()) {
            if (childElement instanceof PhpNamespace) {
                namespaceList.add((PhpNamespace) childElement);
            }
        }
        return namespaceList;
    }

    private int braceOneNamespace(Document document, int globalOffset, int i, Collection<TextRange> rangesToFormat,
                                  List<PhpNamespace> namespaceList) {
        int endRange;
        final PhpNamespace nameSpace = namespaceList.get(i);

        PhpNamespace sibling;
        // For the last namespace the sibling is the namespace itself, so its format range ends at
        // its own end.
        if (i == namespaceList.size()-1) {
            sibling = namespaceList.get(i);
        }
        else {
            sibling = namespaceList.get(i+1);
        }

        // The `;` that ends an unbraced namespace declaration; without it no opening brace is
        // written.
        final ASTNode semicolonNode = nameSpace.getNode().findChildByType(PhpTokenTypes.opSEMICOLON);

        if (semicolonNode != null) {
            final ASTNode leftSibling = semicolonNode.getTreePrev();
            int offset = semicolonNode.getStartOffset() + globalOffset;
            final int startRange;
            if (leftSibling != null) {
                // The format range starts at the token before the semicolon, usually the namespace
                // name.
                startRange = leftSibling.getStartOffset() + globalOffset;
            } else {
                    startRange = offset;
            }

            // The one-character `;` becomes " {", so the text grows by one. For example, a
            // semicolon at offset 10 with globalOffset 0 becomes a brace ending at 12, and
            // globalOffset becomes 1.
            document.replaceString(offset, offset + 1, OPEN_BRACE);
            globalOffset += OPEN_BRACE.length() - 1;
            endRange = offset + OPEN_BRACE.length();

            rangesToFormat.add(new TextRange(startRange, endRange));
        }

        final GroupStatement groupStatement = nameSpace.getStatements();
        if (groupStatement != null) {
            final PsiElement[] elements = groupStatement.getStatements();
            final int pos = phpClosingTagPosition(elements);
            if (pos > -1) {
                // The shift passed in is reduced by the length of `?>`, so the brace lands two
                // characters before the end of elements[pos]. When that element is the `?>` tag,
                // this puts the brace right in front of it, and the length is added back
                // afterwards.
                if (pos == elements.length - 1) {
                    globalOffset = closeNamespaceAndOffset(document, elements[pos], sibling, CLOSE_BRACE,
                            globalOffset - CLOSE_PHP_TAG.length(), rangesToFormat) + CLOSE_PHP_TAG.length();
                } else {
                    // The tag is not at the end, so the rest of the body is outside PHP mode and
                    // the brace needs its own `<?php } ?>` block after the whole namespace.
                    globalOffset = closeNamespaceAndOffset(document, nameSpace, sibling, CLOSE_BRACE_IN_PHP_TAG,
                            globalOffset, rangesToFormat);
                }
            } else {
                globalOffset = closeNamespaceAndOffset(document, nameSpace, sibling, CLOSE_BRACE,
                        globalOffset, rangesToFormat);
            }
        } else {
            globalOffset = closeNamespaceAndOffset(document, nameSpace, sibling, CLOSE_BRACE,
                    globalOffset, rangesToFormat);
        }

        return globalOffset;
    }

    private static int closeNamespaceAndOffset(Document document, PsiElement lastElement, PhpNamespace nextSibling,
                                               String toInsert, int globalOffset, Collection<TextRange> rangesToFormat) {
        // The insertion point is the element's PSI end offset plus the shift from earlier edits.
        document.insertString(lastElement.getTextRange().getEndOffset() + globalOffset, toInsert);

        final int begin = lastElement.getTextRange().getEndOffset() + globalOffset;
        final int end;
        if (nextSibling != null) {
            // The range runs to the next namespace's end, shifted by the current shift and the
            // text just inserted, so the following declaration is reformatted as well.
            end = nextSibling.getTextRange().getEndOffset() + globalOffset + toInsert.length();
        }
        else {
            end = begin + toInsert.length();
        }
        rangesToFormat.add(new TextRange(begin, end));

        // The returned shift includes this insertion, ready for the next namespace.
        globalOffset += toInsert.length();
        return globalOffset;
    }

    /**
     * Returns the index of the statement treated as the closing tag. This is the last statement if
     * it is `?>`, or the one before it when that is an echo. If the second-to-last statement is
     * `?>`, that index is returned. A lone `?>` gives 0, and anything else, including an empty
     * array, gives -1.
     */
    public int phpClosingTagPosition(final PsiElement[] elements) {
        final int length = elements.length;
        if (length == 0) {
            return -1;
        }

        if (elements.length > 1) {
            if (elements[length - 1].getNode().getElementType() == PhpTokenTypes.PHP_CLOSING_TAG) {
                if (elements[length - 2].getNode().getElementType() == PhpElementTypes.ECHO) {
                    return length - 2;
                }
                else {
                    return length - 1;
                }
            } else if (elements[length - 2].getNode().getElementType() == PhpTokenTypes.PHP_CLOSING_TAG) {
                return length - 2;
            }
        }

        if (elements.length == 1 && elements[0].getNode().getElementType() == PhpTokenTypes.PHP_CLOSING_TAG) {
            return 0;    
        }
        return -1;
    }

    public boolean isAvailable(@NotNull Project project, Editor editor, @NotNull PsiElement element) {
        // The intention is offered only when the caret sits directly inside an unbraced namespace.
        final PhpNamespace doc = getNamespaceElement(element);
        if (doc != null) {
            setText(PhpBundle.message("intention.namespace.bracing"));
            return true;
        }
        return false;
    }

    @NotNull
    public String getFamilyName() {
        return TEXT;
    }

    @Nullable
    private static PhpNamespace getNamespaceElement(@NotNull PsiElement element) {
        final PsiElement parent = element.getParent();
        // A GroupStatement child is the namespace body, so a caret inside the statements does not
        // offer the intention.
        if (parent instanceof PhpNamespace && !(element instanceof GroupStatement)) {
            PhpNamespace namespace = (PhpNamespace) parent;
            if (!namespace.isBraced()) {
                return namespace;
            }
        }
        return null;
    }

}
