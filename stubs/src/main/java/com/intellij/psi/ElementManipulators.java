// Stand-in for the IDE platform's ElementManipulators: where the value text of an element lies, as the manipulator that
// plug-ins register for its class (<lang.elementManipulator forClass implementationClass>) gives it; without one, the text
// without its quotes.
package com.intellij.psi;

import com.intellij.openapi.util.TextRange;
import org.w3c.dom.Element;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

public class ElementManipulators {
  private static final Map<Class<?>, Optional<AbstractElementManipulator<?>>> MANIPULATORS = new ConcurrentHashMap<>();

  /** The element with its value text replaced by the registered manipulator; without one, the element as it is. */
  @SuppressWarnings("unchecked")
  public static <T extends PsiElement> T handleContentChange(T element, String text) {
    AbstractElementManipulator<T> manipulator = (AbstractElementManipulator<T>)getManipulator(element);
    return manipulator == null ? element : manipulator.handleContentChange(element, text);
  }

  /** The element with the text at the range in it replaced by the registered manipulator; without one, the element as it is. */
  @SuppressWarnings("unchecked")
  public static <T extends PsiElement> T handleContentChange(T element, TextRange range, String text) {
    AbstractElementManipulator<T> manipulator = (AbstractElementManipulator<T>)getManipulator(element);
    return manipulator == null ? element : manipulator.handleContentChange(element, range, text);
  }

  /** The value text of the element. */
  public static String getValueText(PsiElement element) {
    return getValueTextRange(element).substring(element.getText());
  }

  public static int getOffsetInElement(PsiElement element) {
    return getValueTextRange(element).getStartOffset();
  }

  /** The range the registered manipulator gives; without one, the text without its quotes (1 to the end, or to the closing
   * quote where the text ends with it). */
  @SuppressWarnings("unchecked")
  public static TextRange getValueTextRange(PsiElement element) {
    AbstractElementManipulator<PsiElement> manipulator = (AbstractElementManipulator<PsiElement>)getManipulator(element);
    if (manipulator != null) return manipulator.getRangeInElement(element);
    String text = element.getText();
    int start = text != null && !text.isEmpty() && (text.charAt(0) == '"' || text.charAt(0) == '\'') ? 1 : 0;
    int end = text == null ? 0 : start == 1 && text.length() > 1 && text.charAt(text.length() - 1) == text.charAt(0) ? text.length() - 1 : text.length();
    return new TextRange(start, Math.max(start, end));
  }

  /** The manipulator registered for the element's class (or a superclass or interface of it), or null. */
  public static AbstractElementManipulator<?> getManipulator(PsiElement element) {
    return MANIPULATORS.computeIfAbsent(element.getClass(), ElementManipulators::registered).orElse(null);
  }

  private static Optional<AbstractElementManipulator<?>> registered(Class<?> elementClass) {
    ClassLoader loader = ElementManipulators.class.getClassLoader();
    for (Element entry : com.intellij.ide.plugins.ExampleHost.descriptorEntries(loader, "lang.elementManipulator")) {
      try {
        if (!Class.forName(entry.getAttribute("forClass"), false, loader).isAssignableFrom(elementClass)) continue;
        return Optional.of((AbstractElementManipulator<?>)Class.forName(entry.getAttribute("implementationClass"), true, loader)
          .getDeclaredConstructor().newInstance());
      }
      catch (ClassNotFoundException e) {
        // A manipulator for a class that is not here manipulates nothing here.
      }
      catch (ReflectiveOperationException e) {
        throw new IllegalStateException("Cannot create the element manipulator " + entry.getAttribute("implementationClass"), e);
      }
    }
    return Optional.empty();
  }
}
