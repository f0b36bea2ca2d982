/*
 * Represents an include expression, built from a syntax node or a stub, whose first PHP child is
 * the path argument. Path evaluation, the static part, the dynamic path and references are all
 * delegated to PhpFilePathUtils. getFileName stores the failure message of its latest evaluation
 * in myError, and getError reads it back. getIncludedFile resolves the evaluated path next to the
 * containing file, then as a URL, and returns only PHP files.
 */
package com.jetbrains.php.lang.psi.elements.impl;

import com.intellij.lang.ASTNode;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.vfs.VirtualFileManager;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;
import com.intellij.psi.PsiReference;
import com.intellij.psi.StubBasedPsiElement;
import com.intellij.util.indexing.IndexingDataKeys;
import com.jetbrains.php.PhpIcons;
import com.jetbrains.php.lang.parser.PhpStubElementTypes;
import com.jetbrains.php.lang.psi.PhpFile;
import com.jetbrains.php.lang.psi.elements.Include;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;
import com.jetbrains.php.lang.psi.stubs.PhpIncludeStub;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class IncludeImpl extends PhpPsiElementImpl<PhpIncludeStub> implements Include, StubBasedPsiElement<PhpIncludeStub> {
    private String myError;

    public IncludeImpl(ASTNode node) {
        super(node);
    }

    public IncludeImpl(final PhpIncludeStub stub) {
        super(stub, PhpStubElementTypes.INCLUDE_EXPRESSION);
    }

    @Nullable
    public PhpPsiElement getArgument() {
        return getFirstPsiChild();
    }

    @Nullable
    public String getFileName() {
        try {
            // Reset first, so getError never reports a failure left over from an earlier call.
            myError = null;
            return PhpFilePathUtils.evaluate(getArgument());
        } catch (UnsupportedOperationException e) {
            // An evaluation failure becomes a null file name, with the exception's message kept.
            myError = e.getMessage();
            return null;
        }
    }

    public String getError() {
        return myError;
    }

    @NotNull
    public PhpType getType() {
        PhpType type = PhpType.MIXED;
        return type;
    }

    @Nullable
    public PsiFile getIncludedFile() {
        // If the original file has no virtual file, the one recorded under
        // IndexingDataKeys.VIRTUAL_FILE is used instead; the assert requires one of the two.
        VirtualFile file = getContainingFile().getOriginalFile().getVirtualFile();
        if (file == null) {
            file = getContainingFile().getOriginalFile().getUserData(IndexingDataKeys.VIRTUAL_FILE);
            assert file != null;
        }

        String path = getFileName();
        // The path is resolved relative to the including file itself, so "../" climbs to its
        // directory: for /p/a.php and path "b.php", /p/b.php is looked up.
        VirtualFile dir = file.findFileByRelativePath("../" + path);
        
        // absolute path
        if (dir == null && path != null) {
            // The URL lookup is tried only when relative lookup failed and a path was evaluated.
            dir = VirtualFileManager.getInstance().findFileByUrl(path);
        }
        
        PsiFile result = dir != null ? PsiManager.getInstance(getProject()).findFile(dir) : null; 
        
        // A resolved file that is not a PHP file yields null.
        return result instanceof PhpFile ? (PhpFile) result : null;
    }

    public void accept(@NotNull PsiElementVisitor psiElementVisitor) {
        if (psiElementVisitor instanceof PhpElementVisitor) {
            ((PhpElementVisitor)psiElementVisitor).visitPhpInclude(this);
        } else {
            super.accept(psiElementVisitor);
        }
    }

    @Nullable
    public PhpPsiElement getStaticElement() {
        return PhpFilePathUtils.getStaticElement(getArgument());
    }

    @Nullable
    public String getDynamicPath() {
        return PhpFilePathUtils.getDynamicPath(getArgument());
    }

    @NotNull
    public PsiReference[] getReferences() {
        return PhpFilePathUtils.getReferences(this, getArgument());
    }
    
    @Override
    public Icon getIcon() {
        return PhpIcons.INCLUDE;
    }
}
