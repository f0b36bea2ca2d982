// Stand-in for the IDE platform's DomManager: gives the DOM view of XML files. Here a DOM element is a
// java.lang.reflect.Proxy of its interface over an XML tag: @Attribute getters give attribute values (converted by
// their @Convert converter, or as String, Boolean or Integer), @SubTagList getters the child tags of that name, and
// default methods run as written. The DOM element of a tag is found from the root element of the file's model (the
// registered dom.fileMetaData description that takes the file) down the @SubTagList getters, else as the custom child that
// the registered dom.extender entries give its parent. An attribute's value takes the references of its @Convert converter
// and of the description's reference injectors (on attributes the interface or the extenders declare); its string value,
// and the text its converter reads, is the raw text with what those injectors resolve (e.g. ${name} macros) resolved.
package com.intellij.util.xml;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.components.ServiceManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.RecursionManager;
import com.intellij.psi.PsiReference;
import com.intellij.psi.xml.XmlAttribute;
import com.intellij.psi.xml.XmlAttributeValue;
import com.intellij.psi.xml.XmlElement;
import com.intellij.psi.xml.XmlFile;
import com.intellij.psi.xml.XmlTag;
import com.intellij.util.xml.reflect.CustomDomChildrenDescription;
import com.intellij.util.xml.reflect.DomExtender;
import com.intellij.util.xml.reflect.DomExtensionsRegistrar;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class DomManager {
  public static DomManager getDomManager(Project project) {
    return ServiceManager.getService(project, DomManager.class);
  }

  @SuppressWarnings("unchecked")
  public <T extends DomElement> DomFileElement<T> getFileElement(XmlFile file, Class<T> domClass) {
    XmlTag root = file.getRootTag();
    if (root == null) return null;
    DomFileElement<T>[] fileElement = new DomFileElement[1];
    fileElement[0] = (DomFileElement<T>)proxy(DomFileElement.class, new Handler(null, null, root, null, null) {
      @Override
      Object invokeOwn(Object proxy, Method method, Object[] args) {
        return method.getName().equals("getRootElement") ? element(domClass, root, fileElement[0]) : NONE;
      }
    });
    return fileElement[0];
  }

  /** The tag's DOM element: the root element for the root tag of a file that a registered description takes, else the
   * element that its parent element's @SubTagList getter of the tag's name gives; null where there is none. */
  @SuppressWarnings({"unchecked", "rawtypes"})
  public DomElement getDomElement(XmlTag tag) {
    if (tag == null || !(tag.getContainingFile() instanceof XmlFile file)) return null;
    if (!(tag.getParent() instanceof XmlTag parentTag)) {
      DomFileDescription<?> description = description(file);
      DomFileElement<?> fileElement = description == null ? null : getFileElement(file, (Class)description.getRootElementClass());
      return fileElement == null ? null : fileElement.getRootElement();
    }
    DomElement parent = getDomElement(parentTag);
    for (Class<?> type : parent == null ? new Class<?>[0] : parent.getClass().getInterfaces()) {
      for (Method method : type.getMethods()) {
        SubTagList subTags = method.getAnnotation(SubTagList.class);
        if (subTags != null && subTags.value().equals(tag.getName())) return (DomElement)element(typeArgument(method), tag, parent);
      }
    }
    // Else a custom child that the registered DOM extenders give the parent.
    List<Class<?>> custom = parent == null ? List.of() : extensions(parent).myCustomChildren;
    return custom.isEmpty() ? null : (DomElement)element(custom.get(0), tag, parent);
  }

  /** The references to an attribute's value that the @Convert converter of its DOM attribute gives (a
   * CustomReferenceConverter), as the IDE's DOM adds them to the value; none elsewhere. */
  @SuppressWarnings({"unchecked", "rawtypes"})
  public PsiReference[] getValueReferences(XmlAttributeValue value) {
    XmlAttribute attribute = value.getParent() instanceof XmlAttribute a ? a : null;
    DomElement element = attribute != null && attribute.getParent() instanceof XmlTag tag ? getDomElement(tag) : null;
    if (element == null) return PsiReference.EMPTY_ARRAY;
    ConvertContext context = new ConvertContext() {
      @Override
      public DomElement getInvocationElement() {
        return element;
      }
    };
    List<PsiReference> references = new ArrayList<>();
    boolean domAttribute = extensions(element).myAttributes.contains(attribute.getName());
    for (Class<?> type : element.getClass().getInterfaces()) {
      for (Method method : type.getMethods()) {
        Attribute name = method.getAnnotation(Attribute.class);
        if (name == null || !name.value().equals(attribute.getName())) continue;
        domAttribute = true;
        Convert convert = method.getAnnotation(Convert.class);
        try {
          if (convert == null || !(convert.value().getDeclaredConstructor().newInstance() instanceof CustomReferenceConverter converter)) continue;
          references.addAll(List.of(converter.createReferences((GenericDomValue)method.invoke(element), value, context)));
        }
        catch (ReflectiveOperationException e) {
          throw new IllegalStateException("Cannot make the converter of " + method, e);
        }
      }
    }
    // The file description's reference injectors add theirs to the value of every attribute of the model.
    DomFileDescription<?> description = domAttribute ? description((XmlFile)attribute.getContainingFile()) : null;
    for (DomReferenceInjector injector : description == null ? List.<DomReferenceInjector>of() : description.getReferenceInjectors()) {
      references.addAll(List.of(injector.inject(attribute.getValue(), value, context)));
    }
    return references.toArray(PsiReference.EMPTY_ARRAY);
  }

  /** What the registered DOM extenders (dom.extender) whose DOM class the element has add to it. */
  @SuppressWarnings({"unchecked", "rawtypes"})
  private static Extensions extensions(DomElement element) {
    Extensions extensions = new Extensions();
    ClassLoader loader = DomManager.class.getClassLoader();
    for (org.w3c.dom.Element entry : com.intellij.ide.plugins.ExampleHost.descriptorEntries(loader, "dom.extender")) {
      try {
        if (!Class.forName(entry.getAttribute("domClass"), true, loader).isInstance(element)) continue;
      }
      catch (ClassNotFoundException e) {
        continue;
      }
      ((DomExtender)com.intellij.ide.plugins.ExampleHost.create("dom.extender", entry.getAttribute("extenderClass"), "", loader)
        .instanceOrFail()).registerExtensions(element, extensions);
    }
    return extensions;
  }

  /** The attributes (their names) and the classes of custom children that extenders register. */
  private static final class Extensions implements DomExtensionsRegistrar {
    final List<String> myAttributes = new ArrayList<>();
    final List<Class<?>> myCustomChildren = new ArrayList<>();

    @Override
    public void registerGenericAttributeValueChildExtension(XmlName name, Class<?> valueClass) {
      myAttributes.add(name.getLocalName());
    }

    @Override
    public void registerCustomChildrenExtension(Class<?> elementClass) {
      myCustomChildren.add(elementClass);
    }

    @Override
    public void registerCustomChildrenExtension(Class<?> elementClass, CustomDomChildrenDescription.TagNameDescriptor descriptor) {
      myCustomChildren.add(elementClass);
    }
  }

  /** The registered descriptions' entries (dom.fileMetaData), read from the plug-ins' descriptors once. */
  private static final class FileMetaData {
    static final List<org.w3c.dom.Element> ENTRIES =
      com.intellij.ide.plugins.ExampleHost.descriptorEntries(DomManager.class.getClassLoader(), "dom.fileMetaData");
  }

  /** The registered description (dom.fileMetaData) whose root tag the file has and that takes the file. */
  private static DomFileDescription<?> description(XmlFile file) {
    XmlTag root = file.getRootTag();
    ClassLoader loader = DomManager.class.getClassLoader();
    for (org.w3c.dom.Element entry : FileMetaData.ENTRIES) {
      if (root == null || !entry.getAttribute("rootTagName").equals(root.getName())) continue;
      DomFileDescription<?> description = (DomFileDescription<?>)com.intellij.ide.plugins.ExampleHost
        .create("dom.fileMetaData", entry.getAttribute("implementation"), "", loader).instanceOrFail();
      if (!description.isMyFile(file, null)) continue;
      description.initializeFileDescription();
      return description;
    }
    return null;
  }

  public void addDomEventListener(DomEventListener listener, Disposable parentDisposable) {
  }

  private static Object proxy(Class<?> type, InvocationHandler handler) {
    return Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, handler);
  }

  static <T> T element(Class<T> type, XmlTag tag, DomElement parent) {
    return type.cast(proxy(type, new Handler(type, tag, tag, parent, tag.getName())));
  }

  private static final Object NONE = new Object();

  private static class Handler implements InvocationHandler {
    final Class<?> myType;
    final XmlElement myXmlElement;
    final XmlTag myTag;
    final DomElement myParent;
    final String myName;

    Handler(Class<?> type, XmlElement xmlElement, XmlTag tag, DomElement parent, String name) {
      myType = type;
      myXmlElement = xmlElement;
      myTag = tag;
      myParent = parent;
      myName = name;
    }

    Object invokeOwn(Object proxy, Method method, Object[] args) {
      return NONE;
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
      Object own = invokeOwn(proxy, method, args);
      if (own != NONE) return own;
      switch (method.getName()) {
        case "equals": return args[0] != null && Proxy.isProxyClass(args[0].getClass()) &&
                              Proxy.getInvocationHandler(args[0]) instanceof Handler && sameAs((Handler)Proxy.getInvocationHandler(args[0]));
        case "hashCode": return Objects.hash(myXmlElement, myName);
        case "toString": return (myType == null ? "DomFileElement" : myType.getSimpleName()) + ":" + myName;
        case "getXmlTag":
        case "ensureTagExists": return myTag;
        case "getXmlElement": return myXmlElement;
        case "getXmlElementName": return myName;
        case "getParent": return myParent;
      }
      Attribute attribute = method.getAnnotation(Attribute.class);
      if (attribute != null) {
        Convert convert = method.getAnnotation(Convert.class);
        Class<?> valueClass = typeArgument(method);
        return proxy(GenericAttributeValue.class, new AttributeHandler(myTag, (DomElement)proxy, attribute.value(), valueClass,
                                                                    convert == null ? null : convert.value().getDeclaredConstructor().newInstance()));
      }
      SubTagList subTags = method.getAnnotation(SubTagList.class);
      if (subTags != null) {
        List<Object> result = new ArrayList<>();
        Class<?> childClass = typeArgument(method);
        for (XmlTag child : myTag.getSubTags()) {
          if (subTags.value().equals(child.getName())) {
            result.add(element(childClass, child, (DomElement)proxy));
          }
        }
        return result;
      }
      if (method.isDefault()) return InvocationHandler.invokeDefault(proxy, method, args);
      Class<?> returnType = method.getReturnType();
      return returnType == boolean.class ? false : returnType == int.class ? 0 : null;
    }

    boolean sameAs(Handler other) {
      return getClass() == other.getClass() && Objects.equals(myType, other.myType) && Objects.equals(myXmlElement, other.myXmlElement) &&
             Objects.equals(myName, other.myName) && Objects.equals(myTag, other.myTag);
    }
  }

  private static Class<?> typeArgument(Method method) {
    if (method.getGenericReturnType() instanceof ParameterizedType) {
      java.lang.reflect.Type argument = ((ParameterizedType)method.getGenericReturnType()).getActualTypeArguments()[0];
      if (argument instanceof Class) return (Class<?>)argument;
      if (argument instanceof ParameterizedType) return (Class<?>)((ParameterizedType)argument).getRawType();
    }
    return Object.class;
  }

  private static final class AttributeHandler extends Handler {
    private final Class<?> myValueClass;
    private final Converter<?> myConverter;

    AttributeHandler(XmlTag tag, DomElement parent, String name, Class<?> valueClass, Converter<?> converter) {
      super(null, null, tag, parent, name);
      myValueClass = valueClass;
      myConverter = converter;
    }

    private XmlAttribute attribute() {
      for (XmlAttribute attribute : myTag.getAttributes()) {
        if (attribute.getName().equals(myName)) return attribute;
      }
      return null;
    }

    /** The text with what the file description's reference injectors expand in it (e.g. a build's ${name} properties)
     * resolved; as written while it is being resolved already (a value that takes itself in). */
    private String resolved(String raw, ConvertContext context) {
      DomFileDescription<?> description = raw == null ? null : description((XmlFile)myTag.getContainingFile());
      if (description == null) return raw;
      String value = RecursionManager.doPreventingRecursion(List.of(myTag, myName), false, () -> {
        String text = raw;
        for (DomReferenceInjector injector : description.getReferenceInjectors()) text = injector.resolveString(text, context);
        return text;
      });
      return value == null ? raw : value;
    }

    @Override
    Object invokeOwn(Object proxy, Method method, Object[] args) {
      XmlAttribute attribute = attribute();
      String raw = attribute == null ? null : attribute.getValue();
      ConvertContext context = new ConvertContext() {
        @Override
        public DomElement getInvocationElement() {
          return (DomElement)proxy;
        }
      };
      switch (method.getName()) {
        case "getXmlElement":
        case "getXmlAttribute": return attribute;
        case "getXmlAttributeValue": return attribute == null ? null : attribute.getValueElement();
        case "getRawText": return raw;
        case "getStringValue": return resolved(raw, context);
        case "getValue": {
          raw = resolved(raw, context);
          if (raw == null) return null;
          if (myConverter != null) return myConverter.fromString(raw, context);
          if (myValueClass == Boolean.class) return Boolean.valueOf(raw);
          if (myValueClass == Integer.class) {
            try {
              return Integer.valueOf(raw.trim());
            }
            catch (NumberFormatException e) {
              return null;
            }
          }
          return myValueClass == String.class ? raw : null;
        }
      }
      return NONE;
    }
  }
}
