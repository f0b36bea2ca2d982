/*
 * Models one command-line option of a framework command (its name, an optional shortcut, an
 * optional value pattern and help) and stores it as an "option" element. readFromElement checks
 * the element and resolves the pattern attribute against the ValuePattern names, and
 * writeToElement does the reverse. During completion, handleInsert appends a space after an option
 * without a pattern, or lets the pattern insert its own separator. Of the two ValuePattern
 * constants, SPACE takes its value as the next separate token, while EQUALS joins it with "=".
 */
package com.jetbrains.php.framework.data;

import com.intellij.codeInsight.completion.InsertionContext;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.text.StringUtil;
import com.jetbrains.php.FrameworkBundle;

import org.jdom.Element;
import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.Nullable;
import org.xml.sax.SAXException;

public class FrameworkOption {
  @NonNls static final String OPTION = "option";

  @NonNls private static final String NAME = "name";
  @NonNls private static final String PATTERN = "pattern";
  @NonNls private static final String SHORTCUT = "shortcut";

  private final String myName;
  private final String myShortcut;
  /**
   * A null pattern means the option takes no value.
   */
  private final ValuePattern myValuePattern;
  private final String myHelp;

  public FrameworkOption(String name, @Nullable String shortcut, @Nullable ValuePattern valuePattern, @Nullable String help) {
    myName = name;
    myShortcut = shortcut;
    myValuePattern = valuePattern;
    myHelp = help;
  }

  public String getName() {
    return myName;
  }

  /**
   * A null shortcut and an empty one both count as no shortcut.
   */
  public boolean hasShortcut() {
    return !StringUtil.isEmpty(myShortcut);
  }

  @Nullable
  public String getShortcut() {
    return myShortcut;
  }

  public boolean hasValue() {
    return myValuePattern != null;
  }

  @Nullable
  public ValuePattern getValuePattern() {
    return myValuePattern;
  }

  @Nullable
  public String getHelp() {
    return myHelp;
  }

  public void writeToElement(Element element) {
    final Element option = new Element(OPTION);
    element.addContent(option);
    option.setAttribute(NAME, getName());
    // The shortcut is written whenever it is non-null, even when empty, and the pattern is saved
    // by its getName text.
    if (myShortcut != null) {
      option.setAttribute(SHORTCUT, myShortcut);
    }
    if (myValuePattern != null) {
      option.setAttribute(PATTERN, myValuePattern.getName());
    }
    FrameworkCommand.writeHelp(option, myHelp);
  }

  public static FrameworkOption readFromElement(Element element, String parentName) throws SAXException {
    // parentName is used only in the error message for a misplaced element.
    if (!OPTION.equals(element.getName())) {
      throw new SAXException(FrameworkBundle.message("framework.0.element.should.contain.only.1.elements", parentName, OPTION));
    }

    final String name = element.getAttributeValue(NAME);
    if (StringUtil.isEmpty(name)) {
      throw new SAXException(
        FrameworkBundle.message("framework.missing.required.non.empty.attribute.0.in.1.element", NAME, OPTION));
    }

    String patternName = element.getAttributeValue(PATTERN);
    ValuePattern pattern = null;
    // The pattern name is trimmed and then matched case-sensitively against getName. For example,
    // " equals " resolves to EQUALS, but "Equals" or a blank value leaves the pattern null, so the
    // option takes no value rather than failing.
    if (!StringUtil.isEmptyOrSpaces(patternName)) {
      patternName = patternName.trim();
      for (ValuePattern valuePattern : ValuePattern.values()) {
        if (patternName.equals(valuePattern.getName())) {
          pattern = valuePattern;
          break;
        }
      }
    }
    String shortcut = element.getAttributeValue(SHORTCUT);
    // The shortcut is trimmed, and an absent attribute stays null.
    shortcut = shortcut != null ? shortcut.trim() : shortcut;
    final String help = FrameworkCommand.readHelp(element);
    return new FrameworkOption(name, shortcut, pattern, help);
  }

  public void handleInsert(final InsertionContext context) {
    if (myValuePattern == null) {
      final Document document = context.getDocument();
      // An option without a value still gets a trailing space so the next argument can follow, and
      // the caret is then placed at the completion tail.
      document.insertString(context.getTailOffset(), " ");
      context.getEditor().getCaretModel().moveToOffset(context.getTailOffset());
    }
    else {
      myValuePattern.handleInsert(context);
    }
  }

  public enum ValuePattern {
    SPACE {
      @NonNls
      String getName() {
        return "space";
      }

      public boolean hasSeparateValue() {
        return true;
      }

      public void handleInsert(InsertionContext context) {
        final Document document = context.getDocument();
        document.insertString(context.getTailOffset(), " ");
        context.getEditor().getCaretModel().moveToOffset(context.getTailOffset());
      }

      public boolean matches(FrameworkOption param, String part) {
        // A separate-value option appears as a whole token, so it must equal the name or shortcut
        // exactly; for example "--env" matches an option named "--env".
        return param.getName().equals(part) || param.getShortcut() != null && param.getShortcut().equals(part);
      }
    },
    EQUALS {
      @NonNls
      String getName() {
        return "equals";
      }

      public boolean hasSeparateValue() {
        return false;
      }

      public void handleInsert(InsertionContext context) {
        final Document document = context.getDocument();
        document.insertString(context.getTailOffset(), "=");
        context.getEditor().getCaretModel().moveToOffset(context.getTailOffset());
      }

      public boolean matches(FrameworkOption param, String part) {
        // Matches tokens that start with the name or shortcut followed by "=". For example,
        // "--env=prod" matches an option named "--env", but a bare "--env" does not.
        return part.startsWith(param.getName() + "=") ||
               param.getShortcut() != null && part.startsWith(param.getShortcut() + "=");
      }

      @Override
      public Pair<String, String> parseOptionAndValue(String text) {
        // The base method throws only for patterns with a separate value, so for EQUALS this call
        // passes, and its result is discarded.
        super.parseOptionAndValue(text);
        final int index = text.indexOf('=');
        // Splits at the first '='. For example, "--env=a=b" gives ("--env", "a=b"), and text
        // without '=' gives (text, null).
        if (index == -1) return Pair.create(text, null);
        return Pair.create(text.substring(0, index), text.substring(index+1));
      }
    };

    @NonNls
    abstract String getName();

    public abstract boolean hasSeparateValue();

    public abstract void handleInsert(InsertionContext context);

    /**
     * SPACE does not override this method, so calling it on SPACE throws an IllegalStateException.
     * For any pattern without a separate value, it returns the pattern name paired with null.
     */
    public Pair<String, String> parseOptionAndValue(String text) {
      if (hasSeparateValue()) {
        throw new IllegalStateException("Option has separate value");
      }
      return Pair.create(getName(), null);
    }

    public abstract boolean matches(FrameworkOption param, String part);
  }
}
