/*
 * Builds the editor's fold regions for a PHP file by walking its PSI tree from the file's first
 * child. The recursive pair addFoldingDescriptors and addFoldingDescriptorsFromChildren picks a
 * text range for each foldable construct: braces, alternate-syntax colons, case bodies,
 * use-statement runs, heredocs, doc comments and runs of line comments. Every region goes through
 * addDescriptorSmart, which puts regions that meet on one line into a shared FoldingGroup. The IDE
 * then asks this builder for placeholder text and whether each region starts collapsed, and those
 * answers depend on the same tree shapes that produced the ranges.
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
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiComment;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiInvalidElementAccessException;
import com.intellij.psi.PsiWhiteSpace;
import com.intellij.psi.impl.source.SourceTreeToPsiMap;
import com.intellij.psi.impl.source.tree.SharedImplUtil;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.Function;
import com.jetbrains.php.lang.documentation.phpdoc.parser.PhpDocElementTypes;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocComment;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.parser.PhpElementTypes;
import com.jetbrains.php.lang.parser.PhpStubElementTypes;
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
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.elements.PhpUseList;
import com.jetbrains.php.lang.psi.elements.Try;
import com.jetbrains.php.lang.psi.elements.While;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpCodeFoldingBuilder extends CustomFoldingBuilder implements DumbAware {
  /**
   * Used only to report an invalid-PSI failure while adding a block-comment region.
   */
  private static final Logger LOG = Logger.getInstance(PhpCodeFoldingBuilder.class.getName());
  /**
   * Limits recursion so that deeply nested code does not recurse without bound; children at depth
   * 25 or more are not visited.
   */
  private static final int MAX_FOLD_DEPTH = 25;

  /**
   * Only PhpFile roots are folded. Folding starts at the file's first PSI child at depth 0, and
   * any other root yields no language regions.
   */
  protected void buildLanguageFoldRegions(@NotNull List<FoldingDescriptor> descriptors,
                                          @NotNull PsiElement root,
                                          @NotNull Document document,
                                          boolean quick) {
    if (root instanceof PhpFile) {
      PhpPsiElement tag = ((PhpFile)root).getFirstPsiChild();
      if (tag != null) {
        addFoldingDescriptorsFromChildren(descriptors, tag, document, 0);
      }
    }
  }

  /**
   * Lists the constructs that may use the colon / end-keyword form. It is consulted only after a
   * brace range could not be built.
   */
  private static boolean mayHaveAlternateSyntax(PhpPsiElement tag) {
    ASTNode astNode = tag.getNode();
    return tag instanceof For || tag instanceof While || tag instanceof If || tag instanceof ElseIf || tag instanceof Else ||
           tag instanceof ForeachStatement || (astNode != null && astNode.getElementType() == PhpElementTypes.SWITCH);
  }

  /**
   * Compares document line numbers, so two offsets on the same line match even if they belong to
   * different elements.
   */
  private static boolean ifOnSameLine(int offset1, int offset2, @NotNull Document document) {
    return document.getLineNumber(offset1) == document.getLineNumber(offset2);
  }

  /**
   * Computes at most one range for tag, adds it, and then recurses into tag's children. The order
   * matters because addDescriptorSmart inspects previously added descriptors.
   */
  private void addFoldingDescriptors(List<FoldingDescriptor> descriptors, PhpPsiElement tag, @NotNull Document document, int depth) {
    // Elements shorter than 200 characters with no line break are skipped, except use lists. Their
    // children are not visited either, so nothing inside a short one-line expression folds.
    if (tag.getTextLength() < 200 && !(tag instanceof PhpUseList) && !tag.getNode().textContains('\n')) return;

    TextRange elementRange = tag.getTextRange();
    int start = elementRange.getStartOffset();
    int end = elementRange.getEndOffset();
    if (start + 1 >= end) return; // no way to fold one-or-zero char regions
    TextRange range = null;

    ASTNode astNode = tag.getNode();
    if (astNode == null) return;
    IElementType type = astNode.getElementType();

    if (tag instanceof com.jetbrains.php.lang.psi.elements.Function || tag instanceof Try || tag instanceof For || tag instanceof While
        || tag instanceof DoWhile || tag instanceof If || tag instanceof ElseIf || tag instanceof Else || tag instanceof ForeachStatement
        || tag instanceof Catch) {
      // The body of these control structures and functions is their GroupStatement child, so the
      // fold spans the body's braces rather than the header.
      GroupStatement group = (GroupStatement)PsiTreeUtil.getChildOfType(tag, GroupStatement.class);
      if (group != null) {
        ASTNode node = group.getNode();
        if (node != null) {
          try {
            range = buildRangeForBraces(range, node, PhpTokenTypes.chLBRACE, PhpTokenTypes.chRBRACE);
          } catch (ProcessCanceledException e) {
            // Cancellation is rethrown unchanged so the platform can abort the pass. Any other
            // failure is wrapped with the tag text to aid diagnosis.
            throw e;
          } catch (Exception e) {
            throw new RuntimeException("buildRangeForBraces failed for tag '" + tag.getText() + "'", e);
          }
        }
      }
      // A null range means no brace pair was found, for example with `if (...): ... endif;`, so
      // the colon form is tried next.
      if (range == null && mayHaveAlternateSyntax(tag)) {
        range = buildRangeForAlternateSyntax(tag, range);
      }
    } else if (tag instanceof FunctionReference) {
      // Folds a call's argument list between its parentheses.
      range = buildRangeForBraces(range, astNode, PhpTokenTypes.chLPAREN, PhpTokenTypes.chRPAREN);
    } else if (tag instanceof ArrayCreationExpression) {
      PsiElement firstChild = tag.getFirstChild();
      if (firstChild != null) {
        // The `array(...)` form is recognised by its leading keyword and folds between
        // parentheses. Otherwise the short `[...]` form folds between brackets.
        IElementType leftBraceType = firstChild.getNode().getElementType() == PhpTokenTypes.kwARRAY ? PhpTokenTypes.chLPAREN
                                                                                                    : PhpTokenTypes.chLBRACKET;
        IElementType rightBraceType =
          leftBraceType == PhpTokenTypes.chLPAREN ? PhpTokenTypes.chRPAREN : PhpTokenTypes.chRBRACKET;
        range = buildRangeForBraces(range, astNode, leftBraceType, rightBraceType);
      }
    } else if (isImportStatementWhichCanBeFolded(tag)) {
      PhpPsiElement prevPsiSibling = tag.getPrevPsiSibling();
      // Only the first of consecutive use statements gets the fold
      if (!isImportStatementWhichCanBeFolded(prevPsiSibling)) {
        PhpUseList latestUseList = (PhpUseList)tag;
        PhpPsiElement nextPsiSibling = tag.getNextPsiSibling();
        while (isImportStatementWhichCanBeFolded(nextPsiSibling)) {
          latestUseList = (PhpUseList)nextPsiSibling;
          nextPsiSibling = nextPsiSibling.getNextPsiSibling();
        }
        // The fold is built only when at least two consecutive foldable use statements exist; a
        // lone use statement gets no region here.
        if (latestUseList != null && latestUseList != tag) {
          // buildRange adds one, so the fold starts four characters after the statement start,
          // past `use` and the following character. It ends at the end of the last use statement
          // in the run.
          range = buildRange(range, tag.getTextRange().getStartOffset() + 3, latestUseList.getTextRange().getEndOffset());
        }
      }
    } else if (type == PhpElementTypes.CASE || type == PhpElementTypes.CASE_DEFAULT) {
      ASTNode colon = astNode.findChildByType(PhpTokenTypes.opCOLON);
      GroupStatement group = (GroupStatement)PsiTreeUtil.getChildOfType(tag, GroupStatement.class);
      // A case without a colon or a body gets no region.
      if (group != null && colon != null) {
        ASTNode node = group.getNode();
        if (node != null) {
          ASTNode lBrace = node.findChildByType(PhpTokenTypes.chLBRACE);
          ASTNode rBrace = node.findChildByType(PhpTokenTypes.chRBRACE);

          // If the body's `{` sits on the colon's line, only the inside of the braces is folded.
          // Otherwise everything after the colon up to the end of the body is folded.
          if (lBrace != null && rBrace != null && ifOnSameLine(lBrace.getStartOffset(), colon.getStartOffset(), document)) {
            range = buildRange(range, lBrace.getStartOffset(), rBrace.getStartOffset());
          } else {
            TextRange groupTextRange = group.getTextRange();
            // An empty case body, as in fall-through `case 1:`, has length zero and is skipped.
            if (groupTextRange.getLength() != 0) {
              range = buildRange(range, colon.getStartOffset(), groupTextRange.getEndOffset());
            }
          }
        }
      }
    } else if (type == PhpDocElementTypes.DOC_COMMENT) {
      int offset = astNode.getStartOffset();
      range = buildRange(range, offset + "/**".length() - 1, offset + astNode.getTextLength() - "*/".length());
    } else if (type == PhpElementTypes.HEREDOC) {
      ASTNode heredocStart = astNode.findChildByType(PhpTokenTypes.HEREDOC_START);
      ASTNode heredocEnd = astNode.findChildByType(PhpTokenTypes.HEREDOC_END);
      if (heredocStart != null && heredocEnd != null) {
        // The start token includes its trailing line break. Subtracting that break's length (2 for
        // CRLF, otherwise 1) moves the start back onto it, so the first line of the heredoc stays
        // visible.
        int startoffset = heredocStart.getStartOffset() + heredocStart.getTextLength();
        String heredocStartString = heredocStart.getText();
        if (heredocStartString.endsWith("\r\n")) startoffset -= 2;
        else startoffset -= 1; // for \r or \n
        // The end is pushed past the line break that begins the closing token, so the closing
        // identifier starts the visible line after the fold.
        int endoffset = heredocEnd.getStartOffset();
        if (heredocEnd.getText().startsWith("\r\n")) endoffset += 2;
        else endoffset += 1;// for \r or \n
        // This is built directly rather than through buildRange, so no +1 shift is applied. The
        // range must still be longer than one character.
        if (startoffset + 1 < endoffset) {
          range = new TextRange(startoffset, endoffset);
        }
      }
    } else if (type == PhpElementTypes.SWITCH || type == PhpElementTypes.DO_WHILE) {
      // Braces are searched directly on the switch / do-while node, unlike the GroupStatement
      // lookup used for the other loops.
      range = buildRangeForBraces(range, astNode, PhpTokenTypes.chLBRACE, PhpTokenTypes.chRBRACE);
      if (range == null && mayHaveAlternateSyntax(tag)) {
        range = buildRangeForAlternateSyntax(tag, range);
      }
    }
    if (range != null) {
      addDescriptorSmart(descriptors, astNode, range, document);
    }

    // Recursion continues whether or not a range was found, so nested blocks get their own
    // regions.
    if (!(tag instanceof PhpDocComment) && // no need to look inside doccomment, its already folded in full
        depth < MAX_FOLD_DEPTH) {
      addFoldingDescriptorsFromChildren(descriptors, tag, document, depth + 1);
    }
  }

  /**
   * Only line comments are offered to the base class as custom-region markers.
   */
  @Override protected boolean isCustomFoldingCandidate(ASTNode node) {
    return node.getElementType() == PhpTokenTypes.LINE_COMMENT;
  }

  /**
   * Every node is treated as a root, so markers are searched for at any nesting level.
   */
  @Override protected boolean isCustomFoldingRoot(ASTNode node) {
    return true;
  }

  /**
   * Trait imports and use lists containing parse errors are excluded, so they neither fold nor
   * extend a neighbouring run.
   */
  private static boolean isImportStatementWhichCanBeFolded(@Nullable PhpPsiElement tag) {
    return tag instanceof PhpUseList && !((PhpUseList)tag).isTraitImport() && !PsiTreeUtil.hasErrorElements(tag);
  }

  /**
   * Folds a run of line comments and returns the last comment it consumed, so the caller's sibling
   * loop resumes after the run. Runs of three lines or fewer are returned without a region.
   */
  private static PsiElement collapseConsequentCommentNodes(ASTNode node, List<FoldingDescriptor> descriptors,
                                                           @NotNull Document document) {
    int startOffset = node.getStartOffset();

    // A zero-length range at the comment's start matches a region that ends on this line, for
    // example a block closing before a trailing comment.
    FoldingDescriptor foldingDescriptor = findPreviousRegionOnSameLineAsRange(descriptors, TextRange.create(startOffset, startOffset),
                                                                              document, NON_COMMENT_FOLDING_PREDICATE);
    if (foldingDescriptor != null) {
      // A non-comment region already touches this line, so start collapsing from the next line comment instead
      PsiElement nextSibling = node.getPsi().getNextSibling();
      // Without whitespace and then another line comment to continue with, the single comment is
      // returned and nothing is folded.
      if (!(nextSibling instanceof PsiWhiteSpace)) return node.getPsi();
      PsiElement commentAfterSpace = nextSibling.getNextSibling();
      if (commentAfterSpace != null && commentAfterSpace.getNode().getElementType() == PhpTokenTypes.LINE_COMMENT) {
        node = commentAfterSpace.getNode();
      } else return node.getPsi();
    }
    PsiElement lastEoLComment = node.getPsi();
    PsiElement current = lastEoLComment.getNextSibling();
    int numberOfLines = 1;
    char firstChar = node.getChars().charAt(0);
    // Whitespace holding two or more line breaks means a blank line, which ends the run.
    while (current != null && current instanceof PsiWhiteSpace && StringUtil.countChars(current.getText(), '\n') <= 1) {
      current = current.getNextSibling();
      if (current == null ||
          current.getNode().getElementType() != PhpTokenTypes.LINE_COMMENT) {
        // A non-comment sibling after whitespace makes the while condition fail, ending the run.
        continue;
      }
      char currFirstChar = current.getNode().getChars().charAt(0);
      // The first character must match the first comment's, so `//` lines and `#` lines form
      // separate runs.
      if (currFirstChar != firstChar) break;

      lastEoLComment = current;
      current = current.getNextSibling();
      ++numberOfLines;
    }
    // For example, four consecutive `//` lines give numberOfLines 4 and are folded, while three
    // are only skipped over.
    if (numberOfLines <= 3) {
      return lastEoLComment;
    }

    if (lastEoLComment != node.getPsi()) {
      // Spans from the first comment's start to the end of the last comment.
      TextRange rangeToFold = new TextRange(node.getStartOffset(), lastEoLComment.getTextOffset() + lastEoLComment.getTextLength());
      addDescriptorSmart(descriptors, node, rangeToFold, document);
      return lastEoLComment;
    }
    return node.getPsi();
  }

  /**
   * Accepts descriptors whose element is not a comment. It is used to detect code regions that
   * share a line with a comment.
   */
  private static final Function<FoldingDescriptor,Boolean> NON_COMMENT_FOLDING_PREDICATE =
    new Function<FoldingDescriptor, Boolean>() {
      @Override
      public Boolean fun(FoldingDescriptor foldingDescriptor) {
        return !(foldingDescriptor.getElement() instanceof PsiComment);
      }
    };

  /**
   * Scans descriptors backwards while each one ends on the line where range starts or starts on
   * the line where range ends. It returns the first such descriptor that passes the predicate,
   * where null accepts all. The scan stops at the first descriptor touching neither line.
   */
  static @Nullable FoldingDescriptor findPreviousRegionOnSameLineAsRange(List<FoldingDescriptor> descriptors, TextRange range,
                                                                          Document document, @Nullable Function<FoldingDescriptor, Boolean> predicate) {
    for (int i = descriptors.size() - 1; i >= 0; --i) {
      final FoldingDescriptor foldingDescriptor = descriptors.get(i);
      if (document.getLineNumber(range.getEndOffset()) != document.getLineNumber(foldingDescriptor.getRange().getStartOffset()) &&
          document.getLineNumber(range.getStartOffset()) != document.getLineNumber(foldingDescriptor.getRange().getEndOffset())
        ) {
        break;
      }
      if (predicate == null || predicate.fun(foldingDescriptor) == Boolean.TRUE) {
        return foldingDescriptor;
      }
    }
    return null;
  }

  /**
   * Joins the new region to the group of a region on an adjacent line, so that in `} else {` both
   * sides fold and unfold together. With no neighbour, if/try/catch/else start a new group and
   * other regions get none.
   */
  private static void addDescriptorSmart(List<FoldingDescriptor> descriptors, ASTNode astNode, TextRange range, @NotNull Document document) {
    FoldingDescriptor foldingDescriptor = findPreviousRegionOnSameLineAsRange(descriptors, range, document, null);

    FoldingGroup group = null;
    if (foldingDescriptor != null) {
      group = foldingDescriptor.getGroup();
      // A comment region touching a code region on the same line is dropped instead of grouped.
      if (astNode.getPsi() instanceof PsiComment && !(foldingDescriptor.getElement().getPsi() instanceof PsiComment)) return;
    } else {
      if (astNode.getPsi() instanceof If) {
        group = FoldingGroup.newGroup("if");
      } else if (astNode.getPsi() instanceof Try) {
        group = FoldingGroup.newGroup("try");
      } else if (astNode.getPsi() instanceof Catch) {
        group = FoldingGroup.newGroup("catch");
      } else if (astNode.getPsi() instanceof Else) {
        group = FoldingGroup.newGroup("else");
      }
    }
    descriptors.add(new FoldingDescriptor(astNode, range, group));
  }

  /**
   * Gives the end keyword that bounds an alternate-syntax body. else and elseif have none and fold
   * to the end of their last child.
   */
  @Nullable
  private static IElementType getClosingForAlternateSyntax(PhpPsiElement element) {
    if (element instanceof If) {
      return PhpTokenTypes.kwENDIF;
    }
    if (element instanceof Else) {
      return null;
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

  private static TextRange buildRangeForAlternateSyntax(PhpPsiElement element, TextRange range) {
    ASTNode astNode = element.getNode();
    if (astNode == null) {
      return range;
    }

    // The first colon child marks the start of the alternate-syntax body; without one, the
    // incoming range is returned unchanged.
    ASTNode leftBorder = astNode.findChildByType(PhpTokenTypes.opCOLON);
    if (leftBorder == null) {
      return range;
    }

    IElementType closingElementType = getClosingForAlternateSyntax(element);
    // The default right border is the end of the last child, used when no end keyword applies or
    // none is found.
    int rightBorder = astNode.getLastChildNode().getTextRange().getEndOffset();
    if (closingElementType != null) {
      ASTNode closingNode = astNode.findChildByType(closingElementType);
      if (closingNode != null) {
        rightBorder = closingNode.getStartOffset();
      }
    }
    // buildRange adds one, so the fold starts just after the colon and ends before the end
    // keyword.
    range = buildRange(range, leftBorder.getStartOffset(), rightBorder);

    return range;
  }

  /**
   * Visits direct children in order. PHP PSI elements recurse, multi-line comments fold between
   * their delimiters, and line-comment runs may advance child past consumed comments.
   */
  private void addFoldingDescriptorsFromChildren(List<FoldingDescriptor> descriptors, PhpPsiElement tag, @NotNull Document document,
                                                  int depth) {
    PsiElement child = tag.getFirstChild();
    while (child != null) {
      if (child instanceof PhpPsiElement) {
        addFoldingDescriptors(descriptors, (PhpPsiElement)child, document, depth);
      } else if (child instanceof PsiComment && child.textContains('\n')) {
        TextRange childRange = child.getTextRange();
        TextRange range = new TextRange(childRange.getStartOffset() + "/*".length(), childRange.getEndOffset() - "*/".length());
        if (range.getStartOffset() + 1 < range.getEndOffset()) {
          ASTNode childNode = child.getNode();
          if (childNode != null) {
            try {
              addDescriptorSmart(descriptors, childNode, range, document);
            } catch (PsiInvalidElementAccessException e) {
              PsiFile containingFile = SharedImplUtil.getContainingFile(childNode);
              // The diagnostic records validity, text, offsets and containing-file details for the
              // node whose access failed.
              LOG.error(e + "\n" +
                "childNode.isValid() : " + childNode.getPsi().isValid() + "\n" +
                "containing file: " + (containingFile == null ? "null" : "not null") + "\n" +
                "childNode.getText(): " + childNode.getText() + "\n" +
                "childNode.getStartOffset(): " + childNode.getStartOffset() + "\n" +
                "childNode.getEndOffset(): " + childNode.getTextRange().getEndOffset() + "\n" +
                "childNode.getPsi().getContainingFile(): " + childNode.getPsi().getContainingFile().getText() + "\n" +
                "childNode.getPsi().getOriginalElement().getContainingFile(): " + childNode.getPsi().getOriginalElement().getContainingFile().getText() + "\n" +
                "childNode.getPsi().getContainingFile().getVirtualFile(): "+childNode.getPsi().getContainingFile().getVirtualFile().getCharset()
              );
            }
          }
        }
      } else if (child instanceof PsiComment) {
        ASTNode astNode = child.getNode();
        if (astNode != null && astNode.getElementType() == PhpTokenTypes.LINE_COMMENT) {
           // Comments that start a custom region are left to the base class so that they are not
           // merged into a comment run.
           if (!isCustomRegionStart(astNode)) {
             child = collapseConsequentCommentNodes(astNode, descriptors, document);
          }
        }
      }
      // After a collapsed run, child is the run's last comment, so this step moves past the whole
      // run.
      child = child.getNextSibling();
    }
  }

  /**
   * Uses the first left and right brace children of astNode. When either is missing, the incoming
   * range is returned unchanged.
   */
  private static TextRange buildRangeForBraces(TextRange range, @NotNull ASTNode astNode, IElementType lbraceType, IElementType rbraceType) {
    ASTNode lBrace = astNode.findChildByType(lbraceType);
    ASTNode rBrace = astNode.findChildByType(rbraceType);

    if (rBrace != null && lBrace != null) {
      int startOffset = lBrace.getTextRange().getStartOffset();
      int endOffset = rBrace.getTextRange().getStartOffset();

      // For `{` in a group, class or switch that begins a new line, the fold moves back to the end
      // of the preceding line and includes the closing brace. For example, `f()\n{ ... }` folds
      // from just after `)` through `}`.
      if (lbraceType == PhpTokenTypes.chLBRACE) {
        ASTNode parent = lBrace.getTreeParent();
        IElementType parentType = parent != null ? parent.getElementType() : null;
        ASTNode nodeBeforeLineBreak = null;
        if (parentType == PhpElementTypes.GROUP_STATEMENT) {
          nodeBeforeLineBreak = findNodeBeforeLineBreak(parent);
        } else if (parentType == PhpStubElementTypes.CLASS ||
                   parentType == PhpElementTypes.SWITCH) {
          nodeBeforeLineBreak = findNodeBeforeLineBreak(lBrace);
        }
        if (nodeBeforeLineBreak != null) {
          // The -1 offsets buildRange's +1, so the fold starts exactly at the end of that
          // preceding node.
          startOffset = nodeBeforeLineBreak.getTextRange().getEndOffset() - 1;
          endOffset += rBrace.getTextLength();
        }
      }

      return buildRange(range, startOffset, endOffset);
    }

    return range;
  }

  /**
   * Returns the node before a line-breaking whitespace that precedes node, skipping zero-length
   * nodes first. It returns null when node is not at the start of a line.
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
   * The fold starts one character after leftOffset, so the opening delimiter stays visible. For
   * example, leftOffset 10 and rightOffset 20 give [11,20), while 10 and 12 produce no new range
   * and return the incoming one.
   */
  private static TextRange buildRange(@Nullable TextRange range, int leftOffset, int rightOffset) {
    int startOffset = leftOffset + 1;
    if (startOffset + 1 < rightOffset) {
      range = new TextRange(startOffset, rightOffset);
    }
    return range;
  }

  /**
   * Doc comments show their second line with leading whitespace and asterisks removed. For
   * example, ` * Returns x` becomes ` Returns x ...`, keeping the space after the asterisk.
   */
  public String getLanguagePlaceholderText(@NotNull ASTNode node, @NotNull TextRange range) {
    IElementType type = node.getElementType();
    if (type == PhpDocElementTypes.DOC_COMMENT) {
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
    // When the fold swallowed the brace from the next line, the placeholder shows braces so the
    // collapsed code still reads as a block.
    if (usesCompactBraceFolding(node, range)) {
      return "{...}";
    }
    return "...";
  }

  /**
   * Finds the first child starting at or after the fold start. It returns true when that child is
   * whitespace followed by a brace-led group, by a class's extends/implements list or brace, or by
   * a switch's brace.
   */
  private static boolean usesCompactBraceFolding(ASTNode node, TextRange range) {
    ASTNode child = node.getFirstChildNode();
    while (child != null && child.getTextRange().getStartOffset() < range.getStartOffset()) {
      child = child.getTreeNext();
    }
    if (child instanceof PsiWhiteSpace) {
      child = child.getTreeNext();
      if (child != null) {
        if (child.getElementType() == PhpElementTypes.GROUP_STATEMENT) {
          child = child.getFirstChildNode();
          if (child != null) {
            if (child.getElementType() == PhpTokenTypes.chLBRACE) {
              return true;
            }
          }
        } else if (node.getElementType() == PhpStubElementTypes.CLASS) {
          IElementType childType = child.getElementType();
          if (childType == PhpElementTypes.IMPLEMENTS_LIST ||
              childType == PhpElementTypes.EXTENDS_LIST ||
              childType == PhpTokenTypes.chLBRACE) {
            return true;
          }
        }
        else if (node.getElementType() == PhpElementTypes.SWITCH) {
          return child.getElementType() == PhpTokenTypes.chLBRACE;
        }
      }
    }
    return false;
  }

  /**
   * Chooses the default collapsed state from the PHP folding configuration or the platform
   * file-header setting. Anything not matched stays expanded.
   */
  public boolean isRegionCollapsedByDefault(@NotNull ASTNode node) {
    PhpCodeFoldingConfiguration configuration = PhpCodeFoldingConfiguration.getInstance();
    PsiElement element = SourceTreeToPsiMap.treeElementToPsi(node);
    if (node.getPsi() instanceof PsiComment) {
      ASTNode parent = node.getTreeParent();
      ASTNode treePrev = node.getTreePrev();
      if (treePrev instanceof PsiWhiteSpace) {
        treePrev = treePrev.getTreePrev();
      }
      // This branch matches a comment right after the opening tag, with the whitespace skipped,
      // inside a group statement that has no preceding sibling.
      if (parent != null && treePrev != null && treePrev.getElementType() == PhpTokenTypes.PHP_OPENING_TAG &&
          PhpElementTypes.ANY_GROUP_STATEMENT.contains(parent.getElementType()) && parent.getTreePrev() == null) {
        ASTNode treeNext = node.getTreeNext();
        if (treeNext instanceof PsiWhiteSpace) {
          int lineCount = StringUtil.countChars(treeNext.getText(), '\n');
          // If exactly one line break separates the comment from a class, function, constants or
          // statement, it stays expanded. Otherwise the file-header setting applies.
          if (lineCount == 1) {
            treeNext = treeNext.getTreeNext();
            if (treeNext != null) {
              IElementType nextType = treeNext.getElementType();
              if (nextType == PhpStubElementTypes.CLASS ||
                  nextType == PhpStubElementTypes.FUNCTION ||
                  nextType == PhpElementTypes.CONSTANTS ||
                  nextType == PhpElementTypes.STATEMENT) {
                return false;
              }
            }
          }
          return CodeFoldingSettings.getInstance().COLLAPSE_FILE_HEADER;
        }
      }
    }
    else {
      // Methods are checked before plain functions, so the method-body setting wins for an element
      // that matches both. The same rule applies to a body whose parent is a Method.
      if (element instanceof Method || element instanceof GroupStatement &&
                                       element.getParent() instanceof Method) {
        return configuration.isCollapseMethodBody();
      }
      else if (element instanceof com.jetbrains.php.lang.psi.elements.Function || element instanceof GroupStatement &&
                                            element.getParent() instanceof com.jetbrains.php.lang.psi.elements.Function) {
        return configuration.isCollapseFunctionBody();
      }
      else if (element instanceof PhpUseList) {
        return configuration.isCollapseImports();
      }
    }
    final IElementType elementType = node.getElementType();

    if (elementType == PhpElementTypes.HEREDOC) {
      return configuration.isCollapseHereDocs();
    }
    else if (element instanceof PhpDocComment) {
      return configuration.isCollapseDocComments();
    }
    else {
      return false;
    }
  }
}
