/*
 * Supplies PHP parameter hints in the editor. It finds the call or `new` expression around the
 * caret, resolves it to candidate functions or classes, works out which argument the caret is in,
 * and renders each candidate's signature with that argument highlighted. The create and update
 * lookups share findAnchorElement, so both start from the same call element. showParameterInfo
 * resolves the candidates once. updateParameterInfo binds the hint to its first anchor, closes it
 * when the anchor changes, and sets the current index that updateUI reads. updateUI keeps the last
 * string it rendered in a field that getText returns.
 */
package com.jetbrains.php.lang;

import com.intellij.codeInsight.CodeInsightSettings;
import com.intellij.codeInsight.lookup.LookupElement;
import com.intellij.lang.ASTNode;
import com.intellij.lang.parameterInfo.CreateParameterInfoContext;
import com.intellij.lang.parameterInfo.ParameterInfoContext;
import com.intellij.lang.parameterInfo.ParameterInfoHandler;
import com.intellij.lang.parameterInfo.ParameterInfoUIContext;
import com.intellij.lang.parameterInfo.UpdateParameterInfoContext;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiNamedElement;
import com.intellij.psi.PsiPolyVariantReference;
import com.intellij.psi.ResolveResult;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.ArrayUtil;
import com.intellij.util.text.CharArrayUtil;
import com.jetbrains.php.PhpIndex;
import com.jetbrains.php.PhpPresentationUtil;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.psi.PhpFile;
import com.jetbrains.php.lang.psi.elements.ClassReference;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.FunctionReference;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.NewExpression;
import com.jetbrains.php.lang.psi.elements.Parameter;
import com.jetbrains.php.lang.psi.elements.ParameterList;
import com.jetbrains.php.lang.psi.elements.ParameterListOwner;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.elements.Variable;
import com.jetbrains.php.lang.psi.resolve.PhpResolveResult;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpParameterInfoHandler implements ParameterInfoHandler<PhpPsiElement, PhpResolveResult> {

  @Override
  public boolean couldShowInLookup() {
    // Hints may be shown for items selected in a completion lookup.
    return true;
  }

  @Override
  public Object[] getParametersForLookup(final LookupElement item, final ParameterInfoContext context) {
    final Object object = item.getObject();

    // Only a Function lookup object yields a candidate. Any other PSI element gives an empty list,
    // and a non-PSI object gives the empty array below.
    if (object instanceof PsiElement) {
      final PsiElement element = (PsiElement)object;
      List<PhpResolveResult> methods = new ArrayList<PhpResolveResult>();

      if (element instanceof Function) {
        methods.add(new PhpResolveResult(element));
      }

      return ArrayUtil.toObjectArray(methods);
    }

    return ArrayUtil.EMPTY_OBJECT_ARRAY;
  }

  @Override
  public Object[] getParametersForDocumentation(final PhpResolveResult resolveResult, final ParameterInfoContext context) {
    PsiElement element = resolveResult.getElement();

    // Documentation lists the function's declared parameters; a class or any other element
    // contributes nothing.
    if (element instanceof Function) {
      Function fun = (Function)element;
      return fun.getParameters();
    }

    return ArrayUtil.EMPTY_OBJECT_ARRAY;
  }

  @Override
  public PhpPsiElement findElementForParameterInfo(final CreateParameterInfoContext context) {
    // Both the create and update paths use the same anchor search, which lets updateParameterInfo
    // compare the element it finds against the owner stored when the hint opened.
    return findAnchorElement(context.getEditor().getCaretModel().getOffset(), context.getFile());
  }

  @Override
  public PhpPsiElement findElementForUpdatingParameterInfo(final UpdateParameterInfoContext context) {
    return findAnchorElement(context.getEditor().getCaretModel().getOffset(), context.getFile());
  }

  /**
   * True when the offset lies inside the element's own parentheses: strictly after the start of
   * '(' and at or before ')'. For `f(a)` starting at 10, '(' is at 11 and ')' at 13, so offsets 12
   * and 13 count but 11 does not. An unfinished call with no ')' accepts any offset from '('
   * onward.
   */
  private static boolean isEmbraced(final @Nullable PhpPsiElement element, int offset) {
    if (element == null) {
      return false;
    }

    final ASTNode node = element.getNode();
    if (node == null) {
      return false;
    }
    // findChildByType looks only at direct children, so parentheses of nested calls are never
    // matched here.
    final ASTNode lbrace = node.findChildByType(PhpTokenTypes.chLPAREN);
    final ASTNode rbrace = node.findChildByType(PhpTokenTypes.chRPAREN);

    if (lbrace != null && rbrace != null) {
      return lbrace.getStartOffset() < offset && rbrace.getStartOffset() >= offset;
    } else if (lbrace != null) {
      return lbrace.getStartOffset() <= offset;
    } else {
      return false;
    }
  }

  private static @Nullable PhpPsiElement getReferenceElement(PhpPsiElement element) {
    // For `new Foo(...)` the candidates come from the class reference; every other owner is used
    // as it is.
    return (element instanceof NewExpression) ? ((NewExpression)element).getClassReference() : element;
  }

  /**
   * Normalises the caret offset before the lookup: it is clamped to the text length, moved back
   * over trailing whitespace, and then moved back once more past a comma. For `f(a, ` with the
   * caret at 5, shiftBackward stops on ',' at index 3, giving offset 4; the comma rule then yields
   * 3, which lies inside the argument list.
   */
  private static @Nullable PhpPsiElement findAnchorElement(int offset, PsiFile file) {
    if (offset <= 0) {
      return null;
    }

    if (file instanceof PhpFile) {
      CharSequence chars = file.getViewProvider().getContents();
      if (offset > chars.length()) {
        offset = chars.length();
      }
      offset = CharArrayUtil.shiftBackward(chars, offset - 1, " \t\n\r") + 1;
      // Only whitespace precedes the caret, so there is nothing to attach a hint to.
      if (offset <= 0) {
        return null;
      }
      if (offset - 1 >= 0 && chars.charAt(offset - 1) == ',') {
        offset--;
      }

      ParameterListOwner parametersOwner =
        (ParameterListOwner)PsiTreeUtil.findElementOfClassAtOffset(file, offset, ParameterListOwner.class, false);

      if (parametersOwner == null) {
        return null;
      }

      // The caret is inside this owner's own parentheses. A ClassReference result is mapped back
      // to its NewExpression, so a `new` call is reported as the whole expression.
      if (isEmbraced(parametersOwner, offset)) {
        PhpPsiElement result = getReferenceElement(parametersOwner);

        if (result instanceof ClassReference) {
          return (PhpPsiElement) PsiTreeUtil.getParentOfType(result, NewExpression.class);
        }

        return result;
      }

      // Fallback for when the nearest owner does not enclose the caret: the parameter list at the
      // offset is found instead, and the parentheses of its parent are checked.
      ParameterList parametersList = (ParameterList)PsiTreeUtil.findElementOfClassAtOffset(file, offset, ParameterList.class, false);

      if (parametersList != null && isEmbraced((PhpPsiElement) parametersList.getParent(), offset)) {
        PhpPsiElement result = getReferenceElement((PhpPsiElement)parametersList.getParent());
        return result instanceof ClassReference ? (PhpPsiElement) PsiTreeUtil.getParentOfType(result, NewExpression.class) : result;
      }
    }
    return null;
  }

  /**
   * Holds the most recently rendered signature. It is shared by all candidates, so it reflects the
   * last one drawn.
   */
  private String text;

  @Override
  public void showParameterInfo(final @NotNull PhpPsiElement place, final CreateParameterInfoContext context) {
    // A poly-variant reference (a function or method call) resolves to all its targets. For `new`,
    // the class reference is resolved. Anything else shows an empty hint.
    ResolveResult[] variants = ResolveResult.EMPTY_ARRAY;
    if (place instanceof PsiPolyVariantReference) {
      variants = ((PsiPolyVariantReference)place).multiResolve(true);
    } else if (place instanceof NewExpression) {
      ClassReference classReference = ((NewExpression) place).getClassReference();
      if (classReference != null) {
        variants = classReference.multiResolve(true);
      }
    }

    context.setItemsToShow(variants);
    // A ClassReference place is anchored at its parent. The hint opens with parameter index 0.
    context.showHint(place instanceof ClassReference ? place.getParent() : place, 0, this);
  }

  @Override
  public void updateParameterInfo(@NotNull final PhpPsiElement place, final UpdateParameterInfoContext context) {
    // The first update binds the hint to this anchor. A later update that finds a different anchor
    // means the caret has left the call or entered a nested one, so the hint closes.
    if(context.getParameterOwner() == null) {
      context.setParameterOwner(place);
    } else if (!context.getParameterOwner().equals(place)){
      context.removeHint();
      return;
    }
    int offset = context.getEditor().getCaretModel().getOffset();
    // The caret is pushed forward past spaces, tabs and newlines, so a caret placed just before an
    // argument counts as inside that argument.
    offset = CharArrayUtil.shiftForward(context.getEditor().getDocument().getText(), offset, " \t\n");
    // The index is -1 when the place is neither a function call nor a `new` expression.
    int currIndex = getCurrentParameterIndex(place, offset);
    context.setCurrentParameter(currIndex);

    Object[] objects = context.getObjectsToView();
    for (int i = 0; i < objects.length; i++) {
      PhpResolveResult resolveResult = (PhpResolveResult)objects[i];
      PsiNamedElement namedElement = (PsiNamedElement)resolveResult.getElement();

      // A candidate whose element is no longer valid is shown disabled.
      if (!namedElement.isValid()) {
        context.setUIComponentEnabled(i, false);
        continue;
      }

      PhpType[] argTypes = null;
      PhpType[] parameterTypes = null;

      if (namedElement instanceof Function) {
        Function function = (Function)namedElement;
        Parameter[] parameters = function.getParameters();
        // The parameter types are stored in the same order as the function's parameters.
        parameterTypes = new PhpType[parameters.length];

        for (int j = 0; j < parameters.length; j++) {
          parameterTypes[j] = parameters[j].getType();
        }
      } else if (namedElement instanceof Variable) {

      }

      // When argument types are available, a candidate stays enabled only if it has more than
      // currIndex parameters and each earlier argument type can be converted to its parameter
      // type, as judged through the project index.
      if (argTypes != null) {
        if (parameterTypes.length > currIndex) {
          PhpIndex phpIndex = PhpIndex.getInstance(place.getProject());
          for (int j = 0; j < currIndex; j++) {
            PhpType argType = argTypes[j];
            if (!parameterTypes[j].isConvertibleFrom(argType, phpIndex)) {
              context.setUIComponentEnabled(i, false);
              return;
            }
          }

          context.setUIComponentEnabled(i, true);
        } else {
          context.setUIComponentEnabled(i, false);
        }
      }
    }
  }

  /**
   * Counts the commas among the parameter list's direct children until the caret's relative offset
   * is used up. For `a, b` starting at 20 with the caret at 23, the relative offset is 3. Child
   * `a` brings it to 2, the comma raises the index to 1 and brings it to 1, and the space brings
   * it to 0, so the result is 1. Commas inside nested expressions are not direct children, so they
   * are not counted.
   */
  private static int getCurrentParameterIndex(PhpPsiElement place, int offset) {
    if (place instanceof ClassReference) {
      place = (PhpPsiElement) place.getParent();
    }

    if (!(place instanceof FunctionReference) && !(place instanceof NewExpression)) {
      return -1;
    }

    ParameterList[] parameterLists = PsiTreeUtil.getChildrenOfType(place, ParameterList.class);
    // Exactly one ParameterList child is required; otherwise -1 is returned and no parameter is
    // highlighted.
    if (parameterLists == null || parameterLists.length != 1 || parameterLists[0] == null) {
      return -1;
    }

    ParameterList parameterList = parameterLists[0];
    offset -= parameterList.getTextRange().getStartOffset();
    ASTNode astNode = parameterList.getNode();
    if (astNode == null) {
      return -1;
    }

    int index = 0;
    for (ASTNode child : astNode.getChildren(null)) {
      if (child.getElementType() == PhpTokenTypes.opCOMMA) {
        index++;
      }

      offset -= child.getTextLength();
      // An offset of zero or less means the caret lies within this child or at its end. A caret
      // past every child gets the total comma count.
      if (offset <= 0) {
        return index;
      }
    }

    return index;
  }

  @Override
  public String getParameterCloseChars() {
    // Typing any of these characters makes the platform re-evaluate the current parameter.
    return ",){}";
  }

  @Override
  public boolean tracksParameterIndex() {
    // Returning true makes the platform call updateParameterInfo as the caret moves, so the
    // highlight follows it.
    return true;
  }

  @Override
  public void updateUI(PhpResolveResult resolveResult, ParameterInfoUIContext context) {
    final CodeInsightSettings settings = CodeInsightSettings.getInstance();
    PsiNamedElement element = (PsiNamedElement)resolveResult.getElement();

    if (!element.isValid()) {
      context.setUIComponentEnabled(false);
      return;
    }

    int highlightStartOffset = -1;
    int highlightEndOffset = -1;
    StringBuffer buffer = new StringBuffer();

    // A class shows its constructor's signature. A class without a constructor falls through to
    // "no parameters".
    if (element instanceof PhpClass) { // if user selected interface, or class
      Method constructor = ((PhpClass)element).getConstructor();
      if (constructor != null) {
        element = constructor;
      }
    }
    if (element instanceof Function) {
      Function function = (Function)element;
      // With full signatures on, the list is wrapped as `ReturnType name(...)`, and the return
      // type is left out when it is undefined.
      if (settings.SHOW_FULL_SIGNATURES_IN_PARAMETER_INFO) {
        PhpType returnType = function.getType();
        if (!returnType.isUndefined()) {
          buffer.append(returnType.toString());
          buffer.append(" ");
        }
        buffer.append(element.getName());
        buffer.append("(");
      }
      int currentParameter = context.getCurrentParameterIndex();
      Parameter[] parms = function.getParameters();
      int numParams = parms.length;
      if (numParams > 0) {
        for (int j = 0; j < numParams; j++) {
          Parameter parm = parms[j];

          // The start and end offsets cover only the parameter text, not the ", " after it.
          // Without full signatures, `int $a, $b` with current index 1 highlights 8 to 10.
          int startOffset = buffer.length();
          buffer.append(PhpPresentationUtil.getParameterPresentation(parm));
          int endOffset = buffer.length();

          if (j < numParams - 1) {
            buffer.append(", ");
          }
          // Nothing is highlighted when the component is disabled or the index is -1, because -1
          // matches no parameter.
          if (context.isUIComponentEnabled() && j == currentParameter) {
            highlightStartOffset = startOffset;
            highlightEndOffset = endOffset;
          }
        }
      } else {
        buffer.append("no parameters");
      }

      if (settings.SHOW_FULL_SIGNATURES_IN_PARAMETER_INFO) {
        buffer.append(")");
      }
    } else if (element instanceof PhpClass) {
      buffer.append("no parameters");
    }
    else if(element instanceof Variable) {
      // implement callable type ?
    }

    boolean isDeprecated = false;

    // A range of -1 means no highlight. A disabled component is drawn as disabled through the
    // fourth argument.
    text = buffer.toString();
    context.setupUIComponentPresentation(
      text,
      highlightStartOffset,
      highlightEndOffset,
      !context.isUIComponentEnabled(),
      false,
      false,
      context.getDefaultParameterColor()
    );
  }

  /**
   * Returns null until updateUI has run at least once.
   */
  public String getText() {
    return text;
  }
}
