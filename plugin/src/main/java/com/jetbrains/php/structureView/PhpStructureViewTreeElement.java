/*
 * Builds the PHP structure view tree: each element wraps one PSI element and gets its display text
 * and icons once, when it is created. Children are found on demand by walking the PSI tree. Class
 * methods and fields are added directly, and members whose containing class differs from the
 * viewed class are flagged as inherited. The results are keyed by text offset so they come out in
 * source order. The element also supplies an access-level order for PhpVisibilityComparator and a
 * member-kind weight.
 */
package com.jetbrains.php.structureView;

import com.intellij.codeInsight.navigation.NavigationUtil;
import com.intellij.ide.projectView.PresentationData;
import com.intellij.ide.structureView.StructureViewTreeElement;
import com.intellij.ide.util.treeView.smartTree.TreeElement;
import com.intellij.navigation.ItemPresentation;
import com.intellij.openapi.editor.colors.TextAttributesKey;
import com.intellij.openapi.editor.markup.TextAttributes;
import com.intellij.openapi.project.IndexNotReadyException;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.pom.Navigatable;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiReference;
import com.intellij.ui.RowIcon;
import com.intellij.ui.SimpleTextAttributes;
import com.intellij.util.ArrayUtil;
import com.jetbrains.php.PhpIcons;
import com.jetbrains.php.PhpPresentationUtil;
import com.jetbrains.php.lang.psi.PhpFile;
import com.jetbrains.php.lang.psi.elements.ArrayAccessExpression;
import com.jetbrains.php.lang.psi.elements.Constant;
import com.jetbrains.php.lang.psi.elements.Field;
import com.jetbrains.php.lang.psi.elements.FieldReference;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.Include;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpModifier;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;
import com.jetbrains.php.lang.psi.elements.PhpNamespace;
import com.jetbrains.php.lang.psi.elements.Variable;

import java.util.Collection;
import java.util.Map;
import java.util.TreeMap;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpStructureViewTreeElement implements StructureViewTreeElement, PhpVisibilityComparator.AccessLevelSortOrderProvider {
  private final PsiElement myElement;
  private final ItemPresentation myPresentation;
  private final boolean myInherited;
  /**
   * Gray text attributes used as the default for the INHERITED_MEMBER key.
   */
  private static final TextAttributes INHERITED_MEMBER_TEXT = SimpleTextAttributes.GRAYED_ATTRIBUTES.toTextAttributes();
  public static final TextAttributesKey INHERITED_MEMBER = TextAttributesKey.createTextAttributesKey("PHP_INHERITED_MEMBER", INHERITED_MEMBER_TEXT);


  /**
   * The presentation is built here once and never refreshed, so later edits to the PSI element do
   * not change the label. Inherited elements pass INHERITED_MEMBER as the text attributes key.
   */
  public PhpStructureViewTreeElement(final PsiElement psiElement, final boolean isInherited) {
    myElement = psiElement;

    myInherited = isInherited;
    myPresentation = createPresentation(myElement, isInherited ? INHERITED_MEMBER : null);
    // Presentations of wrapped elements must have text; with assertions on, an element with a null
    // presentable text fails here.
    assert myPresentation.getPresentableText() != null : "PsiElement " + psiElement + " doesn't have any presentable text";
  }

  public PhpStructureViewTreeElement(final PsiElement psiElement) {
    this(psiElement, false);
  }

  @Override
  @Nullable
  public Object getValue() {
    return myElement.isValid() ? myElement : null;
  }

  @NotNull
  public ItemPresentation getPresentation() {
    return myPresentation;
  }

  @NotNull
  public static ItemPresentation createPresentation(final PsiElement myElement, final TextAttributesKey textAttrsKey) {
    if (myElement instanceof PhpFile) {
      final ItemPresentation filePresentation = PhpPresentationUtil.getFilePresentation((PhpFile) myElement);

      if (filePresentation != null) {
        // A PhpFile whose file presentation is null skips the other branches and ends at the
        // exception below.
        return filePresentation;
      }
    } else if (myElement instanceof PhpNamespace) {
      PhpNamespace e = (PhpNamespace) myElement;
      PresentationData data = new PresentationData(e.getFQN(), null, e.getIcon(), e.getIcon(), null);
      if (data != null)
        return data;
    } else if (myElement instanceof PhpClass) {
      final PhpClass e = (PhpClass) myElement;
      PresentationData data = new PresentationData(e.getName(), null, e.getIcon(), e.getIcon(), null);
      if (data != null)
        return data;
    } else if (myElement instanceof Method) {
      final Method e = (Method) myElement;
      // Two-slot row icon: the element's own icon in slot 0 and its visibility icon in slot 1.
      final RowIcon rowIcon = new RowIcon(2);
      rowIcon.setIcon(e.getIcon(), 0);
      rowIcon.setIcon(PhpPresentationUtil.getAccessIcon(e.getAccess()), 1);

      PresentationData data = new PresentationData(PhpPresentationUtil.formatFunction(e), null, rowIcon, rowIcon, textAttrsKey);
      if (data != null)
        return data;
    } else if (myElement instanceof Field) {
      final Field e = (Field) myElement;
      final StringBuilder b = new StringBuilder().append(e.getName());
      PhpPresentationUtil.formatType(b, e);

      final RowIcon rowIcon = new RowIcon(2);
      rowIcon.setIcon(e.getIcon(), 0);
      // A field's visibility comes from its modifier, while a method's comes straight from
      // getAccess().
      rowIcon.setIcon(PhpPresentationUtil.getAccessIcon(e.getModifier().getAccess()), 1);

      PresentationData data = new PresentationData(b.toString(), null, rowIcon, rowIcon, textAttrsKey);
      if (data != null)
        return data;
    } else if (myElement instanceof Function) {
      Function e = (Function) myElement;

      final RowIcon rowIcon = new RowIcon(2);
      rowIcon.setIcon(e.getIcon(), 0);
      // Top-level functions have no visibility modifier, so the public icon is always shown.
      rowIcon.setIcon(PhpPresentationUtil.getAccessIcon(PhpModifier.Access.PUBLIC), 1);

      PresentationData data = new PresentationData(PhpPresentationUtil.formatFunction(e), null, rowIcon, rowIcon, null);

      if (data != null)
        return data;
    } else if (myElement instanceof Variable) {
      final Variable e = (Variable) myElement;
      final StringBuilder b = new StringBuilder();

      // A variable used as an array base shows the whole access text, such as $a['k'], with no
      // type suffix.
      if (e.getParent() instanceof ArrayAccessExpression) {
        b.append(e.getParent().getText());
      } else {
        b.append(e.getName());
        PhpPresentationUtil.formatType(b, e);
      }

      final RowIcon rowIcon = new RowIcon(2);
      rowIcon.setIcon(e.getIcon(), 0);
      rowIcon.setIcon(PhpPresentationUtil.getAccessIcon(PhpModifier.Access.PUBLIC), 1);

      PresentationData data = new PresentationData(b.toString(), null, rowIcon, rowIcon, null);
      if (data != null)
        return data;
    } else if (myElement instanceof Constant) {
      final Constant e = (Constant) myElement;
      final StringBuilder b = new StringBuilder().append(e.getName());
      PhpPresentationUtil.formatType(b, e);

      PresentationData data = new PresentationData(b.toString(), null, e.getIcon(), e.getIcon(), null);

      if (data != null)
        return data;
    } else if (myElement instanceof Include) {
      final Include e = (Include) myElement;
      StringBuilder b = new StringBuilder();
      Icon icon = e.getIcon();
      try {
        b.append(e.getFileName());
      }
      catch (IndexNotReadyException ex) {
        b.append("Resolving...");
        icon = PhpIcons.WAITING;
      }
      catch (Exception otherEx) {
        b.append("?");
      }
      PresentationData data = new PresentationData(b.toString(), null, icon, icon, null);

      if (data != null)
        return data;
    } else {
      PresentationData data = new PresentationData(myElement.getText(), null, null, null, null);
      if (data != null)
        return data;
    }

    throw new IllegalStateException("@NotNull method com/jetbrains/php/structureView/PhpStructureViewTreeElement.createPresentation must not return null");
  }

  /**
   * Functions, and so methods, are always leaves. Children are found again on each call.
   */
  public TreeElement[] getChildren() {
    if (!myElement.isValid() ||
        myElement instanceof Function)
      return EMPTY_ARRAY;

    // Keys are text offsets, so values() yields children in source order. Two children at the same
    // offset keep only one entry.
    final TreeMap<Integer, StructureViewTreeElement> children = new TreeMap<Integer, StructureViewTreeElement>();
    collectChildren(children, myElement);

    return children.values().toArray(new TreeElement[children.size()]);
  }

  /**
   * Adds to the map every displayable descendant of myElement. Non-named, non-include nodes are
   * searched further down, while named elements end the descent.
   */
  private static void collectChildren(final Map<Integer, StructureViewTreeElement> children, PsiElement myElement) {
    if (myElement instanceof PhpClass) {
      // getMethods can return inherited methods, so each method's containing class is compared by
      // identity to tell own members from inherited ones.
      final Collection<Method> methods = ((PhpClass) myElement).getMethods();
      for (Method method : methods) {
        final PhpClass containingClass = method.getContainingClass();

        final boolean isOwnMethod = (containingClass == myElement);

        // members of the internal helper class are not shown
        if (!"\\___PHPSTORM_HELPERS\\object".equals(containingClass.getFQN())) {
          children.put(method.getTextOffset(), new PhpStructureViewTreeElement(method, !isOwnMethod));
        }
      }

      final Collection<Field> fields = ((PhpClass) myElement).getFields();
      for (Field field : fields) {
        final PhpClass containingClass = field.getContainingClass();

        if (!"\\___PHPSTORM_HELPERS\\object".equals(containingClass.getFQN())) {
          final PsiElement parent = field.getParent();
          if (parent != null) {
            // Fields whose parent is a FieldReference are skipped.
            if (!(parent instanceof FieldReference)) {
              final boolean isOwnField = (containingClass == myElement);
              children.put(field.getTextOffset(), new PhpStructureViewTreeElement(field, !isOwnField));
            }
          }
        }
      }
    }

    // The children are visited in reverse. Because put replaces an entry, the child that comes
    // first in the source wins when offsets collide.
    final PsiElement[] elements = ArrayUtil.reverseArray(myElement.getChildren());
    if (elements.length == 0)
      return;

    for (PsiElement e : elements) {
      if (e instanceof PhpNamedElement) {
        // Only these named kinds are shown. Any other PhpNamedElement, such as a method reached
        // here, a field, or a variable that is not a declaration, is dropped, and its subtree is
        // not searched either.
        if (e instanceof PhpFile ||
            (e instanceof Function && !(e instanceof Method)) ||
            (e instanceof Variable && ((Variable) e).isDeclaration()) ||
            e instanceof Constant ||
            e instanceof PhpNamespace ||
            e instanceof PhpClass) {

          final PhpNamedElement namedElement = (PhpNamedElement) e;
          // Named elements with an empty or blank name, for example anonymous ones, are left out.
          if (!StringUtil.isEmptyOrSpaces(namedElement.getName())) {
            children.put(namedElement.getTextOffset(), new PhpStructureViewTreeElement(e));
          }
        }
      } else if (e instanceof Include) {
        children.put(e.getTextOffset(), new PhpStructureViewTreeElement(e));
      } else
        collectChildren(children, e);
    }
  }

  public void navigate(final boolean requestFocus) {
    // When focus is requested, an include opens the first referenced file that resolves to a
    // PhpFile, using its original file. If nothing resolves, or focus is not requested, the
    // include is navigated to like any other element.
    if ((myElement instanceof Include) && requestFocus) {
      final Include include = (Include) myElement;
      final PsiReference[] refs = include.getReferences();

      for (PsiReference ref : refs) {
        PsiElement item = ref.resolve();
        if (item instanceof PhpFile) {
          NavigationUtil.activateFileWithPsiElement(((PhpFile) item).getOriginalFile());
          return;
        }
      }
    }

    ((Navigatable) myElement).navigate(requestFocus);
  }

  public boolean canNavigate() {
    return ((Navigatable) myElement).canNavigate();
  }

  public boolean canNavigateToSource() {
    return ((Navigatable) myElement).canNavigateToSource();
  }

  public boolean isInherited() {
    return myInherited;
  }

  @Override
  public int getAccessLevelSortOrder() {
    if (myElement instanceof Field) {
      final Field field = (Field) myElement;
      return modifierToAccessLevelSortOrder(field.getModifier());
    } else if (myElement instanceof Method) {
      final Method method = (Method) myElement;
      return modifierToAccessLevelSortOrder(method.getModifier());
    }
    return PhpVisibilityComparator.AccessLevelSortOrderProvider.OTHER_ORDER;
  }

  /**
   * Checks public, then protected, then private; a modifier that reports none of these maps to
   * OTHER_ORDER.
   */
  private static int modifierToAccessLevelSortOrder(@NotNull final PhpModifier modifier) {
    if (modifier.isPublic()) {
      return PhpVisibilityComparator.AccessLevelSortOrderProvider.PUBLIC_MEMBER_ORDER;
    } else if (modifier.isProtected()) {
      return PhpVisibilityComparator.AccessLevelSortOrderProvider.PROTECTED_MEMBER_ORDER;
    } else if (modifier.isPrivate()) {
      return PhpVisibilityComparator.AccessLevelSortOrderProvider.PRIVATE_MEMBER_ORDER;
    }
    return PhpVisibilityComparator.AccessLevelSortOrderProvider.OTHER_ORDER;
  }

  /**
   * Lower weights mean earlier kinds: includes 5, constants 10, variables 15, fields 20,
   * everything else 1000. A field that is a class constant gets 10, so it groups with standalone
   * constants.
   */
  public int getMemberKindWeight() {
    if (myElement instanceof Include)
      return 5;
    if (myElement instanceof Constant)
      return 10;
    if (myElement instanceof Field)
      return ((Field) myElement).isConstant() ? 10 : 20;
    if (myElement instanceof Variable)
      return 15;
    return 1000;
  }

  public PsiElement getPsiElement() {
    return myElement;
  }
}
