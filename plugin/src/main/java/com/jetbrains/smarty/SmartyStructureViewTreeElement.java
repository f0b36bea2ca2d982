/*
 * Builds the nodes of the Smarty structure view, one per PSI element. A file node lists the
 * function tags among its top-level siblings, and a tag node lists the function tags that are its
 * direct children. Each of those child nodes is again a SmartyStructureViewTreeElement, so the
 * tree unfolds one nesting level at a time. Names come from the tag or file, and icons are chosen
 * by element kind.
 */
package com.jetbrains.smarty;

import com.intellij.ide.structureView.StructureViewTreeElement;
import com.intellij.ide.structureView.impl.common.PsiTreeElementBase;
import com.intellij.psi.PsiElement;
import com.intellij.psi.util.PsiElementFilter;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.Function;
import com.intellij.util.PlatformIcons;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.smarty.lang.psi.SmartyCompositeElement;
import com.jetbrains.smarty.lang.psi.SmartyTag;

import icons.PhpIcons;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedList;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;

public class SmartyStructureViewTreeElement extends PsiTreeElementBase<PsiElement> {
    protected SmartyStructureViewTreeElement(PsiElement psiElement) {
        super(psiElement);
    }

    /**
     * Returns the function tags directly below a Smarty file or tag as tree elements
     */
    @NotNull
    public Collection<StructureViewTreeElement> getChildrenBase() {
        final PsiElement element = getElement();
        if(element instanceof SmartyFile) {
            // The walk starts at the first SmartyTag child, so leading non-tag elements are
            // skipped; with no tag child at all the list stays empty.
            SmartyCompositeElement firstChildTag = (SmartyCompositeElement) PsiTreeUtil.getChildOfType(element, SmartyTag.class);
            Collection<StructureViewTreeElement> tags = new LinkedList<StructureViewTreeElement>();
            if (firstChildTag != null) {
                PsiElement sibling = firstChildTag;
                do { // Only function tags are shown
                    // Siblings include non-tag elements such as plain text, so each one is
                    // type-checked before the function test.
                    if (sibling instanceof SmartyTag && ((SmartyTag) sibling).isFunction()) {
                        tags.add(new SmartyStructureViewTreeElement(sibling));
                    }
                } while ((sibling = sibling.getNextSibling()) != null);
            }
            return tags;
        } else if(element instanceof SmartyTag) {
            PsiElement[] elements = PsiTreeUtil.collectElements(element, new PsiElementFilter() {
                @Override
                public boolean isAccepted(PsiElement currentElement) {
                    // collectElements searches the whole subtree, and the parent check keeps only
                    // direct children; the tag itself is never kept, since it is not its own
                    // parent.
                    return currentElement instanceof SmartyTag && ((SmartyTag) currentElement).isFunction() && element == currentElement.getParent();
                }
            });
            return makeCollection(elements);
        }
        // Elements that are neither a file nor a tag have no children in the view.
        LinkedList<StructureViewTreeElement> elList = new LinkedList<StructureViewTreeElement>();
        return elList;
    }

    private static Collection<StructureViewTreeElement> makeCollection(PsiElement[] tags)
    {
        // A null array gives an empty list; otherwise each element becomes a node, in array order.
        if(tags == null) {
            return Collections.emptyList();
        }
        return ContainerUtil.map2List(tags, new Function<PsiElement, StructureViewTreeElement>()
        {
            public StructureViewTreeElement fun(PsiElement cfmlTag)
            {
                return new SmartyStructureViewTreeElement(cfmlTag);
            }
        });
    }

    /**
     * Returns the name for any PsiElement
     */
    public String getPresentableText() {
        PsiElement element = getElement();
        if (element instanceof SmartyTag) {
            return ((SmartyTag) element).getName();
        } else if(element instanceof SmartyFile) {
            return ((SmartyFile) element).getName();
        }
        // Other elements get an empty label.
        return "";
    }


    /**
     * Returns icons for PsiElements
     */
    @Override
    public Icon getIcon(boolean open) {
        PsiElement element = getElement();
        if (element instanceof SmartyFile) {
            return PhpIcons.SmartyFileIcon;
        } else if (element instanceof SmartyTag) {
            return PlatformIcons.XML_TAG_ICON;
        }
        // Elements that are neither a file nor a tag use the base class's icon.
        return super.getIcon(open);
    }
}
