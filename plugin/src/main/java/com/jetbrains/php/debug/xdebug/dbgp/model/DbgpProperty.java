/*
 * Turns a DBGP property element into a typed view of one debugger value and its nested properties.
 * The element constructor reads attributes, falls back to child elements for the name, full name,
 * class name and value, and builds child properties by recursion. Names and values are kept as
 * Value pairs of text and encoding, decoded only when a getter supplies a target charset. Two more
 * constructors build properties that come from no element: one for an exception break, with code
 * and message children, and one for a plain named leaf. The type checks compare the type attribute
 * with fixed type words.
 */
package com.jetbrains.php.debug.xdebug.dbgp.model;

import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.util.text.StringUtilRt;
import com.jetbrains.php.debug.TypeInfo;
import com.jetbrains.php.debug.xdebug.dbgp.DbgpUtil;
import com.jetbrains.php.debug.xdebug.dbgp.messages.DbgpExceptionBreak;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import org.jdom.Element;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class DbgpProperty implements TypeInfo {
  private static final String STRING_TYPE = "string";
  private static final String OBJECT_TYPE = "object";
  private static final String ARRAY_TYPE = "array";
  private static final String BOOL_TYPE = "bool";
  private static final String INT_TYPE = "int";

  public static final String RESOURCE_TYPE = "resource";
  public static final String NULL_TYPE = "null";
  public static final String UNINITIALIZED_TYPE = "uninitialized";

  private static final Logger LOG = Logger.getInstance(DbgpProperty.class);
  /**
   * Null only in properties built by the name, value and type constructor; every other constructor
   * sets each Value field.
   */
  private final Value myShortName;
  private final Value myFullName;
  private final String myType;
  private final Value myClassName;
  private final boolean myIsConstant;
  private final boolean myHasChildren;
  private final String myDefaultEncoding;
  private final Value myRawValue;
  private final int myValueSize;
  private final int myChildCount;
  private final String myAddress;
  /**
   * Holds the nested property elements actually parsed. myChildCount comes from the numchildren
   * attribute and is kept apart from the size of this list.
   */
  private final List<DbgpProperty> myLoadedChildren;
  // the engine's space-separated "facet" words, e.g. "public static" or "readonly return_value virtual"
  private String myFacet;
  private static final String ATTR_ENCODING = "encoding";

  public DbgpProperty(@NotNull final Element element) throws IOException {
    myLoadedChildren = new ArrayList<>();

    myShortName = getExtendedProperty(element, "name");
    myFullName = getExtendedProperty(element, "fullname");
    myType = element.getAttributeValue("type");
    myFacet = element.getAttributeValue("facet");
    myClassName = getExtendedProperty(element, "classname");
    myIsConstant = DbgpUtil.toBoolean(element.getAttributeValue("constant"));
    myHasChildren = DbgpUtil.toBoolean(element.getAttributeValue("children"));
    myDefaultEncoding = element.getAttributeValue(ATTR_ENCODING);
    // Falls back to 0 when the attribute is missing or is not a number; the size attribute below
    // is handled the same way.
    myChildCount = StringUtilRt.parseInt(element.getAttributeValue("numchildren"), 0);
    myAddress = element.getAttributeValue("address");
    myValueSize = StringUtilRt.parseInt(element.getAttributeValue("size"), 0);

    final String value;
    String valueEncoding = myDefaultEncoding;
    final String attrValue = element.getText();
    // Non-empty element text is the value. Otherwise a value child element supplies it, and that
    // child's own encoding attribute, when present, overrides the element's encoding. With
    // neither, the value ends up empty.
    if (StringUtil.isNotEmpty(attrValue)) {
      value = attrValue;
    }
    else {
      final Element child = element.getChild("value", DbgpUtil.DBGP_NAMESPACE);
      if (child != null) {
        final String childValue = child.getValue();
        value = childValue;

        final String childEncoding = child.getAttributeValue(ATTR_ENCODING);
        if (childEncoding != null) {
          valueEncoding = childEncoding;
        }
      }
      else {
        value = attrValue;
      }
    }
    myRawValue = new Value(value, valueEncoding);

    // Each nested property element goes through this same constructor. Its short name is decoded
    // as UTF-8 only so that entries named CLASSNAME can be left out of the children.
    final List children = element.getChildren("property", DbgpUtil.DBGP_NAMESPACE);
    for (final Object aChildren : children) {
      final DbgpProperty property = new DbgpProperty((Element)aChildren);
      final String shortName = property.getShortName("UTF-8");
      if (!"CLASSNAME".equals(shortName)) {
        myLoadedChildren.add(property);
      }
    }
  }

  /**
   * Returns a Value in every branch. A non-empty attribute wins and carries no encoding. Otherwise
   * a child element with that tag supplies the text and its own encoding. With neither, the result
   * is an empty Value.
   */
  @Nullable
  private static Value getExtendedProperty(@NotNull final Element element, @NotNull final String tagName) {
    final String attrValue = element.getAttributeValue(tagName);
    if (StringUtil.isEmpty(attrValue)) {
      final Element child = element.getChild(tagName, DbgpUtil.DBGP_NAMESPACE);
      if (child != null) {
        final String encoding = child.getAttributeValue(ATTR_ENCODING);
        return new Value(child.getValue(), encoding);
      }
    }
    return new Value(attrValue);
  }

  /**
   * Shows an exception break as an object named Exception whose class is the exception name. The
   * children are an int code, added only when the code is non-empty, and a string message, so the
   * child count is 2 or 1 to match the list.
   */
  public DbgpProperty(@NotNull final DbgpExceptionBreak exceptionBreak) {
    myLoadedChildren = new ArrayList<>();

    myShortName = new Value("Exception");
    myFullName = myShortName;
    myType = OBJECT_TYPE;
    myClassName = new Value(exceptionBreak.getExceptionName());
    myIsConstant = false;
    myHasChildren = true;
    myDefaultEncoding = null;

    myRawValue = new Value("");
    myValueSize = 0;
    myAddress = null;

    final boolean hasCode = StringUtil.isNotEmpty(exceptionBreak.getCode());
    myChildCount = hasCode ? 2 : 1;
    if (hasCode) {
      myLoadedChildren.add(new DbgpProperty("code", exceptionBreak.getCode(), INT_TYPE));
    }
    myLoadedChildren.add(new DbgpProperty("message", exceptionBreak.getMessage(), STRING_TYPE));

  }

  /**
   * Builds a leaf with no children and no class name. The size is the string length only for the
   * string type: "abc" typed string gives 3, while the same text typed int gives 0.
   */
  protected DbgpProperty(@NotNull final String name, @NotNull final String value, @NotNull final String type) {
    myLoadedChildren = new ArrayList<>();
    myShortName = new Value(name);
    myFullName = myShortName;
    myType = type;
    myClassName = null;
    myIsConstant = false;
    myHasChildren = false;
    myDefaultEncoding = "";
    myRawValue = new Value(value);
    myValueSize = STRING_TYPE.equals(type) ? value.length() : 0;
    myChildCount = 0;
    myAddress = null;
  }

  public String getShortName(@NotNull String targetEncoding) {
    return myShortName.getValue(targetEncoding);
  }

  @NotNull
  public String getFullName(@NotNull String targetEncoding) {
    return myFullName.getValue(targetEncoding);
  }

  /**
   * For evaluation, private members written by the engine as "->*Class*name" become "->name", which
   * PHP can evaluate.
   */
  @NotNull
  public String getFullName(@NotNull String targetEncoding, boolean forEvaluation) {
    String fullName = getFullName(targetEncoding);
    // Because [^*]* cannot cross an asterisk, each marker is replaced on its own: "$a->*A*b->*B*c"
    // becomes "$a->b->c".
    return forEvaluation ? fullName.replaceAll("->\\*[^*]*\\*", "->") : fullName;
  }

  public String getType() {
    return myType;
  }

  public boolean isStaticField() {
    return hasFacet("static");
  }

  public boolean isReturnValue() {
    return hasFacet("return_value");
  }

  public boolean isLazy() {
    return hasFacet("lazy");
  }

  private boolean hasFacet(@NotNull String facet) {
    // Splits on single spaces and needs an exact word, so a facet of "public static" matches
    // "static". A null facet never matches.
    return myFacet != null && StringUtil.split(myFacet, " ").contains(facet);
  }

  public String getClassName(@NotNull String targetEncoding) {
    return myClassName.getValue(targetEncoding);
  }

  public boolean isInitialized() {
    // Only the uninitialized type counts as not initialized; a null type returns true.
    return !UNINITIALIZED_TYPE.equals(myType);
  }

  @Override
  public boolean isNull() {
    return NULL_TYPE.equals(myType);
  }

  @Override
  public boolean isString() {
    return STRING_TYPE.equals(myType);
  }

  public boolean isArray() {
    return ARRAY_TYPE.equals(myType);
  }

  public boolean isObject() {
    return OBJECT_TYPE.equals(myType);
  }

  public boolean isConstant() {
    return myIsConstant;
  }

  @Override
  public boolean isBoolean() {
    return BOOL_TYPE.equals(myType);
  }

  @Override
  public boolean isNumber() {
    // "float" and "double" are treated alike here and in isFloat.
    return INT_TYPE.equals(myType) || "float".equals(myType) || "double".equals(myType);
  }

  public boolean isInt() {
    return INT_TYPE.equals(myType);
  }

  public boolean isFloat() {
    return "float".equals(myType) || "double".equals(myType);
  }

  public boolean isResource() {
    return RESOURCE_TYPE.equals(myType);
  }

  public boolean hasChildren() {
    return myHasChildren;
  }

  public String getEncoding() {
    return myDefaultEncoding;
  }

  /**
   * The text is returned still in its transfer encoding; getLoadedValue decodes it.
   */
  public String getLoadedRawValue() {
    return myRawValue.myValue;
  }

  /**
   * Returns the text together with its length. For base64 the length is the decoded byte count, so
   * "aGk=" gives ("hi", 2). Otherwise it is the character count of the raw text. An unknown
   * charset is logged and gives null.
   */
  public Pair<String, Integer> getLoadedValue(@NotNull String encoding) {
    final String rawValue = getLoadedRawValue();
    if ("base64".equals(myRawValue.myEncoding)) {
      try {
        byte[] bytes = Base64.getDecoder().decode(rawValue);
        return Pair.create(new String(bytes, encoding), bytes.length);
      }
      catch (UnsupportedEncodingException e) {
        LOG.error(e);
        return null;
      }
    }
    else {
      return Pair.create(rawValue, rawValue.length());
    }
  }

  public int getValueSize() {
    return myValueSize;
  }

  public int getChildCount() {
    return myChildCount;
  }

  public List<DbgpProperty> getLoadedChildren() {
    return myLoadedChildren;
  }

  public String getAddress() {
    return myAddress;
  }

  /**
   * Pairs text with the encoding it arrived in. Both constructors turn null text into an empty
   * string, so getValue never has to handle null.
   */
  private static class Value {
    @NotNull private final String myValue;
    @Nullable private final String myEncoding;

    public Value(@Nullable final String value) {
      myValue = StringUtil.notNullize(value);
      myEncoding = null;
    }

    public Value(@Nullable final String value, @Nullable final String encoding) {
      myValue = StringUtil.notNullize(value);
      myEncoding = encoding;
    }

    @NotNull
    public String getValue(@NotNull final String targetEncoding) {
      // Only base64 is decoded; text in any other encoding is returned as stored. A charset the
      // runtime does not know is logged and yields an empty string.
      if (myEncoding != null && "base64".equals(myEncoding)) {
        byte[] decoded = Base64.getDecoder().decode(myValue);
        try {
          return new String(decoded, targetEncoding);
        }
        catch (UnsupportedEncodingException e) {
          LOG.error(e);
          return "";
        }
      }

      return myValue;
    }
  }
}
