/*
 * Supplies the list renderer used when a goto-target popup offers PHP named elements, and returns
 * null for any other element. Each row's text is a name, then three spaces, then the element's
 * namespace with its trailing backslash removed. No container text is shown, and icon flags are
 * zero.
 */
package com.jetbrains.php.lang.findUsages;

import com.intellij.codeInsight.navigation.GotoTargetHandler;
import com.intellij.codeInsight.navigation.GotoTargetRendererProvider;
import com.intellij.ide.util.PsiElementListCellRenderer;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpClassMember;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpGotoTargetRendererProvider implements GotoTargetRendererProvider {

  @Nullable
  @Override
  public PsiElementListCellRenderer getRenderer(@NotNull PsiElement element, @NotNull GotoTargetHandler.GotoData gotoData) {
    if (element instanceof PhpNamedElement) {
      return new PhpNamedElementPsiElementListCellRenderer();
    }


    return null;
  }

  static public class PhpNamedElementPsiElementListCellRenderer extends PsiElementListCellRenderer<PhpNamedElement> {
    @Override
    public String getElementText(PhpNamedElement element) {
      StringBuilder sb = new StringBuilder();
      // A class member is shown by its containing class's name, not its own; when it has no
      // containing class, its FQN is used instead. If getNamespaceName returns "\App\" for a
      // member of class Foo, the row reads "Foo   \App".
      if (element instanceof PhpClassMember){
        PhpClass aClass = ((PhpClassMember) element).getContainingClass();
        if (aClass != null) {
          sb.append(aClass.getName());
        } else {
          sb.append(element.getFQN());
        }
      } else {
        // Elements that are not class members show their own short name.
        sb.append(element.getName());
      }
      sb.append("   ").append(StringUtil.trimEnd(element.getNamespaceName(), "\\"));
      return sb.toString();
    }

    @Override
    public String getContainerText(PhpNamedElement element, String name) {
      // Null container text leaves only the element text in the row.
      return null;
    }

    @Override
    protected int getIconFlags() {
      return 0;
    }
  }
}
