/*
 * Parses serialized variable text from the debugger into value trees. deserialize wraps the bytes
 * in a VariableReader, and build reads a one-letter type code and hands off to a builder that
 * consumes the rest of that value from the same stream. The array and object builders call build
 * for each child, attaching each parsed value with setValue. Each child expression comes from the
 * parent expression, or is a top-level $-variable when the parent is null. A count sent without a
 * body gives no children but keeps the count, so isFullyLoaded reports false.
 */
package com.jetbrains.php.debug.zend.debugger.valueModel;

import com.jetbrains.php.debug.TypeInfo;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.xdebugger.ui.DebuggerIcons;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.debug.PhpDebugUtil;

import java.io.ByteArrayInputStream;
import java.io.UnsupportedEncodingException;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ZendDebuggerExpressionValue implements TypeInfo {
  public static final ZendDebuggerExpression[] EMPTY_EXPRESSION_ARRAY = new ZendDebuggerExpression[0];

  public static final int NULL_TYPE = 0;
  public static final int INT_TYPE = 1;
  public static final int STRING_TYPE = 2;
  public static final int BOOLEAN_TYPE = 3;
  public static final int DOUBLE_TYPE = 4;
  public static final int ARRAY_TYPE = 5;
  public static final int OBJECT_TYPE = 6;
  public static final int RESOURCE_TYPE = 7;

  /**
   * Shared fallback for unknown type codes, exhausted input and expressions never given a value;
   * its type string is null.
   */
  public static final ZendDebuggerExpressionValue NULL_VALUE = new ZendDebuggerExpressionValue(NULL_TYPE, null, null, "null");

  protected int type;
  protected ZendDebuggerExpression[] myChildren;
  /**
   * Count reported by the debugger, which can exceed myChildren.length when the children were not
   * sent.
   */
  protected int myChildrenCount;
  protected Object myValue;
  protected String myValueAsString;
  protected final String myTypeAsString;

  public ZendDebuggerExpressionValue(int type, String typeAsString, Object value, String valueAsString) {
    this(type, typeAsString, value, valueAsString, EMPTY_EXPRESSION_ARRAY, 0);
  }

  public ZendDebuggerExpressionValue(int type, String typeAsString, Object value, String valueAsString, ZendDebuggerExpression[] children,
                                     int childrenCount) {
    this.type = type;
    myValue = value;
    myValueAsString = valueAsString;
    myChildren = children;
    myChildrenCount = childrenCount;
    myTypeAsString = typeAsString;
  }

  public int getType() {
    return type;
  }

  public String getTypeAsString() {
    return myTypeAsString;
  }

  public Object getValue() {
    return myValue;
  }

  public String getValueAsString() {
    return myValueAsString;
  }

  public boolean isNull() {
    return type == NULL_TYPE;
  }

  /**
   * Null, unknown codes and every scalar type count as primitive; only array, object and resource
   * do not.
   */
  public boolean isPrimitive() {
    switch (type) {
      case ARRAY_TYPE:
      case OBJECT_TYPE:
      case RESOURCE_TYPE:
        return false;
    }

    return true;
  }

  public boolean isString() {
    return type == STRING_TYPE;
  }

  public boolean isBoolean() {
    return type == BOOLEAN_TYPE;
  }

  public boolean isNumber() {
    return type == INT_TYPE || type == DOUBLE_TYPE;
  }

  @Override
  public boolean isFloat() {
    return type == DOUBLE_TYPE;
  }

  public boolean isArray() {
    return type == ARRAY_TYPE;
  }

  public boolean isObject() {
    return type == OBJECT_TYPE;
  }

  /**
   * For example, an array reported as holding 3 items but sent with no body has count 3 and no
   * children, so this returns false.
   */
  public boolean isFullyLoaded() {
    return myChildrenCount == myChildren.length;
  }

  public ZendDebuggerExpression[] getChildren() {
    return myChildren;
  }

  public int getChildrenCount() {
    return myChildrenCount;
  }

  @NotNull
  public static Icon getIcon(@NotNull ZendDebuggerExpressionValue expressionValue) {
    switch (expressionValue.getType()) {
      case ARRAY_TYPE:
        return DebuggerIcons.ARRAY_VALUE_ICON;
      case OBJECT_TYPE:
        return DebuggerIcons.VALUE_ICON;
      default:
        return DebuggerIcons.PRIMITIVE_VALUE_ICON;
    }
  }

  /**
   * @param expression parent expression, or null to create top-level variables
   */
  public static ZendDebuggerExpressionValue deserialize(@NotNull Project project,
                                                        final ZendDebuggerExpression expression,
                                                        String str) {
    // The string is turned into bytes with the platform default charset; string contents are later
    // decoded with the project's debug output encoding.
    return deserialize(project, expression, str.getBytes());
  }

  /**
   * @param expression parent expression, or null to create top-level variables
   */
  public static ZendDebuggerExpressionValue deserialize(@NotNull Project project,
                                                        @Nullable final ZendDebuggerExpression expression,
                                                        byte[] result) {
    if (result == null) {
      // A missing payload is parsed as a single 'N', which build maps to NULL_VALUE.
      result = new byte[]{'N'};
    }
    return build(expression, new VariableReader(project, result));
  }

  public static ZendDebuggerExpressionValue build(@Nullable ZendDebuggerExpression expression, @NotNull VariableReader reader) {
    // Codes not listed here, including 'N' and the blank that readType returns at end of input,
    // fall through to NULL_VALUE.
    switch (reader.readType()) {
      case 's':
        return buildStringType(reader);
      case 'a':
        return buildArrayType(expression, reader);
      case 'i':
        return buildIntType(reader);
      case 'd':
        return buildDoubleType(reader);
      case 'O':
        return buildObjectType(expression, reader);
      case 'r':
        return buildResourceType(reader);
      case 'b':
        return buildBooleanType(reader);
    }

    return NULL_VALUE;
  }

  public static ZendDebuggerExpressionValue buildIntType(@NotNull VariableReader reader) {
    String value = reader.readToken();
    return new ZendDebuggerExpressionValue(INT_TYPE, "integer", value, value);
  }

  public static ZendDebuggerExpressionValue buildDoubleType(@NotNull VariableReader reader) {
    String value = reader.readToken();
    return new ZendDebuggerExpressionValue(DOUBLE_TYPE, "double", value, value);
  }

  public static ZendDebuggerExpressionValue buildStringType(@NotNull VariableReader reader) {
    String value = reader.readString();
    return new ZendDebuggerExpressionValue(STRING_TYPE, "string", value, value);
  }

  public static ZendDebuggerExpressionValue buildBooleanType(@NotNull VariableReader reader) {
    String value = reader.readToken();
    // Only the token "0" shows as false, and any other token shows as true; the raw token is kept
    // as the value.
    String valueAsString = value.equals("0") ? "false" : "true";
    return new ZendDebuggerExpressionValue(BOOLEAN_TYPE, "bool", value, valueAsString);
  }

  public static ZendDebuggerExpressionValue buildResourceType(@NotNull VariableReader reader) {
    int resourceNumber = reader.readInt();
    int resourceType = reader.readInt();
    String value = reader.readToken();
    // For input r:3:7:stream; the reader yields number 3, skips 7, and reads the token "stream",
    // giving "resource id='3' type='stream'".
    String valueAsString = "resource id='" + resourceNumber + "' type='" + value + "'";
    return new ZendDebuggerExpressionValue(RESOURCE_TYPE, "resource", value, valueAsString);
  }

  public static ZendDebuggerExpressionValue buildArrayType(@Nullable ZendDebuggerExpression expression, @NotNull VariableReader reader) {
    int objectLength = reader.readInt();
    int originalLength = objectLength;
    // a:3; carries a count with no body, so isLastEnd sees ';' and no children are read while the
    // count stays 3. In a:2:{...} the character after 2 is ':', and readType later skips it along
    // with the brace.
    if (reader.isLastEnd()) {
      objectLength = 0;
    }
    ZendDebuggerExpression[] variableNodes = new ZendDebuggerExpression[objectLength];
    for (int i = 0; i < objectLength; i++) {
      boolean isInteger = (reader.readType() == 'i');
      // Integer keys are read as numbers and turned back into text; other keys are length-prefixed
      // strings.
      String name = (isInteger) ? Integer.toString(reader.readInt()) : reader.readString();
      if (expression == null) {
        variableNodes[i] = createDefaultVariable(name);
      }
      else {
        // Integer key 0 gives "[0]", while string keys are passed through StringUtil.SINGLE_QUOTER
        // before being bracketed.
        String fullName = '[' + (isInteger ? name : StringUtil.SINGLE_QUOTER.fun(name)) + ']';
        variableNodes[i] = expression.createChildExpression(name, name, fullName);
      }
      // The child's value is parsed from the same stream with the child as parent, so nested
      // arrays extend the path one level at a time.
      variableNodes[i].setValue(ZendDebuggerExpressionValue.build(variableNodes[i], reader));
    }
    // The presentation uses the reported count, not the number of children actually read.
    String valueAsString = PhpBundle.message("debug.composite.value.presentation", originalLength);
    return new ZendDebuggerExpressionValue(ARRAY_TYPE, "array", "", valueAsString, variableNodes, originalLength);
  }

  public static ZendDebuggerExpressionValue buildObjectType(@Nullable ZendDebuggerExpression expression, @NotNull VariableReader reader) {
    String objectName = reader.readString();
    int objectLength = reader.readInt();
    int originalLength = objectLength;
    if (reader.isLastEnd()) {
      objectLength = 0;
    }
    ZendDebuggerExpression[] expressionNodes = new ZendDebuggerExpression[objectLength];
    for (int i = 0; i < objectLength; i++) {
      String name;
      if (reader.readType() == 'i') {
        name = Integer.toString(reader.readInt());
      }
      else {
        name = reader.readString();
      }
      if (expression == null) {
        expressionNodes[i] = createDefaultVariable(name);
      }
      else {
        String presentation;
        // The presentation is the text after the last colon, or the whole name when there is none,
        // since lastIndexOf returns -1; "x:y" shows as "y" and is accessed as "->y", while the
        // path keeps "x:y".
        int position = name.lastIndexOf(':');
        presentation = name.substring(position + 1);
        expressionNodes[i] = expression.createChildExpression(name, presentation, "->" + presentation);
      }
      expressionNodes[i].setValue(build(expressionNodes[i], reader));
    }
    String valueAsString = PhpBundle.message("debug.composite.value.presentation", originalLength);
    // The class name read first serves as both the type string and the value.
    return new ZendDebuggerExpressionValue(OBJECT_TYPE, objectName, objectName, valueAsString, expressionNodes, originalLength);
  }

  public static ZendDebuggerExpression createDefaultVariable(String name) {
    // A top-level name "foo" becomes expression "$foo", displayed as "foo".
    return new ZendDebuggerExpressionImpl('$' + name, name);
  }

  public static class VariableReader extends ByteArrayInputStream {
    private final Project myProject;

    private VariableReader(@NotNull Project project, byte[] result) {
      super(result);
      myProject = project;
    }

    /**
     * Separators ; : { } are skipped so the next letter is the type code; end of input returns a
     * blank, which build treats as null.
     */
    private char readType() {
      char curr;
      do {
        int temp = super.read();
        if (temp == -1) {
          return ' ';
        }
        curr = (char)temp;
      }
      while (curr == ';' || curr == ':' || curr == '{' || curr == '}');
      return curr;
    }

    /**
     * Leading ; and : are skipped, and characters are gathered up to the next ; or :, so "i:42;"
     * yields "42".
     */
    private String readToken() {
      StringBuffer buffer = new StringBuffer(6);
      char curr;
      do {
        curr = (char)super.read();
      }
      while (curr == ';' || curr == ':');
      while (curr != ';' && curr != ':') {
        buffer.append(curr);
        curr = (char)super.read();
      }
      return buffer.toString();
    }

    private String readString() {
      int length = readInt();
      assert length > -1 : new String(buf);
      // After the length, everything up to and including the opening quote is skipped, then
      // exactly length bytes are read, so the content may contain quotes or separators.
      while ((char)super.read() != '"') {
      }
      byte[] bytes = new byte[length];
      read(bytes, 0, length);
      // Consumes the closing quote so the next read starts at the separator.
      super.read();
      return getText(bytes);
    }

    /**
     * Skips non-digit characters, treating a '-' among them as a sign, then accumulates decimal
     * digits; ":12;" yields 12.
     */
    public int readInt() {
      char curr;
      int result = 0;
      boolean isMinus = false;
      do {
        curr = (char)super.read();
        if (curr == '-') isMinus = true;
      }
      while (!Character.isDigit(curr));
      do {
        result *= 10;
        result += Character.getNumericValue(curr);
        // mark(1) records the position just after each digit, so the final mark sits right after
        // the number even though the loop condition then consumes one more character; isLastEnd
        // relies on this.
        mark(1);
      }
      while (Character.isDigit(curr = (char)super.read()));
      if (isMinus) result *= -1;
      return result;
    }

    // Goes back to the position right after the last read integer and checks whether it ends there
    private boolean isLastEnd() {
      reset();
      char curr = (char)super.read();
      return curr == ';';
    }

    private String getText(byte[] buf) {
      try {
        // Bytes are decoded with the project's debug output encoding, falling back to the platform
        // default if that charset is not supported.
        return new String(buf, PhpDebugUtil.getDebugOutputEncoding(myProject));
      }
      catch (UnsupportedEncodingException e) {
        return new String(buf);
      }
    }
  }
}
