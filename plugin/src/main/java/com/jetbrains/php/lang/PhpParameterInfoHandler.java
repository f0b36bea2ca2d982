/*
 * Shows parameter hints for PHP function and method calls and for `new` expressions.
 * findAnchorElement steps back from the caret over whitespace and one trailing comma, then picks
 * the call whose parentheses enclose that offset. showParameterInfo resolves that call, or the
 * class of a `new` expression, into candidates. updateParameterInfo removes the hint once the
 * caret reaches a different call, and otherwise counts commas to find the current argument and
 * disables stale candidates. updateUI renders each candidate's signature, using a class's
 * constructor when it has one, and records the rendered string for getText.
 */
package com.jetbrains.php.lang;

import com.intellij.codeInsight.CodeInsightSettings;
import com.intellij.codeInsight.lookup.LookupElement;
import com.intellij.lang.ASTNode;
import com.intellij.lang.parameterInfo.CreateParameterInfoContext;
import com.intellij.lang.parameterInfo.ParameterInfoContext;
import com.intellij.lang.parameterInfo.ParameterInfoHandlerWithTabActionSupport;
import com.intellij.lang.parameterInfo.ParameterInfoUIContext;
import com.intellij.lang.parameterInfo.UpdateParameterInfoContext;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementResolveResult;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiNamedElement;
import com.intellij.psi.PsiPolyVariantReference;
import com.intellij.psi.ResolveResult;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.ArrayUtil;
import com.intellij.util.containers.ContainerUtil;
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
import com.jetbrains.php.lang.psi.elements.Statement;
import com.jetbrains.php.lang.psi.elements.Variable;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The type arguments are the call element that owns the hint, one resolved candidate per hint row,
 * and the PSI type of each actual argument.
 */
public class PhpParameterInfoHandler implements ParameterInfoHandlerWithTabActionSupport<ParameterListOwner, PsiElementResolveResult, PhpPsiElement> {
    /**
     * Holds the string most recently built by updateUI. Every candidate row writes to it, so it
     * reflects whichever row was rendered last.
     */
    private String text;

    /**
     * Returning true lets completion lookup items produce hints, through getParametersForLookup.
     */
    public boolean couldShowInLookup() {
        return true;
    }

    @Override
    public Object[] getParametersForLookup(LookupElement item, ParameterInfoContext context) {
        // Only a lookup object that is a Function yields a candidate; any other PSI object yields
        // an empty array, and so does a non-PSI object.
        Object object = item.getObject();
        if (object instanceof PsiElement) {
            PsiElement element = (PsiElement) object;
            List<PsiElementResolveResult> methods = new ArrayList<PsiElementResolveResult>();
            if (element instanceof Function) {
                methods.add(new PsiElementResolveResult(element));
            }
            return ArrayUtil.toObjectArray(methods);
        }
        return ArrayUtil.EMPTY_OBJECT_ARRAY;
    }

    @Override
    public ParameterListOwner findElementForParameterInfo(@NotNull CreateParameterInfoContext context) {
        // Creating and updating the hint share the same caret-based search, so both find the same
        // call for the same caret position.
        return findAnchorElement(context.getEditor().getCaretModel().getOffset(), context.getFile());
    }

    @Override
    public ParameterListOwner findElementForUpdatingParameterInfo(@NotNull UpdateParameterInfoContext context) {
        return findAnchorElement(context.getEditor().getCaretModel().getOffset(), context.getFile());
    }

    @Override
    public PhpPsiElement @NotNull [] getActualParameters(@NotNull ParameterListOwner o) {
        PsiElement[] parameters = o.getParameters();
        PhpPsiElement[] phpPsiElements = new PhpPsiElement[parameters.length];
        // System.arraycopy checks each stored element, so an argument that is not a PhpPsiElement
        // raises ArrayStoreException instead of being skipped.
        System.arraycopy(parameters, 0, phpPsiElements, 0, parameters.length);
        return phpPsiElements;
    }

    @Override
    public @NotNull IElementType getActualParameterDelimiterType() {
        // The comma and the closing parenthesis returned here are what the platform uses to split
        // and end the actual argument list.
        return PhpTokenTypes.opCOMMA;
    }

    @Override
    public @NotNull IElementType getActualParametersRBraceType() {
        return PhpTokenTypes.chRPAREN;
    }

    @Override
    @NotNull
    public Set<Class> getArgumentListAllowedParentClasses() {
        return ContainerUtil.<Class>newHashSet(PhpPsiElement.class);
    }

    @Override
    @NotNull
    public Set<Class> getArgListStopSearchClasses() {
        // The platform's search upward for an enclosing argument list stops at a Statement.
        return ContainerUtil.<Class>newHashSet(Statement.class);
    }

    @Override
    public @NotNull Class<ParameterListOwner> getArgumentListClass() {
        return ParameterListOwner.class;
    }

    /**
     * Only direct child tokens count. With "(" at 10 and ")" at 20, offsets 11 through 20 are
     * inside, so a caret just before ")" still counts and one just before "(" does not. Without a
     * closing parenthesis, as in code still being typed, every offset from 10 on counts.
     */
    private static boolean isEmbraced(@Nullable PhpPsiElement element, int offset) {
        if (element == null) {
            return false;
        }
        final ASTNode node = element.getNode();
        if (node == null) {
            return false;
        }

        final ASTNode lbrace = node.findChildByType(PhpTokenTypes.chLPAREN);
        final ASTNode rbrace = node.findChildByType(PhpTokenTypes.chRPAREN);
        if (lbrace != null && rbrace != null) {
            return lbrace.getStartOffset() < offset && rbrace.getStartOffset() >= offset;
        }
        else if (lbrace != null) {
            return lbrace.getStartOffset() <= offset;
        }
        return false;
    }

    @Nullable
    private static ParameterListOwner getReferenceElement(PhpPsiElement element) {
        // A null element passes through as null; a non-null element that is not a
        // ParameterListOwner fails the cast.
        return element instanceof NewExpression ? (NewExpression) element : (ParameterListOwner) element;
    }

    @Nullable
    private static ParameterListOwner findAnchorElement(int offset, PsiFile file) {
        // An offset of zero has no character before the caret to inspect.
        if (offset <= 0) {
            return null;
        }
        if (file instanceof PhpFile) {
            final CharSequence chars = file.getViewProvider().getContents();
            // Clamps an offset past the end of the text so the index arithmetic below stays inside
            // the contents.
            if (offset > chars.length()) {
                offset = chars.length();
            }
            // shiftBackward returns the last non-whitespace index at or before offset-1, and
            // adding one lands just after it. In "f(a,  " with the caret at 6, it returns 3, the
            // comma, so offset becomes 4. If only whitespace precedes the caret, the offset
            // becomes 0.
            offset = CharArrayUtil.shiftBackward(chars, offset - 1, " \t\n\r") + 1;
            if (offset <= 0) {
                return null;
            }
            // step back over a trailing ","
            if (chars.charAt(offset - 1) == ',') {
                // Continuing the example, offset 4 drops to 3, so the element search starts at the
                // argument before the comma rather than after it.
                offset--;
            }

            // this is function or method references
            ParameterListOwner parametersOwner = PsiTreeUtil.findElementOfClassAtOffset(file, offset, ParameterListOwner.class, false);
            // The caret is not within any call-like element.
            if (parametersOwner == null) {
                return null;
            }

            // allow embracing with () braces
            if (isEmbraced(parametersOwner, offset)) {
                // When the innermost owner is the class name of `new Foo(...)`, the hint belongs
                // to the enclosing NewExpression. If no such parent exists, the result is null.
                ParameterListOwner result = getReferenceElement(parametersOwner);
                return result instanceof ClassReference
                        ? PsiTreeUtil.getParentOfType(result, NewExpression.class)
                        : result;
            }

            // Otherwise the innermost owner, such as a nested reference inside an argument, does
            // not wrap the caret in its own parentheses. Fall back to the parameter list at the
            // offset and use the list's parent call if that call's parentheses enclose the caret.
            ParameterList parametersList = PsiTreeUtil.findElementOfClassAtOffset(file, offset, ParameterList.class, false);
            if (parametersList != null && isEmbraced((PhpPsiElement) parametersList.getParent(), offset)) {
                return getReferenceElement((PhpPsiElement) parametersList.getParent());
            }
        }
        return null;
    }

    @Override
    public void showParameterInfo(@NotNull ParameterListOwner place, @NotNull CreateParameterInfoContext context) {
        // Any other kind of place keeps this empty array and shows no candidates.
        ResolveResult[] variants = ResolveResult.EMPTY_ARRAY;

        if (place instanceof PsiPolyVariantReference) {
            // Passing true asks for resolution that tolerates incomplete code, which is typical
            // while a call is still being typed.
            variants = ((PsiPolyVariantReference) place).multiResolve(true);
        }
        else if (place instanceof NewExpression) {
            ClassReference classReference = ((NewExpression) place).getClassReference();
            if (classReference != null) {
                variants = classReference.multiResolve(true);
            }
        }

        context.setItemsToShow(variants);
        // A ClassReference place is shown against its parent, while the hint offset stays at the
        // start of the place itself.
        context.showHint(place instanceof ClassReference ? place.getParent() : place, place.getTextRange().getStartOffset(), this);
    }

    @Override
    public void updateParameterInfo(@NotNull ParameterListOwner place, @NotNull UpdateParameterInfoContext context) {
        // The first update records the owner. Later updates compare owners after normalising them
        // with getReferenceElement, and close the hint once the caret belongs to another call.
        PsiElement contextParameterOwner = context.getParameterOwner();
        if (contextParameterOwner == null) {
            context.setParameterOwner(place);
        }
        else if (!(contextParameterOwner instanceof PhpPsiElement)
                || !Objects.equals(getReferenceElement((PhpPsiElement) contextParameterOwner), getReferenceElement(place))) {
            context.removeHint();
            return;
        }

        int offset = context.getEditor().getCaretModel().getOffset();
        // Skipping whitespace after the caret makes a caret placed just before spaces or a line
        // break count toward the following argument.
        offset = CharArrayUtil.shiftForward(context.getEditor().getDocument().getText(), offset, " \t\n");

        // The index is -1 when the place is neither a call nor a `new` expression, or lacks
        // exactly one parameter list.
        int currIndex = getCurrentParameterIndex(place, offset);
        context.setCurrentParameter(currIndex);

        Object[] objects = context.getObjectsToView();
        for (int i = 0; i < objects.length; i++) {
            PsiElementResolveResult resolveResult = (PsiElementResolveResult) objects[i];
            PsiNamedElement namedElement = (PsiNamedElement) resolveResult.getElement();
            // A candidate whose PSI was invalidated by edits is greyed out and skipped.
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
                    Parameter parameter = parameters[j];
                    parameterTypes[j] = parameter.getType();
                }
            }
            else if (namedElement instanceof Variable) {
            }
            // When argument types are known, a candidate stays enabled only if it declares more
            // parameters than currIndex and each earlier argument converts to its parameter type.
            // A mismatch returns from the whole method, so later candidates keep their previous
            // state.
            if (argTypes != null){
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
                }
                else {
                    context.setUIComponentEnabled(i, false);
                }
            }
        }
    }

    /**
     * Converts the caret offset into a zero-based argument index by counting commas among the
     * list's AST children, whitespace included. If the list starts at 4 and the text is "a, b"
     * with the caret at 7, the relative offset 3 goes to 2 after "a", to 1 after "," with the
     * index raised to 1, and to 0 after the space, so it returns 1.
     */
    private static int getCurrentParameterIndex(PhpPsiElement place, int offset) {
        if (place instanceof ClassReference) {
            // For `new Foo(...)` the parameter list belongs to the NewExpression, not to the class
            // name.
            place = (PhpPsiElement) place.getParent();
        }

        if (!(place instanceof FunctionReference) && !(place instanceof NewExpression)) {
            return -1;
        }

        ParameterList[] parameterLists = PsiTreeUtil.getChildrenOfType(place, ParameterList.class);
        // Zero or several lists make the position ambiguous.
        if (parameterLists == null || parameterLists.length != 1 || parameterLists[0] == null) {
            return -1;
        }

        ParameterList parameterList = parameterLists[0];
        offset -= parameterList.getTextRange().getStartOffset(); // brace "(" inclusive

        ASTNode astNode = parameterList.getNode();
        if (astNode == null) {
            return -1;
        }
        ASTNode[] nodes = astNode.getChildren(null);

        int index = 0;
        for (ASTNode child : nodes) {
            if (child.getElementType() == PhpTokenTypes.opCOMMA) {
                index++;
            }
            offset -= child.getTextLength();
            if (offset <= 0) {
                return index;
            }
        }
        // A caret beyond the last child gets the total comma count; an empty list gives 0.
        return index;
    }

    @Override
    public void updateUI(PsiElementResolveResult p, @NotNull ParameterInfoUIContext context) {
        final CodeInsightSettings settings = CodeInsightSettings.getInstance();

        PsiNamedElement element = (PsiNamedElement) p.getElement();
        if (!element.isValid()) {
            context.setUIComponentEnabled(false);
            return;
        }

        int highlightStartOffset = -1;
        int highlightEndOffset = -1;

        StringBuilder buffer = new StringBuilder();
        if (element instanceof PhpClass) {
            // Showing the constructor's signature lets `new Foo(` list its arguments. A class
            // without a constructor falls through to the "no parameters" branch below.
            Method constructor = ((PhpClass) element).getConstructor();
            if (constructor != null) {
                element = constructor;
            }
        }
        if (element instanceof Function) {
            Function function = (Function) element;

            // Method summary if enabled
            if (settings.SHOW_FULL_SIGNATURES_IN_PARAMETER_INFO) {
                buffer.append(element.getName());
                buffer.append("(");
            }

            int currentParameter = context.getCurrentParameterIndex();
            Parameter[] parms = function.getParameters();
            int numParams = parms.length;
            if (numParams > 0) {
                for (int j = 0; j < numParams; j++) {
                    Parameter parm = parms[j];

                    // The highlight range covers only the parameter text, never the ", " separator
                    // added after it.
                    int startOffset = buffer.length();

                    buffer.append(PhpPresentationUtil.getParameterPresentation(parm));

                    int endOffset = buffer.length();

                    if (j < numParams - 1) {
                        buffer.append(", ");
                    }

                    // The current parameter is highlighted. A trailing variadic parameter also
                    // absorbs any index past the end: for f($a, ...$rest) with current index 3,
                    // numParams is 2, so "...$rest" is highlighted.
                    if (context.isUIComponentEnabled() &&
                            (j == currentParameter ||
                                    ((j == numParams - 1) && parm.isVariadic() && (currentParameter >= numParams)))) {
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
                // The return type is appended only when it is known.
                if (!returnType.isUndefined()) {
                    PhpPresentationUtil.formatType(buffer, function);
                }
            }
        }
        else if (element instanceof PhpClass) {
            buffer.append("no parameters");
        }
        else if (element instanceof Variable) {
        }

        boolean isDeprecated = false;

        text = buffer.toString();

        // Rows disabled earlier by updateParameterInfo are drawn as disabled, and a highlight
        // offset of -1 means no parameter is marked.
        context.setupUIComponentPresentation(
                text, highlightStartOffset, highlightEndOffset, !context.isUIComponentEnabled(), false, false, context.getDefaultParameterColor()
        );
    }

    /**
     * The result is null until updateUI has run at least once.
     */
    public String getText(){
        return text;
    }
}
