/*
 * A completion item for one Blade directive that, when chosen, can delete a preceding "@", adds or
 * steps through parentheses for parametrized directives, appends a matching closing directive and
 * re-indents a directive near the caret. The constructor works out the closing directive and drops
 * it when an existing directive lacking its opening is already closed by that same directive type;
 * the popup tail text follows the same rule. handleInsert edits text by moving the caret, then
 * commits the document so getElementToAlign can inspect the PSI. Matching uses the directive text
 * and that text without its first character, plus any strings added later.
 */
package com.jetbrains.php.blade.completion;

import com.intellij.codeInsight.completion.CompletionParameters;
import com.intellij.codeInsight.completion.InsertionContext;
import com.intellij.codeInsight.lookup.LookupElement;
import com.intellij.codeInsight.lookup.LookupElementPresentation;
import com.intellij.openapi.util.Key;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.codeStyle.CodeStyleManager;
import com.intellij.psi.tree.IElementType;
import com.intellij.util.ObjectUtils;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.blade.parser.BladeDirectiveStructureData;
import com.jetbrains.php.blade.psi.BladeDirectiveElementType;
import com.jetbrains.php.blade.psi.BladeDirectivePsiImpl;
import com.jetbrains.php.blade.psi.BladePsiDirective;
import com.jetbrains.php.blade.psi.BladeTokenTypes;
import com.jetbrains.php.completion.insert.PhpInsertHandlerUtil;

import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

class BladeDirectiveLookupElement extends LookupElement {
  /**
   * Each instance stores a fresh Object under this key in its constructor, so holding a value for
   * the key marks an element as built by this class.
   */
  static final Key<Object> DIRECTIVE_LOOKUP_USER_DATA_MARKER_KEY =
    new Key<>("BLADE_DIRECTIVE_COMPLETION_LOOKUP_ELEMENT_MARKER");

  private final String myDirective;
  private final CompletionParameters myParameters;
  private final boolean myHasAt;
  private final boolean myIsParametrized;
  private final Set<String> myAllLookupStrings;
  private final LookupElementPresentation myPresentation = new LookupElementPresentation();
  @Nullable
  private final BladeDirectiveElementType myCloseDirective; // -> closing directive inserted together with the opening one
  private final boolean myIsOpeningMissed; // -> if one of the directives missing an opening is closed by this directive's closing directive

  BladeDirectiveLookupElement(@NotNull String directive,
                              @NotNull CompletionParameters parameters,
                              @NotNull List<BladePsiDirective> missingOpeningDirectives,
                              boolean hasAt,
                              boolean isParametrized) {
    // Derives the closing directive from the directive text through getCloseDirective; a null
    // result means nothing is appended on insert.
    this(directive, parameters, missingOpeningDirectives, getCloseDirective(directive), hasAt, isParametrized);
  }

  BladeDirectiveLookupElement(@NotNull String directive,
                              @NotNull CompletionParameters parameters,
                              @NotNull List<BladePsiDirective> missingOpeningDirectives,
                              @Nullable BladeDirectiveElementType closeDirective,
                              boolean hasAt,
                              boolean isParametrized) {
    myDirective = directive;
    myParameters = parameters;
    myHasAt = hasAt;
    myIsParametrized = isParametrized;
    myPresentation.setItemTextBold(true);

    // Holds the directive and the directive minus its first character, so both forms match the
    // typed prefix; an empty directive makes substring(1) throw.
    myAllLookupStrings = ContainerUtil.newHashSet(myDirective, directive.substring(1));

    myCloseDirective = closeDirective;
    // True when any directive lacking an opening has the same element type as the close directive;
    // a null close directive never matches, so the flag stays false.
    myIsOpeningMissed = ContainerUtil
      .exists(missingOpeningDirectives, given -> given.getDirectiveElementType().equals(myCloseDirective));

    if (myCloseDirective != null && !myIsOpeningMissed) {
      myPresentation.appendTailText("..." + myCloseDirective.getText(), true);
    }

    putUserData(DIRECTIVE_LOOKUP_USER_DATA_MARKER_KEY, new Object());
  }

  @Override
  public void renderElement(@NotNull LookupElementPresentation presentation) {
    // The prepared bold flag and tail text are copied first; the base implementation then sets the
    // item text from getLookupString.
    presentation.copyFrom(myPresentation);
    super.renderElement(presentation);
  }

  @Override
  @NotNull
  public String getLookupString() {
    return myDirective;
  }

  public Set<String> getAllLookupStrings() {
    return myAllLookupStrings;
  }

  void addLookupString(String lookupString) {
    // Mutates the same set that equals and hashCode read, so the element's hash changes; add
    // strings before the element is placed in a hashed collection.
    myAllLookupStrings.add(lookupString);
  }


  @Override
  @NotNull
  public Object getObject() {
    return myDirective;
  }

  @Override
  public void handleInsert(@NotNull InsertionContext context) {
    if (myHasAt) {
      // The single character just before the insertion start is removed; at document offset 0
      // there is none, so the check skips the delete.
      int atOffset = context.getStartOffset() - 1;
      if (atOffset >= 0) {
        context.getEditor().getDocument().deleteString(atOffset, atOffset + 1);
      }
    }

    if (myIsParametrized) {
      // completion char "(" is not added, the parenthesis is handled below
      if (context.getCompletionChar() == '(') {
        context.setAddCompletionChar(false);
      }

      // auto insert parenthesis
      if (!PhpInsertHandlerUtil.isStringAtCaret(context.getEditor(), "(")) {
        // A ")" at the caret gets only "(" placed before it; otherwise "()" is inserted and the
        // caret moved back one, e.g. "@if|" becomes "@if(|)".
        boolean isClosed = PhpInsertHandlerUtil.isStringAtCaret(context.getEditor(), ")");
        PhpInsertHandlerUtil.insertStringAtCaret(context.getEditor(), isClosed ? "(" : "()"); // "()" will fix paren mismatch
        if (!isClosed) {
          context.getEditor().getCaretModel().moveCaretRelatively(-1, 0, false, false, true);
        }
      }
      else if (PhpInsertHandlerUtil.isStringAtCaret(context.getEditor(), "()")) {
        // there is valid "()" - step inside it
        context.getEditor().getCaretModel().moveCaretRelatively(1, 0, false, false, true);
      }
      else {
        // "(" is present: step over it and add ")" if missing
        context.getEditor().getCaretModel().moveCaretRelatively(1, 0, false, false, true);
        if (!PhpInsertHandlerUtil.isStringAtCaret(context.getEditor(), ")")) {
          PhpInsertHandlerUtil.insertStringAtCaret(context.getEditor(), ")");
          context.getEditor().getCaretModel().moveCaretRelatively(-1, 0, false, false, true);
        }
      }
    }

    if (myCloseDirective != null && !myIsOpeningMissed) {
      // Saved so the caret returns to where the parentheses step left it, after the closing
      // directive is appended.
      int caretOffset = context.getEditor().getCaretModel().getOffset();
      if (myIsParametrized) {
        // The caret sits just before ")", so it steps over it first: "@if(|)" becomes "@if()|
        // @endif" and then returns to "@if(|) @endif".
        context.getEditor().getCaretModel().moveCaretRelatively(1, 0, false, false, true);
      }

      PhpInsertHandlerUtil.insertStringAtCaret(context.getEditor(), " " + myCloseDirective.getText());
      context.getEditor().getCaretModel().moveToOffset(caretOffset);
    }

    // The PSI must reflect the inserted text before findElementAt runs; offset minus one picks the
    // element ending at the caret.
    context.commitDocument();
    {
      final PsiFile file = context.getFile();
      final PsiElement elementAtCaret = file.findElementAt(context.getEditor().getCaretModel().getOffset() - 1);
      final PsiElement elementToAllign = getElementToAlign(elementAtCaret);

      if (elementToAllign != null) {
        //noinspection ConstantConditions
        CodeStyleManager.getInstance(context.getProject())
          .adjustLineIndent(file, elementToAllign.getTextOffset());
      }
    }
  }

  @Nullable
  private static BladeDirectiveElementType getCloseDirective(String directive) {
    // The if directive is answered directly with endif and never reaches the closing map.
    if (BladeTokenTypes.IF_DIRECTIVE.getText().equals(directive)) {
      // "if" is not looked up in the closing map
      return BladeTokenTypes.ENDIF_DIRECTIVE;
    }

    // Two matches are enough to tell a unique opening directive from an ambiguous one, so the
    // stream stops there.
    final List<IElementType> openDirectives = BladeDirectiveStructureData.CLOSING_DIRECTIVES.keySet().stream()
      .filter(d -> ((BladeDirectiveElementType)d).getText().equals(directive))
      .limit(2) // break when second found
      .toList();

    // only a single match is usable
    if (openDirectives.size() != 1) {
      return null;
    }

    final Collection<IElementType> closingDirectives = BladeDirectiveStructureData.CLOSING_DIRECTIVES.get(openDirectives.get(0));

    // only a single match is usable
    if (closingDirectives.size() != 1) {
      return null;
    }

    // A closing type that is not a BladeDirectiveElementType yields null, meaning no closing
    // directive.
    return ObjectUtils.tryCast(ContainerUtil.getFirstItem(closingDirectives), BladeDirectiveElementType.class);
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;

    BladeDirectiveLookupElement element = (BladeDirectiveLookupElement)o;
    // The marker stored in user data is not compared, but parameters, presentation and lookup
    // strings are, so elements built from different completion parameters are never equal.
    return myHasAt == element.myHasAt &&
           myIsParametrized == element.myIsParametrized &&
           myIsOpeningMissed == element.myIsOpeningMissed &&
           Objects.equals(myDirective, element.myDirective) &&
           Objects.equals(myParameters, element.myParameters) &&
           Objects.equals(myAllLookupStrings, element.myAllLookupStrings) &&
           Objects.equals(myPresentation, element.myPresentation) &&
           Objects.equals(myCloseDirective, element.myCloseDirective);
  }

  @Override
  public int hashCode() {
    return Objects.hash(myDirective, myParameters, myHasAt, myIsParametrized, myAllLookupStrings, myPresentation, myCloseDirective, myIsOpeningMissed);
  }

  private static PsiElement getElementToAlign(@Nullable PsiElement elementAtCaret) {
    if (elementAtCaret != null) {
      // The element at the caret is itself a closing or continuing directive token, so it is
      // re-indented directly.
      if (BladeDirectiveStructureData.CLOSING_DIRECTIVES.containsScalarValue(elementAtCaret.getNode().getElementType()) || BladeDirectiveStructureData.CONTINUING_DIRECTIVES
        .containsScalarValue(elementAtCaret.getNode().getElementType())) {
        return elementAtCaret;
      }

      final PsiElement parent = elementAtCaret.getParent();
      final PsiElement parentOfParent = parent != null ? parent.getParent() : null;

      // Otherwise the grandparent is checked, which covers the caret sitting inside a continuing
      // directive's parentheses or body.
      if (parentOfParent instanceof BladeDirectivePsiImpl && BladeDirectiveStructureData.CONTINUING_DIRECTIVES
        .containsScalarValue(((BladeDirectivePsiImpl)parentOfParent).getDirectiveElementType())) {
        return parentOfParent;
      }
    }
    return null;
  }
}
