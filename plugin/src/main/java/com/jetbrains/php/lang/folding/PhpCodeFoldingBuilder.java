/*
 * Builds the editor's fold regions for PHP files by walking the PSI tree breadth-first from the
 * file and adding at most one descriptor per element. Each element's kind chooses how its range is
 * found: between braces or parentheses, from the colon of alternate syntax to its closing keyword,
 * or from custom offsets for doc comments, heredocs and runs of imports. Line comments are merged
 * into runs, and opening and closing PHP tags are collected and paired after the walk. Every range
 * passes through addDescriptorSmart, except block-comment ranges, which are added directly, and
 * PHP tag pairs, which skip it. addDescriptorSmart checks the last descriptors added, so the order
 * of the walk decides grouping and which comment folds are dropped. Placeholder text and default
 * collapse state are worked out later from each descriptor's node.
 */
package com.jetbrains.php.lang.folding;

import com.intellij.codeInsight.folding.CodeFoldingSettings;
import com.intellij.lang.ASTNode;
import com.intellij.lang.folding.CustomFoldingBuilder;
import com.intellij.lang.folding.FoldingDescriptor;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.FoldingGroup;
import com.intellij.openapi.progress.ProcessCanceledException;
import com.intellij.openapi.project.DumbAware;
import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.util.registry.Registry;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiComment;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiInvalidElementAccessException;
import com.intellij.psi.PsiWhiteSpace;
import com.intellij.psi.impl.source.SourceTreeToPsiMap;
import com.intellij.psi.impl.source.tree.LeafPsiElement;
import com.intellij.psi.impl.source.tree.SharedImplUtil;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.DocumentUtil;
import com.intellij.util.Function;
import com.jetbrains.php.lang.documentation.phpdoc.parser.PhpDocStubElementTypes;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocComment;
import com.jetbrains.php.lang.formatter.PhpFormatterUtil;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.parser.PhpElementTypes;
import com.jetbrains.php.lang.parser.PhpStubElementTypes;
import com.jetbrains.php.lang.psi.BasicPhpPsiUtil;
import com.jetbrains.php.lang.psi.PhpFile;
import com.jetbrains.php.lang.psi.elements.ArrayCreationExpression;
import com.jetbrains.php.lang.psi.elements.Catch;
import com.jetbrains.php.lang.psi.elements.DoWhile;
import com.jetbrains.php.lang.psi.elements.Else;
import com.jetbrains.php.lang.psi.elements.ElseIf;
import com.jetbrains.php.lang.psi.elements.For;
import com.jetbrains.php.lang.psi.elements.ForeachStatement;
import com.jetbrains.php.lang.psi.elements.FunctionReference;
import com.jetbrains.php.lang.psi.elements.GroupStatement;
import com.jetbrains.php.lang.psi.elements.If;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.PhpAttribute;
import com.jetbrains.php.lang.psi.elements.PhpAttributesList;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.elements.PhpUseList;
import com.jetbrains.php.lang.psi.elements.Try;
import com.jetbrains.php.lang.psi.elements.While;
import com.jetbrains.php.lang.psi.stubs.PhpFileElementType;

import java.util.ArrayDeque;
import java.util.Comparator;
import java.util.Deque;
import java.util.List;
import java.util.TreeSet;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Being DumbAware lets the platform run this builder while indexes are still being built, so it
 * works from the syntax tree alone.
 */
public class PhpCodeFoldingBuilder extends CustomFoldingBuilder implements DumbAware {

  private static final Logger LOG = Logger.getInstance(PhpCodeFoldingBuilder.class);
  /**
   * Read from the registry once, when the class loads; it stops the walk from queueing more
   * children and from adding PHP tag folds once this many descriptors exist.
   */
  private static final int MAX_DESCRIPTORS = Registry.intValue("php.folding.max.descriptors");
  /**
   * Accepts only descriptors whose element is not a comment, so a line comment is grouped only
   * with code folds on its line.
   */
  private static final Function<FoldingDescriptor, Boolean> NON_COMMENT_FOLDING_PREDICATE =
    descriptor -> !(descriptor.getElement() instanceof PsiComment);

  /**
   * The quick flag is not consulted: quick and full passes build the same regions.
   */
  @Override
  protected void buildLanguageFoldRegions(@NotNull final List<FoldingDescriptor> descriptors,
                                          @NotNull final PsiElement root,
                                          @NotNull final Document document,
                                          final boolean quick) {
    // Only a PhpFile root is walked; any other root adds nothing.
    if (root instanceof PhpFile) {
      addFoldingDescriptors(descriptors, root, document);
    }
  }

  /**
   * True for the statement kinds that accept the colon form with a closing keyword; switch is
   * recognised by its element type.
   */
  private static boolean mayHaveAlternateSyntax(PhpPsiElement tag) {
    ASTNode astNode = tag.getNode();
    return tag instanceof For ||
           tag instanceof While ||
           tag instanceof If ||
           tag instanceof ElseIf ||
           tag instanceof Else ||
           tag instanceof ForeachStatement ||
           (astNode != null && astNode.getElementType() == PhpElementTypes.SWITCH);
  }

  /**
   * Returns true only if both offsets are on the same line.
   *
   * @param offset1  first offset to check
   * @param offset2  second offset to check
   */
  private static boolean ifOnSameLine(int offset1, int offset2, @NotNull Document document) {
    return document.getLineNumber(offset1) == document.getLineNumber(offset2);
  }

  /**
   * Adds at most one descriptor for this one element, choosing a range by its kind and passing it
   * to addDescriptorSmart; its children are queued by the caller.
   */
  private static void addFoldingDescriptors(final List<FoldingDescriptor> descriptors,
                                            final PhpPsiElement tag,
                                            @NotNull final Document document) {

    // Skips a single-line element shorter than 200 characters, unless it is a use list, which must
    // still be checked so it can start a run of imports.
    if (tag.getTextLength() < 200 && !(tag instanceof PhpUseList) && !tag.getNode().textContains('\n')) {
      return;
    }
    final TextRange elementRange = tag.getTextRange();
    final int start = elementRange.getStartOffset();
    final int end = elementRange.getEndOffset();
    // An element of fewer than two characters cannot hold a useful range.
    if (start + 1 < end) {
      TextRange range = null;
      boolean canSurvive = true;
      final ASTNode astNode = tag.getNode();
      if (astNode == null) {
        return;
      }
      IElementType type = astNode.getElementType();
      // Block statements fold their GroupStatement body; a body without braces gives a null brace
      // range, and then the colon form is tried for the statement kinds it applies to.
      if (tag instanceof com.jetbrains.php.lang.psi.elements.Function || tag instanceof Try || tag instanceof For ||
          tag instanceof While || tag instanceof DoWhile ||
          tag instanceof If || tag instanceof ElseIf || tag instanceof Else || tag instanceof ForeachStatement || tag instanceof Catch) {
        GroupStatement group = PsiTreeUtil.getChildOfType(tag, GroupStatement.class);
        if (group != null) {
          ASTNode node = group.getNode();
          if (node != null) {
            try {
              range = buildRangeForBraces(node, PhpTokenTypes.chLBRACE, PhpTokenTypes.chRBRACE);
            }
            catch (ProcessCanceledException e) {
              throw e;
            }
            catch (Exception e) {
              throw new RuntimeException("buildRangeForBraces failed for tag '" + tag.getText() + "'", e);
            }
          }
        }
        if (range == null && mayHaveAlternateSyntax(tag)) {
          range = buildRangeForAlternateSyntax(tag);
        }
      }
      else if (tag instanceof FunctionReference) {
        // A call folds from its first opening parenthesis to its last closing parenthesis.
        range = buildRangeForBraces(astNode, PhpTokenTypes.chLPAREN, PhpTokenTypes.chRPAREN);
      }
      else if (tag instanceof PhpClass) {
        range = buildRangeForBraces(astNode, PhpTokenTypes.chLBRACE, PhpTokenTypes.chRBRACE);
      }
      else if (tag instanceof PhpAttributesList) {
        // The list's opening token is two characters wide (#[), so buildRangeForBraces shifts the
        // start one more character so the fold begins after it.
        range = buildRangeForBraces(astNode, PhpTokenTypes.ATTRIBUTE_START, PhpTokenTypes.chRBRACKET);
      }
      else if (tag instanceof PhpAttribute) {
        range = buildRangeForBraces(astNode, PhpTokenTypes.chLPAREN, PhpTokenTypes.chRPAREN);
      }
      else if (tag instanceof ArrayCreationExpression) {
        final PsiElement firstChild = tag.getFirstChild();
        if (firstChild != null) {
          // An array that starts with the array keyword uses parentheses; the short form uses
          // square brackets.
          final IElementType leftBraceType =
            BasicPhpPsiUtil.isOfType(firstChild, PhpTokenTypes.kwARRAY) ? PhpTokenTypes.chLPAREN : PhpTokenTypes.chLBRACKET;
          final IElementType rightBraceType = (leftBraceType == PhpTokenTypes.chLPAREN) ? PhpTokenTypes.chRPAREN : PhpTokenTypes.chRBRACKET;
          range = buildRangeForBraces(astNode, leftBraceType, rightBraceType);
        }
      }
      else if (isImportStatementWhichCanBeFolded(tag)) {
        final PhpPsiElement prevPsiSibling = tag.getPrevPsiSibling();
        if (!isImportStatementWhichCanBeFolded(prevPsiSibling)) {
          PhpUseList latestUseList = (PhpUseList)tag;
          PhpPsiElement nextPsiSibling = tag.getNextPsiSibling();
          while (isImportStatementWhichCanBeFolded(nextPsiSibling)) {
            latestUseList = (PhpUseList)nextPsiSibling;
            nextPsiSibling = nextPsiSibling.getNextPsiSibling();
          }
          if (latestUseList != tag) {
            // The +3 and buildRange's own +1 start the fold four characters in, past the keyword
            // and its space; for "use A;\nuse B;" at offset 0 the fold runs from 4 to the end of
            // the second statement.
            range = buildRange(tag.getTextRange().getStartOffset() + 3, latestUseList.getTextRange().getEndOffset());
            // Passed on as setCanBeRemovedWhenCollapsed(true).
            canSurvive = false;
          }
        }
      }
      else if (type == PhpElementTypes.CASE || type == PhpElementTypes.CASE_DEFAULT) {
        ASTNode colon = astNode.findChildByType(PhpTokenTypes.opCOLON);
        GroupStatement group = PsiTreeUtil.getChildOfType(tag, GroupStatement.class);
        if (group != null && colon != null) {
          ASTNode node = group.getNode();
          if (node != null) {
            ASTNode lBrace = node.findChildByType(PhpTokenTypes.chLBRACE);
            ASTNode rBrace = node.findChildByType(PhpTokenTypes.chRBRACE);
            // When the case body's opening brace is on the same line as the colon, only the text
            // inside the braces folds.
            if (lBrace != null && rBrace != null
                && ifOnSameLine(lBrace.getStartOffset(), colon.getStartOffset(), document)) {
              range = buildRange(lBrace.getStartOffset(), rBrace.getStartOffset());
            }
            else {
              // Otherwise the fold runs from after the colon to the end of the body; an empty body
              // gives no fold.
              final TextRange groupTextRange = group.getTextRange();
              if (groupTextRange.getLength() != 0)
                range = buildRange(colon.getStartOffset(), groupTextRange.getEndOffset());
            }
          }
        }
      }
      else {
        if (type == PhpDocStubElementTypes.DOC_COMMENT) {
          final int offset = astNode.getStartOffset();
          range = buildRange(offset + "/**".length() - 1, offset + astNode.getTextLength() - "*/".length());

        }
        else if (type == PhpElementTypes.HEREDOC) {
          ASTNode heredocStart = astNode.findChildByType(PhpTokenTypes.HEREDOC_START);
          ASTNode heredocEnd = astNode.findChildByType(PhpTokenTypes.HEREDOC_END);
          if ((heredocStart != null) && (heredocEnd != null)) {
            // The start moves back over the opener's trailing line break, 2 characters for CRLF
            // and 1 otherwise, so the fold begins at that break.
            int startoffset = heredocStart.getStartOffset() + heredocStart.getTextLength();
            final String heredocStartString = heredocStart.getText();
            if (heredocStartString.endsWith("\r\n")) {
              startoffset -= 2;
            }
            else {
              startoffset -= 1;
            }
            int endoffset = heredocEnd.getStartOffset();
            final String heredocEndString = heredocEnd.getText();
            // The end moves forward over the line break that starts the closing token, so the
            // closing identifier stays visible on its own line.
            if (heredocEndString.startsWith("\r\n")) {
              endoffset += 2;
            }
            else {
              endoffset += 1;
            }
            // This range is built directly, not through buildRange, so its start is not shifted;
            // it must still be at least two characters long.
            if (startoffset + 1 < endoffset) {
              range = new TextRange(startoffset, endoffset);
            }
          }
        }
        else if (type == PhpElementTypes.SWITCH || type == PhpElementTypes.DO_WHILE) {
          // When no braces are found, only switch can fall back to the colon form, because
          // mayHaveAlternateSyntax is false for do-while.
          range = buildRangeForBraces(astNode, PhpTokenTypes.chLBRACE, PhpTokenTypes.chRBRACE);
          if (range == null && mayHaveAlternateSyntax(tag)) {
            range = buildRangeForAlternateSyntax(tag);
          }
        }
        else if (type == PhpElementTypes.MATCH_EXPRESSION) {
          range = buildRangeForBraces(astNode, PhpTokenTypes.chLBRACE, PhpTokenTypes.chRBRACE);
        }
        else if (type == PhpElementTypes.PROPERTY_HOOKS) {
          range = buildRangeForBraces(astNode, PhpTokenTypes.chLBRACE, PhpTokenTypes.chRBRACE);
        }
      }
      // range stays null when no kind matched or the span was too short.
      if (range != null) {
        addDescriptorSmart(descriptors, astNode, range, document, canSurvive);
      }
    }
  }

  /**
   * Trait imports inside classes and use statements containing parse errors never take part in
   * import folding.
   */
  private static boolean isImportStatementWhichCanBeFolded(@Nullable PhpPsiElement tag) {
    return tag instanceof PhpUseList &&
           !((PhpUseList)tag).isTraitImport() &&
           !PsiTreeUtil.hasErrorElements(tag);
  }

  /**
   * Merges a run of adjacent line comments into one fold, returning the last comment taken into
   * the run; the caller does not use the return value.
   */
  private static PsiElement collapseConsequentCommentNodes(ASTNode node,
                                                           List<FoldingDescriptor> descriptors,
                                                           @NotNull Document document,
                                                           final Deque<PsiElement> queue) {
    int startOffset = node.getStartOffset();
    // A comment on the same line as a code fold, such as a trailing comment, is not used as the
    // start; the run may then start at the line comment right after it.
    final FoldingDescriptor foldingDescriptor =
      findPreviousRegionOnSameLineAsRange(descriptors, TextRange.create(startOffset, startOffset), document, NON_COMMENT_FOLDING_PREDICATE);
    if (foldingDescriptor != null) {
      final PsiElement nextSibling = node.getPsi().getNextSibling();
      if (!(nextSibling instanceof PsiWhiteSpace)) {
        return node.getPsi();
      }
      final PsiElement nextSibling1 = nextSibling.getNextSibling();
      if (!BasicPhpPsiUtil.isOfType(nextSibling1, PhpTokenTypes.LINE_COMMENT)) {
        return node.getPsi();
      }
      node = nextSibling1.getNode();
    }
    PsiElement lastEoLComment = node.getPsi();
    PsiElement current = lastEoLComment.getNextSibling();
    int numberOfLines = 1;
    // The first character tells comments that start with // apart from those that start with #; a
    // run never mixes the two.
    char firstChar = node.getChars().charAt(0);
    boolean containsCustomRegionMarker = isCustomRegionElement(lastEoLComment);
    while (current != null && current instanceof PsiWhiteSpace) {
      // A blank line, meaning whitespace with two or more line breaks, ends the run.
      if (StringUtil.countChars(current.getText(), '\n') > 1) {
        break;
      }
      current = current.getNextSibling();
      if (!BasicPhpPsiUtil.isOfType(current, PhpTokenTypes.LINE_COMMENT)) {
        // When the next element is not a line comment, continue falls back to the loop test, which
        // ends the loop because current is no longer whitespace.
        continue;
      }
      final ASTNode currentNode = current.getNode();
      final char currFirstChar = currentNode.getChars().charAt(0);
      if (currFirstChar != firstChar) {
        break;
      }
      lastEoLComment = current;
      // Siblings are queued in order without whitespace, so the absorbed comment should be at the
      // head of the queue; removing it stops the walk from starting a second, overlapping run with
      // it.
      if (queue.peek().equals(current)) {
        queue.remove();
      }
      current = current.getNextSibling();
      numberOfLines++;
      containsCustomRegionMarker |= isCustomRegionElement(lastEoLComment);
    }

    // Runs of up to three lines stay unfolded; four consecutive comment lines are the shortest run
    // that folds.
    if (numberOfLines <= 3) {
      return lastEoLComment;
    }

    if (lastEoLComment != node.getPsi()) {
      // Runs that contain a custom region marker are left to the base class, which builds folds
      // from the markers.
      if (!containsCustomRegionMarker) {
        final TextRange rangeToFold =
          new TextRange(node.getStartOffset(), lastEoLComment.getTextOffset() + lastEoLComment.getTextLength());
        addDescriptorSmart(descriptors, node, rangeToFold, document, true);
      }
      return lastEoLComment;
    }
    return node.getPsi();
  }

  /**
   * Looks for corresponding folding region for given range. It is assumed that folding descriptors are sorted, as we need
   * to check starting descriptors as they come across the given range.
   */
  @Nullable
  static FoldingDescriptor findPreviousRegionOnSameLineAsRange(final List<? extends FoldingDescriptor> descriptors,
                                                               final TextRange range,
                                                               final Document document,
                                                               @Nullable final Function<? super FoldingDescriptor, Boolean> predicate) {
    // Walks backwards from the newest descriptor and stops at the first one that does not touch
    // the range's lines, so only the trailing block of adjacent descriptors is searched.
    for (int i = descriptors.size() - 1; i >= 0; i--) {
      FoldingDescriptor foldingDescriptor = descriptors.get(i);

      // A descriptor matches when it starts on the line where the range ends, or ends on the line
      // where the range starts.
      if (getNumber(document, range.getEndOffset()) == getNumber(document, foldingDescriptor.getRange().getStartOffset())
          || getNumber(document, range.getStartOffset()) == getNumber(document, foldingDescriptor.getRange().getEndOffset())) {

        if (predicate == null || predicate.fun(foldingDescriptor) == Boolean.TRUE) {
          return foldingDescriptor;
        }
        // A descriptor rejected by the predicate does not end the search; older descriptors on the
        // same line are still checked.
        continue;
      }
      break;
    }

    return null;
  }

  private static int getNumber(Document document, int offset) {
    // An offset outside the document maps to -1, so it matches no real line.
    return DocumentUtil.isValidOffset(offset, document) ? document.getLineNumber(offset) : -1;
  }

  private static void addDescriptorSmart(List<FoldingDescriptor> descriptors,
                                         ASTNode astNode,
                                         TextRange range,
                                         @NotNull Document document,
                                         boolean canSurvive) {

    // A fold that touches the line of an earlier fold shares that fold's FoldingGroup, so the two
    // collapse and expand together.
    final FoldingDescriptor descriptorFromSameGroup = findPreviousRegionOnSameLineAsRange(descriptors, range, document, null);

    FoldingGroup group = null;
    if (descriptorFromSameGroup != null) {
      group = descriptorFromSameGroup.getGroup();
      // A comment fold next to a code fold on the same line is dropped.
      if (astNode.getPsi() instanceof PsiComment && !(descriptorFromSameGroup.getElement().getPsi() instanceof PsiComment)) {
        return;
      }
    }

    final FoldingDescriptor foldingDescriptor = new FoldingDescriptor(astNode, range, group);
    // canSurvive is inverted here: false lets the platform remove the fold while it is collapsed.
    foldingDescriptor.setCanBeRemovedWhenCollapsed(!canSurvive);
    descriptors.add(foldingDescriptor);
  }

  @Nullable
  private static IElementType getClosingForAlternateSyntax(PhpPsiElement element) {
    if (element instanceof If) {
      return PhpTokenTypes.kwENDIF;
    }
    if (element instanceof Else) {
      // Else and elseif return null, so the fold runs to the end of their last child.
      return null; // endif goes after last "else;" => similar to if statement
    }
    if (element instanceof ElseIf) {
      return null;
    }
    if (element instanceof For) {
      return PhpTokenTypes.kwENDFOR;
    }
    if (element instanceof While) {
      return PhpTokenTypes.kwENDWHILE;
    }
    if (element instanceof ForeachStatement) {
      return PhpTokenTypes.kwENDFOREACH;
    }
    ASTNode node = element.getNode();
    if (node != null && node.getElementType() == PhpElementTypes.SWITCH) {
      return PhpTokenTypes.kwENDSWITCH;
    }
    return null;
  }

  /**
   * For "if ($a): ... endif;" the fold starts after the colon and ends before endif; with no
   * closing keyword found it ends at the end of the last child, and without a colon it returns
   * null.
   */
  private static TextRange buildRangeForAlternateSyntax(PhpPsiElement element) {
    final ASTNode astNode = element.getNode();
    if (astNode == null) {
      return null;
    }
    final ASTNode leftBorder = astNode.findChildByType(PhpTokenTypes.opCOLON);
    if (leftBorder == null) {
      return null;
    }
    final IElementType closingElementType = getClosingForAlternateSyntax(element);
    int rightBorder = astNode.getLastChildNode().getTextRange().getEndOffset();
    if (closingElementType != null) {
      final ASTNode closingNode = astNode.findChildByType(closingElementType);
      if (closingNode != null) {
        rightBorder = closingNode.getStartOffset();
      }
    }
    return buildRange(leftBorder.getStartOffset(), rightBorder);
  }

  /**
   * Breadth-first walk from the file root; PHP elements get their own folds and queue their
   * non-whitespace children, while comments and PHP tags are handled in the branches below.
   */
  private static void addFoldingDescriptors(List<FoldingDescriptor> descriptors, PsiElement tag, @NotNull Document document) {
    final Deque<PsiElement> queue = new ArrayDeque<>(1000);
    queue.add(tag);
    // Tags are ordered by text offset so that opening and closing tags can be paired in document
    // order after the walk.
    TreeSet<PsiElement> phpTags = new TreeSet<>(Comparator.comparingInt(PsiElement::getTextOffset));
    while (!queue.isEmpty()) {
      PsiElement child = queue.removeFirst();
      if (child instanceof PhpPsiElement) {
        addFoldingDescriptors(descriptors, (PhpPsiElement)child, document);
        // Doc comment children are not queued, and once MAX_DESCRIPTORS is reached no further
        // children are queued at all.
        if (!(child instanceof PhpDocComment) && descriptors.size() < MAX_DESCRIPTORS) {
          PsiElement candidate = child.getFirstChild();
          while (candidate != null) {
            if (!(candidate instanceof PsiWhiteSpace)) {
              queue.add(candidate);
            }
            candidate = candidate.getNextSibling();
          }
        }
      }
      else if (child instanceof PsiComment && child.textContains('\n')) {
        TextRange childRange = child.getTextRange();
        int startOffset = childRange.getStartOffset() + "/*".length();
        int endOffset = childRange.getEndOffset() - "*/".length();
        if (startOffset + 1 < endOffset) {
          final ASTNode childNode = child.getNode();
          if (childNode != null) {
            try {
              addDescriptorSmart(descriptors, childNode, TextRange.create(startOffset, endOffset), document, true);
            }
            catch (PsiInvalidElementAccessException e) {
              final PsiFile containingFile = SharedImplUtil.getContainingFile(childNode);
              LOG.error(e + "\n" +
                        "childNode.isValid() : " + childNode.getPsi().isValid() + "\n" +
                        "containing file: " + (containingFile == null ? "null" : "not null") + "\n" +
                        "childNode.getText(): " + childNode.getText() + "\n" +
                        "childNode.getStartOffset(): " + childNode.getStartOffset() + "\n" +
                        "childNode.getEndOffset(): " + childNode.getTextRange().getEndOffset() + "\n" +
                        "childNode.getPsi().getContainingFile(): " +
                        childNode.getPsi().getContainingFile().getText() + "\n" +
                        "childNode.getPsi().getOriginalElement().getContainingFile(): " +
                        childNode.getPsi().getOriginalElement().getContainingFile().getText() + "\n" +
                        "childNode.getPsi().getContainingFile().getVirtualFile(): " +
                        childNode.getPsi().getContainingFile().getVirtualFile().getCharset());
            }
          }
        }
      }
      else if (child instanceof PsiComment) {
        final ASTNode astNode = child.getNode();
        if (astNode != null && astNode.getElementType() == PhpTokenTypes.LINE_COMMENT) {
          collapseConsequentCommentNodes(astNode, descriptors, document, queue);
        }
      }
      else if (child instanceof LeafPsiElement &&
               BasicPhpPsiUtil.isOfType(child, PhpTokenTypes.PHP_OPENING_TAG, PhpTokenTypes.PHP_ECHO_OPENING_TAG)) {
        phpTags.add(child);
      }
      else if (child instanceof LeafPsiElement && BasicPhpPsiUtil.isOfType(child, PhpTokenTypes.PHP_CLOSING_TAG)) {
        phpTags.add(child);
      }
    }
    PsiElement startTag = null;
    // Each opening tag is paired with the next closing tag; a later opening tag replaces an
    // unclosed earlier one, and an opening tag with no closing tag adds nothing.
    for (PsiElement child : phpTags) {
      if (BasicPhpPsiUtil.isOfType(child, PhpTokenTypes.PHP_OPENING_TAG, PhpTokenTypes.PHP_ECHO_OPENING_TAG)) {
        startTag = child;
      }
      else if (startTag != null && BasicPhpPsiUtil.isOfType(child, PhpTokenTypes.PHP_CLOSING_TAG)) {
        int start = startTag.getTextOffset();
        int length = startTag.getTextLength();
        // The fold covers the text from the end of the opening tag to the start of the closing
        // tag; it bypasses addDescriptorSmart and so has no group.
        TextRange range = TextRange.from(start + length, ((LeafPsiElement)child).getStartOffset() - start - length);
        if (range.getLength() > 0 && descriptors.size() < MAX_DESCRIPTORS) {
          descriptors.add(new FoldingDescriptor(startTag.getNode(), range, null));
        }
        startTag = null;
      }
    }
  }

  /**
   * Builds a text range for tag of the type &lt;..<i>braceType</i>..&gt;text&lt;/..<i>braceType</i>..&gt;,
   * the real range created is (from, to)
   *
   * @param astNode       AST node to find and check braces
   * @param lbraceType    left brace
   * @param rbraceType    right brace
   * @return              text range in the above format.
   */
  private static TextRange buildRangeForBraces(@NotNull final ASTNode astNode,
                                               final IElementType lbraceType,
                                               final IElementType rbraceType) {
    final ASTNode lBrace = astNode.findChildByType(lbraceType);
    // Uses the first opening child and the last closing child, so nested pairs in between stay
    // inside the range.
    final ASTNode rBrace = BasicPhpPsiUtil.getLastChildByType(astNode, rbraceType);
    if (rBrace != null && lBrace != null) {
      int startOffset = lBrace.getTextRange().getStartOffset();
      int endOffset = rBrace.getTextRange().getStartOffset();
      if (lbraceType == PhpTokenTypes.chLBRACE) {
        ASTNode rsibling = lBrace;
        ASTNode parent = lBrace.getTreeParent();
        IElementType parentType = parent != null ? parent.getElementType() : null;
        ASTNode nodeBeforeLineBreak = null;
        // When a line break comes before the body, the fold starts right after the header and
        // includes both braces, so "f()\n{...}" collapses onto the header line.
        if (PhpElementTypes.ANY_GROUP_STATEMENT.contains(parentType)) {
          nodeBeforeLineBreak = findNodeBeforeLineBreak(parent);
        }
        else if (parentType == PhpStubElementTypes.CLASS || parentType == PhpElementTypes.SWITCH ||
                 parentType == PhpElementTypes.MATCH_EXPRESSION) {
          nodeBeforeLineBreak = findNodeBeforeLineBreak(rsibling);
        }
        if (nodeBeforeLineBreak != null) {
          // The -1 balances buildRange's +1, so the fold starts exactly at the end of the node
          // before the break; the end is extended past the closing brace.
          startOffset = nodeBeforeLineBreak.getTextRange().getEndOffset() - 1;
          endOffset += rBrace.getTextLength();
        }
      }
      else if (lbraceType == PhpTokenTypes.ATTRIBUTE_START) {
        startOffset += 1;
      }

      return buildRange(startOffset, endOffset);
    }
    return null;
  }

  /**
   * Skips zero-length siblings, then returns the node before a whitespace that contains a line
   * break, or null when no such break precedes the node.
   */
  private static ASTNode findNodeBeforeLineBreak(ASTNode node) {
    ASTNode prev = node.getTreePrev();
    while (prev != null && prev.getTextLength() == 0) {
      prev = prev.getTreePrev();
    }
    if (prev instanceof PsiWhiteSpace && prev.textContains('\n')) {
      prev = prev.getTreePrev();
      if (prev != null) {
        return prev;
      }
    }
    return null;
  }

  /**
   * Builds a text range for tag of the type &lt;..to-1..&gt;text&lt;./..from-1..&gt;,
   * the real range created is (from, to)
   *
   * @param leftOffset    offset of from-1.
   * @param rightOffset   offset of to-1.
   * @return              text range in the above format.
   */
  private static TextRange buildRange(int leftOffset, int rightOffset) {
    // buildRange(10, 13) gives (11, 13), while buildRange(10, 12) gives null, so every range it
    // returns is at least two characters long.
    final int startOffset = leftOffset + 1;
    if (startOffset + 1 < rightOffset) {
      return new TextRange(startOffset, rightOffset);
    }
    return null;
  }

  @Override
  public String getLanguagePlaceholderText(@NotNull ASTNode node, @NotNull TextRange range) {
    final IElementType type = node.getElementType();
    if (type == PhpDocStubElementTypes.DOC_COMMENT) {
      String comment = node.getText();
      String[] strings = comment.split("[\n\r]+");
      if (strings.length >= 2) {
        String commentInfo = strings[1];
        commentInfo = commentInfo.replaceFirst("\\s*[*]*", "");
        return commentInfo + " ...";
      }
    }
    else if (type == PhpTokenTypes.LINE_COMMENT) {
      return "//...";
    }
    // A doc comment of a single line falls through to the generic checks.
    if (usesCompactBraceFolding(node, range)) {
      return "{...}";
    }
    return "...";
  }

  private static boolean usesCompactBraceFolding(ASTNode node, TextRange range) {
    // Finds the first child starting at or after the fold's start; compact braces apply only when
    // that child is whitespace followed by the braced part.
    ASTNode child = node.getFirstChildNode();
    // find node at range start
    while (child != null) {
      if (child.getTextRange().getStartOffset() >= range.getStartOffset()) {
        break;
      }
      child = child.getTreeNext();
    }
    if(child instanceof PsiWhiteSpace) {
      child = child.getTreeNext();
      if (child != null) {
        if (PhpElementTypes.ANY_GROUP_STATEMENT.contains(child.getElementType())) {
          child = child.getFirstChildNode();
          if (child != null && child.getElementType() == PhpTokenTypes.chLBRACE) {
            return true;
          }
        }
        else if (node.getElementType() == PhpStubElementTypes.CLASS) {
          IElementType childType = child.getElementType();
          if (childType == PhpElementTypes.IMPLEMENTS_LIST || childType == PhpElementTypes.EXTENDS_LIST
              || childType == PhpTokenTypes.chLBRACE) {
            return true;
          }
        }
        else if (node.getElementType() == PhpElementTypes.SWITCH) {
          return child.getElementType() == PhpTokenTypes.chLBRACE;
        }
        else if (node.getElementType() == PhpElementTypes.MATCH_EXPRESSION) {
          return child.getElementType() == PhpTokenTypes.chLBRACE;
        }
      }
    }
    return false;
  }

  @Override
  public boolean isRegionCollapsedByDefault(@NotNull final ASTNode node) {
    // The first matching branch wins, and the file header is tested before everything else.
    final PhpCodeFoldingConfiguration configuration = PhpCodeFoldingConfiguration.getInstance();
    final PsiElement element = SourceTreeToPsiMap.treeElementToPsi(node);
    if (PhpFormatterUtil.isFileHeader(element)) {
      return CodeFoldingSettings.getInstance().COLLAPSE_FILE_HEADER;
    }
    else if (element instanceof Method ||
             element instanceof GroupStatement && element.getParent() instanceof Method) {
      return configuration.isCollapseMethodBody();
    }
    else if (element instanceof com.jetbrains.php.lang.psi.elements.Function ||
             element instanceof GroupStatement && element.getParent() instanceof com.jetbrains.php.lang.psi.elements.Function) {
      return configuration.isCollapseFunctionBody();
    }
    else if (element instanceof PhpUseList) {
      return configuration.isCollapseImports();
    }
    else if (node.getElementType() == PhpElementTypes.HEREDOC) {
      return configuration.isCollapseHereDocs();
    }
    else if (element instanceof PhpDocComment) {
      return configuration.isCollapseDocComments();
    }
    else if (element instanceof PhpClass) {
      return configuration.isCollapseClasses();
    }
    else if (element instanceof PhpAttribute) {
      return configuration.isCollapseAttribute();
    }
    else if (element instanceof PhpAttributesList) {
      return configuration.isCollapseAttributeList();
    }
    else if (BasicPhpPsiUtil.isOfType(node, PhpTokenTypes.PHP_OPENING_TAG, PhpTokenTypes.PHP_ECHO_OPENING_TAG)) {
      return configuration.isCollapsePhpTags();
    }
    return false;
  }

  @Override
  protected boolean isCustomFoldingCandidate(@NotNull ASTNode node) {
    // Only line comments are scanned for custom region markers.
    return node.getElementType() == PhpTokenTypes.LINE_COMMENT;
  }

  @Override
  protected boolean isCustomFoldingRoot(@NotNull ASTNode node) {
    final IElementType nodeType = node.getElementType();
    // Custom region markers are searched for only under the file, function, method and class
    // nodes.
    return nodeType == PhpStubElementTypes.FILE
           || nodeType == PhpStubElementTypes.FUNCTION
           || nodeType == PhpStubElementTypes.CLASS_METHOD
           || nodeType == PhpStubElementTypes.CLASS;
  }
}
