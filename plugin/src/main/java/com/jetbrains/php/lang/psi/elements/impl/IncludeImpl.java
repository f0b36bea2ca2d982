/*
 * Represents a PHP include expression and works out, without running PHP, which file path its
 * argument names. getFileName feeds the argument to the recursive evaluate, which handles
 * parentheses, file-level defined values, constants including __DIR__ and __FILE__,
 * $_SERVER['DOCUMENT_ROOT'], variables through their assignments, dirname/realpath/getcwd,
 * interpolated strings and concatenations. When evaluation gives up on a cycle or on depth,
 * getFileName stores the message in the error field for getError to return. getIncludedFile turns
 * the evaluated path into a PHP file. getStaticElement, getStaticPath and getDynamicPath split the
 * argument into a trailing literal part and a computed prefix, which getReferences and the offset
 * helpers build on.
 */
package com.jetbrains.php.lang.psi.elements.impl;

import com.intellij.lang.ASTNode;
import com.intellij.openapi.progress.ProcessCanceledException;
import com.intellij.openapi.project.IndexNotReadyException;
import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.vfs.VirtualFileManager;
import com.intellij.psi.PsiDirectory;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;
import com.intellij.psi.PsiReference;
import com.intellij.psi.ResolveResult;
import com.intellij.psi.StubBasedPsiElement;
import com.intellij.psi.impl.source.resolve.reference.impl.providers.FileReference;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.ArrayUtil;
import com.intellij.util.IncorrectOperationException;
import com.intellij.util.indexing.IndexingDataKeys;
import com.jetbrains.php.PhpIcons;
import com.jetbrains.php.PhpIndex;
import com.jetbrains.php.lang.parser.PhpElementTypes;
import com.jetbrains.php.lang.parser.PhpStubElementTypes;
import com.jetbrains.php.lang.psi.PhpFile;
import com.jetbrains.php.lang.psi.PhpFileImpl;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.ArrayAccessExpression;
import com.jetbrains.php.lang.psi.elements.ArrayIndex;
import com.jetbrains.php.lang.psi.elements.AssignmentExpression;
import com.jetbrains.php.lang.psi.elements.BinaryExpression;
import com.jetbrains.php.lang.psi.elements.Constant;
import com.jetbrains.php.lang.psi.elements.ConstantReference;
import com.jetbrains.php.lang.psi.elements.FunctionReference;
import com.jetbrains.php.lang.psi.elements.Include;
import com.jetbrains.php.lang.psi.elements.ParenthesizedExpression;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.elements.StringLiteralExpression;
import com.jetbrains.php.lang.psi.elements.Variable;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;
import com.jetbrains.php.lang.psi.stubs.PhpIncludeStub;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class IncludeImpl extends PhpPsiElementImpl<PhpIncludeStub> implements Include, StubBasedPsiElement<PhpIncludeStub> {
    /**
     * Matches $name or ${name} inside string text and captures the bare name; in "$base/a.php" it
     * captures base.
     */
    private static final Pattern VAR = Pattern.compile("\\$\\{?(\\w+)\\}?");
    /**
     * Read from a system property with 15 as the default; evaluate throws once a recursion goes
     * deeper than this.
     */
    private static final int MAX_DEPTH = Integer.getInteger("com.jetbrains.php.include.evaluate.depth.max", 15);

    /**
     * Message of the last failed getFileName evaluation; getFileName resets it to null at the
     * start of each call.
     */
    private String error;

    /**
     * Built either from a parsed AST node or from an index stub of the include element type.
     */
    public IncludeImpl(ASTNode node) {
        super(node);
    }

    public IncludeImpl(PhpIncludeStub stub) {
        super(stub, PhpStubElementTypes.INCLUDE_EXPRESSION);
    }

    @Override
    @Nullable
    public PhpPsiElement getArgument() {
        // The include's argument is its first PSI child.
        return getFirstPsiChild();
    }

    @Override
    public @Nullable String getFileName() {
        try {
            // Cleared first so getError reports only on this evaluation.
            error = null;
            return evaluate(getArgument());
        } catch (UnsupportedOperationException e) {
            error = e.getMessage();
        }
        return null;
    }

    @Override
    public String getError() {
        return error;
    }

    @Override
    @NotNull
    public PhpType getType() {
        // Includes are always typed as mixed.
        return PhpType.MIXED;
    }

    /**
     * Starts a recursion with an empty visited list at depth 0. Cancellation, index-not-ready and
     * the cycle/depth exception pass through unchanged so callers can act on them; any other
     * exception is wrapped with the element's text and file.
     */
    static @Nullable String evaluate(PsiElement element) throws UnsupportedOperationException {
        try {
            return evaluate(element, new ArrayList<PsiElement>(), 0);
        } catch (ProcessCanceledException e) {
            throw e;
        } catch (UnsupportedOperationException e) {
            throw e;
        } catch (IndexNotReadyException e) {
            throw e;
        } catch (Exception e) {
            throw new RuntimeException("Error evaluating element '" + element.getText() + "' in " + element.getContainingFile(), e);
        }
    }

    /**
     * Returns null when no value can be derived. Variable and constant lookups pass the same
     * visited list on, while string and concatenation parts get copies, so sibling parts of one
     * concatenation may each reach the same element without counting as a cycle.
     */
    static @Nullable String evaluate(PsiElement element, List<PsiElement> visited, int depth) {
        if (element == null) {
            return null;
        }
        // Each element is evaluated at most once along one evaluation path; revisiting one, which is a
        // reference cycle, or going deeper than MAX_DEPTH aborts the whole evaluation instead of
        // returning null.
        if (visited.contains(element) || depth > MAX_DEPTH) {
            throw new UnsupportedOperationException("Expression is too complex, reached maximum allowed depth of "+ MAX_DEPTH +" tree levels at " +
                    element + " '" + element.getText() + "'");
        }
        visited.add(element);

        // Only one level of parentheses is removed, and the inner element is handled in this same
        // call without being added to visited.
        if (PhpPsiUtil.isOfType(element, PhpElementTypes.PARENTHESIZED_EXPRESSION)) {
            element = ((PhpPsiElement) element).getFirstPsiChild();
            if (element == null) {
                return null;
            }
        }

        // A value the containing file records for this exact text takes precedence over every
        // resolution below.
        if (element instanceof Variable || element instanceof ConstantReference || element instanceof FunctionReference) {
            PsiFile file = element.getContainingFile();
            if (file instanceof PhpFileImpl) {
                String v = ((PhpFileImpl)file).findDefinedVariableValue(element.getText());
                if (v != null) {
                    return v;
                }
            }
        }

        // For a constant other than __DIR__ and __FILE__, only the first resolved target that is a
        // Constant is used, even when its value evaluates to null; with no such target the method
        // falls through and returns null.
        if (element instanceof ConstantReference) {
            String name = ((ConstantReference) element).getName();
            if ("__DIR__".equals(name)) {
                PsiDirectory directory = element.getContainingFile().getOriginalFile().getContainingDirectory();
                return directory != null ? directory.getVirtualFile().getPath() : null;
            }
            if ("__FILE__".equals(name)) {
                VirtualFile virtualFile = element.getContainingFile().getOriginalFile().getVirtualFile();
                return virtualFile != null ? virtualFile.getPath() : null;
            }
            ResolveResult[] results = ((ConstantReference) element).multiResolve(false);
            for (ResolveResult result : results) {
                PsiElement target = result.getElement();
                if (target instanceof Constant) {
                    PsiElement value = ((Constant) target).getValue();
                    return evaluate(value, visited, depth + 1);
                }
            }

        }

        // Only the DOCUMENT_ROOT key of $_SERVER is understood, mapped to the project base
        // directory; other keys end in null.
        if (element instanceof ArrayAccessExpression) {
            PhpPsiElement value = ((ArrayAccessExpression) element).getValue_2();
            if (value instanceof Variable && "_SERVER".equals(((Variable) value).getNameCS())) {
                ArrayIndex index = ((ArrayAccessExpression) element).getIndex();
                if (index != null) {
                    PhpPsiElement indexValue = ((ArrayIndexImpl) index).getValue();
                    if (indexValue instanceof StringLiteralExpression) {
                        if (((StringLiteralExpression) indexValue).getContents().equals("DOCUMENT_ROOT")) {
                            return value.getProject().getBaseDir().getPath();
                        }
                    }
                }
            }
        }

        // Tries each resolved declaration that is itself the left side of an assignment and
        // evaluates the assigned value; the first non-null result wins, otherwise null.
        if (element instanceof Variable) {
            ResolveResult[] results = ((Variable) element).multiResolve(false);
            for (ResolveResult result : results) {
                PsiElement target = result.getElement();
                if (target instanceof Variable) {
                    AssignmentExpression assignmentExpression = PsiTreeUtil.getParentOfType(target, AssignmentExpression.class, true);
                    if (assignmentExpression != null && assignmentExpression.getVariable() == target) {
                        PsiElement value = assignmentExpression.getValue_2();
                        String v = evaluate(value, visited, depth + 1);
                        if (v != null) {
                            return v;
                        }
                    }
                }
            }
            return null;
        }

        // Names are matched case-insensitively, and any other function yields null.
        if (element instanceof FunctionReference) {
            String name = ((FunctionReference) element).getName();
            if (name != null && (name.equalsIgnoreCase("dirname") || name.equalsIgnoreCase("realpath") || name.equalsIgnoreCase("getcwd"))) {
                PsiElement[] parameters = ((FunctionReference) element).getParameters();
                if (parameters.length <= 0) {
                    PsiDirectory directory = element.getContainingFile().getOriginalFile().getContainingDirectory();
                    // without arguments, use the directory of the containing file
                    return directory != null ? directory.getVirtualFile().getPath() : null;
                } else {
                    PsiElement firstParameter = parameters[0];
                    String v = evaluate(firstParameter, visited, depth + 1);
                    if (v != null) {
                        // Only dirname cuts at the last slash: for __FILE__ = /p/src/a.php,
                        // dirname gives /p/src; realpath and getcwd return the argument's value
                        // unchanged.
                        int slash = v.lastIndexOf('/');
                        if (name.equalsIgnoreCase("dirname") && slash >= 0) {
                            v = v.substring(0, slash);
                        }
                        return v;
                    }
                }
            }
            return null;
        }

        // The text still carries its quotes here. Each variable is replaced by the file's defined
        // value or else by the first non-null evaluation of a project-wide variable with that
        // name. With $base = '/p', "$base/lib.php" becomes /p/lib.php.
        if (PhpPsiUtil.isOfType(element, PhpElementTypes.STRING)) {
            String text = element.getText();
            Matcher m = VAR.matcher(text);

            int s = 0;
            while (m.find(s)) {
                s = m.end();
                String name = m.group(1);
                String v = ((PhpFileImpl) element.getContainingFile().getOriginalFile()).findDefinedVariableValue("$" + name);
                if (v == null) {
                    Collection<Variable> byName = PhpIndex.getInstance(element.getProject()).getVariablesByName(name);
                    for (Variable variable : byName) {
                        if ((v = evaluate(variable, new ArrayList<PsiElement>(visited), depth + 1)) != null) {
                            break;
                        }
                    }
                }
                if (v != null) {
                    // replace swaps every occurrence of the matched text, not just this one.
                    text = text.replace(m.group(),v);
                }
                // Scanning resumes from the end offset of the match in the original text, so it
                // stops at the end of the original text, whatever the replacements did to its length.
                if (s > 0 && s < element.getText().length()) {
                    continue;
                }
                break;
            }

            // remove quotes and clean up path
            text = text.substring(1, text.length() - 1);
            if (text.startsWith("./")) {
                text = text.substring(2);
            }
            return text;
        }

        // Parts that cannot be evaluated contribute their raw text, so __DIR__ . '/a.php' in /p
        // gives /p/a.php, and an unknown part keeps its source text in the result.
        if (element instanceof BinaryExpression) {
            PsiElement[] elements = element.getChildren();
            if (PhpPsiUtil.isOfType(element, PhpElementTypes.CONCATENATION_EXPRESSION) && elements.length > 0) {
                StringBuilder b = new StringBuilder();
                for (PsiElement e : elements) {
                    String v = evaluate(e, new ArrayList<PsiElement>(visited), depth + 1);
                    b.append(v != null ? v : e.getText());
                }
                return b.toString();
            }
        }

        return null;
    }

    @Override
    @Nullable
    public PsiFile getIncludedFile() {
        // The evaluated name is first resolved relative to the including file: "../" + "lib/a.php"
        // from /p/src/x.php reaches /p/src/lib/a.php. Failing that, the name itself is tried as a
        // URL, and only a PHP file is returned.
        VirtualFile virtualFile = getContainingFile().getOriginalFile().getVirtualFile();
        // fall back to the virtual file stored in IndexingDataKeys.VIRTUAL_FILE
        if (virtualFile == null) {
            virtualFile = getContainingFile().getOriginalFile().getUserData(IndexingDataKeys.VIRTUAL_FILE);
            assert virtualFile != null;
        }
        String relPath = getFileName();
        VirtualFile included = virtualFile != null && relPath != null ? virtualFile.findFileByRelativePath("../" + relPath) : null;
        if (included == null && relPath != null) {
            included = VirtualFileManager.getInstance().findFileByUrl(relPath);
        }
        PsiFile file = included != null ? PsiManager.getInstance(getProject()).findFile(included) : null;
        return (file instanceof PhpFile) ? (PhpFile) file : null;
    }

    @Override
    public void accept(@NotNull PsiElementVisitor psiElementVisitor) {
        // PHP visitors get the include-specific callback; other visitors get the default handling.
        if (psiElementVisitor instanceof PhpElementVisitor) {
            ((PhpElementVisitor) psiElementVisitor).visitPhpInclude(this);
        }
        else {
            super.accept(psiElementVisitor);
        }
    }

    /**
     * Strips the static literal's first and last characters (its quotes) and a leading ./; returns
     * an empty string when there is no static literal or its text is shorter than two characters.
     */
    @NotNull
    public String getStaticPath() {
        PhpPsiElement child = getStaticElement();
        if (child == null) {
            return "";
        }
        String r = child.getText();
        r = r.length() > 1 ? r.substring(1, r.length() - 1) : "";
        if (r.startsWith("./")) {
            r = r.substring(2);
        }
        return r;
    }

    @Override
    @Nullable
    public PhpPsiElement getStaticElement() {
        PhpPsiElement child = getArgument();
        if (child == null) {
            return null;
        }
        if (PhpPsiUtil.isOfType(child, PhpElementTypes.PARENTHESIZED_EXPRESSION)) {
            child = child.getFirstPsiChild(); // child deparenthesized
        }
        if (child instanceof StringLiteralExpression) {
            return child;
        } else if (child instanceof BinaryExpression && PhpPsiUtil.isOfType(child, PhpElementTypes.CONCATENATION_EXPRESSION)) {
            PsiElement[] elements = child.getChildren();
            for (int i = elements.length - 1; i >= 0; i--) {
                PsiElement element = elements[i];
                if (element instanceof PhpPsiElement) {
                    if (element instanceof StringLiteralExpression) {
                        return (StringLiteralExpression) element;
                    }
                    return null;
                }
            }
            return null;
        }
        return null;
    }

    /**
     * Points past the literal's opening quote, or past the quote and ./ as getStaticPath strips
     * them: a literal './a.php' starting 8 characters into the include gives 8 + 3 = 11. Returns 0
     * without a static literal.
     */
    public int getFilePathRelativeOffset() {
        PhpPsiElement element = getStaticElement();
        if (element != null) {
            return (element.getTextOffset() - this.getTextOffset()) + (element.getText().startsWith("./", 1) ? 3 : 1);
        } else {
            return 0;
        }
    }

    /**
     * Null for a plain literal argument. Otherwise returns the evaluated name up to where the
     * static path first occurs: with full /p/src/a.php and static /a.php it returns /p/src. It
     * also gives null when evaluation fails, the static path is empty or not found, and it updates
     * error through getFileName.
     */
    @Nullable
    public String getDynamicPath() {
        PhpPsiElement child = getArgument();
        if (child instanceof ParenthesizedExpression) {
            child = ((ParenthesizedExpression) child).getArgument();
        }
        if (child instanceof StringLiteralExpression) {
            return null;
        }
        String full = getFileName();
        String s = getStaticPath();
        String dynamic = null;
        if (full != null && s.length() > 0) {
            int index = full.indexOf(s);
            if (index >= 0) {
                dynamic = full.substring(0, index);
            }
        }
        return dynamic;
    }

    /**
     * Computes the calculated value for the path of file being included
     *
     * @param value            the value in the parent element
     * @param rangeInParent    the range whose start offset locates the element within this include
     * @return the computed path
     */
    public String computeFilePath(String value, TextRange rangeInParent) {
        // Walks value as alternating quoted pieces and non-string pieces separated by dots. For
        // "$dir . '/a.php'" with $dir evaluating to /p, it appends /p, skips the dot and space,
        // reads /a.php between the quotes at 7 and 14, and returns /p/a.php.
        ASTNode leaf = getNode().findLeafElementAt(rangeInParent.getStartOffset());
        if(leaf == null)
            throw new RuntimeException("null leaf node @offset "+rangeInParent.getStartOffset()+ "in '"+getText()+"'" );
        PsiElement element = leaf.getPsi().getParent();
        assert element != null;
        // The first piece counts as a string only when the leaf at the start offset sits directly
        // in a string element.
        boolean isReadingString = PhpElementTypes.STRING.equals(element.getNode().getElementType());

        StringBuilder sb = new StringBuilder();
        int offset = 0;
        while (offset < value.length()) {
            if (isReadingString) {
                // Skips an opening quote, then copies up to the next quote of its kind; the offset then jumps
                // past the closing quote and one more character, which is expected to be the dot
                // operator.
                if (value.charAt(offset) == '\"' || value.charAt(offset) == '\'') offset++;
                char quote = offset > 0 && value.charAt(offset - 1) == '\'' ? '\'' : '"';
                int quoteOffset = value.indexOf(quote, offset);
                // Without a closing quote of the opening kind a single quote is tried, and if
                // neither exists the rest of value is taken.
                if (quoteOffset < 0) quoteOffset = value.indexOf('\'', offset);
                if (quoteOffset < offset) quoteOffset = value.length();
                sb.append(value.substring(offset, quoteOffset));
                offset = quoteOffset + 2;
            } else {
                // A non-string piece runs up to the next dot. Its value comes from evaluating the
                // element at the piece's own offset.
                int pointOffset = value.indexOf('.', offset);
                if (pointOffset < 0) pointOffset = value.length();
                String idValue = null;
                ASTNode pieceLeaf = getNode().findLeafElementAt(rangeInParent.getStartOffset() + offset);
                PsiElement piece = pieceLeaf != null ? pieceLeaf.getPsi().getParent() : null;
                // Only variable, constant and function references are evaluated; any other piece
                // adds nothing, and a cycle or depth failure also adds nothing.
                if (piece instanceof Variable || piece instanceof ConstantReference || piece instanceof FunctionReference) {
                    try {
                        idValue = evaluate(piece);
                    } catch (UnsupportedOperationException e) {
                        idValue = null;
                    }
                    if (idValue != null && idValue.startsWith("file://")) {
                        idValue = idValue.substring(7);
                    }
                }
                if (idValue != null) {
                    sb.append(idValue);
                }
                offset = pointOffset + 1;
                // skip all white spaces after the dot operator
                while (offset < value.length() && value.charAt(offset) == ' ') {
                    offset++;
                }
            }
            // A quote at the new offset starts a string piece and is consumed here, so the string
            // branch does not see it.
            if (offset < value.length() && (value.charAt(offset) == '"' || value.charAt(offset) == '\'')) {
                isReadingString = true;
                offset++;
            } else {
                isReadingString = false;
            }
        }
        return sb.toString();
    }

    @Override
    @NotNull
    public PsiReference[] getReferences() {
        // An empty static path yields no references. A non-empty one yields the file references of
        // the path, and only when that set is empty does the single soft reference below apply.
        if (getStaticPath().length() > 0) {
            FileReference[] fileReferences = new PhpFileReferenceSet(this, null).getAllReferences();
            if (fileReferences.length > 0) {
                return fileReferences;
            }
        } else {
            return PsiReference.EMPTY_ARRAY;
        }

        PsiReference psiReference = new PsiReference() {

            @Override
            public PsiElement getElement() {
                // The fallback reference covers the whole of the include's first child and
                // resolves by evaluating the path again through getIncludedFile.
                return IncludeImpl.this.getFirstChild();
            }

            @Override
            public TextRange getRangeInElement() {
                return new TextRange(0, IncludeImpl.this.getFirstChild().getTextLength());
            }

            @Override
            public PsiElement resolve() {
                return IncludeImpl.this.getIncludedFile();
            }

            @Override
            @NotNull
            public String getCanonicalText() {
                return getRangeInElement().substring(getElement().getText());
            }

            // Rename and rebind make no change here and return null.
            public PsiElement handleElementRename(String s) throws IncorrectOperationException {
                return null;
            }

            public PsiElement bindToElement(@NotNull PsiElement element) throws IncorrectOperationException {
                return null;
            }

            @Override
            public boolean isReferenceTo(PsiElement element) {
                // Runs full path resolution on each call and matches only the identical PHP file
                // instance.
                return element instanceof PhpFile && element == resolve();
            }

            @NotNull
            public Object[] getVariants() {
                return ArrayUtil.EMPTY_OBJECT_ARRAY;
            }

            // Soft, so an include that does not resolve is not reported as an unresolved
            // reference.
            public boolean isSoft() {
                return true;
            }
        };

        return new PsiReference[]{psiReference};
    }

    @Override
    public Icon getIcon() {
        return PhpIcons.INCLUDE;
    }
}
