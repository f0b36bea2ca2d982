/*
 * Reports method calls that resolve to nothing when the class reference they are made on does
 * resolve, and offers a quick fix that writes a stub method into the target class. The visitor
 * checks the class side first, then the method. When the inherited downgrade option is on, it also
 * looks for a __call or __callStatic handler, which lowers the highlight to a weak warning. The
 * fix builds the stub's source text from the call site: visibility, static flag, name, and a
 * parameter list guessed from the arguments. It then creates the method, appends it to the class
 * and moves the caret to it.
 */
package com.jetbrains.php.lang.inspections;

import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.ProblemDescriptor;
import com.intellij.codeInspection.ProblemHighlightType;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.ide.actions.OpenFileAction;
import com.intellij.lang.ASTNode;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.fileEditor.FileEditorManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.PsiWhiteSpace;
import com.intellij.psi.ResolveResult;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.util.PsiTreeUtil;
import com.jetbrains.php.PhpIndex;
import com.jetbrains.php.lang.PhpCodeUtil;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.parser.PhpElementTypes;
import com.jetbrains.php.lang.parser.PhpStubElementTypes;
import com.jetbrains.php.lang.psi.elements.ConstantReference;
import com.jetbrains.php.lang.psi.elements.MemberReference;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.MethodReference;
import com.jetbrains.php.lang.psi.elements.ParameterList;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpExpression;
import com.jetbrains.php.lang.psi.elements.PhpReference;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;

public class PhpUndefinedMethodInspection extends PhpUndefinedMemberInspection {
    /**
     * The fix class has no fields, so one instance and its one-element array are shared by every
     * registered problem.
     */
    private static final AddMethodDeclarationQuickFix FIX = new AddMethodDeclarationQuickFix();
    private static final LocalQuickFix[] FIXES = new LocalQuickFix[]{FIX};
    /**
     * #ref is replaced with the flagged element's text when the problem is shown; the class part
     * is appended only for on-the-fly checks.
     */
    private static final String UNDEFINED_METHOD_REF = "Method '#ref' not found in class ";

    @Override
    @NotNull
    public String[] getGroupPath() {
        return GROUP_PATH_UNDEFINED;
    }

    @Nls
    @NotNull
    public String getDisplayName() {
        return "Undefined method";
    }

    @Override
    @NotNull
    public PsiElementVisitor buildVisitor(@NotNull final ProblemsHolder holder, final boolean isOnTheFly) {
        return new PhpElementVisitor() {
            @Override
            public void visitPhpMethodReference(MethodReference reference) {
                ASTNode nameNode = reference.getNameNode();
                if (nameNode == null) return;

                final PhpExpression classReference = reference.getClassReference();
                // Only a class side that is itself a reference is checked. Any other expression,
                // or a reference that resolves to nothing, yields no report here.
                if (classReference instanceof PhpReference) {
                    PhpReference cRef = (PhpReference) classReference;
                    ResolveResult[] results = cRef.multiResolve(false);
                    if (results.length > 0) {
                        final Project project = reference.getProject();
                        // The class reference's type, made global for the project, feeds both the
                        // magic-method lookup and the message text.
                        final PhpType type = classReference.getType().global(project);
                        PhpIndex manager = PhpIndex.getInstance(project);
                        if (reference.multiResolve(false).length == 0) {
                            boolean hasMagic = false;
                            // The magic lookup runs only with the option on, since its result is
                            // read only then: __callStatic for static calls, __call otherwise.
                            if (isDowngradeSeverity()) {
                                hasMagic = hasMagic(type, manager, reference.isStatic() ? "__callStatic" : "__call");
                            }

                            PsiElement psi = nameNode.getPsi();
                            assert psi != null;
                            // In batch runs the message stops at "class " with no type. On the fly
                            // it ends with the type written relative to the call's namespace.
                            String ref = isOnTheFly ? UNDEFINED_METHOD_REF + type.toStringRelativized(reference.getNamespaceName()) : UNDEFINED_METHOD_REF;
                            // When a magic handler is found the problem is a weak warning;
                            // otherwise it takes the inspection's default severity. Both variants
                            // carry the add-method fix.
                            if (isDowngradeSeverity() && hasMagic) {
                                holder.registerProblem(psi, ref, ProblemHighlightType.WEAK_WARNING, FIXES);
                            } else {
                                holder.registerProblem(psi, ref, FIXES);
                            }
                        }
                    }
                }
            }
        };
    }

    /**
     * Quick fix for the undefined-method problem; it holds no state, so one instance serves every
     * descriptor.
     */
    private static class AddMethodDeclarationQuickFix extends PhpQuickFixBase {
        @Override
        @NotNull
        public String getName() {
            return "Add method";
        }

        @NotNull
        public String getFamilyName() {
            return "create";
        }

        /**
         * Walks up from the flagged name, the name itself included, to the enclosing member
         * reference and resolves its class, stopping quietly if either is missing. Example:
         * $obj->save($x) called from outside the class gives "public function save($x){}". A
         * static call adds "static ", and an interface target ends in ";" instead of "{}".
         */
        @Override
        public void applyFix(@NotNull final Project project, @NotNull final ProblemDescriptor descriptor) {
            // Resolve element to create
            final PsiElement element = descriptor.getPsiElement();
            MemberReference reference = (MemberReference) PsiTreeUtil.getParentOfType(element, MemberReference.class, false);
            if (reference == null) {
                return;
            }
            final boolean referenceIsStatic = reference.getReferenceType().isStatic();

            PhpClass clazz = resolveClass(reference, false);
            if (clazz == null) {
                return;
            }

            StringBuilder constructionString = new StringBuilder();
            // A call site inside the target class gets a private stub; any other caller gets a
            // public one.
            if (PhpCodeUtil.belongsTo(element, clazz)) {
                constructionString.append("private");
            } else {
                constructionString.append("public");
            }
            constructionString.append(" ").append(referenceIsStatic ? "static " : "").append("function ")
                    .append(element.getText()).append(makeParameterList(reference));
            // Interface methods take no body, so they end in a semicolon; class methods get an
            // empty body.
            if (clazz.isInterface()) {
                constructionString.append(";");
            } else {
                constructionString.append("{}");
            }
            Method method = PhpCodeUtil.createMethodFromTemplate(clazz, clazz.getProject(), constructionString.toString());
            final PsiElement newElement = PhpCodeUtil.addMethodToTheEnd(clazz, null, method);
            // The editor is opened only when the method was actually added.
            if (newElement != null) {
                openRelatedFile(project, newElement);
            }
        }

        /**
         * Opens the file holding the new method, then puts the caret on it in whichever text
         * editor is selected afterwards. Both asserts expect a file on disk and an open editor.
         */
        private static void openRelatedFile(Project project, PsiElement element) {
            VirtualFile virtualFile = element.getContainingFile().getVirtualFile();
            assert virtualFile != null;
            OpenFileAction.openFile(virtualFile.getPath(), project);
            Editor editor = FileEditorManager.getInstance(project).getSelectedTextEditor();
            assert editor != null;
            editor.getCaretModel().moveToOffset(element.getTextOffset());
        }

        /**
         * Turns the call's argument list into a parameter list by walking the siblings of its
         * first child. Commas are copied, whitespace is dropped, and a plain variable keeps its
         * own text. Any other argument becomes $ plus a suggested name plus its 1-based position.
         * Example: foo($x, 5, "s") gives "($x,$int2,$string3)", and a reference with no argument
         * list gives "()".
         */
        private static String makeParameterList(MemberReference ref) {
            StringBuilder paramBuf = new StringBuilder();
            paramBuf.append('(');
            ParameterList pList = PsiTreeUtil.findChildOfType(ref, ParameterList.class);
            if (pList != null) {
                PsiElement child = pList.getFirstPsiChild();
                int i = 0;
                while (child != null) {
                    ASTNode childNode = child.getNode();
                    if (childNode != null) {
                        IElementType childType = childNode.getElementType();
                        if (childType == PhpTokenTypes.opCOMMA) {
                            paramBuf.append(',');
                        } else if (!(child instanceof PsiWhiteSpace)) {
                            // The counter covers every argument, variables included, so suffixes
                            // match argument positions and two arguments of the same kind never
                            // share a name.
                            i++;
                            if (childType == PhpStubElementTypes.VARIABLE) {
                                paramBuf.append(child.getText());
                            } else {
                                paramBuf.append('$').append(suggestNameFor(child)).append(i);
                            }
                        }
                    }
                    child = child.getNextSibling();
                }
            }

            paramBuf.append(')');
            return paramBuf.toString();
        }

        /**
         * Maps an argument's element type to a name stem, falling back to "param" for a node-less
         * element or anything not matched below.
         */
        private static String suggestNameFor(PsiElement el) {
            ASTNode node = el.getNode();
            if (node == null) {
                return "param";
            }
            IElementType elType = node.getElementType();
            // A number with no child gives "number", and one whose first token is an integer
            // literal gives "int". A number with any other first token falls through the checks
            // below and ends as "param".
            if (elType == PhpElementTypes.NUMBER) {
                ASTNode childNode = node.getFirstChildNode();
                if (childNode == null) {
                    return "number";
                }
                IElementType childType = childNode.getElementType();
                if (PhpTokenTypes.tsINTEGERS.contains(childType)) {
                    return "int";
                }
            }
            if (elType == PhpElementTypes.CONSTANT_REF) {
                ConstantReference cRef = (ConstantReference) el;
                PhpType type = cRef.getType();
                // A constant argument is named after the word characters of its resolved type text.
                String name = type.toStringResolved().replaceAll("[^A-Za-z0-9_]", "");
                // If stripping leaves nothing, the generic stem is used, so the parameter is never
                // just $ and a digit.
                return name.isEmpty() ? "param" : name;
            }
            // Array expressions give "array"; string literals and concatenations give "string".
            if (PhpElementTypes.tsARRAY_EXPRESSIONS.contains(elType)) {
                return "array";
            }
            if (elType == PhpElementTypes.STRING || elType == PhpElementTypes.CONCATENATION_EXPRESSION) {
                return "string";
            }
            return "param";
        }
    }
}
