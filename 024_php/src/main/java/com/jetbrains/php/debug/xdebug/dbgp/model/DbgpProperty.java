/*
 * Models one DBGP property element. The constructor copies the element's attributes and text, then
 * recursively builds a DbgpProperty for each nested property element in the DBGP namespace. The
 * type checks compare the type attribute with fixed PHP type names. getLoadedValue turns the text
 * into a displayable string, decoding base64 when the encoding attribute says so. The size and
 * child count describe the whole value, while the raw text and loaded children hold only what this
 * element carried, so callers compare the two to detect trimmed values and unloaded child pages.
 */
package com.jetbrains.php.debug.xdebug.dbgp.model;

import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.text.StringUtilRt;
import com.intellij.util.Base64;
import com.jetbrains.php.debug.TypeInfo;
import com.jetbrains.php.debug.xdebug.dbgp.DbgpUtil;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.jdom.Element;
import org.jetbrains.annotations.NotNull;

public class DbgpProperty implements TypeInfo {
    private static final String STRING_TYPE = "string";
    private static final String OBJECT_TYPE = "object";
    private static final String ARRAY_TYPE = "array";
    private static final String BOOL_TYPE = "bool";
    public static final String RESOURCE_TYPE = "resource";
    public static final String NULL_TYPE = "null";
    public static final String UNINITIALIZED_TYPE = "uninitialized";

    private static final Logger LOG = Logger.getInstance(DbgpProperty.class.getName());

    private final String myShortName;
    private final String myFullName;
    private final String myType;
    private final String myClassName;
    private final boolean myIsConstant;
    private final boolean myHasChildren;
    private final String myEncoding;
    private final String myRawValue;
    private final int myValueSize;
    private final int myChildCount;
    private final String myAddress;

    /**
     * Filled only in the constructor, in document order. The getter hands out this same list.
     */
    private final List<DbgpProperty> myLoadedChildren = new ArrayList<DbgpProperty>();

    public DbgpProperty(@NotNull final Element element) throws IOException {
        myShortName = element.getAttributeValue("name");
        myFullName = element.getAttributeValue("fullname");
        myType = element.getAttributeValue("type");
        myClassName = element.getAttributeValue("classname");
        myIsConstant = DbgpUtil.toBoolean(element.getAttributeValue("constant"));
        myHasChildren = DbgpUtil.toBoolean(element.getAttributeValue("children"));
        myEncoding = element.getAttributeValue("encoding");
        // numchildren and size both default to 0 when absent or not numeric, so a 0 can also mean
        // unknown.
        myChildCount = StringUtilRt.parseInt(element.getAttributeValue("numchildren"), 0);
        myAddress = element.getAttributeValue("address");
        myValueSize = StringUtilRt.parseInt(element.getAttributeValue("size"), 0);
        // For base64 values this text is still encoded; getLoadedValue decodes it on demand.
        myRawValue = element.getText();

        // Each nested property element becomes a child through this same constructor, so the whole
        // subtree in one message is built at once. An IOException from any descendant aborts
        // construction of this property.
        for (Object o : element.getChildren("property", DbgpUtil.DBGP_NAMESPACE)) {
            final DbgpProperty child = new DbgpProperty((Element)o);
            // Children whose short name is CLASSNAME are parsed but dropped from the loaded list.
            // myChildCount is not reduced for them.
            if (!"CLASSNAME".equals(child.getShortName())) {
                myLoadedChildren.add(child);
            }
        }
    }

    public String getShortName() {
        return myShortName;
    }

    public String getFullName() {
        return myFullName;
    }

    public String getClassName() {
        return myClassName;
    }

    /**
     * Only the type uninitialized counts as not initialized; a missing type attribute is treated
     * as initialized.
     */
    public boolean isInitialized() {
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
        // int, float and double all count as numbers; any other type, including a missing one,
        // does not.
        return "int".equals(myType) || "float".equals(myType) || "double".equals(myType);
    }

    public boolean isResource() {
        return RESOURCE_TYPE.equals(myType);
    }

    public boolean hasChildren() {
        return myHasChildren;
    }

    // attribute contains the encoding of the data
    public String getEncoding() {
        return myEncoding;
    }

    // raw but loaded value (may be trimmed)
    // if encoding is base64, value is still base64-encoded
    public String getLoadedRawValue() {
        return myRawValue;
    }

    // return value and its loaded size (bytes for base64, characters otherwise)
    public Pair<String, Integer> getLoadedValue(@NotNull String encoding) {
        final String rawValue = getLoadedRawValue();
        // Only the exact encoding value base64 triggers decoding. Any other or missing encoding
        // returns the text unchanged.
        if ("base64".equals(getEncoding())) {
            try {
                final byte[] bytes = Base64.decode(rawValue);
                // The size is the decoded byte count, not the string length, so with a multibyte
                // charset it can exceed the number of characters. Callers compare it with
                // getValueSize.
                return Pair.create(new String(bytes, encoding), bytes.length);
            }
            catch (UnsupportedEncodingException e) {
                LOG.error(e);
                // An unknown charset name is logged, and the caller gets null instead of a pair.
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
}
