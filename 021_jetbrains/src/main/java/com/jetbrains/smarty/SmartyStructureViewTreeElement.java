/*
 * Builds the structure view tree for Smarty templates. A file node lists the top-level tags whose
 * isFunction() is true. A tag node lists only the function tags that are its direct children. Each
 * child is wrapped in a new instance of this class, so the same method runs again when that node
 * is expanded, which shows nested functions level by level. The file or tag supplies each node's
 * label and icon, and any other element is a leaf.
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

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedList;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;

public class SmartyStructureViewTreeElement extends PsiTreeElementBase<PsiElement>
{
	protected SmartyStructureViewTreeElement(PsiElement psiElement) {
		super(psiElement);
	}

	@NotNull
	@Override
	public Collection<StructureViewTreeElement> getChildrenBase() {
		PsiElement element = getElement();

		if (element instanceof SmartyFile) {

			// The walk starts at the file's first SmartyTag child and then follows sibling links
			// to the end. If the file has no SmartyTag child, the result is an empty list.
			SmartyCompositeElement firstChildTag = (SmartyCompositeElement) PsiTreeUtil.getChildOfType(element, SmartyTag.class);
			Collection<StructureViewTreeElement> tags = new LinkedList<StructureViewTreeElement>();

			if (firstChildTag != null) {
				PsiElement nextSibling = firstChildTag;
				// Collect top level smarty function definitions
				do {
					// Siblings that are not function tags are skipped, but the walk still moves
					// past them.
					if (nextSibling instanceof SmartyTag && ((SmartyTag) nextSibling).isFunction()) {
						tags.add(new SmartyStructureViewTreeElement(nextSibling));
					}
					nextSibling = nextSibling.getNextSibling();
				}
				while (nextSibling != null);
			}

			if (tags != null) {
				return tags;
			}
		}
		// Function (tag) can contains other {function}. Collect it.
		else if (element instanceof SmartyTag) {
			// collectElements searches the whole subtree, but the parent check keeps only direct
			// children of this tag. A function nested deeper is left out of this level.
			final PsiElement[] tags = PsiTreeUtil.collectElements(element, new PsiElementFilter() {
				public boolean isAccepted(PsiElement currentElement) {
					return currentElement instanceof SmartyTag && ((SmartyTag) currentElement).isFunction() && currentElement.getParent() == element;
				}
			});

			Collection<StructureViewTreeElement> collection = makeCollection(tags);
			if (collection != null) {
				return collection;
			}
		}
		else
		{
			// Elements that are neither files nor tags get an empty, unmodifiable-free list, so
			// they show as leaves.
			LinkedList list = new LinkedList();
			if (list != null) {
				return list;
			}
		}

		throw new IllegalStateException("@NotNull method com/jetbrains/smarty/SmartyStructureViewTreeElement.getChildrenBase must not return null");
	}

	/**
	 * A null array gives an empty list. Otherwise each element becomes one node, in array order.
	 */
	private static Collection<StructureViewTreeElement> makeCollection(final PsiElement[] tags) {
		if (tags == null)
			return Collections.emptyList();

		return ContainerUtil.map2List(tags, new Function<PsiElement, StructureViewTreeElement>() {
			@Override
			public StructureViewTreeElement fun(PsiElement tag) {
				return new SmartyStructureViewTreeElement(tag);
			}
		});
	}

	public String getPresentableText() {
		final PsiElement element = getElement();
		if (element instanceof SmartyTag) {
			return ((SmartyTag) element).getName();
		}

		if (element instanceof SmartyFile) {
			return ((SmartyFile) element).getName();
		}

		// Element kinds other than tags and files get an empty label.
		return "";
	}

	@Override
	public Icon getIcon(boolean open) {
		PsiElement element = getElement();
		if (element instanceof SmartyFile) {
			return SmartyIcons.FILETYPE_ICON;
		}
		if (element instanceof SmartyTag) {
			return PlatformIcons.XML_TAG_ICON;
		}
		// Any other element kind falls back to the base class icon.
		return super.getIcon(open);
	}
}
