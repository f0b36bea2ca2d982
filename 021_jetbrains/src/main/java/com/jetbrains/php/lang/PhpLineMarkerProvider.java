/*
 * Supplies gutter markers for PHP code in two passes. getLineMarkerInfo is the fast pass: it
 * returns a separator-only marker drawn above named functions (when method separators are
 * enabled), classes and namespaces. collectSlowLineMarkers is the slow pass: it queries the PHP
 * index and class hierarchy for each named element. In it, findChildren adds a marker listing
 * subclasses, implementations or overriding methods, and findParents adds one listing the methods
 * a method overrides or implements. Each hierarchy marker gets a tooltip generator and a
 * navigation handler built over the same element list, so the tooltip and the chooser popup show
 * the same targets.
 */
package com.jetbrains.php.lang;

import com.intellij.codeInsight.daemon.DaemonCodeAnalyzerSettings;
import com.intellij.codeInsight.daemon.GutterIconNavigationHandler;
import com.intellij.codeInsight.daemon.LineMarkerInfo;
import com.intellij.codeInsight.daemon.LineMarkerProvider;
import com.intellij.ide.util.NavigationItemListCellRenderer;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.editor.colors.CodeInsightColors;
import com.intellij.openapi.editor.colors.EditorColorsManager;
import com.intellij.openapi.editor.colors.EditorColorsScheme;
import com.intellij.openapi.editor.markup.GutterIconRenderer;
import com.intellij.openapi.editor.markup.SeparatorPlacement;
import com.intellij.openapi.ui.popup.PopupChooserBuilder;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.pom.Navigatable;
import com.intellij.psi.PsiElement;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.psi.util.PsiUtilBase;
import com.intellij.ui.awt.RelativePoint;
import com.intellij.ui.components.JBList;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.PhpClassHierarchyUtils;
import com.jetbrains.php.PhpIcons;
import com.jetbrains.php.PhpIndex;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocComment;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocMethod;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpElementWithModifier;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;
import com.jetbrains.php.lang.psi.elements.PhpNamespace;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;

import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.swing.Icon;
import javax.swing.JList;
import javax.swing.ListCellRenderer;

import org.jetbrains.annotations.NotNull;

public class PhpLineMarkerProvider implements LineMarkerProvider {

  /**
   * Shared, stateless comparator that orders elements lexicographically by fully qualified name,
   * giving subclass and submethod lists a stable order in tooltips and popups.
   */
  private static final PhpLineMarkerProvider.PhpNamedElementComparator PHP_NAMED_ELEMENT_COMPARATOR = new PhpLineMarkerProvider.PhpNamedElementComparator();
  private final DaemonCodeAnalyzerSettings myDaemonSettings;
  private final EditorColorsManager myColorsManager;
  /**
   * HTML fragments that the tooltip generators join words and lines with, so every tooltip is
   * built as HTML with non-breaking spaces.
   */
  public static final String SPACE = "&nbsp;";
  public static final String BREAK = "<br>";


  public PhpLineMarkerProvider(DaemonCodeAnalyzerSettings daemonSettings, EditorColorsManager colorsManager) {
    myDaemonSettings = daemonSettings;
    myColorsManager = colorsManager;
  }


  /**
   * Gives found implementing classes/overridden methods.
   *
   * @param element  a class or method node
   * @param markers list receiving the results
   */
  private static void findChildren(PhpNamedElement element, final Collection<LineMarkerInfo> markers) {
    // The title is picked once for both branches: only an interface gets the implementation title,
    // so a method always gets the subclass title.
    String title = (element instanceof PhpClass && ((PhpClass)element).isInterface()) ?
                   PhpBundle.message("gutter.overriden.select.implementation.title", element.getName()) :
                   PhpBundle.message("gutter.overriden.select.subclass.title", element.getName());

    PhpIndex phpIndex = PhpIndex.getInstance(element.getProject());
    if (element instanceof PhpClass) {
      final Icon icon = ((PhpClass)element).isInterface() ? PhpIcons.IMPLEMENTED : PhpIcons.OVERRIDEN ;
      // The index result is copied into a new list so that sorting it does not touch the
      // collection the index returned.
      final List<PhpClass> directSubclasses = new ArrayList<PhpClass>(phpIndex.getAllSubclasses(element.getFQN()));
      Collections.sort(directSubclasses, PHP_NAMED_ELEMENT_COMPARATOR);
      // With no subclasses no marker is added, so a class with nothing below it shows no icon.
      if (directSubclasses.size() > 0) {
        markers.add(new LineMarkerInfo(element,
                                       element.getTextOffset(),
                                       icon,
                                       6,
                                       new OverridenTooltipGenerator(directSubclasses, element), new PhpGutterIconNavigationHandler(directSubclasses, title), GutterIconRenderer.Alignment.LEFT));
      }
    }
    else if (element instanceof Method) {
      // A processor built with false walks downwards, so its icon ends up as OVERRIDEN or
      // IMPLEMENTED rather than the upward pair.
      MyHierarchyMethodProcessor methodProcessor = new MyHierarchyMethodProcessor(false);
      PhpClassHierarchyUtils.processOverriddenMethods((Method)element, phpIndex, methodProcessor);
      final List<Method> directSubmethods = methodProcessor.methods;
      if (directSubmethods.size() > 0) {
        // Sorting happens in place on the processor's own list, which is then shared by the
        // tooltip and the navigation handler.
        Collections.sort(directSubmethods, PHP_NAMED_ELEMENT_COMPARATOR);
        markers.add(new LineMarkerInfo(element,
                                       element.getTextOffset(),
                                       methodProcessor.icon,
                                       6,
                                       new OverridenTooltipGenerator(directSubmethods, element), new PhpGutterIconNavigationHandler(directSubmethods, title), GutterIconRenderer.Alignment.LEFT));
      }
    }
  }

  /**
   * Collects every method the hierarchy walk reports and keeps an icon chosen from the direction
   * and the class kinds; process returns true for every method.
   */
  private static class MyHierarchyMethodProcessor implements PhpClassHierarchyUtils.HierarchyMethodProcessor {
    private Icon icon;
    private final List<Method> methods = new ArrayList<Method>();
    private final boolean up;

    public MyHierarchyMethodProcessor(final boolean up) {
      this.up = up;
    }

    public boolean process(final Method method, final PhpClass currentClass, final PhpClass baseClass) {
      final boolean sameInterfaceKind = baseClass.isInterface() == currentClass.isInterface();
      // The icon is overwritten on each call, so the marker shows the icon for the last reported
      // method; e.g. walking down from an interface method into a class gives different kinds and
      // so IMPLEMENTED.
      icon = up ? (sameInterfaceKind ? PhpIcons.OVERRIDES : PhpIcons.IMPLEMENTS) :
             (sameInterfaceKind ? PhpIcons.OVERRIDEN : PhpIcons.IMPLEMENTED);
      methods.add(method);
      return true;
    }
  }

  /**
   * Only methods get a parent marker; classes get no upward marker here.
   */
  private static void findParents(PhpNamedElement element, final Collection<LineMarkerInfo> markers) {
    if (element instanceof Method) {
      MyHierarchyMethodProcessor methodProcessor = new MyHierarchyMethodProcessor(true);
      PhpClassHierarchyUtils.processSuperMethods((Method) element, methodProcessor, false);
      final List<Method> methods = methodProcessor.methods;
      // Unlike findChildren, these super methods are not sorted and keep the order in which the
      // hierarchy walk reported them.
      if (methods.size() > 0) {
        markers.add(new LineMarkerInfo(element,
                                       element.getTextOffset(),
                                       methodProcessor.icon,
                                       6,
                                       new OverridesTooltipGenerator(methods), new PhpGutterIconNavigationHandler(methods, PhpBundle.message("gutter.overriding.select.title")),
                                       GutterIconRenderer.Alignment.LEFT));
      }
    }
  }

  /**
   * Fast pass: when the setting is off, a function skips this branch and reaches the class and
   * namespace check instead. Classes and namespaces get a separator whatever the setting.
   */
  public LineMarkerInfo getLineMarkerInfo(final PsiElement element) {
    if (myDaemonSettings.SHOW_METHOD_SEPARATORS && element instanceof Function) {
      final Function function = (Function)element;
      // Functions with an empty name and PhpDocMethod elements get no separator.
      if (StringUtil.isEmpty(function.getName()) || function instanceof PhpDocMethod) return null;
      return getLineMarker((PhpPsiElement)element);
    }

    if (element instanceof PhpClass || element instanceof PhpNamespace) {
      return getLineMarker((PhpPsiElement)element);
    }

    return null;
  }

  private LineMarkerInfo getLineMarker(PhpPsiElement element) {
    // When a doc comment directly precedes the element, the marker is anchored on it, so the
    // separator is drawn above the comment rather than between the comment and the declaration.
    PhpPsiElement prev = element.getPrevPsiSibling();
    if (prev instanceof PhpDocComment) {
      element = prev;
    }

    // No icon, tooltip or handler: this marker only carries a separator across the element's whole
    // text range.
    LineMarkerInfo info = new LineMarkerInfo(element, element.getTextRange(), null, 4, null, null, GutterIconRenderer.Alignment.RIGHT);
    EditorColorsScheme scheme = myColorsManager.getGlobalScheme();
    // The color is read from the current global scheme on each call, so new markers follow a
    // scheme change.
    info.separatorColor = scheme.getColor(CodeInsightColors.METHOD_SEPARATORS_COLOR);
    info.separatorPlacement = SeparatorPlacement.TOP;
       return info;
  }

  /**
   * Creates line markers for PSI elements that cannot be highlighted rapidly.
   *
   * @param elements       elements that should have line markers
   * @param result         elements will be added to this collection
   */
  public void collectSlowLineMarkers(final List<PsiElement> elements, final Collection<LineMarkerInfo> result) {
    // Both passes run on every named element, so one method can get two markers: one for methods
    // overriding it and one for methods it overrides.
    for (PsiElement element : elements) {
      if (element instanceof PhpNamedElement) {
        findChildren((PhpNamedElement)element, result);
        findParents((PhpNamedElement)element, result);
      }
    }
  }

  private static class PhpNamedElementComparator implements Comparator<PhpNamedElement> {
    public int compare(final PhpNamedElement class1, final PhpNamedElement class2) {
      return class1.getFQN().compareTo(class2.getFQN());
    }
  }

  /**
   * Tooltip for the downward marker; it ignores its argument and reads only the captured list and
   * the element the marker sits on.
   */
  private static class OverridenTooltipGenerator implements com.intellij.util.Function<PhpNamedElement, String> {
    private final Collection<? extends PhpNamedElement> myElements;
    private final PsiElement myElement;

    public OverridenTooltipGenerator(final Collection<? extends PhpNamedElement> elements, PsiElement element) {
      myElements = elements;
      myElement = element;
    }

    public String fun(final PhpNamedElement phpNamedElement) {
      StringBuilder buffer = new StringBuilder();
      // Fewer than six entries are listed one per line; six or more give a one-line summary. E.g.
      // class A with subclasses B and C gives "Is", then "extended by 'B'" and "extended by 'C'"
      // on separate indented lines.
      if (myElements.size() < 6) {
        buffer.append("Is").append(SPACE);
        if (myElement instanceof PhpClass) {
          PhpClass superclass = (PhpClass) myElement;
          for (PhpNamedElement element : myElements) {
            buffer.append(BREAK).append(SPACE).append(SPACE).append(SPACE).append(SPACE);
            // The cast holds for the class branch because the list came from the subclass index;
            // "implemented by" is chosen only for an abstract superclass with a concrete subclass.
            if (superclass.isAbstract() && !((PhpClass) element).isAbstract()) {
              buffer.append("implemented").append(SPACE).append("by");
            } else {
              buffer.append("extended").append(SPACE).append("by");
            }
            buffer.append(SPACE).append("'").append(element.getName()).append("'");
          }
        } else if (myElement instanceof Method) {
          // Method entries are labelled by their containing classes; entries without one are
          // skipped, and if the overridden method has no class the text stays "Is".
          PhpClass superclass = ((Method)myElement).getParentOfType(PhpClass.class);
          if (superclass != null) {
            for (PhpNamedElement element : myElements) {
              PhpClass subclass = element.getParentOfType(PhpClass.class);
              if (subclass != null) {
                buffer.append(BREAK).append(SPACE).append(SPACE).append(SPACE).append(SPACE);
                // An abstract superclass always yields "implemented in class"; only otherwise does
                // the text tell an interface from a class.
                if (superclass.isAbstract()) {
                  buffer.append("implemented").append(SPACE).append("in").append(SPACE).append("class");
                } else {
                  buffer.append("overridden").append(SPACE).append("in").append(SPACE).append(subclass.isInterface() ? "interface" : "class");
                }
                buffer.append(SPACE).append("'").append(subclass.getName()).append("'");
              }
            }
          }
        }
      }
      else if (myElement instanceof PhpClass) {
        buffer.append("Has").append(SPACE);
        if (((PhpClass)myElement).isInterface()) {
          buffer.append("implementations");
        } else {
          buffer.append("subclasses");
        }
      }
      else if (myElement instanceof Method) {
        buffer.append("Has").append(SPACE);
        // The summary looks at whether the method itself is abstract, while the detailed lines
        // above look at whether its class is abstract.
        if (((Method)myElement).isAbstract()) {
          buffer.append("implementations");
        } else {
          buffer.append("overrides");
        }
      }
      return buffer.toString();
    }
  }

  /**
   * Tooltip for the upward marker, with one line per super method, each ending in a break.
   */
  private static class OverridesTooltipGenerator implements com.intellij.util.Function<PhpNamedElement, String> {
    private final Collection<? extends PhpNamedElement> myElements;

    private OverridesTooltipGenerator(final Collection<? extends PhpNamedElement> elements) {
      myElements = elements;
    }

    public String fun(final PhpNamedElement phpNamedElement) {
      StringBuilder buffer = new StringBuilder();
      for (PhpNamedElement element : myElements) {
        buffer.append(((PhpElementWithModifier)element).getModifier().isAbstract()? "Implements" : "Overrides");
        buffer.append(SPACE).append("method").append(SPACE).append("in").append(SPACE);
        PhpNamedElement container = element.getParentOfType(PhpClass.class);
        // With no containing class the text reads "class" followed by "unknown place".
        buffer.append(container != null && ((PhpClass)container).isInterface() ? "interface" : "class").append(SPACE);
        if (container != null) {
          buffer.append("'").append(container.getName()).append("'");
        } else {
          buffer.append("unknown place");
        }
        buffer.append(BREAK);
      }

      return buffer.toString();
    }
  }

  /**
   * Opens the marker's targets when its gutter icon is clicked; it ignores the clicked element and
   * uses the list captured at construction.
   */
  private static class PhpGutterIconNavigationHandler implements GutterIconNavigationHandler<PhpNamedElement> {
    private final Collection<? extends PhpNamedElement> myList;
    private final String myTitle;
    private static final Logger LOG = Logger.getInstance(PhpGutterIconNavigationHandler.class.getName());

    public PhpGutterIconNavigationHandler(final Collection<? extends PhpNamedElement> list, final String title) {
      myList = list;
      myTitle = title;
    }

    public void navigate(final MouseEvent e, final PhpNamedElement elt) {
      ArrayList<Navigatable> navigatable = new ArrayList<Navigatable>();
      List<PsiElement> views = new ArrayList<PsiElement>();
      // Builds two parallel lists: views holds what the popup displays (the containing class for a
      // method) and navigatable holds where to go. The popup maps a selected row index straight
      // into the targets, so the two orders must match.
      for (PhpNamedElement element : myList) {
        if (element instanceof Method) {
          views.add(PsiTreeUtil.getParentOfType(element, PhpClass.class));
        }
        else {
          views.add(element);
        }
        if (element instanceof Navigatable) {
          navigatable.add((Navigatable)element);
        }
      }

      // Checks that every listed element was also navigable, so the row indices line up with the
      // targets.
      LOG.assertTrue(views.size() == navigatable.size());
      openTargets(e, myTitle, new NavigationItemListCellRenderer(), PsiUtilBase.toPsiElementArray(views), navigatable.toArray(new Navigatable[navigatable.size()]));
    }


    /**
     * No targets does nothing, one target navigates at once, and two or more open a chooser
     * listing the views.
     */
    public static void openTargets(@NotNull MouseEvent e,
                                 @NotNull String title,
                                 @NotNull final ListCellRenderer listRenderer,
                                 @NotNull PsiElement[] views,
                                 @NotNull final Navigatable... targets) {
      if (targets.length == 0) {
        return;
      }
      if (targets.length == 1) {
        targets[0].navigate(true);
        return;
      }

      final JList list = new JBList(views);
      list.setCellRenderer(listRenderer);

      new PopupChooserBuilder(list).
        setTitle(title).
        setMovable(true).
        setItemChoosenCallback(
          new Runnable() {
            public void run() {
              // Row indices index the targets array directly; this relies on views and targets
              // being in the same order.
              final int[] ids = list.getSelectedIndices();
              if (ids == null || ids.length == 0) return;

              // The selection is gathered first and each target is then opened in turn.
              final List<Navigatable> selectedElements = new ArrayList<Navigatable>();
              for (int id : ids) {
                selectedElements.add(targets[id]);
              }
              for (Navigatable element : selectedElements) {
                LOG.assertTrue(((PsiElement)element).isValid());
                element.navigate(true);
              }
            }
          }).createPopup().show(new RelativePoint(e));
    }
  }
}
