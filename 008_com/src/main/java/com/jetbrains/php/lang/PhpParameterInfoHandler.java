/*
 * Supplies PHP parameter hints: from the caret it finds the enclosing call or `new` expression,
 * resolves it to candidate functions or classes, works out which argument the caret is in by
 * counting commas, and renders each candidate's signature with that argument highlighted. Creating
 * a hint goes through findElementForParameterInfo and showParameterInfo. Caret moves go through
 * findElementForUpdatingParameterInfo and updateParameterInfo. Each candidate is drawn by
 * updateUI, which also leaves its rendered string in a field read back by getText.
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
    /**
     * Overwritten on every updateUI call, so getText returns only the string built for the most
     * recently rendered candidate, or null before any rendering.
     */
    private String text;

    public boolean couldShowInLookup() {
        return true;
    }

    /**
     * Only a lookup object that is a Function yields a candidate, wrapped as a single
     * PhpResolveResult; any other PsiElement gives an empty array, as does a non-PSI object.
     */
    public Object[] getParametersForLookup(LookupElement item, ParameterInfoContext context) {
        Object o = item.getObject();
        if (o instanceof PsiElement) {
            PsiElement element = (PsiElement) o;
            List<PhpResolveResult> methods = new ArrayList<PhpResolveResult>();
            if (element instanceof Function) {
                methods.add(new PhpResolveResult(element));
            }
            return ArrayUtil.toObjectArray(methods);
        }
        return ArrayUtil.EMPTY_OBJECT_ARRAY;
    }

    /**
     * Parameter PSI elements are returned only for functions and methods; classes and other
     * resolved elements give an empty array.
     */
    public Object[] getParametersForDocumentation(PhpResolveResult resolveResult, ParameterInfoContext context) {
        PsiElement element = resolveResult.getElement();
        if (element instanceof Function) {
            return ((Function) element).getParameters();
        }
        return ArrayUtil.EMPTY_OBJECT_ARRAY;
    }

    /**
     * Both the create and update paths share findAnchorElement, so the same caret position always
     * maps to the same anchor.
     */
    public PhpPsiElement findElementForParameterInfo(@NotNull final CreateParameterInfoContext context) {
        return findAnchorElement(context.getEditor().getCaretModel().getOffset(), context.getFile());
    }

    public PhpPsiElement findElementForUpdatingParameterInfo(@NotNull final UpdateParameterInfoContext context) {
        return findAnchorElement(context.getEditor().getCaretModel().getOffset(), context.getFile());
    }

    /**
     * True when the offset is strictly after '(' and at or before ')'; for `f(a)` with '(' at 1
     * and ')' at 3, offsets 2 and 3 qualify but 1 does not. If the ')' has not been typed yet, any
     * offset at or after '(' counts, so unfinished calls still get hints.
     */
    private static boolean isEmbraced(@Nullable PhpPsiElement element, int offset) {
        if (element == null) {
            return false;
        }
        ASTNode node = element.getNode();
        if (node == null) {
            return false;
        }
        ASTNode lbrace = node.findChildByType(PhpTokenTypes.chLPAREN);
        ASTNode rbrace = node.findChildByType(PhpTokenTypes.chRPAREN);
        if (lbrace != null && rbrace != null) {
            return lbrace.getStartOffset() < offset && rbrace.getStartOffset() >= offset;
        } else if (lbrace != null) {
            return lbrace.getStartOffset() <= offset;
        }
        return false;
    }

    /**
     * A `new` expression is identified by its class reference, which updateParameterInfo compares
     * to decide whether the caret is still in the same call; this yields null when the expression
     * has no class reference.
     */
    @Nullable
    private static PhpPsiElement getReferenceElement(PhpPsiElement element) {
        return element instanceof NewExpression ? ((NewExpression)element).getClassReference() : element;
    }

    /**
     * Returns the call-like element whose argument list holds the caret, or null when the caret is
     * at the start of the file, the file is not PHP, or no owning parentheses enclose it.
     */
    @Nullable
    private static PhpPsiElement findAnchorElement(int offset, PsiFile file) {
        if (offset <= 0) {
            return null;
        }

        if (file instanceof PhpFile) {
            CharSequence chars = file.getViewProvider().getContents();
            // The caret can sit past the cached contents, so it is clamped to the text length
            // before indexing.
            if (offset > chars.length()) {
                offset = chars.length();
            }

            // Trailing blanks are skipped so the lookup lands on real code: for "f(a, " with the
            // caret at 5, the backward shift stops on ',' at index 3, giving offset 4. If only
            // whitespace precedes the caret, the shift returns -1 and the offset becomes 0.
            offset = CharArrayUtil.shiftBackward(chars, offset - 1, " \t\n\r") + 1;
            if (offset <= 0) {
                return null;
            }

            // Stepping back onto a just-typed comma keeps the lookup inside the argument list
            // rather than in whatever follows it.
            if (offset - 1 >= 0 && chars.charAt(offset - 1) == ',') {
                --offset;
            }

            // The innermost owner at the offset is taken; the last argument, false, means the
            // match is not required to start exactly at the offset.
            ParameterListOwner parametersOwner = PsiTreeUtil.findElementOfClassAtOffset(file, offset, ParameterListOwner.class, false);
            if (parametersOwner == null) {
                return null;
            }

            if (isEmbraced(parametersOwner, offset)) {
                PhpPsiElement result = getReferenceElement(parametersOwner);
                // When the owner's reference is a class reference, the enclosing NewExpression is
                // returned instead, so a `new` expression is always anchored as a whole.
                return result instanceof ClassReference ? (PhpPsiElement)PsiTreeUtil.getParentOfType(result, NewExpression.class) : result;
            }

            // Fallback for when the innermost owner does not enclose the caret in its own
            // parentheses, such as a nested expression inside an argument; the argument list's
            // parent is tested instead.
            ParameterList parametersList = PsiTreeUtil.findElementOfClassAtOffset(file, offset, ParameterList.class, false);
            if (parametersList != null && isEmbraced((PhpPsiElement)parametersList.getParent(), offset)) {
                return getReferenceElement((PhpPsiElement) parametersList.getParent());
            }
        }
        return null;
    }

    /**
     * Candidates come from multiResolve with incomplete code allowed, so several overloads or
     * declarations can be listed while the call is being typed; a `new` expression resolves
     * through its class reference, and anything else shows an empty list.
     */
    public void showParameterInfo(@NotNull final PhpPsiElement place, @NotNull final CreateParameterInfoContext context) {
        ResolveResult[] variants = ResolveResult.EMPTY_ARRAY;
        if (place instanceof PsiPolyVariantReference) {
            variants = ((PsiPolyVariantReference) place).multiResolve(true);
        } else if (place instanceof NewExpression) {
            ClassReference classReference = ((NewExpression) place).getClassReference();
            if (classReference != null) {
                variants = classReference.multiResolve(true);
            }
        }
        context.setItemsToShow(variants);
        // The hint is attached to the NewExpression rather than a bare class reference and starts
        // at parameter index 0.
        context.showHint(place instanceof ClassReference ? place.getParent() : place, 0, this);
    }

    /**
     * The first update records the anchor as the owner; on later updates a different reference,
     * compared through getReferenceElement, closes the hint instead of re-targeting it.
     */
    public void updateParameterInfo(@NotNull final PhpPsiElement place, @NotNull final UpdateParameterInfoContext context) {
        PsiElement contextParameterOwner = context.getParameterOwner();
        if (contextParameterOwner == null) {
            context.setParameterOwner(place);
        } else if (!(contextParameterOwner instanceof PhpPsiElement) || !getReferenceElement((PhpPsiElement)contextParameterOwner).equals(getReferenceElement(place))) {
            context.removeHint();
            return;
        }

        int offset = context.getEditor().getCaretModel().getOffset();
        // Spaces, tabs and newlines after the caret are skipped so the index counts the argument
        // the next token belongs to.
        offset = CharArrayUtil.shiftForward(context.getEditor().getDocument().getText(), offset, " \t\n");
        int currIndex = getCurrentParameterIndex(place, offset);
        context.setCurrentParameter(currIndex);

        Object[] objects = context.getObjectsToView();
        for (int i = 0; i < objects.length; i++) {
            PhpResolveResult resolveResult = (PhpResolveResult) objects[i];
            PsiNamedElement namedElement = (PsiNamedElement) resolveResult.getElement();
            // Declarations invalidated by edits are greyed out instead of being dereferenced
            // further.
            if (!namedElement.isValid()) {
                context.setUIComponentEnabled(i, false);
                continue;
            }
            PhpType[] argTypes = null;
            PhpType[] parameterTypes = null;
            if (namedElement instanceof Function) {
                Function function = (Function) namedElement;
                Parameter[] parameters = function.getParameters();
                parameterTypes = new PhpType[parameters.length];
                for (int j = 0; j < parameters.length; j++) {
                    parameterTypes[j] = parameters[j].getType();
                }
            } else if (namedElement instanceof Variable) {
               // todo: usual only class, also can invoke for Class Constructor
            }
            if (argTypes != null) {
                if (parameterTypes.length > currIndex) {
                    PhpIndex phpIndex = PhpIndex.getInstance(place.getProject());
                    for (int j = 0; j < currIndex; j++) {
                        PhpType argType = argTypes[j];
                        if (!parameterTypes[j].isConvertibleFrom(argType, phpIndex)){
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
     * Walks the argument list's AST children, counting commas and subtracting each child's length
     * from the offset relative to the list start until it is used up. For "a, b" and a relative
     * offset of 3, 'a' leaves 2, ',' raises the index to 1 and leaves 1, and the space leaves 0,
     * so 1 is returned.
     */
    private static int getCurrentParameterIndex(PhpPsiElement place, int offset) {
        if (place instanceof ClassReference) {
            place = (PhpPsiElement) place.getParent();
        }
        // Any element other than a function call or `new` expression, or a call without exactly
        // one argument list, yields -1, which matches no parameter.
        if (place instanceof FunctionReference || place instanceof NewExpression) {
            ParameterList[] parameterLists = PsiTreeUtil.getChildrenOfType(place, ParameterList.class);
            if (parameterLists != null && parameterLists.length == 1 && parameterLists[0] != null) {
                ParameterList parameterList = parameterLists[0];
                offset -= parameterList.getTextRange().getStartOffset();
                ASTNode astNode = parameterList.getNode();
                if (astNode == null) return -1;
                int index = 0;
                for (ASTNode child : astNode.getChildren(null)) {
                    if (child.getElementType() == PhpTokenTypes.opCOMMA) {
                        index++;
                    }
                    offset -= child.getTextLength();
                    if (offset <= 0) {
                        return index;
                    }
                }
                // A caret beyond the last child returns the total comma count, which updateUI can
                // match to a variadic last parameter.
                return index;
            }
        }
        return -1;
    }

    /**
     * Typing any of these characters makes the platform refresh the hint.
     */
    public String getParameterCloseChars() {
        return ",){}";
    }

    public boolean tracksParameterIndex() {
        return true;
    }

    /**
     * Builds one candidate's line: a class is shown through its constructor when it has one,
     * otherwise as "no parameters".
     */
    public void updateUI(PhpResolveResult resolveResult, @NotNull ParameterInfoUIContext context) {
        CodeInsightSettings settings = CodeInsightSettings.getInstance();
        PsiNamedElement element = (PsiNamedElement) resolveResult.getElement();
        if (!element.isValid()) {
            context.setUIComponentEnabled(false);
            return;
        }

        int highlightStartOffset = -1;
        int highlightEndOffset = -1;
        StringBuilder buffer = new StringBuilder();
        if (element instanceof PhpClass) {
            Method constructor = ((PhpClass) element).getConstructor();
            if (constructor != null) {
                element = constructor;
            }
        }
        if (element instanceof Function) {
            Function function = (Function)element;
            // With full signatures enabled, the line becomes name, parentheses and, when the
            // return type is known, the formatted type; otherwise only the parameter list is
            // shown.
            if (settings.SHOW_FULL_SIGNATURES_IN_PARAMETER_INFO) {
                buffer.append(element.getName());
                buffer.append("(");
            }
            int currentParameter = context.getCurrentParameterIndex();
            Parameter[] parms = function.getParameters();
            int numParams = parms.length;
            if (numParams > 0) {
                for(int j = 0; j < numParams; j++){
                    Parameter parm = parms[j];
                    int startOffset = buffer.length();
                    buffer.append(PhpPresentationUtil.getParameterPresentation(parm));
                    int endOffset = buffer.length();
                    if (j < numParams - 1) {
                        buffer.append(", ");
                    }

                    // The current parameter is highlighted, or the variadic last one when the
                    // caret is past the declared count: for f($a, ...$rest) at index 3, numParams
                    // is 2, so `...$rest` is highlighted. Disabled candidates get no highlight,
                    // leaving both offsets at -1.
                    if (context.isUIComponentEnabled() &&
                            (j == currentParameter || (j == numParams - 1) && parm.isVariadic() && currentParameter >= numParams)) {
                        highlightStartOffset = startOffset;
                        highlightEndOffset = endOffset;
                    }
                }
            }
            else {
                buffer.append("no parameters");
            }
            if (settings.SHOW_FULL_SIGNATURES_IN_PARAMETER_INFO) {
                buffer.append(")");
                PhpType returnType = function.getType();
                if (!returnType.isUndefined()){
                    PhpPresentationUtil.formatType(buffer, function);
                }
            }
        } else if (element instanceof PhpClass) {
            buffer.append("no parameters");

        } else if (element instanceof Variable) {
            // todo: write var ParameterInfoHandler
        }
        boolean isDeprecated = false;

        text = buffer.toString();
        // The disabled flag comes from the context, so candidates turned off in
        // updateParameterInfo are drawn greyed out.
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

    public String getText() {
        return text;
    }
}
