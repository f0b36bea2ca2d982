/*
 * Builds the IDE structure view for Blade template files. The factory returns a builder only for
 * BladeFileImpl, and the builder's model roots the tree at a FileElement. FileElement walks the
 * file's directives in order. Extends, include and yield directives become leaves labelled with
 * their first quoted argument. Each section directive opens a SectionElement, and any other
 * directive after it is handed to the most recent section, which keeps only some of them as
 * children. Leaf labels drop the first character of the directive name.
 */
package com.jetbrains.php.blade.lang;

import com.intellij.ide.structureView.StructureViewBuilder;
import com.intellij.ide.structureView.StructureViewModel;
import com.intellij.ide.structureView.StructureViewModelBase;
import com.intellij.ide.structureView.StructureViewTreeElement;
import com.intellij.ide.structureView.TreeBasedStructureViewBuilder;
import com.intellij.ide.structureView.impl.common.PsiTreeElementBase;
import com.intellij.lang.PsiStructureViewFactory;
import com.intellij.openapi.editor.Editor;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.tree.IElementType;
import com.jetbrains.php.blade.psi.BladeFileImpl;
import com.jetbrains.php.blade.psi.BladePsiDirective;
import com.jetbrains.php.blade.psi.BladeTokenTypes;

import icons.BladeIcons;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class BladeStructureViewFactory implements PsiStructureViewFactory {

  @Nullable
  public StructureViewBuilder getStructureViewBuilder(final PsiFile psiFile) {
    // Returning null means this factory supplies no structure view for any file that is not a
    // Blade file.
    if (!(psiFile instanceof BladeFileImpl)) {
      return null;
    }

    final BladeFileImpl bladeFile = (BladeFileImpl)psiFile;

    return new TreeBasedStructureViewBuilder() {
      @NotNull
      @Override
      public StructureViewModel createStructureViewModel(@Nullable Editor editor) {
        return new Model(bladeFile, editor);
      }
    };
  }

  private static class Model extends StructureViewModelBase implements StructureViewModel.ElementInfoProvider {

    /**
     * withSuitableClasses limits which PSI element types the model can match to tree nodes, so
     * only directives and the file itself can be picked out.
     */
    @SuppressWarnings("unchecked")
    private static final Class[] SUITABLE_CLASSES = new Class[] {
      BladePsiDirective.class,
      BladeFileImpl.class
    };

    public Model(@NotNull BladeFileImpl psiFile, @Nullable Editor editor) {
      super(psiFile, editor, new FileElement(psiFile));
      withSuitableClasses(SUITABLE_CLASSES);
    }

    @Override
    public boolean isAlwaysShowsPlus(StructureViewTreeElement element) {
      // Sections show an expand marker even before their children are built, since they hold
      // directives collected during the file walk.
      return element instanceof SectionElement;
    }

    @Override
    public boolean isAlwaysLeaf(StructureViewTreeElement element) {
      Class<? extends StructureViewTreeElement> aClass = element.getClass();

      // The exact class is compared rather than instanceof, so SectionElement, a subclass of
      // FirstParameterDirectiveLeafElement, is not treated as a leaf.
      return aClass.equals(DirectiveLeafElement.class) ||
          aClass.equals(FirstParameterDirectiveLeafElement.class);
    }
  }

  private static class FileElement extends BladeElement<BladeFileImpl> {

    public FileElement(BladeFileImpl element) {
      super(element);
    }

    @Nullable
    public String getPresentableText() {
      BladeFileImpl element = getElement();
      // "?" stands in for the label when the element can no longer be reached.
      return element == null ? "?" : element.getName();
    }

    @NotNull
    public Collection<StructureViewTreeElement> getChildrenBase() {
      final BladeFileImpl element = getElement();
      if (element == null) {
        return Collections.emptyList();
      }

      ArrayList<StructureViewTreeElement> result = new ArrayList<StructureViewTreeElement>();
      // Holds the latest section seen so far; while it is null, directives of any type not matched
      // below are dropped.
      SectionElement section = null;

      for (BladePsiDirective directive : element.getDirectives()) {
        IElementType type = directive.getDirectiveElementType();

        if (BladeTokenTypes.EXTENDS_DIRECTIVE == type) {
          result.add(new FirstParameterDirectiveLeafElement(directive));
        }
        else if (BladeTokenTypes.INCLUDE_DIRECTIVE == type) {
          result.add(new FirstParameterDirectiveLeafElement(directive));
        }
        else if (BladeTokenTypes.YIELD_DIRECTIVE == type) {
          result.add(new FirstParameterDirectiveLeafElement(directive));
        }
        else if (BladeTokenTypes.SECTION_DIRECTIVE == type) {
          section = new SectionElement(directive);

          result.add(section);
        }
        else if (section != null) {
          section.addFollowingDirective(directive);
        }
      }

      return result;
    }
  }

  private static class SectionElement extends FirstParameterDirectiveLeafElement {
    /**
     * These directives are shown as plain leaves with no parameter in the label.
     */
    private final static List<IElementType> SIMPLE_LEAF_TYPES = Arrays.asList(
        BladeTokenTypes.OVERWRITE_DIRECTIVE,
        BladeTokenTypes.PARENT_DIRECTIVE,
        BladeTokenTypes.STOP_DIRECTIVE,
        BladeTokenTypes.SHOW_DIRECTIVE
    );

    private List<BladePsiDirective> myFollowingDirectives = new ArrayList<BladePsiDirective>();

    public SectionElement(BladePsiDirective element) {
      super(element);
    }

    void addFollowingDirective(BladePsiDirective directive) {
      myFollowingDirectives.add(directive);
    }

    @NotNull
    @Override
    public Collection<StructureViewTreeElement> getChildrenBase() {
      ArrayList<StructureViewTreeElement> result = new ArrayList<StructureViewTreeElement>();

      for (BladePsiDirective directive : myFollowingDirectives) {
        IElementType type = directive.getDirectiveElementType();

        // Collected directives of any type not listed here are left out of the section's children.
        if (BladeTokenTypes.INCLUDE_DIRECTIVE == type) {
          result.add(new FirstParameterDirectiveLeafElement(directive));
        }
        else if (SIMPLE_LEAF_TYPES.contains(type)) {
          result.add(new DirectiveLeafElement(directive));
        }
      }

      return result;
    }

    @Override
    public Icon getIcon(boolean open) {
      return BladeIcons.Section;
    }
  }

  private static class FirstParameterDirectiveLeafElement extends DirectiveLeafElement {
    public FirstParameterDirectiveLeafElement(BladePsiDirective element) {
      super(element);
    }

    @NotNull
    @Override
    public String getPresentableText() {
      final BladePsiDirective element = getElement();
      if (element == null) {
        return "?";
      }
      // For "@include('partials.nav')" the base label is "include" (length 7), so the quote search
      // starts at offset 7. The single quote at 9 is found, the closing one at 22, and the result
      // is "include (partials.nav)".
      String name = super.getPresentableText();
      String text = element.getText();

      int singleQuoteIndex = text.indexOf('\'', name.length());
      int doubleQuoteIndex = text.indexOf('"', name.length());

      // With no quote after the name, the label shows "(?)" in place of the argument.
      if (singleQuoteIndex == -1 && doubleQuoteIndex == -1) {
        return name+" (?)";
      }
      else {
        char quote;

        if (singleQuoteIndex == -1) {
          quote = '"';
        }
        else if (doubleQuoteIndex == -1) {
          quote = '\'';
        }
        else {
          // Whichever quote kind comes first wins, so the other kind inside the argument stays
          // part of the text.
          quote = singleQuoteIndex < doubleQuoteIndex ? '\'' : '"';
        }

        int begin = text.indexOf(quote, name.length());
        int end = text.indexOf(quote, begin + 1);

        // If the opening quote is never closed, the argument runs to the end of the directive
        // text.
        String parameter = end == -1 ? text.substring(begin + 1) : text.substring(begin + 1, end);

        return name+" ("+parameter+")";
      }
    }
  }

  private static class DirectiveLeafElement extends BladeElement<BladePsiDirective> {
    public DirectiveLeafElement(BladePsiDirective element) {
      super(element);
    }

    @NotNull
    @Override
    public Collection<StructureViewTreeElement> getChildrenBase() {
      return Collections.emptyList();
    }

    @NotNull
    @Override
    public String getPresentableText() {
      final BladePsiDirective element = getElement();
      if (element == null) {
        return "?";
      }
      String name = element.getName();

      // The first character is dropped, e.g. "@yield" becomes "yield". A null name, or one shorter
      // than two characters, becomes "?".
      return name != null && name.length() >= 2 ? name.substring(1) : "?";
    }

    @Override
    public Icon getIcon(boolean open) {
      return BladeIcons.Directive;
    }
  }

  /**
   * Common base for every node type here; it adds nothing beyond PsiTreeElementBase, which holds
   * the wrapped PSI element.
   */
  private static abstract class BladeElement<T extends PsiElement> extends PsiTreeElementBase<T> {
    protected BladeElement(T psiElement) {
      super(psiElement);
    }
  }
}
