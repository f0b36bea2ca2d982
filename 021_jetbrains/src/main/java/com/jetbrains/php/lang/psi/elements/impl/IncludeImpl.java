/*
 * Models a PHP include/require expression: it tries to work out statically the path string its
 * argument produces and to resolve that path to a PHP file. getFileName drives a recursive
 * evaluator that follows variables, constants, dirname/realpath/getcwd calls, strings with
 * interpolated variables and concatenations. A shared visited list and a depth cap bound that
 * evaluation, and a failure is kept in myError for getError. getIncludedFile resolves the computed
 * path first against the including file's directory, then as a URL. The static and dynamic path
 * helpers split the argument into its trailing literal and the evaluated prefix before it, and
 * getReferences builds file references from them.
 */
package com.jetbrains.php.lang.psi.elements.impl;

import com.intellij.lang.ASTNode;
import com.intellij.openapi.progress.ProcessCanceledException;
import com.intellij.openapi.project.IndexNotReadyException;
import com.intellij.openapi.util.Key;
import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.vfs.VirtualFileManager;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;
import com.intellij.psi.PsiReference;
import com.intellij.psi.ResolveResult;
import com.intellij.psi.ResolveState;
import com.intellij.psi.impl.source.resolve.reference.impl.providers.FileReference;
import com.intellij.psi.scope.PsiScopeProcessor;
import com.intellij.psi.stubs.IStubElementType;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.ArrayUtil;
import com.intellij.util.IncorrectOperationException;
import com.intellij.util.indexing.IndexingDataKeys;
import com.jetbrains.php.PhpIcons;
import com.jetbrains.php.PhpIndex;
import com.jetbrains.php.lang.parser.PhpElementTypes;
import com.jetbrains.php.lang.parser.PhpStubElementTypes;
import com.jetbrains.php.lang.psi.PhpFile;
import com.jetbrains.php.lang.psi.elements.AssignmentExpression;
import com.jetbrains.php.lang.psi.elements.BinaryExpression;
import com.jetbrains.php.lang.psi.elements.Constant;
import com.jetbrains.php.lang.psi.elements.ConstantReference;
import com.jetbrains.php.lang.psi.elements.FunctionReference;
import com.jetbrains.php.lang.psi.elements.Include;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.elements.StringLiteralExpression;
import com.jetbrains.php.lang.psi.elements.Variable;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;
import com.jetbrains.php.lang.psi.stubs.PhpIncludeStub;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import gnu.trove.THashSet;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class IncludeImpl extends PhpPsiElementImpl<PhpIncludeStub> implements Include {
    /**
     * Matches "$name" or "${name}" with the name in group 1; for example "$dir/a.php" yields the
     * token "$dir" and the name "dir".
     */
    private static final Pattern VAR = Pattern.compile("\\$\\{?(\\w+)\\}?");

    /**
     * Taken from a system property with a default of 15; evaluate throws once depth exceeds it, so
     * depths 0 through 15 are allowed.
     */
    private static final int MAX_DEPTH = Integer.getInteger("com.jetbrains.php.include.evaluate.depth.max", 15);
    /**
     * Holds the message of the last failed getFileName call; each call resets it, so getError only
     * reflects the most recent evaluation.
     */
    private String myError;

    public IncludeImpl(ASTNode astNode) {
        super(astNode);
    }

    protected IncludeImpl(PhpIncludeStub stub, @NotNull IStubElementType nodeType) {
        super(stub, nodeType);
    }

    public IncludeImpl(PhpIncludeStub stub) {
        super(stub, PhpStubElementTypes.INCLUDE_EXPRESSION);
    }

    @Override
    public PhpPsiElement getArgument() {
        return getFirstPsiChild();
    }

    @Nullable
    @Override
    public String getFileName() {
        try {
            // Cleared before evaluating so that a success after an earlier failure leaves getError
            // returning null.
            myError = null;
            return evaluate(getArgument());
        } catch (UnsupportedOperationException e) {
            // Only the too-complex or cyclic case becomes a stored error with a null result; any
            // other exception leaves this method as it is, after evaluate has wrapped it.
            myError = e.getMessage();
        }
        return null;
    }

    @Override
    public String getError() {
        return myError;
    }

    @NotNull
    public PhpType getType() {
        return PhpType.MIXED;
    }

    /**
     * Entry point that starts with an empty visited list at depth 0. Cancellation, the too-complex
     * signal and index-not-ready are rethrown unchanged so that callers and the platform can react
     * to them; any other exception is wrapped with the element's text.
     */
    @Nullable
    static String evaluate(PsiElement element) throws UnsupportedOperationException {
        try {
            return evaluate(element, new ArrayList<PsiElement>(), 0);
        } catch (ProcessCanceledException e) {
            throw e;
        } catch (UnsupportedOperationException e) {
            throw e;
        } catch (IndexNotReadyException e) {
            throw e;
        } catch (Exception e) {
            throw new RuntimeException("Error evaluating element '" + element.getText() + "'", e);
        }
    }

    /**
     * Returns the string value of the element, or null when it cannot be computed. The visited
     * list is shared by the whole recursion, not kept per branch, so a value element reached twice
     * also throws: in "$d . $d", both operands resolve to the same assignment value.
     */
    @Nullable
    static String evaluate(PsiElement element, List<PsiElement> visited, int depth) {
        if (element == null) {
            return null;
        }
        // The same exception, and the same depth wording in its message, is used for a revisited
        // element as for too much depth.
        if ((visited.contains(element)) || (depth > MAX_DEPTH)) {
            throw new UnsupportedOperationException("Expression is too complex, reached maximum allowed depth of " + MAX_DEPTH + " tree levels" + " at " + element + " '" + element.getText() + "'");
        }
        // The element is recorded before the parentheses are unwrapped, so the wrapper is what is
        // stored; only one level of parentheses is removed.
        visited.add(element);

        if (element.getNode().getElementType() == PhpElementTypes.PARENTHESIZED_EXPRESSION) {
            element = ((PhpPsiElement) element).getFirstPsiChild();
        }

        // A value the file has recorded for the exact text (for example "$base") is returned at
        // once and skips resolution.
        if (element instanceof Variable || element instanceof ConstantReference || element instanceof FunctionReference) {
            String v = ((PhpFile) element.getContainingFile()).findDefinedVariableValue(element.getText());
            if (v != null) {
                return v;
            }
        }

        if (element instanceof ConstantReference) {
            String name = ((ConstantReference) element).getName();
            if (name != null && name.equals("__DIR__")) {
                // Magic constants are answered from the original element's file: "__DIR__" gives
                // its directory path and "__FILE__" gives its own path.
                return element.getOriginalElement().getContainingFile().getContainingDirectory().getVirtualFile().getPath();
            }
            // A null name matches neither "__DIR__" nor "__FILE__".
            if("__FILE__".equals(name)) {
                return element.getOriginalElement().getContainingFile().getVirtualFile().getPath();
            }

            // Only the first resolve target that is a Constant is evaluated, and its result is
            // returned even when it is null, so later targets are never tried.
            final ResolveResult[] results = ((ConstantReference) element).multiResolve(false);
            for (ResolveResult result : results) {
                PsiElement target = result.getElement();
                if (target instanceof Constant) {
                    PsiElement value = ((Constant) target).getValue();
                    String v = evaluate(value, visited, depth + 1);
                    return v;
                }
            }
        }

        if (element instanceof Variable) {
            // Each target that is the left side of its nearest enclosing assignment has that
            // assignment's value evaluated; the first non-null value wins. The identity check
            // excludes a variable that only appears inside the assigned value.
            ResolveResult[] results = ((Variable) element).multiResolve(false);
            for (ResolveResult result : results) {
                PsiElement target = result.getElement();
                if (target instanceof Variable) {
                    AssignmentExpression assignmentExpression = (AssignmentExpression) PsiTreeUtil.getParentOfType(target, AssignmentExpression.class, true);
                    if (assignmentExpression != null && assignmentExpression.getVariable() == target) {
                        PsiElement value = assignmentExpression.getValue();
                        String v = evaluate(value, visited, depth + 1);
                        if (v != null) {
                            return v;
                        }
                    }
                }
            }
        } else if (element instanceof FunctionReference) {
            String name = ((FunctionReference) element).getName();
            // The name is matched case-insensitively. With an argument, dirname cuts at the last
            // '/' ("/srv/app/lib" becomes "/srv/app") and is left unchanged when there is no
            // slash; realpath and getcwd pass the value through. With no argument, all three give
            // the directory of the containing file.
            if ((name != null) && ((name.equalsIgnoreCase("dirname") || name.equalsIgnoreCase("realpath") || name.equalsIgnoreCase("getcwd")))) {
                PsiElement[] parameters = ((FunctionReference) element).getParameterList().getParameters();
                if (parameters != null && parameters.length > 0) {
                    PsiElement firstParameter = parameters[0];
                    String v = evaluate(firstParameter, visited, depth + 1);
                    if (v != null) {
                        int slash = v.lastIndexOf('/');
                        return (name.equalsIgnoreCase("dirname") && slash >= 0) ? v.substring(0, slash) : v;
                    }
                } else {
                    return element.getOriginalElement().getContainingFile().getContainingDirectory().getVirtualFile().getPath();
                }
            }
        } else if (element.getNode().getElementType().equals(PhpElementTypes.STRING)) {
            String text = element.getText();
            Matcher matcher = VAR.matcher(text);
            // Each ${name} or $name is replaced in place; i is an offset into the text as it stood
            // before earlier replacements.
            for (int i = 0; matcher.find(i); ) {
                i = matcher.end();
                String name = matcher.group(1);

                // The file's recorded value for "$name" is tried first. Failing that, every
                // variable of that name in the project index is evaluated, each at depth+1 and
                // sharing the same visited list, until one yields a value.
                String v = ((PhpFile) element.getContainingFile()).findDefinedVariableValue("$" + name);

                if (v == null) {
                    Collection<Variable> byName = PhpIndex.getInstance(element.getProject()).getVariablesByName(name);
                    for (Variable variable : byName) {
                        v = evaluate(variable, visited, depth + 1);
                        if (v != null) {
                            break;
                        }
                    }
                }
                if (v != null) {
                    // replace substitutes every occurrence of the token, so "$d/$d" has both parts
                    // filled in on the first match.
                    text = text.replace(matcher.group(), v);
                }
                // Stops once the search position reaches the end of the original text.
                if (i <= 0 || i >= element.getText().length()) {
                    break;
                }
            }
            // Drops the surrounding quotes and then a leading "./"; for example "'./inc/a.php'"
            // becomes "inc/a.php".
            text = text.substring(1, text.length() - 1);
            if (text.startsWith("./")) {
                text = text.substring(2);
            }
            return text;
        } else if (element instanceof BinaryExpression) {
            PsiElement[] elements = element.getChildren();
            // Each child of a concatenation is evaluated, and any child that cannot be evaluated
            // contributes its raw text; for example, "$root . '/a.php'" with $root unknown gives
            // "$root/a.php".
            if (element.getNode().getElementType() == PhpElementTypes.CONCATENATION_EXPRESSION && elements.length > 0) {
                StringBuilder builder = new StringBuilder();
                for (PsiElement e : elements) {
                    String v = evaluate(e, visited, depth + 1);
                    builder.append(v != null ? v : e.getText());
                }
                return builder.toString();
            }
        }

        return null;
    }

    @Nullable
    public PhpFile getIncludedFile() {
        // If the original file has no virtual file, as can happen while indexing, the one stored
        // under the indexing key is used instead.
        VirtualFile virtualFile = getContainingFile().getOriginalFile().getVirtualFile();
        if (virtualFile == null) {
            virtualFile = getContainingFile().getOriginalFile().getUserData(IndexingDataKeys.VIRTUAL_FILE);
        }
        String relPath = getFileName();

        // "../" is prefixed because the lookup is relative to the file itself: for
        // /srv/app/index.php and "lib/a.php" this finds /srv/app/lib/a.php. If that fails, the
        // whole string is tried as a virtual file URL.
        VirtualFile included = virtualFile != null && relPath != null ? virtualFile.findFileByRelativePath("../" + relPath) : null;
        if (included == null && relPath != null) {
            included = VirtualFileManager.getInstance().findFileByUrl(relPath);
        }

        PsiFile psiFile = included != null ? PsiManager.getInstance(getProject()).findFile(included) : null;
        // Only a PHP file is returned; any other file type gives null.
        return psiFile instanceof PhpFile ? (PhpFile) psiFile : null;
    }

    public void accept(@NotNull final PsiElementVisitor visitor) {
        // PHP visitors get the include-specific callback; any other visitor gets the default
        // dispatch.
        if (visitor instanceof PhpElementVisitor) {
            ((PhpElementVisitor) visitor).visitPhpInclude(this);
        } else {
            super.accept(visitor);
        }
    }

    @Override
    public boolean processDeclarations(@NotNull final PsiScopeProcessor processor, @NotNull final ResolveState state, final PsiElement lastParent, @NotNull final PsiElement place) {
        PhpFile phpFile = null;

        // When a PHP file is known, its declarations are processed at most once per resolve chain.
        // The file is recorded under VISITED_FILES before descending, so files that include each
        // other cannot recurse forever.
        if (phpFile != null) {
            if (!containsVisited(state, phpFile, VISITED_FILES)) {
                if (phpFile.getFirstPsiChild() != null) {
                    ResolveState newState = addVisited(state, phpFile, VISITED_FILES);
                    return phpFile.getFirstPsiChild().processDeclarations(processor, newState, null, place);
                }
            }
        }

        return super.processDeclarations(processor, state, lastParent, place);
    }

    /**
     * Key under which a resolve state carries the set of PHP files whose declarations have already
     * been processed.
     */
    private static final Key<Set<PhpFile>> VISITED_FILES = Key.create("VISITED_FILES");

    /**
     * Returns false when the state carries no set for the key.
     */
    public static <T> boolean containsVisited(final ResolveState state, final T object, Key<Set<T>> key) {
        final Set<T> set = state.get(key);
        return set != null && set.contains(object);
    }

    /**
     * Copies the old set into a new one instead of modifying it, so other branches still holding
     * the incoming state do not see the addition.
     */
    public static <T> ResolveState addVisited(final ResolveState state, final T object, Key<Set<T>> key) {
        final Set<T> old = state.get(key);
        final THashSet<T> set = new THashSet<T>();
        if (old != null) {
            set.addAll(old);
        }
        set.add(object);
        return state.put(key, set);
    }

    @Nullable
    public String getStaticPath() {
        PhpPsiElement child = getStaticElement();
        if (child == null)
            return null;
        String path = child.getText();
        path = path.substring(1, path.length() - 1);
        if (path.startsWith("./")) {
            path = path.substring(2);
        }
        return path;
    }

    @Nullable
    public PhpPsiElement getStaticElement() {
        PhpPsiElement child = getArgument();
        if (child == null)
            return null;
        if (child.getNode().getElementType() == PhpElementTypes.PARENTHESIZED_EXPRESSION) {
            child = child.getFirstPsiChild();
        }
        if (child instanceof StringLiteralExpression) {
            return child;
        }
        if (child instanceof BinaryExpression && child.getNode().getElementType() == PhpElementTypes.CONCATENATION_EXPRESSION) {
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
        }
        return null;
    }

    public int getFilePathRelativeOffset() {
        PhpPsiElement element = getStaticElement();
        if (element != null) {
            // Gives the offset of the path text inside the include: the literal's offset, plus 1
            // to skip its opening quote, or 3 to skip the quote and a following "./". For "include
            // './x.php'" the literal sits at 8, so the result is 11.
            return element.getTextOffset() - getTextOffset() + (element.getText().startsWith("./", 1) ? 3 : 1);
        }
        return 0;
    }

    @Nullable
    public String getDynamicPath() {
        PhpPsiElement child = getArgument();
        if (child == null)
            return null;
        if (child.getNode().getElementType() == PhpElementTypes.PARENTHESIZED_EXPRESSION) {
            child = child.getFirstPsiChild();
        }
        if (child instanceof StringLiteralExpression) {
            return null;
        }

        String full = this.getFileName();
        String staticPath = this.getStaticPath();
        if (full != null && staticPath != null) {
            int index = full.indexOf(staticPath);
            if (index >= 0) {
                String dynamic = full.substring(0, index);
                return dynamic;
            }
        }

        return null;
    }

    /**
     * Compute relative path using dynamic elements.
     */
    public String computeFilePath(final String value, final TextRange rangeInParent) {
        // The leaf at the start of the range decides the starting mode: if its parent is a STRING,
        // reading begins inside a quoted piece. If there is no leaf there, a RuntimeException is
        // thrown.
        ASTNode leaf = getNode().findLeafElementAt(rangeInParent.getStartOffset());

        if (leaf == null) {
            throw new RuntimeException("null leaf node @offset " + rangeInParent.getStartOffset() + "in '" + getText() + "'");
        }
        PsiElement element = leaf.getPsi().getParent();
        assert element != null;

        boolean isReadingString = PhpElementTypes.STRING.equals(element.getNode().getElementType());
        StringBuilder sb = new StringBuilder();
        // Reads value piece by piece, as quoted literals and dot-separated operands. For "__DIR__
        // . '/a.php'", the operand up to the '.' at 8 evaluates to the directory. i then skips the
        // space to the quote at 10 and enters string mode at 11, the text up to the quote at 17
        // adds "/a.php", and i ends at 19.
        for (int i = 0; i < value.length(); ) {
            if (isReadingString) {
                if (value.charAt(i) == '"' || value.charAt(i) == '\'')
                    ++i;

                int j = value.indexOf('"', i);
                if (j < 0) j = value.indexOf('\'', i);
                // indexOf returns either -1 or a position at or after i, so j < i means no closing
                // quote was found and the rest of the value is taken.
                if (j < i) j = value.length();
                sb.append(value.substring(i, j));
                // Steps over the closing quote and the single character after it.
                i = j + 2;
            } else {
                int j = value.indexOf('.', i);
                if (j < 0) j = value.length();
                String idValue = null;
                ASTNode partLeaf = getNode().findLeafElementAt(rangeInParent.getStartOffset() + i);
                PsiElement part = partLeaf != null ? partLeaf.getPsi().getParent() : null;
                if (part instanceof Variable || part instanceof ConstantReference || part instanceof FunctionReference) {
                    try {
                        idValue = evaluate(part);
                    } catch (UnsupportedOperationException e) {
                        idValue = null;
                    }
                    if (idValue != null && idValue.startsWith("file://")) {
                        idValue = idValue.substring(7);
                    }
                } else {
                    String unusedPart = value.substring(i, j);
                }
                if (idValue != null) {
                    sb.append(idValue);
                }
                i = j + 1;
                while (i < value.length() && value.charAt(i) == ' ') { // dont eat characters inside the quotes ;)
                    ++i;
                }
            }
            // A quote right after a separator switches to string mode for the next piece and is
            // consumed here.
            if (i < value.length() && (value.charAt(i) == '"' || value.charAt(i) == '\'')) {
                isReadingString = true;
                ++i;
            } else {
                isReadingString = false;
            }
        }
        return sb.toString();
    }

    @NotNull
    public PsiReference[] getReferences() {
        final String s = getStaticPath();
        if (s != null) {
            final PhpFileReferenceSet set = new PhpFileReferenceSet(this, null);
            final FileReference[] fileReferences = set.getAllReferences();
            if (fileReferences.length > 0) {
                return fileReferences;
            }
            final PsiReference psiReference = new PsiReference() {
                public PsiElement getElement() {
                    return getFirstChild();
                }

                public TextRange getRangeInElement() {
                    // The range covers the whole text of the first child.
                    return new TextRange(0, getFirstChild().getTextLength());
                }

                public PsiElement resolve() {
                    return getIncludedFile();
                }

                @NotNull
                public String getCanonicalText() {
                    String value = getRangeInElement().substring(getElement().getText());
                    assert value != null;
                    return value;
                }

                public PsiElement handleElementRename(String name) throws IncorrectOperationException {
                    return null;
                }

                public PsiElement bindToElement(@NotNull PsiElement element) throws IncorrectOperationException {
                    return null;
                }

                public boolean isReferenceTo(PsiElement element) {
                    // Matches only a PHP file that is the same object this reference resolves to.
                    return element instanceof PhpFile && element == resolve();
                }

                @NotNull
                public Object[] getVariants() {
                    return ArrayUtil.EMPTY_OBJECT_ARRAY;
                }

                public boolean isSoft() {
                    // Soft, so the platform does not report an unresolved include path as an
                    // error.
                    return true;
                }
            };
            return new PsiReference[]{psiReference};
        }

        return PsiReference.EMPTY_ARRAY;
    }

    public Icon getIcon() {
        return PhpIcons.INCLUDE;
    }
}
