// Stand-in for the IDE platform's ServiceManager: one instance of each application service, and of
// each project service per project, created on first request through its no-argument constructor (a project service
// through its constructor that takes the project and a coroutine scope, or the project, if it has one), its stored state
// then loaded. A service asked for by the interface a plugin.xml names in serviceInterface is made from the
// serviceImplementation registered with it. As in the IDE, only what is registered is made: a plug-in's class registered
// as applicationService or projectService (or as a component in application-components or project-components, whose
// initComponent then runs), or marked @Service; the platform's own services (the stand-in's classes) are the platform's.
package com.intellij.openapi.components;

import com.intellij.openapi.project.Project;
import org.jetbrains.annotations.NotNull;

import java.lang.reflect.Constructor;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

public class ServiceManager {
  private static final Map<Class<?>, Object> ourApplicationServices = new ConcurrentHashMap<>();
  private static final Map<Project, Map<Class<?>, Object>> ourProjectServices = Collections.synchronizedMap(new WeakHashMap<>());
  /** Each project's coroutine job: the scopes of its services are its children, as the IDE's end with the project. */
  private static final Map<Project, kotlinx.coroutines.Job> ourProjectJobs = Collections.synchronizedMap(new WeakHashMap<>());

  public static <T> T getService(@NotNull Class<T> serviceClass) {
    return serviceClass.cast(ourApplicationServices.computeIfAbsent(serviceClass, c -> {
      checkRegistered(c, Service.Level.APP);
      Object service = create(c);
      initComponent(service);
      com.intellij.openapi.components.impl.stores.ComponentStore.loadState(service, null);
      return service;
    }));
  }

  public static <T> T getService(@NotNull Project project, @NotNull Class<T> serviceClass) {
    Map<Class<?>, Object> services = ourProjectServices.computeIfAbsent(project, p -> new HashMap<>());
    synchronized (services) {
      // Not computeIfAbsent: a service's constructor may ask for other services of the project.
      Object service = services.get(serviceClass);
      if (service == null) {
        checkRegistered(serviceClass, Service.Level.PROJECT);
        service = create(serviceClass, project);
        initComponent(service);
        com.intellij.openapi.components.impl.stores.ComponentStore.loadState(service, project);
        Object earlier = services.putIfAbsent(serviceClass, service);
        if (earlier != null) service = earlier;
      }
      return serviceClass.cast(service);
    }
  }

  /** The level each class is registered at (as a service, its interface or a component) by the META-INF/plugin.xml files. */
  private static Map<String, java.util.Set<Service.Level>> ourRegistered;
  /** The classes registered as components. */
  private static java.util.Set<String> ourComponents;

  private static synchronized void readRegistrations() {
    if (ourRegistered != null) return;
    Map<String, java.util.Set<Service.Level>> registered = new HashMap<>();
    java.util.Set<String> components = new java.util.HashSet<>();
    ClassLoader loader = ServiceManager.class.getClassLoader();
    for (String tag : new String[]{"applicationService", "projectService"}) {
      Service.Level level = tag.equals("projectService") ? Service.Level.PROJECT : Service.Level.APP;
      for (org.w3c.dom.Element entry : com.intellij.ide.plugins.ExampleHost.descriptorEntries(loader, tag)) {
        for (String attribute : new String[]{"serviceInterface", "serviceImplementation"}) {
          if (!entry.getAttribute(attribute).isEmpty()) registered.computeIfAbsent(entry.getAttribute(attribute), n -> new java.util.HashSet<>()).add(level);
        }
      }
    }
    for (org.w3c.dom.Element entry : com.intellij.ide.plugins.ExampleHost.descriptorEntries(loader, "component")) {
      String parent = ((org.w3c.dom.Element)entry.getParentNode()).getTagName();
      Service.Level level = parent.equals("project-components") ? Service.Level.PROJECT : parent.equals("application-components") ? Service.Level.APP : null;
      if (level == null) continue;
      for (String tag : new String[]{"interface-class", "implementation-class"}) {
        org.w3c.dom.NodeList names = entry.getElementsByTagName(tag);
        if (names.getLength() == 0) continue;
        registered.computeIfAbsent(names.item(0).getTextContent().trim(), n -> new java.util.HashSet<>()).add(level);
        components.add(names.item(0).getTextContent().trim());
      }
    }
    ourComponents = components;
    ourRegistered = registered;
  }

  /** Fails where the class is neither the platform's nor registered at that level nor a light service, as the IDE does. */
  private static void checkRegistered(@NotNull Class<?> serviceClass, @NotNull Service.Level level) {
    if (serviceClass.getProtectionDomain().getCodeSource() != null &&
        serviceClass.getProtectionDomain().getCodeSource().equals(ServiceManager.class.getProtectionDomain().getCodeSource())) return;
    Service light = serviceClass.getAnnotation(Service.class);
    if (light != null && (light.value().length == 0 || java.util.List.of(light.value()).contains(level))) return;
    readRegistrations();
    if (ourRegistered.getOrDefault(serviceClass.getName(), java.util.Set.of()).contains(level)) return;
    String message = serviceClass.getName() + " is not registered as " + (level == Service.Level.PROJECT ? "a project" : "an application") + " service";
    if (System.getenv("HOST_SERVICES_LOG") != null) {
      try {
        java.nio.file.Files.writeString(java.nio.file.Path.of(System.getenv("HOST_SERVICES_LOG")), message + "\n",
                                        java.nio.file.StandardOpenOption.CREATE, java.nio.file.StandardOpenOption.APPEND);
      }
      catch (java.io.IOException ignored) {
      }
      return;
    }
    throw new IllegalStateException(message);
  }

  /** Runs a component's initComponent, as the IDE does once it made the component. */
  private static void initComponent(@NotNull Object service) {
    readRegistrations();
    if (!ourComponents.contains(service.getClass().getName())) return;
    try {
      service.getClass().getMethod("initComponent").invoke(service);
    }
    catch (NoSuchMethodException e) {
      // a component with nothing to initialize
    }
    catch (ReflectiveOperationException e) {
      throw new IllegalStateException("Cannot initialize component " + service.getClass().getName(), e);
    }
  }

  /** serviceInterface -> serviceImplementation, as the META-INF/plugin.xml files on the class path register them. */
  private static Map<String, String> ourImplementations;

  private static synchronized Class<?> implementation(Class<?> serviceClass) {
    if (ourImplementations == null) {
      ourImplementations = new HashMap<>();
      for (String tag : new String[]{"applicationService", "projectService"}) {
        for (org.w3c.dom.Element entry : com.intellij.ide.plugins.ExampleHost.descriptorEntries(ServiceManager.class.getClassLoader(), tag)) {
          if (!entry.getAttribute("serviceInterface").isEmpty()) {
            ourImplementations.put(entry.getAttribute("serviceInterface"), entry.getAttribute("serviceImplementation"));
          }
        }
      }
    }
    String name = ourImplementations.get(serviceClass.getName());
    if (name == null) return serviceClass;
    try {
      return Class.forName(name, true, serviceClass.getClassLoader());
    }
    catch (ClassNotFoundException e) {
      throw new IllegalStateException("Cannot create service " + serviceClass.getName(), e);
    }
  }

  /** Saves the state of each service made so far into its storage, as the IDE does when a project closes. */
  public static void saveAll() {
    for (Object service : ourApplicationServices.values()) com.intellij.openapi.components.impl.stores.ComponentStore.saveState(service, null);
    for (Map.Entry<Project, Map<Class<?>, Object>> entry : new java.util.ArrayList<>(ourProjectServices.entrySet())) {
      java.util.List<Object> services;
      synchronized (entry.getValue()) {
        services = new java.util.ArrayList<>(entry.getValue().values());
      }
      for (Object service : services) com.intellij.openapi.components.impl.stores.ComponentStore.saveState(service, entry.getKey());
    }
  }

  /** Waits until the coroutines that the project's services launched in their scopes have ended. */
  public static void awaitCoroutines(@NotNull Project project) throws InterruptedException {
    kotlinx.coroutines.Job projectJob = ourProjectJobs.get(project);
    if (projectJob == null) return;
    for (kotlinx.coroutines.Job scope : kotlin.sequences.SequencesKt.toList(projectJob.getChildren())) {
      for (kotlinx.coroutines.Job launched : kotlin.sequences.SequencesKt.toList(scope.getChildren())) {
        while (!launched.isCompleted()) Thread.sleep(10);
      }
    }
  }

  private static Object create(Class<?> serviceClass, Project project) {
    serviceClass = implementation(serviceClass);
    try {
      for (Constructor<?> constructor : serviceClass.getDeclaredConstructors()) {
        // A service that takes a coroutine scope gets its own, as the IDE gives it one that ends with the project.
        if (java.util.List.of(constructor.getParameterTypes()).equals(java.util.List.of(Project.class, kotlinx.coroutines.CoroutineScope.class))) {
          constructor.setAccessible(true);
          kotlinx.coroutines.Job projectJob = ourProjectJobs.computeIfAbsent(project, p -> kotlinx.coroutines.SupervisorKt.SupervisorJob(null));
          return constructor.newInstance(project, kotlinx.coroutines.CoroutineScopeKt.CoroutineScope(kotlinx.coroutines.SupervisorKt.SupervisorJob(projectJob)));
        }
      }
      Constructor<?> constructor = serviceClass.getDeclaredConstructor(Project.class);
      constructor.setAccessible(true);
      return constructor.newInstance(project);
    }
    catch (NoSuchMethodException e) {
      Constructor<?>[] constructors = serviceClass.getDeclaredConstructors();
      if (constructors.length == 1 && constructors[0].getParameterCount() > 0) {
        // The IDE hands a constructor the project and the application services it takes.
        Object[] arguments = new Object[constructors[0].getParameterCount()];
        for (int i = 0; i < arguments.length; i++) {
          Class<?> type = constructors[0].getParameterTypes()[i];
          arguments[i] = type == Project.class ? project : getService(type);
        }
        try {
          constructors[0].setAccessible(true);
          return constructors[0].newInstance(arguments);
        }
        catch (ReflectiveOperationException failed) {
          throw new IllegalStateException("Cannot create service " + serviceClass.getName(), failed);
        }
      }
      return create(serviceClass);
    }
    catch (ReflectiveOperationException e) {
      throw new IllegalStateException("Cannot create service " + serviceClass.getName(), e);
    }
  }

  private static Object create(Class<?> serviceClass) {
    serviceClass = implementation(serviceClass);
    try {
      Constructor<?> constructor = serviceClass.getDeclaredConstructor();
      constructor.setAccessible(true);
      return constructor.newInstance();
    }
    catch (ReflectiveOperationException e) {
      throw new IllegalStateException("Cannot create service " + serviceClass.getName(), e);
    }
  }
}
