package com.jetbrains.smarty;

import com.intellij.openapi.util.io.FileUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.vfs.newvfs.ManagingFS;
import com.intellij.psi.PsiFileSystemItem;
import com.intellij.psi.PsiReferenceProvider;
import com.intellij.psi.impl.source.resolve.reference.impl.providers.FileReferenceSet;
import com.intellij.util.UriUtil;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.smarty.lang.SmartyIncludeTag;

import java.util.Collection;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class SmartyFileReferenceSet extends FileReferenceSet {
    private SmartyIncludeTag myIncludeElement;

    public SmartyFileReferenceSet(@NotNull SmartyIncludeTag element, @Nullable PsiReferenceProvider provider) {
        // The start offset is the tag's text offset measured from the start of its range, so
        // references line up with the file name inside the tag.
        super(UriUtil.trimLeadingSlashes(FileUtil.toSystemIndependentName(element.getFileName())),
                element,
                element.getTextOffset() - element.getTextRange().getStartOffset(),
                provider,
                true);

        // Kept so isAbsolutePathReference can test the untrimmed file name.
        myIncludeElement = element;

    }

    @NotNull
    public Collection<PsiFileSystemItem> computeDefaultContexts() {
        if (isAbsolutePathReference()) {
            // An absolute path resolves from every local file system root.
            Collection<PsiFileSystemItem> roots = toFileSystemItems(ManagingFS.getInstance().getLocalRoots());
            return roots;
        }

        // getOriginalFile makes a copied PSI file still resolve against the real file's location.
        PsiFileSystemItem context = getElement().getContainingFile().getOriginalFile();
        VirtualFile vFile = context.getVirtualFile();
        // A file with no virtual file, or one without a parent directory, yields no context, so
        // relative paths cannot resolve.
        if (vFile == null) {
            List<PsiFileSystemItem> items = ContainerUtil.emptyList();
            return items;
        }

        VirtualFile parent = vFile.getParent();
        if (parent == null) {
            List<PsiFileSystemItem> items = ContainerUtil.emptyList();
            return items;
        }

        Collection<PsiFileSystemItem> parents = toFileSystemItems(new VirtualFile[]{parent});
        return parents;
    }

    @Override
    public boolean isAbsolutePathReference() {
        // The text the superclass checks has had its leading slashes stripped, so "/a.tpl" must be
        // caught here from the raw name.
        if (super.isAbsolutePathReference()) return true;
        String pathString = myIncludeElement.getFileName();
        return isAbsolutePathAllowFileProtocol(pathString);
    }

    public static boolean isAbsolutePathAllowFileProtocol(@Nullable String pathString) {
        if (pathString == null) return false;
        if (pathString.startsWith("file://")) {
            pathString = pathString.substring(7);
        }
        // Both '/' and '\' count as a root, whatever the platform; anything else falls through to
        // FileUtil.isAbsolute.
        if (pathString.length() >= 1 && (pathString.charAt(0) == '/' || pathString.charAt(0) == '\\')) return true;
        return FileUtil.isAbsolute(pathString);
    }
}
