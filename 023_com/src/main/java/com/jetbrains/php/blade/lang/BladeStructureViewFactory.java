/*
 * Builds the structure view tree for Blade template files. getStructureViewBuilder returns a
 * builder only for a BladeFileImpl, and its Model roots the tree at a FileElement.
 * FileElement.getChildrenBase walks the file's directives in order and nests them into
 * DirectiveElement nodes. A node whose directive must be closed stays open and takes in every
 * following directive through add until a directive that closes it arrives. Labels are the
 * directive name without its first character, plus the first quoted argument for some types, and
 * the icon depends on whether the directive must be closed.
 */
package com.jetbrains.php.blade.lang;

import com.intellij.ide.structureView.StructureViewBuilder;
import com.intellij.ide.structureView.StructureViewModel;
import com.intellij.ide.structureView.StructureViewModelBase;
import com.intellij.ide.structureView.StructureViewTreeElement;
import com.intellij.ide.structureView.TreeBasedStructureViewBuilder;
import com.intellij.ide.structureView.impl.common.PsiTreeElementBase;
import com.intellij.lang.PsiStructureViewFactory;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.editor.Editor;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.tree.IElementType;
import com.intellij.util.ArrayUtil;
import com.jetbrains.php.blade.psi.BladeDirectivePsiImpl;
import com.jetbrains.php.blade.psi.BladeFileImpl;
import com.jetbrains.php.blade.psi.BladePsiDirective;
import com.jetbrains.php.blade.psi.BladeTokenTypes;

import icons.BladeIcons;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class BladeStructureViewFactory implements PsiStructureViewFactory
{
    private static final Logger LOG = Logger.getInstance(BladeStructureViewFactory.class);

    /**
     * Directive types whose label also shows the text between the first pair of quote characters
     * in the directive.
     */
    private final static IElementType[] MY_FIRST_PARAMETER_DIRECTIVES = new IElementType[]{
            BladeTokenTypes.INCLUDE_DIRECTIVE,
            BladeTokenTypes.INCLUDE_IF_DIRECTIVE,
            BladeTokenTypes.INCLUDE_WHEN_DIRECTIVE,
            BladeTokenTypes.SECTION_DIRECTIVE,
            BladeTokenTypes.YIELD_DIRECTIVE,
            BladeTokenTypes.COMPONENT_DIRECTIVE,
            BladeTokenTypes.SLOT_DIRECTIVE
    };

    /**
     * Only directives of these types get a tree node; inside an open node, other directives still
     * reach add and can close it, but at top level they are skipped.
     */
    private final static IElementType[] MY_DIRECTIVES_TO_SHOW = new IElementType[]{
            BladeTokenTypes.SECTION_DIRECTIVE,
            BladeTokenTypes.YIELD_DIRECTIVE,
            BladeTokenTypes.EXTENDS_DIRECTIVE,
            BladeTokenTypes.INCLUDE_DIRECTIVE,
            BladeTokenTypes.INCLUDE_IF_DIRECTIVE,
            BladeTokenTypes.INCLUDE_WHEN_DIRECTIVE,
            BladeTokenTypes.OVERWRITE_DIRECTIVE,
            BladeTokenTypes.PARENT_DIRECTIVE,
            BladeTokenTypes.STOP_DIRECTIVE,
            BladeTokenTypes.SHOW_DIRECTIVE,
            BladeTokenTypes.COMPONENT_DIRECTIVE,
            BladeTokenTypes.SLOT_DIRECTIVE
    };

    @Nullable
    public StructureViewBuilder getStructureViewBuilder(PsiFile psiFile)
    {
        // Any other file type gets no structure view from this factory.
        if (!(psiFile instanceof BladeFileImpl)) {
            return null;
        }

        final BladeFileImpl bladeFile = ((BladeFileImpl) psiFile);
        return new TreeBasedStructureViewBuilder() {
            @NotNull
            @Override
            public StructureViewModel createStructureViewModel(@Nullable Editor editor)
            {
                // A new Model is built for each request, with the editor passed through even when
                // null.
                return new Model(bladeFile, editor);
            }
        };
    }

    private static class Model extends StructureViewModelBase implements ElementInfoProvider
    {
        /**
         * Element classes handed to the base model through withSuitableClasses: directives and the
         * file itself.
         */
        private static final Class[] SUITABLE_CLASSES = new Class[]{
                BladePsiDirective.class, BladeFileImpl.class};

        public Model(@NotNull BladeFileImpl psiFile, @Nullable Editor editor)
        {
            super(psiFile, editor, new FileElement(psiFile));

            withSuitableClasses(SUITABLE_CLASSES);
        }

        public boolean isAlwaysShowsPlus(StructureViewTreeElement pbsStructureViewTreeElement)
        {
            // Every node that is not a leaf shows an expand marker, so the file root and
            // directives that must be closed always show one.
            return !isAlwaysLeaf(pbsStructureViewTreeElement);
        }

        @Override
        public boolean isAlwaysLeaf(StructureViewTreeElement pbsStructureViewTreeElement)
        {
            // The file root is never a leaf.
            if (!(pbsStructureViewTreeElement instanceof DirectiveElement)) {
                return false;
            }
            final BladePsiDirective element = ((BladePsiDirective) ((DirectiveElement) pbsStructureViewTreeElement).getElement());
            // A directive that expects no closing partner can never hold children, so it is a
            // leaf.
            return !BladeStructureViewFactory.isComposite(element);
        }
    }

    private static class FileElement extends BladeElement<BladeFileImpl>
    {
        public FileElement(BladeFileImpl element)
        {
            super(element);
        }

        @Nullable
        @Override
        public String getPresentableText()
        {
            final BladeFileImpl element = getElement();
            if (element == null) {
                // Shown when getElement gives null.
                return "?";
            }
            return element.getName();
        }

        @NotNull
        @Override
        public Collection<StructureViewTreeElement> getChildrenBase()
        {
            final BladeFileImpl element = getElement();
            if (element == null) {
                final List list = Collections.emptyList();
                if (list == null) {
                    throw new IllegalStateException(String.format("@NotNull method %s.%s must not return null",
                            "com/jetbrains/php/blade/lang/BladeStructureViewFactory$FileElement", "getChildrenBase"));
                }
                return list;
            }

            // At most one top-level node is open at a time, and while it is open every following
            // directive goes to it. For @section('a'), @include('x'), @stop, @yield('b'), the
            // section opens, include and stop become its children, stop closes it if it closes the
            // section, and yield becomes a second top-level node.
            ArrayList<StructureViewTreeElement> result = new ArrayList<>();
            DirectiveElement lastOpenElement = null;
            for (BladePsiDirective directive : element.getDirectives()) {
                if (lastOpenElement != null) {
                    lastOpenElement.add(directive);
                    if (lastOpenElement.isClosed()) {
                        // After the closing directive, later directives return to top level.
                        lastOpenElement = null;
                    }
                    continue;
                }
                if (ArrayUtil.contains(directive.getDirectiveElementType(), BladeStructureViewFactory.MY_DIRECTIVES_TO_SHOW)) {
                    final DirectiveElement directiveElement = new DirectiveElement(directive);
                    result.add(directiveElement);
                    if (!directiveElement.isClosed()) {
                        // Directives with isToBeClosed false are closed from construction and
                        // never become the open node.
                        lastOpenElement = directiveElement;
                    }
                }
            }

            if (result == null) {
                throw new IllegalStateException(String.format("@NotNull method %s.%s must not return null",
                        "com/jetbrains/php/blade/lang/BladeStructureViewFactory$FileElement", "getChildrenBase"));
            }
            return result;
        }
    }

    private static class DirectiveElement extends BladeElement<BladePsiDirective>
    {
        /**
         * Built only by add, in document order, not from the PSI children of the directive.
         */
        private List<StructureViewTreeElement> myChildren = new ArrayList<>();
        /**
         * True from construction for directives that need no closing, or set in add when a closing
         * directive arrives; add must not be called after that.
         */
        private boolean isClosed = false;

        public DirectiveElement(BladePsiDirective element)
        {
            super(element);
            if (!element.isToBeClosed()) {
                isClosed = true;
            }
        }

        @NotNull
        @Override
        public Collection<StructureViewTreeElement> getChildrenBase()
        {
            final List myChildren = this.myChildren;
            if (myChildren == null) {
                throw new IllegalStateException(String.format("@NotNull method %s.%s must not return null",
                        "com/jetbrains/php/blade/lang/BladeStructureViewFactory$DirectiveElement", "getChildrenBase"));
            }
            return myChildren;
        }

        @NotNull
        @Override
        public String getPresentableText()
        {
            // Types in MY_FIRST_PARAMETER_DIRECTIVES show the name with the quoted argument; all
            // others show just the name.
            if (isFirstParameterDirective(getElement())) {
                final String s = getPresentableDirectiveFirstParameter(getElement());
                if (s == null) {
                    throw new IllegalStateException(String.format("@NotNull method %s.%s must not return null",
                            "com/jetbrains/php/blade/lang/BladeStructureViewFactory$DirectiveElement", "getPresentableText"));
                }
                return s;
            }
            final String s = getPresentableDirectiveName(getElement());
            if (s == null) {
                throw new IllegalStateException(String.format("@NotNull method %s.%s must not return null",
                        "com/jetbrains/php/blade/lang/BladeStructureViewFactory$DirectiveElement", "getPresentableText"));
            }
            return s;
        }

        @Override
        public Icon getIcon(boolean open)
        {
            // Directives that must be closed get the section icon, all others the directive icon.
            return isComposite(getElement()) ? BladeIcons.Section : BladeIcons.Directive;
        }

        public void add(BladePsiDirective directive)
        {
            // Callers must stop routing directives here once the node is closed; the logger
            // reports a violation.
            LOG.assertTrue(!isClosed());

            // The deepest open descendant gets the directive first, so a closing directive ends
            // the innermost open node before any outer one. With an open section inside an open
            // section, the next @stop goes to the inner one.
            if (!myChildren.isEmpty()) {
                final StructureViewTreeElement last = myChildren.get(myChildren.size() - 1);
                if (last instanceof DirectiveElement && !((DirectiveElement) last).isClosed()) {
                    ((DirectiveElement) last).add(directive);
                    return;
                }
            }

            final BladePsiDirective value = (BladePsiDirective) getValue();
            // The closing check runs before the child is added, so the closing directive itself
            // becomes a child if its type is shown.
            if (value != null && directive.closes(value)) {
                isClosed = true;
            }

            if (ArrayUtil.contains(directive.getDirectiveElementType(), MY_DIRECTIVES_TO_SHOW)) {
                myChildren.add(new DirectiveElement(directive));
            }
        }

        public boolean isClosed()
        {
            return isClosed;
        }
    }

    private static boolean isComposite(@Nullable BladePsiDirective element)
    {
        // A directive counts as composite when it expects a closing partner; null counts as not
        // composite.
        if (element == null) {
            return false;
        }

        return element.isToBeClosed();
    }

    private static boolean isFirstParameterDirective(@Nullable BladePsiDirective element)
    {
        // Null is never a first-parameter directive.
        if (element == null) {
            return false;
        }

        final IElementType type = element.getDirectiveElementType();
        return ArrayUtil.contains(type, MY_FIRST_PARAMETER_DIRECTIVES);
    }

    @NotNull
    private static String getPresentableDirectiveName(BladePsiDirective element)
    {
        if (element == null) {
            final String str = "?";
            if (str == null) {
                throw new IllegalStateException(String.format("@NotNull method %s.%s must not return null",
                        "com/jetbrains/php/blade/lang/BladeStructureViewFactory", "getPresentableDirectiveName"));
            }
            return str;
        }

        String fullName = element.getName();
        // A missing name, or one with fewer than two characters, shows as "?".
        if (fullName == null || fullName.length() < 2) {
            final String str = "?";
            if (str == null) {
                throw new IllegalStateException(String.format("@NotNull method %s.%s must not return null",
                        "com/jetbrains/php/blade/lang/BladeStructureViewFactory", "getPresentableDirectiveName"));
            }
            return str;
        }

        // Drops the name's first character; the length check above leaves at least one character.
        String str = fullName.substring(1);
        if (str == null) {
            throw new IllegalStateException(String.format("@NotNull method %s.%s must not return null",
                    "com/jetbrains/php/blade/lang/BladeStructureViewFactory", "getPresentableDirectiveName"));
        }
        return str;
    }

    @NotNull
    private static String getPresentableDirectiveFirstParameter(BladePsiDirective element)
    {
        if (element == null) {
            final String str = "?";
            if (str == null) {
                throw new IllegalStateException(String.format("@NotNull method %s.%s must not return null",
                        "com/jetbrains/php/blade/lang/BladeStructureViewFactory", "getPresentableDirectiveFirstParameter"));
            }
            return str;
        }

        // Label starts with the shortened name; guessQuoteCharacter picks the quote character in
        // the text, and if it finds none the label ends in " (?)".
        String str = getPresentableDirectiveName(element);
        final String text = element.getText();
        final Character c = BladeDirectivePsiImpl.guessQuoteCharacter(text);
        if (c == null) {
            str = str + " (?)";
            if (str == null) {
                throw new IllegalStateException(String.format("@NotNull method %s.%s must not return null",
                        "com/jetbrains/php/blade/lang/BladeStructureViewFactory", "getPresentableDirectiveFirstParameter"));
            }
            return str;
        }

        // The search for the opening quote starts at the label's length. With name "@include" and
        // text "@include('a.b')", the label "include" has length 7, the quotes are at 9 and 13,
        // and the result is "include (a.b)".
        final int start = text.indexOf(c, str.length());
        final int end = text.indexOf(c, start + 1);
        // Without a closing quote, the argument runs to the end of the text.
        final String param = end == -1 ? text.substring(start + 1) : text.substring(start + 1, end);
        str += " (" + param + ")";
        if (str == null) {
            throw new IllegalStateException(String.format("@NotNull method %s.%s must not return null",
                    "com/jetbrains/php/blade/lang/BladeStructureViewFactory", "getPresentableDirectiveFirstParameter"));
        }
        return str;
    }

    /**
     * Shared base for the file node and directive nodes, adding nothing to PsiTreeElementBase.
     */
    private static abstract class BladeElement<T extends PsiElement> extends PsiTreeElementBase<T>
    {
        protected BladeElement(T psiElement)
        {
            super(psiElement);
        }
    }
}
