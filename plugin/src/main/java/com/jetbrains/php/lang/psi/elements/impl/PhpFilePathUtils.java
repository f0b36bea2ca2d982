/*
 * Turns PHP include and require path expressions into path strings and, from them, into files. The
 * recursive evaluate walks parentheses, variables, constants including __DIR__ and __FILE__,
 * $_SERVER['DOCUMENT_ROOT'], dirname, realpath and getcwd calls, interpolated strings and
 * concatenations. It carries a visited list and a depth, so cycles and deep chains raise
 * UnsupportedOperationException, which getFileName turns into null. getIncludedFile looks the
 * resulting string up next to the including file. getStaticElement and getStaticPath take the
 * trailing string literal of a path, getDynamicPath and getDynamicPaths the evaluated text in
 * front of it, and getReferences builds file references over the static part.
 */
package com.jetbrains.php.lang.psi.elements.impl;

import com.intellij.lang.ASTNode;
import com.intellij.openapi.progress.ProcessCanceledException;
import com.intellij.openapi.project.IndexNotReadyException;
import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.vfs.VirtualFileManager;
import com.intellij.psi.PsiDirectory;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;
import com.intellij.psi.PsiReference;
import com.intellij.psi.ResolveResult;
import com.intellij.psi.impl.source.resolve.reference.impl.providers.FileReference;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.ArrayUtil;
import com.intellij.util.IncorrectOperationException;
import com.intellij.util.indexing.IndexingDataKeys;
import com.jetbrains.php.PhpIndex;
import com.jetbrains.php.lang.parser.PhpElementTypes;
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
import com.jetbrains.php.lang.psi.elements.ParenthesizedExpression;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.elements.StringLiteralExpression;
import com.jetbrains.php.lang.psi.elements.Variable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class PhpFilePathUtils {
    /**
     * Matches $name or ${name} in string text with the bare name in group 1: in "$dir/a.php" it
     * matches $dir with group dir.
     */
    private static final Pattern VAR = Pattern.compile("\\$\\{?(\\w+)\\}?");
    /**
     * Read from a system property at class initialization, default 15; evaluation aborts once
     * depth passes it, so depths 0 to 15 are allowed.
     */
    private static final int MAX_DEPTH = Integer.getInteger("com.jetbrains.php.include.evaluate.depth.max", 15);

    private PhpFilePathUtils() {

    }

    /**
     * Gives the evaluated path, or null when nothing is known or when evaluation is aborted for a
     * cycle or too great a depth; other failures still propagate from the wrapping evaluate.
     */
    @Nullable
    public static String getFileName(PsiElement argument) {
    	try {
    		return evaluate(argument);
    	} catch(UnsupportedOperationException e) {
    		return null;
    	}
    }
    
    /**
     * Starts the recursion with an empty visited list at depth 0. Cancellation,
     * UnsupportedOperationException and IndexNotReadyException pass through unchanged so callers
     * can react to them; any other exception is wrapped in a RuntimeException naming the element
     * text and its file.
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
            throw new RuntimeException("Error evaluating element '" + element.getText() + "' in " + element.getContainingFile(), e);
        }
    }

    
    /**
     * Returns the path the element evaluates to, or null when no rule applies. Rules are tried in
     * order, and each nested evaluation passes depth + 1.
     */
    @Nullable
    static String evaluate(PsiElement element, List<PsiElement> visited, int depth) {
        if (element == null)
        	return null;
        // Each call works on its own copy of the visited list, so only an element reached again
        // along the same path counts as a cycle and aborts the evaluation.
        if (visited.contains(element) || depth > MAX_DEPTH) {
        	throw new UnsupportedOperationException("Expression is too complex, reached maximum allowed depth of " 
        			+ MAX_DEPTH + " tree levels at " + element + " '" + element.getText() + "'");
        }
        
        visited = new ArrayList<>(visited);
        visited.add(element);
        // Only one layer of parentheses is unwrapped here, without counting a level of depth; the
        // inner element then goes through the rules below.
        if (PhpPsiUtil.isOfType(element, PhpElementTypes.PARENTHESIZED_EXPRESSION)) {
        	element = ((PhpPsiElement) element).getFirstPsiChild();
            if (element == null)
            	return null;
        }

        // The containing PhpFileImpl is asked for a value under the element's full text, such as
        // $dir, FOO or a whole dirname(__FILE__) call; a non-null answer wins over every rule
        // below.
        if (element instanceof Variable || element instanceof ConstantReference || element instanceof FunctionReference) {
            PsiFile file = element.getContainingFile();
            if (file instanceof PhpFileImpl) {
                String v = ((PhpFileImpl)file).findDefinedVariableValue(element.getText());
                if (v != null)
                	return v;
            }
        }
        if (element instanceof ConstantReference) {
            String name = ((ConstantReference) element).getName();
            // The magic constants use the original file, so a copy of the file still yields the
            // location of the real one.
            if ("__DIR__".equals(name)) {
                PsiDirectory directory = element.getContainingFile().getOriginalFile().getContainingDirectory();
                // As in PHP, the directory path has no trailing slash.
                return directory != null ? directory.getVirtualFile().getPath() : null;
            } else if ("__FILE__".equals(name)) {
                return element.getContainingFile().getOriginalFile().getVirtualFile().getPath();
            }
            
            // The first resolve target that is a Constant decides: its value is evaluated one
            // level deeper and returned even when that gives null. With no such target the element
            // falls through to the final return null.
            ResolveResult[] results = ((ConstantReference) element).multiResolve(false);
            for (ResolveResult result : results) {
                PsiElement target = result.getElement();
                if (target instanceof Constant) {
                    PsiElement value = ((Constant) target).getValue();
                    return evaluate(value, visited, depth + 1);
                }
            }
        }

        // $_SERVER['DOCUMENT_ROOT'] maps to the project base directory; any other index or array
        // falls through and gives null.
        if (element instanceof ArrayAccessExpression) {
            PhpPsiElement value = ((ArrayAccessExpression) element).getValue_2();
            if (value instanceof Variable && "_SERVER".equals(((Variable) value).getNameCS())) {
                ArrayIndex index = ((ArrayAccessExpression) element).getIndex();
                if (index != null) {
                    PhpPsiElement indexValue = ((ArrayIndexImpl) index).getValue();
                    if (indexValue instanceof StringLiteralExpression && ((StringLiteralExpression) indexValue).getContents().equals("DOCUMENT_ROOT"))
                        return value.getProject().getBaseDir().getPath();
                }
            }
        }

        // Each resolve target that is the left side of an assignment contributes that assignment's
        // right side, and the first non-null value wins. For $base = __DIR__; include $base .
        // '/a.php'; the $base in the include evaluates to the directory.
        if (element instanceof Variable) {
            ResolveResult[] results = ((Variable) element).multiResolve(false);
            for (ResolveResult result : results) {
                PsiElement target = result.getElement();
                if (target instanceof Variable) {
                    // search for assignment "$var = ..."
                    AssignmentExpression assignmentExpression = PsiTreeUtil.getParentOfType(target, AssignmentExpression.class, true);
                    if (assignmentExpression != null) {
                        // The identity check skips targets that sit inside the assigned value or
                        // inside a larger left side.
                        if (assignmentExpression.getVariable() == target) {
                            PsiElement value = assignmentExpression.getValue_2();
                            String v = evaluate(value, visited, depth + 1);
                            if (v != null)
                                return v;
                        }
                    }
                }
            }
        } else if (element instanceof FunctionReference) {
            String name = ((FunctionReference) element).getName();
            if (name != null && (name.equalsIgnoreCase("dirname") || name.equalsIgnoreCase("realpath") || name.equalsIgnoreCase("getcwd"))) {
                PsiElement[] arguments = ((FunctionReference) element).getParameters();
                if (arguments.length > 0) {
                    PsiElement firstArgument = arguments[0]; // use first argument
                    String v = evaluate(firstArgument, visited, depth + 1);
                    if (v != null) {
                        // Only dirname cuts at the last slash: /p/src/a.php gives /p/src and /x
                        // gives an empty string. A value without a slash, and any realpath or
                        // getcwd result, is returned as evaluated.
                        int slash = v.lastIndexOf('/');
                        return name.equalsIgnoreCase("dirname") && slash >= 0 ? v.substring(0, slash) : v;
                    }
                } else {
                    // With no arguments each of the three functions gives the directory of the
                    // original file.
                    PsiDirectory directory = element.getContainingFile().getOriginalFile().getContainingDirectory();
                    return directory != null ? directory.getVirtualFile().getPath() : null;
                }
            }
        } else if (PhpPsiUtil.isOfType(element, PhpElementTypes.STRING)) {
            // The text still has its quotes. Each $name or ${name} is looked up in the original
            // file's defined values, then among same-named variables from the project index, each
            // evaluated one level deeper until one gives a value. String.replace substitutes every
            // occurrence of the matched token, and tokens with no value stay verbatim: with $dir
            // equal to /p, "$dir/a.php" becomes /p/a.php once the quotes are cut. The original
            // file must be a PhpFileImpl for the cast below.
            String text = element.getText();
            Matcher matcher = VAR.matcher(text);
            int start = 0;
            while (matcher.find(start)) {
                // The next search starts after this match in the original text, which the matcher
                // keeps scanning while text is rewritten.
                start = matcher.end();
                String name = matcher.group(1);
                String v = ((PhpFileImpl) element.getContainingFile().getOriginalFile()).findDefinedVariableValue("$" + name);
                if (v == null) {
                    // search variables globally
                    Collection<Variable> byName = PhpIndex.getInstance(element.getProject()).getVariablesByName(name);
                    for (Variable variable : byName) {
                        v = evaluate(variable, visited, depth + 1);
                        if (v != null)
                        	break;
                    }
                }
                if (v != null)
                	text = text.replace(matcher.group(), v);
                // start is an offset into the original text, so the scan stops at its end, whatever
                // the replacements did to the length of text.
                if (start <= 0 || start >= element.getText().length())
                	break;
            }
            // remove quotes
            text = text.substring(1, text.length() - 1);
            // ignore current directory
            text = StringUtil.trimStart(text, "./");
            return text;
        } else if (element instanceof BinaryExpression) {
            // Each child is evaluated one level deeper, and a child with no value keeps its raw
            // source text: in a file under /p/src, __DIR__ . '/inc/a.php' gives /p/src/inc/a.php.
            // Binary expressions other than concatenation give null.
            PsiElement[] elements = element.getChildren();
            if (PhpPsiUtil.isOfType(element, PhpElementTypes.CONCATENATION_EXPRESSION) && elements.length > 0) {
                StringBuilder builder = new StringBuilder();
                for (PsiElement part : elements) {
                    String v = evaluate(part, visited, depth + 1);
                    builder.append(v != null ? v : part.getText());
                }
                return builder.toString();
            }
        }
        return null;
    }

    /**
     * The base is the virtual file of the original file or, during indexing, the one stored under
     * IndexingDataKeys.VIRTUAL_FILE. For /p/src/x.php and the path inc/a.php the lookup lands on
     * /p/src/inc/a.php. If the relative lookup finds nothing, the whole string is tried as a VFS
     * URL. Only a PhpFile is returned; any other file type, or no file, gives null.
     */
    @Nullable
    public static PsiFile getIncludedFile(PsiFile containingFile, PsiElement argument) {
        VirtualFile virtualFile = containingFile.getOriginalFile().getVirtualFile();
        if (virtualFile == null) {
            virtualFile = containingFile.getOriginalFile().getUserData(IndexingDataKeys.VIRTUAL_FILE);
            assert virtualFile != null;
        }

        String relPath = getFileName(argument);
        // Resolution is relative to the parent of the including file: "../" steps out of the file
        // itself into its directory. A null relPath looks nothing up.
        VirtualFile included = virtualFile != null && relPath != null ? virtualFile.findFileByRelativePath("../" + relPath) : null; // yes, dot-dot
        if (included == null && relPath != null)
            included = VirtualFileManager.getInstance().findFileByUrl(relPath); // may be a full path
        PsiFile file = included != null ? PsiManager.getInstance(containingFile.getProject()).findFile(included) : null;
	    return file instanceof PhpFile ? (PhpFile)file : null;
    }

    /** Path of the file that holds the element (the original of a copy), "" when it is in no file on disk. */
    @NotNull
    public static String getPathToFileContaining(@NotNull PsiElement element) {
        PsiFile file = element.getContainingFile();
        VirtualFile virtualFile = file != null ? file.getOriginalFile().getVirtualFile() : null;
        return virtualFile != null ? virtualFile.getPath() : "";
    }

    /**
     * Takes the text of the static literal, cuts its first and last characters (the quotes) and
     * removes one leading ./, so './inc/a.php' gives inc/a.php. The result is empty when there is
     * no static literal or its text has one character or fewer. Escapes inside the literal are
     * left as written.
     */
    @NotNull
    public static String getStaticPath(PhpPsiElement argument) {
        PhpPsiElement child = getStaticElement(argument);
        if (child == null) {
            return "";
        } 
        String r = child.getText();
        r = r.length() > 1 ? r.substring(1, r.length() - 1) : ""; // remove quotes
        r = StringUtil.trimStart(r, "./"); // ignore current directory (./) in the beginning of the file path
        return r;
    }

    /**
     * Returns the literal that ends the path. That is the argument itself when, after one layer of
     * parentheses, it is a string literal, or the last PHP part of a concatenation when that part
     * is a literal. $base . '/a.php' gives '/a.php', while 'a/' . $name gives null because its
     * last part is a variable.
     */
    @Nullable
    public static PhpPsiElement getStaticElement(PhpPsiElement argument) {
        PhpPsiElement child = argument;
        if (child == null) {
            return null;
        }
        if (PhpPsiUtil.isOfType(child, PhpElementTypes.PARENTHESIZED_EXPRESSION)) { // include((..),)
            child = child.getFirstPsiChild();
        }

        if (child instanceof StringLiteralExpression) {
            return child; // static portion of file path
        }

        if (child instanceof BinaryExpression && PhpPsiUtil.isOfType(child, PhpElementTypes.CONCATENATION_EXPRESSION)) {
            PsiElement[] elements = child.getChildren();
            // walk the parts in reverse order, the last PSI part decides
            for (int i = elements.length - 1; i >= 0; i--) {
                PsiElement element = elements[i];
                if (element instanceof PhpPsiElement) {
                    if (element instanceof StringLiteralExpression) {
                        return (StringLiteralExpression) element;
                    } else {
                        return null;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Offset of the static path text relative to textOffset, past the opening quote and, when
     * present, the ./ that getStaticPath trims. A literal at 40 reading './a.php' with textOffset
     * 30 gives 40 - 30 + 3 = 13; zero when there is no static literal.
     */
    public static int getFilePathRelativeOffset(int textOffset, PhpPsiElement argument) {
        PhpPsiElement element = getStaticElement(argument);
        if (element != null) {
            return element.getTextOffset() - textOffset + (element.getText().startsWith("./", 1) ? 3 : 1);
        }
        return 0;
    }

    /**
     * Returns the evaluated text in front of the first occurrence of the static path. In a file
     * under /p/src, __DIR__ . '/inc/a.php' evaluates to /p/src/inc/a.php, the static path
     * /inc/a.php sits at index 6, and the result is /p/src. Null for a plain literal, when
     * evaluation gives nothing, when there is no static path, or when the full path does not
     * contain it.
     */
    @Nullable
    public static String getDynamicPath(PhpPsiElement argument) {
        PhpPsiElement child = argument;
        if (child instanceof ParenthesizedExpression) {
            child = ((ParenthesizedExpression) child).getArgument();
        }
        if (child instanceof StringLiteralExpression) {
            return null;
        }
        String full = getFileName(argument);
        String s = getStaticPath(argument);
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
     * The dynamic parts of the path for each of the evaluated file names: what precedes the static suffix in each.
     * Null for a plain literal or a path with no static part.
     */
    @Nullable
    public static List<String> getDynamicPaths(PhpPsiElement argument, Supplier<List<String>> fileNames) {
        PhpPsiElement child = argument instanceof ParenthesizedExpression ? ((ParenthesizedExpression) argument).getArgument() : argument;
        String s = getStaticPath(argument);
        if (child instanceof StringLiteralExpression || s.isEmpty()) {
            return null;
        }
        List<String> dynamic = new ArrayList<>();
        // The supplier is called only after the early checks, so a literal or a path with no
        // static part never triggers evaluation. Names without the static text are dropped, so the
        // list may be shorter than the supplier's, or empty.
        for (String full : fileNames.get()) {
            int index = full.indexOf(s);
            if (index >= 0) {
                dynamic.add(full.substring(0, index));
            }
        }
        return dynamic;
    }

    /** Every value the path may take, where the supplier gives the values of the parts it knows (null for others). */
    @NotNull
    public static List<String> getFileNames(PsiElement argument, @Nullable Function<PsiElement, List<String>> overrideValueSupplier) {
        // A null argument gives an empty list; parts that can't be evaluated are kept as their
        // source text.
        return argument == null ? List.of() : evaluate(argument, overrideValueSupplier, true);
    }

    /**
     * The values of the element: a concatenation gives one value per combination of its parts' values. A part
     * that can't be evaluated keeps its text when keepUnresolved is set; else it gives no value.
     */
    @NotNull
    public static List<String> evaluate(@NotNull PsiElement element, @Nullable Function<PsiElement, List<String>> overrideValueSupplier,
                                        boolean keepUnresolved) {
        // The override is consulted first for every element reached, including each concatenation
        // part and the inside of parentheses; any non-null list, even an empty one, replaces
        // evaluation of that element.
        List<String> override = overrideValueSupplier != null ? overrideValueSupplier.apply(element) : null;
        if (override != null) {
            return override;
        }
        if (PhpPsiUtil.isOfType(element, PhpElementTypes.PARENTHESIZED_EXPRESSION)) {
            PsiElement inner = ((PhpPsiElement) element).getFirstPsiChild();
            return inner == null ? List.of() : evaluate(inner, overrideValueSupplier, keepUnresolved);
        }
        if (element instanceof BinaryExpression && PhpPsiUtil.isOfType(element, PhpElementTypes.CONCATENATION_EXPRESSION)) {
            // Values start as one empty string so the first part's values pass through unchanged,
            // and each later part multiplies them: [/a, /b] followed by [/x.php] gives [/a/x.php,
            // /b/x.php]. A part with no values empties the whole result.
            List<String> values = List.of("");
            for (PsiElement part : element.getChildren()) {
                List<String> partValues = evaluate(part, overrideValueSupplier, keepUnresolved);
                List<String> next = new ArrayList<>();
                for (String prefix : values) {
                    for (String value : partValues) {
                        next.add(prefix + value);
                    }
                }
                values = next;
            }
            return values;
        }
        // Any other element gets at most one value from getFileName, which strips a literal's
        // quotes; when that gives null, the raw text, quotes included, is kept only if
        // keepUnresolved is set.
        String value = getFileName(element);
        if (value == null && keepUnresolved) {
            value = element.getText();
        }
        return value == null ? List.of() : List.of(value);
    }

    /**
     * finds leaf nodes, inspects arguments, replaces constants etc
     *
     * like: "'abc' . 123" => "abc" . "123"
     * like: "dirname(__DIR__)" => "base\dir"
     *
     * @param value - element text value
     * @param rangeInParent range used to find the leaf node in the AST
     * @param node AST node of PSI element
     * @param elementText - source text of element
     * @return result path expression
     */
    public static String computeFilePath(String value, TextRange rangeInParent, ASTNode node, String elementText) {
    	// Scans value from left to right, alternating between quoted segments, copied without
    	// their quotes, and other segments up to the next dot, which are evaluated from the PSI
    	// element at the same offset in node. Offsets in value must line up with node text
    	// starting at rangeInParent's start. The parent of the first leaf decides whether scanning
    	// starts inside a string.
    	ASTNode leaf = node.findLeafElementAt(rangeInParent.getStartOffset());
    	if (leaf == null) {
    		throw new RuntimeException("null leaf node @offset " + rangeInParent.getStartOffset() + "in '" + elementText + "'");
    	} else {
    		PsiElement element = leaf.getPsi().getParent(); // Variable, FunctionReference, etc.
    		assert element != null;
    		boolean isReadingString = PhpElementTypes.STRING.equals(element.getNode().getElementType()); // "" or ''
	        StringBuilder sb = new StringBuilder();
	        for (int offset = 0; offset < value.length(); ) {
	            if (isReadingString) {
	                if (value.charAt(offset) == '"' || value.charAt(offset) == '\'') {
	                    offset++;
	                }
	                // The closing quote is the first double quote after offset or, failing that,
	                // the first single quote.
	                int quoteOffset = value.indexOf('"', offset);
	                if (quoteOffset < 0) {
	                    quoteOffset = value.indexOf('\'', offset);
	                }
	                if (quoteOffset < offset) {
	                    quoteOffset = value.length(); // take the rest of the string (offset..whole length)
	                }
	                sb.append(value.substring(offset, quoteOffset));
	                // For 'a/'.$d with $d evaluating to b.php, the quote at 0 is skipped and a/ is
	                // copied up to the quote at 3. Offset then moves to 5, where the $ starts a
	                // non-string segment, and the result is a/b.php. When spaces come before the
	                // dot, offset lands on the dot itself, and an extra non-string round over it
	                // adds nothing.
	                offset = quoteOffset + 2; // point after closing quote and dot (.)
	            } else {
	                int pointOffset = value.indexOf('.', offset);
	                if (pointOffset < 0) {
	                    pointOffset = value.length(); // take the rest of the string (offset.. whole length)
	                }
	                String idValue = null;
	                // must process all supported item types
	                ASTNode segmentLeaf = node.findLeafElementAt(rangeInParent.getStartOffset() + offset);
	                PsiElement segment = segmentLeaf != null ? segmentLeaf.getPsi().getParent() : null;
	                if (segment instanceof Variable || segment instanceof ConstantReference || segment instanceof FunctionReference) {
	                	try {
	                		// Each non-string segment evaluates the element at its own offset.
	                		idValue = evaluate(segment);
		                } catch (UnsupportedOperationException e) {
	                		// A segment whose evaluation is aborted contributes nothing, and only
	                		// variables, constant references and function calls can produce text.
	                		idValue = null;
		                }
	                    // possible prefixes
	                    if (idValue != null && idValue.startsWith("file://"))
	                        idValue = idValue.substring(7);
	                }

	                if (idValue != null) {
	                    sb.append(idValue);
	                }
	                // skip dot and whitespaces
	                for (offset = pointOffset + 1; offset < value.length() && value.charAt(offset) == ' '; offset++) {
	                }
	            }

	            // Only spaces are skipped after a dot; a quote at the new offset switches to
	            // string mode and is consumed here.
	            if (offset < value.length() && (value.charAt(offset) == '"' || value.charAt(offset) == '\'')) {
	                // beginning of quoted string goes after whitespaces eg: "'abc' . 123" - there is next quoted string after reading DataID
	                isReadingString = true;
	                offset++;
	            } else {
	                isReadingString = false;
	            }
	        }
	        return sb.toString();
    	}
    }

    /**
     * References exist only when the path has a non-empty static part, and PhpFileReferenceSet's
     * references are preferred. When it yields none, a single soft reference covering the
     * element's whole first child resolves through getIncludedFile on every call. Rename and bind
     * do nothing and return null, and it offers no completion variants.
     */
    @NotNull
    public static PsiReference[] getReferences(final PsiElement element, final PhpPsiElement argument) {
        if (getStaticPath(argument).length() > 0) { // good, we have something static to reference to
            FileReference[] fileReferences = new PhpFileReferenceSet(element, argument, null).getAllReferences();
            if (fileReferences.length > 0) {
                return fileReferences;
            }

            PsiReference psiReference = new PsiReference() { // fallback to raw reference, as if this file doesn't exist
                @Override
                public PsiElement getElement() {
                    return element.getFirstChild(); // STRING or CONCATENATION_EXPRESSION
                }

                @Override
                public TextRange getRangeInElement() {
                    return new TextRange(0, element.getFirstChild().getTextLength());
                }

                @Override
                public PsiElement resolve() {
                    return getIncludedFile(element.getContainingFile(), argument);
                }

                @Override
                @NotNull
                public String getCanonicalText() {
                    return getRangeInElement().substring(getElement().getText());
                }

                @Override
                public PsiElement handleElementRename(String newElementName) throws IncorrectOperationException {
                    return null;
                }

                @Override
                public PsiElement bindToElement(@NotNull PsiElement element) throws IncorrectOperationException {
                    return null;
                }

                @Override
                public boolean isReferenceTo(PsiElement element) {
                    // True only for the PhpFile the reference resolves to at the time of the call.
                    return element instanceof PhpFile && element == resolve();
                }

                @Override
                @NotNull
                public Object[] getVariants() {
                    return ArrayUtil.EMPTY_OBJECT_ARRAY;
                }

                @Override
                public boolean isSoft() {
                    return true;
                }
            };
            return new PsiReference[]{psiReference};
        }
        return PsiReference.EMPTY_ARRAY;
    }


    /** A path a file-path expression may evaluate to, as a variable's stub records it. */
    public record PhpFilePathDescriptor(@NotNull String path) {
    }
}
