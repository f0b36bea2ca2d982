package com.jetbrains.php.lang.psi.elements.impl;

import com.intellij.openapi.util.SystemInfo;
import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.vfs.VirtualFileManager;
import com.intellij.openapi.vfs.newvfs.ManagingFS;
import com.intellij.psi.PsiDirectory;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementResolveResult;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiFileSystemItem;
import com.intellij.psi.PsiNamedElement;
import com.intellij.psi.PsiReferenceProvider;
import com.intellij.psi.ResolveResult;
import com.intellij.psi.impl.source.resolve.reference.impl.providers.FileReference;
import com.intellij.psi.impl.source.resolve.reference.impl.providers.FileReferenceSet;
import com.intellij.util.IncorrectOperationException;
import com.intellij.util.PathUtil;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.config.PhpProjectConfigurationFacade;
import com.jetbrains.php.lang.psi.PhpFile;
import com.jetbrains.php.lang.psi.PhpPsiElementFactory;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.phar.PharFileSystem;
import com.jetbrains.php.phar.PharFileType;

import java.io.File;
import java.util.Collection;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpFileReferenceSet extends FileReferenceSet {
    private final boolean myFromPhar;
    /** The expression the path is read from: the include's argument, or the path expression itself. */
    private final PhpPsiElement myArgument;
    /** The same expression, for subclasses. */
    protected final PhpPsiElement argument;

    public class PhpFileReference extends FileReference {
        public PhpFileReference(PhpFileReferenceSet fileReferenceSet, TextRange range, int index, String text) {
            super(fileReferenceSet, range, index, text);
        }


        @Nullable
        @Override
        public String getText() {
            // The segment text is recomputed by computeFilePath from the raw segment, its range
            // and the element, switched to '/' separators and stripped of one trailing slash, so
            // "lib/" becomes "lib"; null when no path can be computed.
            final String p = PhpFilePathUtils.computeFilePath(super.getText(), getRangeInElement(), getElement().getNode(), getElement().getText());
            if (p == null) return null;
            final String t = FileUtil.toSystemIndependentName(p);
            return t.endsWith("/") ? t.substring(0, t.length() - "/".length()) : t;
        }

        @NotNull
        public String getUnresolvedMessagePattern() {
            return "File " + getCanonicalRepresentationText() + " does not exists";
        }

        @Nullable
        public String getCanonicalRepresentationText() {
            String concreteIdentifierText = getCanonicalText();
            return PhpFilePathUtils.computeFilePath(concreteIdentifierText, getRangeInElement(), getElement().getNode(), getElement().getText());
        }

        @NotNull
        @Override
        protected ResolveResult[] innerResolve(boolean caseSensitive, @NotNull final PsiFile containingFile) {
            // Results are replaced in place, and only in phar mode: each one that is a phar file
            // becomes the archive's directory, and any other result stays as it was.
            final ResolveResult[] results = super.innerResolve(caseSensitive, containingFile);
            if (myFromPhar) {
                for (int i = 0; i < results.length; i++) {
                    ResolveResult result = results[i];
                    final ResolveResult finalResult = getCorrespondingPharFileResult(result);
                    if (finalResult != null) {
                        results[i] = finalResult;
                    }
                }
            }
            return results;
        }

        @Override
        public PsiElement handleElementRename(final String newElementName) throws IncorrectOperationException {
            String newText = getElement().getText();
            // Replaces only the referenced range of the element's text (an include, or the path string or concatenation
            // itself). ";" is appended so the text parses as a statement.
            newText = newText.substring(0, getRangeInElement().getStartOffset()) + newElementName +
                      newText.substring(getRangeInElement().getEndOffset()) + ";";
            // The replacement is parsed with the current element's own PSI class, so an include
            // comes back as an include; the assert reports the text that failed to parse.
            final PsiElement include = PhpPsiElementFactory.createFirstFromText(getElement().getProject(), getElement().getClass(), newText);
            assert include != null : newText;
            return getElement().replace(include);
        }

        @Override
        public PsiElement bindToElement(@NotNull PsiElement element) throws IncorrectOperationException {
            // The target's plain name replaces only this segment's range, and the rest of the path
            // text stays unchanged.
            return handleElementRename(((PsiNamedElement)element).getName());
        }


        @Override
        public String toString() {
            return getClass().getSimpleName() + " '" + getText() + "' " + getRangeInElement() + " = <" + getRangeInElement().substring(getElement().getText()) + ">";
        }

    }

    public PhpFileReferenceSet(@NotNull IncludeImpl element, @Nullable PsiReferenceProvider provider) {
        // Case sensitivity follows the host file system.
        super(cutTrailingSlashOrPharPrefix(FileUtil.toSystemIndependentName(element.getStaticPath())), element, getOffset(element), provider, SystemInfo.isFileSystemCaseSensitive);
        final String path = element.getStaticPath();
        myFromPhar = path.startsWith("phar://") || path.contains(".phar");
        myArgument = element.getArgument();
        argument = myArgument;
    }

    /**
     * The file references of a path that no include holds (a path argument, a __DIR__ concatenation): the element
     * holds the references, the argument is the expression the path is read from.
     */
    public PhpFileReferenceSet(@NotNull PsiElement element, @NotNull PhpPsiElement argument, @Nullable PsiReferenceProvider provider) {
        super(cutTrailingSlashOrPharPrefix(FileUtil.toSystemIndependentName(PhpFilePathUtils.getStaticPath(argument))), element,
              getOffset(element, argument), provider, SystemInfo.isFileSystemCaseSensitive);
        final String path = PhpFilePathUtils.getStaticPath(argument);
        myFromPhar = path.startsWith("phar://") || path.contains(".phar");
        myArgument = argument;
        this.argument = argument;
    }

    private static int getOffset(PsiElement element, PhpPsiElement argument) {
        int offset = PhpFilePathUtils.getFilePathRelativeOffset(element.getTextOffset(), argument);
        return PhpFilePathUtils.getStaticPath(argument).startsWith("phar://") ? offset + "phar://".length() : offset;
    }

    private static int getOffset(IncludeImpl element) {
        int offset = element.getFilePathRelativeOffset();
        String staticPath = element.getStaticPath();
        if (staticPath.startsWith("phar://")) {
            offset += "phar://".length();
        }
        return offset;
    }

    private static String cutTrailingSlashOrPharPrefix(String s) {
        if (s.endsWith("/")) {
            s = s.substring(0, s.length() - 1);
        }
        if (s.startsWith("phar://")) {
            s = s.substring("phar://".length());
        }
        return s;
    }

    @Override
    protected boolean isSoft() {
        // Not soft, so segments that fail to resolve are reported rather than ignored.
        return false;
    }
    
    @Override
    public PhpFileReference createFileReference(TextRange range, int index, String text) {
        return new PhpFileReference(this, range, index, text);
    }


    @NotNull
    public String getPathString() {
        return PhpFilePathUtils.getStaticPath(myArgument);
    }

    @Override
    public boolean isAbsolutePathReference() {
        if (super.isAbsolutePathReference()) {
            return true;
        }
        String pathString = PhpFilePathUtils.getFileName(myArgument);
        return isAbsolutePathAllowFileProtocol(pathString);
    }

    public static boolean isAbsolutePathAllowFileProtocol(String pathString) {
        if (pathString == null) return false;
        if (pathString.startsWith("file://")) {
            pathString = pathString.substring("file://".length());
        }
        if (pathString.length() >= 1 && (pathString.charAt(0) == '/' || pathString.charAt(0) == '\\')) {
            return true;
        }
        return FileUtil.isAbsolute(pathString);
    }

    @NotNull
    @Override
    public Collection<PsiFileSystemItem> computeDefaultContexts() {
        // Elements outside PHP files keep the base class contexts.
        if (!(getElement().getContainingFile() instanceof PhpFile)) {
            return super.computeDefaultContexts();
        }

        List<VirtualFile> dirs = ContainerUtil.newArrayList();
        // Blank dynamic prefixes are dropped, so only usable ones can produce a context.
        List<String> dynamicPaths = ContainerUtil.filter(getDynamicPaths(), p -> !StringUtil.isEmptyOrSpaces(p));
        for (String dynamicPath : dynamicPaths) {
            // A relative dynamic prefix is joined to the directory of the original file, reached
            // through getOriginalElement so that completion copies work too: "inc" in /p/src/a.php
            // becomes /p/src/inc.
            if (!isAbsolutePathReference()) {
                try {
                    VirtualFile containingDir = getElement().getOriginalElement().getContainingFile().getContainingDirectory().getVirtualFile();
                    dynamicPath = containingDir.getPath() + "/" + dynamicPath;
                }
                catch (Exception e) {
                    // Any failure on that chain is rethrown as an Error that names the element and
                    // its text but keeps the original stack trace.
                    Error err = new Error(e.getClass().getName() + ": " + e.getMessage() + " while processing element " + getElement() + " '" + getElement().getText() + "'");
                    err.setStackTrace(e.getStackTrace());
                    throw err;
                }
            }
            String cp = PathUtil.getCanonicalPath(dynamicPath);
            // The canonical path is looked up as a file URL, and the result is added even when it
            // is null.
            VirtualFile vf = VirtualFileManager.getInstance().findFileByUrl("file://" + cp);
            dirs.add(vf);
        }
        // The static fallbacks apply only when no usable dynamic prefix exists.
        if (dynamicPaths.isEmpty()) {
            if (isAbsolutePathReference()) {
                // An absolute static path is resolved from each local file system root.
                ContainerUtil.addAll(dirs, ManagingFS.getInstance().getLocalRoots());
            } else {
                // A relative path is resolved from the containing file's directory first, then
                // from the include path roots, which are read here but used only when the file has
                // a parent directory.
                String[] roots = PhpProjectConfigurationFacade.getInstance(getElement().getProject()).getEffectiveIncludePath();
                PsiFile containingFile = getElement().getContainingFile().getOriginalFile();
                VirtualFile containingVirtualFile = containingFile.getVirtualFile();
                VirtualFile parent = containingVirtualFile == null ? null : containingVirtualFile.getParent();
                if (parent != null) {
                    dirs.add(parent);

                    // include path roots are not searched for paths starting with ".."
                    if (!PhpFilePathUtils.getStaticPath(myArgument).startsWith("..")) {
                        String parentPath = parent.getPath();
                        for (String root : roots) {
                            if (!root.isEmpty()) {
                                // A relative root is joined to the file's directory, so "vendor"
                                // under /p/src gives /p/src/vendor; on Windows a root such as
                                // "\lib" with no drive letter borrows the directory's drive,
                                // giving "C:\lib".
                                if (root.charAt(0) != '/' && root.charAt(0) != '\\' && !(SystemInfo.isWindows && root.length() > 1 && root.charAt(1) == ':')) {
                                    root = parentPath + File.separatorChar + root;
                                }
                                else if (SystemInfo.isWindows && root.length() > 2 && root.charAt(1) != ':') {
                                    root = parentPath.substring(0, 2) + root;
                                }
                                dirs.add(LocalFileSystem.getInstance().findFileByPath(root));
                            }
                        }
                    }
                }
            }
        }

        // The collected directories are converted into file system items, which become the
        // resolution contexts.
        return toFileSystemItems(dirs);
    }

    /** The dynamic parts the path may start with; subclasses may give several. */
    @NotNull
    protected List<String> getDynamicPaths() {
        // The base set gives at most one dynamic prefix, the non-literal start of the argument,
        // and an empty list when there is none.
        String dynamicPath = PhpFilePathUtils.getDynamicPath(myArgument);
        return dynamicPath == null ? List.of() : List.of(dynamicPath);
    }

    @Nullable
    private static ResolveResult getCorrespondingPharFileResult(ResolveResult result) {
        // Only PsiFile results of phar file type are mapped: the archive is found again through
        // PharFileSystem by its path and returned as a directory; null tells innerResolve to keep
        // the original result.
        final PsiElement element = result.getElement();
        if (!(element instanceof PsiFile)) return null;
        final VirtualFile virtualFile = ((PsiFile)element).getVirtualFile();
        if (virtualFile != null && virtualFile.getFileType() == PharFileType.INSTANCE) {
            final VirtualFile pharRoot = PharFileSystem.getInstance().refreshAndFindFileByPath(virtualFile.getPath());
            if (pharRoot == null) return null;
            final PsiDirectory directory = element.getManager().findDirectory(pharRoot);
            if (directory == null) return null;
            return new PsiElementResolveResult(directory);
        }
        return null;
    }
}
