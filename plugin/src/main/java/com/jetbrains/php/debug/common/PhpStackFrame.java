/*
 * Represents one PHP call-stack frame for the IntelliJ debugger. The constructor maps the remote
 * script path to a local file through the debug process's path mapper and fixes the frame's source
 * position, which then decides how the frame is displayed. When the frame tree asks for children,
 * computeChildren checks the mapping again and reports each failure to the debug process before
 * handing off to the subclass's computeVariables. Subclasses also supply the evaluator, which is
 * created lazily and only for the top frame, and they use the static name filters to sort
 * variables into groups.
 */
package com.jetbrains.php.debug.common;

import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.fileTypes.LanguageFileType;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Trinity;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.ui.SimpleColoredComponent;
import com.intellij.ui.SimpleTextAttributes;
import com.intellij.util.PathUtil;
import com.intellij.util.ui.UIUtil;
import com.intellij.xdebugger.XDebuggerUtil;
import com.intellij.xdebugger.XSourcePosition;
import com.intellij.xdebugger.evaluation.XDebuggerEvaluator;
import com.intellij.xdebugger.frame.XCompositeNode;
import com.intellij.xdebugger.frame.XStackFrame;
import com.intellij.xdebugger.frame.XValueChildrenList;
import com.intellij.xdebugger.ui.DebuggerIcons;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.debug.PhpProjectDebugConfiguration;
import com.jetbrains.php.debug.connection.PhpDebugConnection;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.util.pathmapper.PhpPathMapper;

import java.text.MessageFormat;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;

public abstract class PhpStackFrame<S extends PhpDebugConnection> extends XStackFrame {
    private static final Logger LOG = Logger.getInstance("#com.jetbrains.php.debug.common.PhpStackFrame");
    private final Object myLock = new Object();
    /**
     * PHP expression that, evaluated in the frame, yields one array keyed "this" (wrapping $this
     * when it is set, otherwise null), "vars" and "globals"; these keys match VAR_THIS,
     * VAR_GROUP_VARS and VAR_GROUP_GLOBALS below.
     */
    public static final String GET_VARIABLES_EXPR = 
            "array(\"this\"=>(isset($this) ? array(\"this\"=>$this) : null)"
            + ",\"vars\"=>get_defined_vars(),\"globals\"=>$GLOBALS)";
    protected static final String VAR_GROUP_VARS = "vars";
    public static final String VAR_GROUP_GLOBALS = "globals";
    public static final String VAR_THIS = "this";
    /**
     * Excluded by isSuperGlobal, so the $GLOBALS array is not grouped with the other superglobals.
     */
    public static final String GLOBALS = "GLOBALS";

    @NotNull
    private final PhpDebugProcess<S> myDebugProcess;
    private final Runnable myReloader;
    private final String myRemoteFilePath;
    private final int myLineNumber;
    private final String myFunctionName;
    private final int myStackSize;
    private final int myDepth;

    /**
     * Stays null when there is no path mapper or no local file for the remote path; it is set only
     * in the constructor.
     */
    private XSourcePosition mySourcePosition;
    protected final PhpDebugRuntimeEnvironment myRuntimeEnvironment = new PhpDebugRuntimeEnvironment();

    private XDebuggerEvaluator myEvaluator;

    public PhpStackFrame(@NotNull PhpDebugProcess<S> debugProcess, @NotNull Runnable reloader, @NotNull String remoteFilePath,
            int lineNumber, @NotNull String functionName, int stackSize, int depth) {
        myDebugProcess = debugProcess;
        myReloader = reloader;
        myRemoteFilePath = remoteFilePath;
        myLineNumber = lineNumber;
        myFunctionName = functionName;
        myStackSize = stackSize;
        myDepth = depth;
        // The position is resolved once, here, so a mapping added later does not change this
        // frame's position; a null position makes customizePresentation draw the frame in gray.
        PhpPathMapper pathMapper = getDebugProcess().getPathMapper();
        if (pathMapper == null) {
            mySourcePosition = null;
        } else {
            VirtualFile vFile = pathMapper.getLocalFile(remoteFilePath);
            if (vFile != null) {
                mySourcePosition = XDebuggerUtil.getInstance().createPosition(vFile, lineNumber);
            } else {
                mySourcePosition = null;
            }
        }
    }

    @NotNull
    public final PhpDebugProcess<S> getDebugProcess() {
        return myDebugProcess;
    }

    /**
     * Identifies the frame by its position counted from the bottom of the stack, its file and its function.
     */
    public Object getEqualityObject() {
        // Counting from the bottom keeps a call's index steady as deeper calls are pushed; with
        // stackSize 5, the top frame (depth 0) gives 4 and the bottom frame (depth 4) gives 0.
        return Trinity.create(myStackSize - (myDepth + 1),
                myRemoteFilePath,
                myFunctionName);
    }

    @NotNull
    public final String getFunctionName() {
        return myFunctionName;
    }

    public final XSourcePosition getSourcePosition() {
        return mySourcePosition;
    }

    public final void computeChildren(@NotNull XCompositeNode node) {
        // Checks run in order: mapper, then local path, then local file, and each failure is
        // reported to the debug process with myReloader.
        PhpPathMapper pathMapper = getDebugProcess().getPathMapper();
        if (pathMapper == null) {
            myDebugProcess.onCannotFindPathMapper(node, myReloader);
        } else {
            String localPath = pathMapper.getLocalPath(myRemoteFilePath);
            if (localPath == null) {
                myDebugProcess.onCannotFindLocalPath(node, myRemoteFilePath, myReloader);
            } else {
                VirtualFile localFile = pathMapper.getLocalFile(myRemoteFilePath);
                if (localFile == null) {
                    myDebugProcess.onCannotFindLocalFile(node, myRemoteFilePath, localPath, myReloader);
                } else {
                    Project project = myDebugProcess.getSession().getProject();
                    // A script outside the project scope is reported, but the file-type check
                    // below still runs for it.
                    if (!GlobalSearchScope.allScope(project).contains(localFile)) {
                        myDebugProcess.onScriptOutsideProject(node, myRemoteFilePath, localFile, myReloader);
                    }
                    PsiFile psiFile = PsiManager.getInstance(project).findFile(localFile);
                    // A file that has no language file type gets a warning message on the node,
                    // and variables are still computed.
                    if (psiFile != null && !(psiFile.getFileType() instanceof LanguageFileType)) {
                        node.setMessage(
                                PhpBundle.message("debug.process.cant.compute.source.position", localFile.getName()),
                                UIUtil.getBalloonWarningIcon(), SimpleTextAttributes.REGULAR_ATTRIBUTES, null);
                    }
                }
            }
        }
        // The last flag is false, so the node stays open for the children that computeVariables
        // adds afterwards, on every path above.
        node.addChildren(XValueChildrenList.EMPTY, false);
        computeVariables(node);
    }

    public final void customizePresentation(@NotNull SimpleColoredComponent component) {
        SimpleTextAttributes textAttributes = getSourcePosition() != null ? SimpleTextAttributes.REGULAR_ATTRIBUTES : SimpleTextAttributes.GRAY_ATTRIBUTES;
        SimpleTextAttributes italicTextAttributes = getSourcePosition() != null ? SimpleTextAttributes.REGULAR_ITALIC_ATTRIBUTES : SimpleTextAttributes.GRAY_ITALIC_ATTRIBUTES;
        component.append(PathUtil.getFileName(myRemoteFilePath), textAttributes);
        // The stored line is zero-based; a stored 9 is shown as ":10", giving for example
        // "index.php:10, foo()".
        component.append(MessageFormat.format(":{0}", String.valueOf(myLineNumber + 1)), textAttributes);
        component.setIcon(DebuggerIcons.STACK_FRAME_ICON);
        // Frames with an empty function name show only the file and line.
        if (StringUtil.isNotEmpty(myFunctionName)) {
            component.append(",", textAttributes);
            component.append(MessageFormat.format(" {0}()", myFunctionName), italicTextAttributes);
        }
    }

    /**
     * @return <code>null</code> for all depths, beside depth == 0
     */
    public final XDebuggerEvaluator getEvaluator() {
        // Only the top frame (depth 0) can evaluate expressions.
        if (getDepth() > 0) {
            return null;
        }
        // The lock makes concurrent callers share a single evaluator instead of each calling
        // createEvaluator.
        synchronized (myLock) {
            if (myEvaluator == null) {
                myEvaluator = createEvaluator();
            }
            return myEvaluator;
        }
    }

    @NotNull
    protected abstract XDebuggerEvaluator createEvaluator();

    public final int getDepth() {
        return myDepth;
    }

    /**
     * Called by computeChildren after the empty child list is added; implementations fill the node
     * with the frame's variables.
     */
    protected abstract void computeVariables(@NotNull XCompositeNode node);

    /**
     * Reads the project debug configuration on each call, so a change to the setting applies the
     * next time variables are computed.
     */
    protected boolean isHideEmptySuperGlobals() {
        Project project = getDebugProcess().getSession().getProject();
        PhpProjectDebugConfiguration.State state = PhpProjectDebugConfiguration.getInstance(project).getState();
        return state.isHideEmptySuperglobals();
    }

    protected static boolean isSuperGlobal(@NotNull String name)  {
        // True for superglobal names other than GLOBALS.
        return PhpLangUtil.isSuperGlobal(name) && !GLOBALS.equals(name);
    }

    protected static boolean isVar(@NotNull String name) {
        // True for any name that is not a superglobal, not a superglobal alias and not "this".
        return !PhpLangUtil.isSuperGlobal(name) && !PhpLangUtil.isSuperGlobalAlias(name) && !PhpLangUtil.equalsVariableNames(VAR_THIS, name);
    }

    protected static boolean isEvalCache(@NotNull String name) {
        // The name must come without a leading "$"; a name that has one is logged as an assertion
        // failure before the comparison.
        LOG.assertTrue(!StringUtil.startsWith(name, "$"), name);
        return PhpLangUtil.equalsVariableNames("IDE_EVAL_CACHE", name);
    }

    @NotNull
    public PhpDebugRuntimeEnvironment getRuntimeEnvironment() {
        return myRuntimeEnvironment;
    }
}
