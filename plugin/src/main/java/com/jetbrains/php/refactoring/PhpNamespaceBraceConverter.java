/*
 * Rewrites every unbraced namespace declaration in a PHP file into braced form by editing the
 * document text directly. The namespace's semicolon becomes " {", and a closing brace is inserted
 * after the namespace body, or placed around a closing ?> tag when the body ends in one. The entry
 * point takes the namespaces from getAllNamespaces and edits them in order through braceNamespace
 * and closeNamespaceAndOffset. Every insertion position comes from PSI offsets read before any
 * edit, so a running offset adds up how much the text has grown so far. Each edit records a range
 * to reformat; those ranges are reformatted after a document commit, and then indentation is
 * adjusted across the whole file.
 */
package com.jetbrains.php.refactoring;

import com.intellij.lang.ASTNode;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.codeStyle.CodeStyleManager;
import com.intellij.util.IncorrectOperationException;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.parser.PhpElementTypes;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.GroupStatement;
import com.jetbrains.php.lang.psi.elements.PhpNamespace;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpNamespaceBraceConverter {
    private static final String OPEN_BRACE = " {";
    private static final String CLOSE_BRACE = "}";
    private static final String OPEN_PHP_TAG = "<?php";
    private static final String CLOSE_PHP_TAG = "?>";
    private static final String CLOSE_BRACE_IN_PHP_TAG = "<?php } ?>";

    public static void braceAllInFile(@NotNull final Project project, @NotNull final PsiFile file) {
        // Does nothing when the file has no backing document.
        final Document document = PsiDocumentManager.getInstance(project).getDocument(file);
        if (document != null) {
            braceAllInFile(project, document, file);
        }
    }

    public static void braceAllInFile(@NotNull final Project project,
                                      @NotNull final Document document,
                                      @NotNull final PsiFile file) throws IncorrectOperationException {
        int offsetFromCurrentFile = 0;
        final List<TextRange> rangesToFormat = new ArrayList<TextRange>();
        final List<PhpNamespace> namespaces = getAllNamespaces(file);
        // A null result means the file has no children, so there is nothing to convert.
        if (namespaces == null) return;

        for (int i = 0; i < namespaces.size(); i++) {
            final PhpNamespace currentNamespace = namespaces.get(i);
            // Already braced namespaces are skipped; they add no text, so the running offset is
            // unchanged.
            if (!currentNamespace.isBraced()) {
                offsetFromCurrentFile = braceNamespace(document, offsetFromCurrentFile, namespaces, i, rangesToFormat);
            }
        }

        final PsiDocumentManager documentManager = PsiDocumentManager.getInstance(project);
        // Commits first so the PSI matches the edited text, because the recorded ranges are in
        // post-edit coordinates.
        documentManager.commitDocument(document);
        CodeStyleManager.getInstance(project).reformatText(file, rangesToFormat);
        // Commits again after reformatting so the indent adjustment works on the reformatted tree.
        documentManager.commitDocument(document);
        final TextRange textRange = file.getTextRange();
        CodeStyleManager.getInstance(project).adjustLineIndent(file, textRange);
    }

    // a running offset is kept so that pieces are added/subtracted as entries are inserted into the document
    private static int braceNamespace(@NotNull final Document document,
                                      int globalOffset,
                                      @NotNull final List<PhpNamespace> namespaceList,
                                      final int i,
                                      @NotNull final Collection<TextRange> rangesToFormat) {
        final PhpNamespace namespace = namespaceList.get(i);
        final ASTNode semicolon = namespace.getNode().findChildByType(PhpTokenTypes.opSEMICOLON);
        if (semicolon != null) {
            final ASTNode tree = semicolon.getTreePrev();
            // The semicolon offset predates this pass's edits; for example, at PSI offset 20 with
            // 5 characters already inserted, the replacement happens at 25.
            final int position = semicolon.getStartOffset() + globalOffset;
            // Starting the range at the node before the semicolon lets the formatter normalise the
            // spacing ahead of the new brace.
            final int startRangeFormatPosition = tree != null ? tree.getStartOffset() + globalOffset : position;
            document.replaceString(position, position + 1, OPEN_BRACE);
            // One character is replaced by two, so the offset grows by exactly 1.
            globalOffset += OPEN_BRACE.length() - 1;
            final int endRangeFormatPosition = position + OPEN_BRACE.length();
            rangesToFormat.add(new TextRange(startRangeFormatPosition, endRangeFormatPosition));
        }

        final GroupStatement statements = namespace.getStatements();
        if (statements != null) {
            final int pos;
            final PsiElement[] statementChildren = statements.getStatements();
            // pos is the closing-tag index from phpClosingTagPosition, or -1 when the statements
            // do not end with one.
            if ((pos = phpClosingTagPosition(statementChildren)) > -1) {
                if (pos == statementChildren.length - 1) {
                    // the closing brace goes before the closing php tag
                    final int adjustedOffset = globalOffset - CLOSE_PHP_TAG.length();
                    globalOffset = closeNamespaceAndOffset(document, statementChildren[pos], CLOSE_BRACE, adjustedOffset, rangesToFormat) + CLOSE_PHP_TAG.length();
                } else {
                    // When the closing tag is followed by another element, the brace is inserted
                    // after the whole namespace wrapped in its own PHP tags, and the offset grows
                    // by the full length of that string.
                    globalOffset = closeNamespaceAndOffset(document, namespace, CLOSE_BRACE_IN_PHP_TAG, globalOffset, rangesToFormat);
                }
            } else {
                globalOffset = closeNamespaceAndOffset(document, namespace, CLOSE_BRACE, globalOffset, rangesToFormat);
            }
        } else {
            // A namespace without a statement group is closed right after its own text.
            globalOffset = closeNamespaceAndOffset(document, namespace, CLOSE_BRACE, globalOffset, rangesToFormat);
        }
        return globalOffset;
    }

    private static int closeNamespaceAndOffset(@NotNull final Document document,
                                               @NotNull final PsiElement lastElement,
                                               @NotNull final String toInsert,
                                               int globalOffset,
                                               @NotNull final Collection<TextRange> rangesToFormat) {
        // The end offset is read from the PSI before this insert, so the running offset is added
        // to get its current document position.
        document.insertString(lastElement.getTextRange().getEndOffset() + globalOffset, toInsert);
        final int startRangeFormatPosition = lastElement.getTextRange().getEndOffset() + globalOffset;
        final int endRangeFormatPosition;
        final PsiElement nextSibling = lastElement.getNextSibling();
        if (nextSibling != null) {
            // Extends the range to the end of the next sibling, shifted by the inserted text, so
            // the formatter also covers where the brace meets what follows.
            endRangeFormatPosition = nextSibling.getTextRange().getEndOffset() + globalOffset + toInsert.length();
        } else {
            endRangeFormatPosition = startRangeFormatPosition + toInsert.length();
        }
        rangesToFormat.add(new TextRange(startRangeFormatPosition, endRangeFormatPosition));
        globalOffset += toInsert.length();
        return globalOffset;
    }

    @Nullable
    public static List<PhpNamespace> getAllNamespaces(@NotNull final PsiFile file) {
        // Namespaces are looked up under the file's top-level statement group. When there is none,
        // the first child of the file is used instead.
        PsiElement rootStatements = PhpPsiUtil.getChildByCondition(file, GroupStatement.INSTANCEOF);
        if (rootStatements == null) {
            final PsiElement[] children = file.getChildren();
            rootStatements = children.length > 0 ? children[0] : null;
        }

        if (rootStatements == null) {
            return null;
        }

        // Only namespaces that are direct children of that root element are returned.
        return PhpPsiUtil.getChildren(rootStatements, PhpNamespace.INSTANCEOF);
    }

    /**
     * Returns the index of the statement to close before, or -1 when none of the last two elements
     * is a closing tag.
     */
    public static int phpClosingTagPosition(@NotNull final PsiElement[] elements) {
        final int length = elements.length;
        if (length == 0) {
            return -1;
        }

        if (elements.length > 1) {
            if (PhpPsiUtil.isOfType(elements[length - 1], PhpTokenTypes.PHP_CLOSING_TAG)) {
                // the php closing tag is the last element; if it is preceded by an ECHO,
                // the index of the ECHO is returned instead
                if (PhpPsiUtil.isOfType(elements[length - 2], PhpElementTypes.ECHO)) {
                    return length - 2;
                }
                return length - 1;
            } else if (PhpPsiUtil.isOfType(elements[length - 2], PhpTokenTypes.PHP_CLOSING_TAG)) {
                // the php closing tag is followed by one more element
                return length - 2;
            }
        }

        // A lone element counts only if it is the closing tag itself.
        if (elements.length == 1 && PhpPsiUtil.isOfType(elements[0], PhpTokenTypes.PHP_CLOSING_TAG)) {
            return 0;
        }

        return -1;
    }
}
