/*
 * Holds everything about one locally defined JDBC data source: its driver, URL and credentials,
 * the introspection settings, SSH and SSL, and VM and driver properties, plus cached database
 * metadata and the introspected schema model. All of it is written and read as an XStream node
 * tree. Writing goes serialize → serializeHeader → serializeHeaderInner, and reading goes
 * deserialize → deserializeInner → deserializeHeaderInner. A SaveMode picks which groups are
 * handled: shared config, local config, database info or schema. Copies are made by writing the
 * settings to a compact string with the uuid removed and parsing it back. Models are swapped
 * through setModel, which moves a model listener and notifies registered Listeners on the UI
 * thread; performBatch holds those notifications back until the outermost batch ends.
 */
package com.intellij.database.dataSource;

import com.intellij.database.DatabaseFamilyId;
import com.intellij.database.console.JdbcConsoleRunContext;
import com.intellij.database.console.JdbcDriverManager;
import com.intellij.database.dataSource.srcStorage.DbSrcModelStorage;
import com.intellij.database.dataSource.url.JdbcUrlParser;
import com.intellij.database.dataSource.url.JdbcUrlParserUtil;
import com.intellij.database.dataSource.url.StatelessJdbcUrlParser;
import com.intellij.database.dialects.DatabaseDialectEx;
import com.intellij.database.dialects.GenericDialect;
import com.intellij.database.introspection.DBIntrospectionOptions;
import com.intellij.database.introspection.IntrospectionScope;
import com.intellij.database.introspection.IntrospectionScopes;
import com.intellij.database.introspection.jdbcMetadataWrappers.DatabaseMetaDataWrapper;
import com.intellij.database.model.DasModel;
import com.intellij.database.model.ObjectKind;
import com.intellij.database.model.RawConnectionConfig;
import com.intellij.database.model.basic.BasicModModel;
import com.intellij.database.model.basic.BasicModel;
import com.intellij.database.model.basic.BasicModelListener;
import com.intellij.database.serialization.ModelSerializerKt;
import com.intellij.database.util.Case;
import com.intellij.database.util.Casing;
import com.intellij.database.util.DasUtil;
import com.intellij.database.util.DbImplUtil;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.ModalityState;
import com.intellij.openapi.application.TransactionGuard;
import com.intellij.openapi.components.ComponentManager;
import com.intellij.openapi.components.PathMacroManager;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.progress.ProcessCanceledException;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Comparing;
import com.intellij.openapi.util.Couple;
import com.intellij.openapi.util.Iconable;
import com.intellij.openapi.util.PasswordUtil;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.impl.ElementBase;
import com.intellij.ui.GuiUtils;
import com.intellij.util.EventDispatcher;
import com.intellij.util.ObjectUtils;
import com.intellij.util.PathUtil;
import com.intellij.util.ThreeState;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.ui.classpath.SimpleClasspathElement;
import com.intellij.util.ui.classpath.SimpleClasspathElementFactory;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;
import com.thoughtworks.xstream.io.copy.HierarchicalStreamCopier;
import com.thoughtworks.xstream.io.xml.CompactWriter;
import com.thoughtworks.xstream.io.xml.JDomReader;
import com.thoughtworks.xstream.io.xml.JDomWriter;
import com.thoughtworks.xstream.io.xml.XppReader;

import icons.DatabaseIcons;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.sql.DatabaseMetaData;
import java.sql.SQLException;
import java.util.Collections;
import java.util.EventListener;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import javax.swing.Icon;

import org.jdom.DefaultJDOMFactory;
import org.jdom.Element;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Serves as its own connection point and raw connection config, so getDataSource and
 * getConnectionConfig both return this instance.
 */
public class LocalDataSource extends AbstractDataSource implements DatabaseConnectionPoint, RawConnectionConfig, Iconable {
  static final Logger LOG = Logger.getInstance("com.intellij.database.dataSource.LocalDataSource");
  /**
   * Name of the root node written by serialize; deserializeInner ignores any node with a different
   * name.
   */
  public static final String ELEMENT_NAME = "data-source";
  /**
   * Written as the "source" attribute of the root node whenever config is saved.
   */
  public static final String MY_ELEMENT_FLAG = "LOCAL";
  /**
   * Stored in lower case under the secret-storage tag and compared case-insensitively on read, so
   * either spelling turns master-key storage on.
   */
  static final String MASTER_KEY = "MASTER_KEY";
  private static final String LIBRARIES_ELEMENT_NAME = "libraries";
  private static final String LIBRARY_ELEMENT_NAME = "library";
  private static final String USER_KEY = "user";
  private static final String PASSWORD_KEY = "password";

  private boolean myReadOnly;
  private boolean myGlobal;

  /**
   * Snapshot of database and driver metadata, filled by refreshDatabaseInfo and persisted under
   * database-info and case-sensitivity. Casing defaults to mixed, and only a non-mixed casing is
   * written out.
   */
  static class Info {
    String myProductName;
    String myProductVersion;
    String myJDBCVersion;
    @Nullable String myIdentifierQuoteString;
    @Nullable String myExtraNameCharacters;
    String myDriverName;
    String myDriverVersion;
    Casing myCasing = DasUtil.CASING_MIXED;

    /**
     * Plain field-by-field copy. Passing a freshly built Info resets every string to null and the
     * casing to mixed.
     */
    void copyFrom(@NotNull Info info) {
      myProductName = info.myProductName;
      myProductVersion = info.myProductVersion;
      myJDBCVersion = info.myJDBCVersion;
      myIdentifierQuoteString = info.myIdentifierQuoteString;
      myExtraNameCharacters = info.myExtraNameCharacters;
      myDriverName = info.myDriverName;
      myDriverVersion = info.myDriverVersion;
      myCasing = info.myCasing;
    }
  }

  /**
   * Final and changed in place, so a reference returned by getInfo keeps seeing later refreshes.
   */
  private final Info myInfo = new Info();
  /**
   * Starts as the shared empty model and is replaced only through setModel. Volatile, so readers
   * on other threads see the newest model.
   */
  @NotNull private volatile DasModel myModel = DasUtil.emptyModel();
  /**
   * Set by callers while a model is being loaded; deserializeInner clears it after installing a
   * schema it has read.
   */
  private volatile boolean myLoading = false;

  /**
   * Nesting depth of performBatch calls. While it is non-zero, change events from the model
   * listener are suppressed.
   */
  private final AtomicInteger myBatchCounter = new AtomicInteger();
  /**
   * Resolved driver object. It may be null while myDriverClass still holds the class name read
   * from settings.
   */
  private DatabaseDriver myDriver;
  /**
   * Kept apart from myDriver so a class name read from settings survives until a driver is found;
   * getDriverClass prefers the driver's own class when a driver is set.
   */
  private String myDriverClass;
  private String myUrl;
  private boolean mySecretStorage;
  private String myUsername;
  /**
   * Password kept in PasswordUtil-encoded form. Null means no password, in which case getPassword
   * returns an empty string.
   */
  private String myEncodedPassword;

  @SuppressWarnings("DeprecatedIsStillUsed")
  @Deprecated
  public IntrospectionScope myResolveScope = IntrospectionScope.EMPTY_SCOPE;
  private IntrospectionScope myIntrospectionScope = IntrospectionScope.EMPTY_SCOPE;
  /**
   * Pair of database and schema names. The setter turns a pair whose halves are both null into
   * null.
   */
  private Couple<String> myFakeCurrentSchema;
  private String myObjectPattern;
  private boolean myUseLegacyIntrospector;
  
  /**
   * Only a value other than USER_SOURCES is written, so a missing load-sources tag reads back as
   * this default.
   */
  private DBIntrospectionOptions.SourceLoading mySourceLoading = DBIntrospectionOptions.SourceLoading.USER_SOURCES;
  private String myDefaultDialect;
  /**
   * Null and empty are treated alike by equalConfiguration and by the serializer, which skips
   * both.
   */
  @Nullable private String myVmOptions;
  /**
   * Linked map, so the vm-env entries are written in insertion order.
   */
  @NotNull private final Map<String, String> myVmEnv = ContainerUtil.newLinkedHashMap();
  /**
   * Per-data-source driver properties. getConnectionProperties layers them over the driver's
   * defaults.
   */
  private final Map<String, String> myDriverProperties = ContainerUtil.newLinkedHashMap();
  @SuppressWarnings("DeprecatedIsStillUsed")
  @Deprecated
  private final List<SimpleClasspathElement> myClasspathElements = ContainerUtil.newArrayList();
  private boolean myAutoSynchronize;
  private boolean myAutoCommit = true;
  private boolean myDomainAuthentication;
  /**
   * UNSURE by default. When YES, the next setupDefaults call installs a default introspection
   * scope and switches it to NO; only YES is persisted.
   */
  private ThreeState myFirstSync = ThreeState.UNSURE;
  /**
   * True when the URL alone carries the connection details; see checkUrlOnly for how it is
   * derived.
   */
  private boolean myConfiguredByUrl = false;
  /**
   * Null means no override, and getSchemaControl then takes the driver's option.
   */
  @Nullable private DatabaseDriver.SchemaControl mySchemaControl;
  private DataSourceSshTunnelConfiguration mySshConfiguration;
  private DataSourceSslConfiguration mySslCfg;
  @NotNull private final DataSourceExplainPlanConfiguration myExplainPlanConfiguration = new DataSourceExplainPlanConfiguration();
  /**
   * Hash map, so the order of the written jdbc-additional-properties entries is not fixed.
   */
  private final Map<String, String> myAdditionalJdbcProperties = ContainerUtil.newHashMap();
  /**
   * Defaults to true and is written only when false.
   */
  private boolean myAuthRequired = true;
  private boolean myImported = false;

  /**
   * Writes this source without its schema to text and parses it into a new instance, so the copy
   * shares no mutable maps or lists with this one. The uuid is removed from the text, so the copy
   * does not take this source's id. The model is not copied.
   */
  @NotNull
  public LocalDataSource copy(Project project) {
    StringBuffer buffer = copySettings(project);
    LocalDataSource newDS = createDataSourceFromSettings(buffer, project);
    // The global flag is not part of the serialized form. The driver object, scope, storage flag
    // and user name are also assigned directly from this instance.
    copyExtraParametersTo(newDS);
    return newDS;
  }

  /**
   * Returns the buffer that backs the StringWriter. Callers may change it, and
   * createDataSourceFromSettings does.
   */
  public StringBuffer copySettings(@Nullable Project project) {
    StringWriter stringWriter = new StringWriter();
    HierarchicalStreamWriter writer = new CompactWriter(stringWriter);
    serialize(project, writer, SaveMode.WITHOUT_SCHEMA);
    writer.close();
    return stringWriter.getBuffer();
  }

  /**
   * Removes the first uuid="…" attribute from the caller's buffer in place before parsing. For
   * example, `<data-source name="a" uuid="x1">` becomes `<data-source name="a" >`. With no uuid
   * attribute, deserializeInner then sets the unique id to null.
   */
  @NotNull
  public static LocalDataSource createDataSourceFromSettings(@NotNull StringBuffer settings, @Nullable Project project) {
    String uuidStart = "uuid=\"";
    LocalDataSource dataSource = new LocalDataSource();
    int uuidIndex = settings.indexOf(uuidStart);
    if (uuidIndex > -1) {
      // The end index is the position of the closing quote plus one, so the attribute's closing
      // quote is removed as well.
      settings.replace(uuidIndex, settings.indexOf("\"", uuidIndex + uuidStart.length()) + 1, "");
    }
    dataSource.deserialize(project, new XppReader(new StringReader(settings.toString())), SaveMode.WITHOUT_SCHEMA);
    return dataSource;
  }

  private void copyExtraParametersTo(@NotNull LocalDataSource ds) {
    ds.setGlobal(isGlobal());
    ds.setDatabaseDriver(getDatabaseDriver());
    ds.setIntrospectionScope(getIntrospectionScope());
    ds.setUseMasterKeyStorage(isUseMasterKeyStorage());
    ds.setUsername(getUsername());
  }

  /**
   * Always this instance; the nullable return type comes from the overridden contract.
   */
  @Override
  @Nullable
  public RawConnectionConfig getConnectionConfig() {
    return this;
  }

  /**
   * Runs only on the first sync, that is when myFirstSync is YES. The user name is put into the
   * case the dialect uses for schemas, and DefaultsInstaller uses it to pick the default
   * introspection scope, which it then saves. The flag is set to NO only after that succeeds, so
   * an SQLException leaves it YES and the next call tries again.
   */
  public void setupDefaults(@NotNull DatabaseConnection connection) throws SQLException {
    if (myFirstSync != ThreeState.YES) return;
    DatabaseDialectEx dialect = DbImplUtil.getDatabaseDialect(this);
    // Example: if the dialect folds plain schema names to upper case, a user name "scott" becomes
    // "SCOTT" before it is matched against schemas.
    Case casing = dialect.getCasing(ObjectKind.SCHEMA, null).choose(true);
    new DefaultsInstaller(this).setupIntrospectionScopeByDefault(connection, casing.apply(getUsername())).saveSchemas();
    myFirstSync = ThreeState.NO;
  }

  /**
   * Compares the user-editable settings of two sources. Name, group, uuid, user name, password,
   * master-key flag, first-sync state, default dialect, own libraries, resolve scope, database
   * info and model are not looked at. Absent and empty SSH or SSL configs count as equal, and so
   * do null and empty URLs and VM options.
   */
  public boolean equalConfiguration(@NotNull LocalDataSource o) {
    if (isConfiguredByUrl() != o.isConfiguredByUrl()) return false;
    if (isImported() != o.isImported()) return false;
    if (!StringUtil.equals(getComment(), o.getComment())) return false;
    if (isAuthRequired() != o.isAuthRequired()) return false;
    if (getSchemaControl() != o.getSchemaControl()) return false;
    // Nullizing both sides makes a null URL equal an empty one.
    if (!StringUtil.equals(StringUtil.nullize(getUrl()), StringUtil.nullize(o.getUrl()))) return false;
    if (isAutoSynchronize() != o.isAutoSynchronize()) return false;
    if (isReadOnly() != o.isReadOnly()) return false;
    if (isAutoCommit() != o.isAutoCommit()) return false;
    if (isGlobal() != o.isGlobal()) return false;
    if (!driversEqual(getDatabaseDriver(), o.getDatabaseDriver())) return false;
    if (isDomainAuthentication() != o.isDomainAuthentication()) return false;
    if (!getDriverProperties().equals(o.getDriverProperties())) return false;
    if (!StringUtil.equals(getDriverClass(), o.getDriverClass())) return false;
    if (!Comparing.equal(getIntrospectionScope(), o.getIntrospectionScope())) return false;
    if (!Comparing.equal(getFakeCurrentSchema(), o.getFakeCurrentSchema())) return false;
    if (!StringUtil.equals(getObjectPattern(), o.getObjectPattern())) return false;
    if (myUseLegacyIntrospector != o.useLegacyIntrospector()) return false;
    if (mySourceLoading != o.getSourceLoading()) return false;
    if (!StringUtil.equals(StringUtil.nullize(myVmOptions), StringUtil.nullize(o.myVmOptions))) return false;
    // Uses the null-tolerant map comparison below rather than Map.equals, so an entry with a null
    // value matches a missing key.
    if (!equals(myVmEnv, o.myVmEnv)) return false;
    if (!equals(getAdditionalJdbcProperties(), o.getAdditionalJdbcProperties())) return false;
    if (!myExplainPlanConfiguration.equalConfiguration(o.myExplainPlanConfiguration)) return false;
    // A null SSH config and an empty one are treated the same, and the detailed comparison runs
    // only when both sides have content.
    boolean sshExists1 = mySshConfiguration != null && !mySshConfiguration.isEmpty();
    boolean sshExists2 = o.mySshConfiguration != null && !o.mySshConfiguration.isEmpty();
    if (sshExists1 != sshExists2) return false;
    if (sshExists1 && !mySshConfiguration.equalConfiguration(o.mySshConfiguration)) return false;
    boolean sslExists1 = mySslCfg != null && !mySslCfg.isEmpty();
    boolean sslExists2 = o.mySslCfg != null && !o.mySslCfg.isEmpty();
    if (sslExists1 != sslExists2) return false;
    if (sslExists1 && !mySslCfg.equalConfiguration(o.mySslCfg)) return false;
    return true;
  }

  /**
   * Drivers match by id, not by identity. Two nulls are equal; one null and one driver are not.
   */
  private static boolean driversEqual(@Nullable DatabaseDriver a, @Nullable DatabaseDriver b) {
    return a == null || b == null ? a == b : Comparing.equal(a.getId(), b.getId());
  }

  /**
   * Checks every entry in both directions through get, so a key mapped to null equals an absent
   * key. Example: {a=null} against {} gives m2.get("a") == null, and the result is true, where
   * Map.equals would return false.
   */
  private static <K, V> boolean equals(@NotNull Map<K, V> m1, @NotNull Map<K, V> m2) {
    for (Map.Entry<K, V> entry : m1.entrySet()) {
      if (!Comparing.equal(entry.getValue(), m2.get(entry.getKey()))) return false;
    }
    for (Map.Entry<K, V> entry : m2.entrySet()) {
      if (!Comparing.equal(entry.getValue(), m1.get(entry.getKey()))) return false;
    }
    return true;
  }

  /**
   * Copies into the existing map instead of replacing it, so references from earlier getter calls
   * stay current.
   */
  public void setAdditionalJdbcProperties(@NotNull Map<String, String> additionalJdbcProperties) {
    myAdditionalJdbcProperties.clear();
    myAdditionalJdbcProperties.putAll(additionalJdbcProperties);
  }

  @Override
  @NotNull
  public Map<String, String> getAdditionalJdbcProperties() {
    return myAdditionalJdbcProperties;
  }

  public boolean isAuthRequired() {
    return myAuthRequired;
  }

  public void setAuthRequired(boolean authRequired) {
    myAuthRequired = authRequired;
  }

  public boolean isImported() {
    return myImported;
  }

  public LocalDataSource(boolean isImported) {
    myImported = isImported;
  }

  /**
   * Seeds driver class and driver properties from the driver. configuredByUrl is computed only
   * after myDriver and myUrl are set, because checkUrlOnly needs both. The explain-plan provider
   * is corrected last, because its default depends on this source's driver.
   */
  public LocalDataSource(@NotNull DatabaseDriver driver, @NotNull String url) {
    myDriver = driver;
    myUrl = url;
    myConfiguredByUrl = checkUrlOnly();
    myDriverClass = myDriver.getDriverClass();
    myDriverProperties.putAll(myDriver.getDriverProperties());
    mySecretStorage = true;
    correctExplainPlanProvider();
  }

  /**
   * Creates a source with only a driver class and no driver object. The password is encoded at
   * once, and a null password stays null.
   */
  public LocalDataSource(String name, String driver, String url, String uid, String pwd) {
    setName(name);
    setDriverClass(driver);
    setUrl(url);
    myUsername = uid;
    myEncodedPassword = pwd == null ? null : PasswordUtil.encodePassword(pwd);
  }

  /**
   * Replaces the stored provider class with the default when resetToDefaultIfInvalid rejects it
   * for this source. It runs after construction and after every deserialize.
   */
  private void correctExplainPlanProvider() {
    myExplainPlanConfiguration.setProviderClass(
      DataSourceExplainPlanConfiguration.resetToDefaultIfInvalid(myExplainPlanConfiguration.getProviderClass(), this));
  }

  /**
   * Lets the serializer skip an explain-plan section that only restates the default provider.
   */
  private boolean isDefaultExplainPlanProvider(String providerClass) {
    return DataSourceExplainPlanConfiguration.getDefaultProviderClass(this).equals(providerClass);
  }

  public boolean isConfiguredByUrl() {
    return myConfiguredByUrl;
  }

  public void setConfiguredByUrl(boolean configuredByUrl) {
    myConfiguredByUrl = configuredByUrl;
  }

  @NotNull
  public Map<String, String> getVmEnv() {
    return myVmEnv;
  }

  /**
   * Clears and refills the final map so earlier references from getVmEnv stay valid.
   */
  public void setVmEnv(@NotNull Map<String, String> vmEnv) {
    myVmEnv.clear();
    myVmEnv.putAll(vmEnv);
  }

  /**
   * Example: a source whose name renders as "prod" and whose dialect is "MySQL" gives "prod
   * (MySQL)". A null or empty dialect gives "prod (unknown dialect)".
   */
  @NotNull
  public String toString() {
    String name = super.toString();
    String dialect = getDefaultDialect();
    return name + (dialect != null && !dialect.isEmpty() ? " (" + dialect + ")" : " (unknown dialect)");
  }

  /**
   * Chooses which groups are written or read. ALL covers schema, config and local config; CONFIG
   * covers shared config only; LOCAL_CONFIG covers local config only; WITHOUT_SCHEMA covers both
   * configs; SCHEMA covers the model only.
   */
  public enum SaveMode {
    ALL, CONFIG, LOCAL_CONFIG, WITHOUT_SCHEMA, SCHEMA;

    public boolean includeSchema() {
      return this == ALL || this == SCHEMA;
    }

    public boolean includeConfig() {
      return this == ALL || this == CONFIG || this == WITHOUT_SCHEMA;
    }

    public boolean includeLocalConfig() {
      return this == ALL || this == LOCAL_CONFIG || this == WITHOUT_SCHEMA;
    }

    /**
     * Database info goes with the schema and with local config. CONFIG is the one mode that leaves
     * it out.
     */
    public boolean includeDatabaseInfo() {
      return includeSchema() || includeLocalConfig();
    }
  }

  /**
   * Called on the UI thread after the model is replaced or changed outside a batch.
   */
  public interface Listener extends EventListener {
    void dataSourceModelUpdated(@NotNull LocalDataSource ds);
  }

  public void setGlobal(boolean global) {
    myGlobal = global;
  }

  @Override
  public boolean isGlobal() {
    return myGlobal;
  }

  @Override
  public boolean isReadOnly() {
    return myReadOnly;
  }

  public void setReadOnly(boolean readOnly) {
    myReadOnly = readOnly;
  }

  public void setSchemaControl(@Nullable DatabaseDriver.SchemaControl schemaControl) {
    mySchemaControl = schemaControl;
  }

  /**
   * Uses an explicit override when set, otherwise the driver's option. With no driver it falls
   * back to AUTOMATIC.
   */
  public @NotNull DatabaseDriver.SchemaControl getSchemaControl() {
    if (mySchemaControl != null) return mySchemaControl;
    return getDriverSchemaControl();
  }

  private DatabaseDriver.SchemaControl getDriverSchemaControl() {
    return myDriver == null ? DatabaseDriver.SchemaControl.AUTOMATIC : myDriver.getOption(DatabaseDriver.OPTION_SCHEMA_CONTROL);
  }

  /**
   * Writes nothing for a null or empty value, so a missing tag reads back as the field's default.
   */
  public static void writeTag(@NotNull HierarchicalStreamWriter serializer, final String tagName, final String tagValue) {
    if (StringUtil.isEmpty(tagValue)) return;
    serializer.startNode(tagName);
    serializer.setValue(tagValue);
    serializer.endNode();
  }

  /**
   * Always writes the node, but only with the attributes whose values are non-empty. Example:
   * names "x" and null produce `<fake-current-schema db="x"/>`, and the reader then gets null for
   * "sc".
   */
  public static void writeTag(@NotNull HierarchicalStreamWriter serializer,
                              String tagName,
                              String attributeName1,
                              String value1,
                              String attributeName2,
                              String value2) {
    serializer.startNode(tagName);
    if (attributeName1 != null && StringUtil.isNotEmpty(value1)) {
      serializer.addAttribute(attributeName1, value1);
    }
    if (attributeName2 != null && StringUtil.isNotEmpty(value2)) {
      serializer.addAttribute(attributeName2, value2);
    }
    serializer.endNode();
  }

  @NotNull
  public DatabaseFamilyId getFamilyId() {
    return DatabaseFamilyId.forDataSource(this);
  }

  public LocalDataSource() {
  }

  @Override
  public @Nullable DatabaseDriver getDatabaseDriver() {
    return myDriver;
  }

  /**
   * Setting the same instance does nothing. Otherwise the driver class follows the new driver, and
   * a null driver also clears the class.
   */
  public void setDatabaseDriver(@Nullable DatabaseDriver databaseDriver) {
    if (myDriver == databaseDriver) return;
    myDriver = databaseDriver;
    myDriverClass = myDriver == null ? null : myDriver.getDriverClass();
  }

  @Override
  public @Nullable String getUrl() {
    return myUrl;
  }

  public boolean isUseMasterKeyStorage() {
    return mySecretStorage;
  }

  public void setUseMasterKeyStorage(boolean useMasterKey) {
    mySecretStorage = useMasterKey;
  }

  /**
   * Never returns null; a missing user name becomes an empty string.
   */
  public String getUsername() {
    return myUsername == null ? "" : myUsername;
  }

  @Deprecated
  public String getPassword() {
    // Returns an empty string when no password is stored, and decodes the stored form otherwise.
    return myEncodedPassword == null ? "" : PasswordUtil.decodePassword(myEncodedPassword);
  }

  public void setAutoSynchronize(boolean autoSynchronize) {
    myAutoSynchronize = autoSynchronize;
  }

  public boolean isAutoSynchronize() {
    return myAutoSynchronize;
  }

  public boolean isAutoCommit() {
    return myAutoCommit;
  }

  public void setAutoCommit(boolean autoCommit) {
    myAutoCommit = autoCommit;
  }

  /**
   * A read-only source passes a non-zero flag to createLayeredIcon; other sources pass zero.
   */
  public final Icon getIcon(@IconFlags int flags) {
    Icon icon = getBaseIcon();
    return ElementBase.createLayeredIcon(this, icon, (isReadOnly() ? 2048 : 0));
  }

  public Icon getBaseIcon() {
    // Falls back to the generic DBMS icon while no driver is resolved.
    return myDriver != null ? myDriver.getIcon(0) : DatabaseIcons.Dbms;
  }

  /**
   * Does nothing once a driver is set. If guessing fails, setDatabaseDriver(null) returns early
   * because myDriver is already null, so the stored driver class is kept. If a guess succeeds, the
   * driver class is replaced by that driver's class.
   */
  public void resolveDriver() {
    if (myDriver == null) {
      DatabaseDriver driver = DbImplUtil.guessDatabaseDriver(this);
      if (driver == null) {
        LOG.warn("Failed to guess driver for data source " + getName() + "{" + getUniqueId() + "}");
      }
      else {
        LOG.debug("Guess data source " + getName() + "{" + getUniqueId() + "} has a " +
                  driver.getName() + "{" + driver.getId() + "} driver");
      }
      setDatabaseDriver(driver);
    }
  }

  /**
   * Returns false only when no driver class is known. A current driver that accepts this source is
   * kept. Otherwise the registered drivers are searched, and the first one that acceptsDriver
   * approves is taken. If none is found, the current driver is copied under the name "<source
   * name> driver", or, with no driver at all, a new one is created whose name and id are the class
   * name. The new driver gets this source's libraries and is registered with the manager.
   */
  public boolean ensureDriverConfigured() {
    if (StringUtil.isEmpty(myDriverClass)) return false;
    if (myDriver != null && acceptsDriver(myDriver)) return true;

    DatabaseDriverManager driverManager = DatabaseDriverManager.getInstance();
    if (myDriver != null) {
      for (DatabaseDriver driver : driverManager.getDrivers()) {
        if (acceptsDriver(driver)) {
          myDriver = driver;
          return true;
        }
      }
      // The cast assumes every driver reaching this point is a DatabaseDriverImpl.
      myDriver = ((DatabaseDriverImpl)myDriver).copy(getName() + " driver", false);
    }
    else {
      myDriver = driverManager.createDriver(myDriverClass, myDriverClass, null);
    }
    ((DatabaseDriverImpl)myDriver).setAdditionalClasspathElements(myClasspathElements);
    driverManager.updateDriver(myDriver);
    return true;
  }

  /**
   * The driver classes must match. The driver's libraries are then reduced to a set of file names.
   * A driver with no libraries adopts this source's list and is accepted, which changes the driver
   * passed in. Otherwise every library of this source must appear in the set by file name alone.
   * Example: driver /a/x.jar and /a/y.jar with own /b/x.jar is accepted; own z.jar is rejected; an
   * empty own list is always accepted.
   */
  private boolean acceptsDriver(@NotNull DatabaseDriver driver) {
    if (!Comparing.equal(myDriverClass, driver.getDriverClass())) {
      return false;
    }
    Set<Object> set = ContainerUtil.newHashSet();
    for (SimpleClasspathElement e : driver.getClasspathElements()) {
      for (String s : e.getClassesRootUrls()) {
        set.add(PathUtil.getFileName(s));
      }
    }

    if (set.isEmpty()) {
      ((DatabaseDriverImpl)driver).setAdditionalClasspathElements(myClasspathElements);
      return true;
    }

    for (SimpleClasspathElement e : myClasspathElements) {
      for (String s : e.getClassesRootUrls()) {
        if (!set.contains(PathUtil.getFileName(s))) {
          return false;
        }
      }
    }

    return true;
  }

  /**
   * After the base initialisation, resolves the driver only when a class name is known but no
   * driver object is set.
   */
  @Override
  public void init() {
    super.init();
    if (myDriver == null && myDriverClass != null) {
      resolveDriver();
    }
  }

  @NotNull
  public IntrospectionScope getIntrospectionScope() {
    return myIntrospectionScope;
  }

  public void setIntrospectionScope(@NotNull IntrospectionScope scope) {
    myIntrospectionScope = scope;
  }

  public @Nullable Couple<String> getFakeCurrentSchema() {
    return myFakeCurrentSchema;
  }

  /**
   * A pair with both halves null is stored as null, so an empty fake-current-schema tag reads back
   * as no fake schema. Couple.of("db", null) is kept.
   */
  public void setFakeCurrentSchema(@Nullable Couple<String> fakeCurrentSchema) {
    myFakeCurrentSchema = fakeCurrentSchema == null || fakeCurrentSchema.first != null || fakeCurrentSchema.second != null? fakeCurrentSchema : null;
  }

  @Override
  @Deprecated @Nullable
  public String getEffectiveUrl(@NotNull Project project) {
    return DatabaseConnectionManager.getEffectiveUrl(this, JdbcDriverManager.getDriverManager(project));
  }

  /**
   * Builds a fresh Properties object on each call. The driver's defaults go in first, and this
   * source's driver properties override them. Entries with null values are skipped, since
   * Properties, as a Hashtable, rejects nulls. addSslAndWinAuthProperties adds its entries last.
   */
  @Override @NotNull
  public Properties getConnectionProperties() {
    Properties properties = new Properties();
    if (myDriver != null) {
      properties.putAll(myDriver.getDriverProperties());
    }
    for (Map.Entry<String, String> entry : myDriverProperties.entrySet()) {
      if (entry.getValue() != null) properties.put(entry.getKey(), entry.getValue());
    }
    JdbcConsoleRunContext.addSslAndWinAuthProperties(this, properties);
    return properties;
  }

  public String getSourceName() {
    return MY_ELEMENT_FLAG;
  }

  /**
   * Prefers the resolved driver's class over the stored name, so the two can differ until
   * setDatabaseDriver syncs them.
   */
  @Override
  public String getDriverClass() {
    if (myDriver != null) {
      return myDriver.getDriverClass();
    }
    return myDriverClass;
  }

  public void setDriverClass(String driver) {
    myDriverClass = driver;
  }

  public void setUrl(String url) {
    myUrl = url;
  }

  /**
   * Stores the URL and then derives configuredByUrl from it. The order matters because
   * checkUrlOnly reads myUrl.
   */
  public void setUrlSmart(@Nullable String url) {
    setUrl(url);
    setConfiguredByUrl(checkUrlOnly());
  }

  /**
   * False without a URL or a driver. If no parser of the driver matches, any non-blank URL counts
   * as URL-only. If a parser matches, the result is true when the URL does not parse as valid or
   * when it carries a user or password parameter. Example: a valid URL with a user parameter gives
   * true; the same URL without credentials gives false.
   */
  private boolean checkUrlOnly() {
    if (myUrl == null || myDriver == null) return false;
    StatelessJdbcUrlParser urlParser = JdbcUrlParserUtil.select(myDriver.getJDBCUrlParsers(), myUrl);
    if (urlParser == null) {
      return !StringUtil.isEmptyOrSpaces(myUrl);
    }
    JdbcUrlParser parser = urlParser.createStatefull();
    parser.setUrlText(myUrl);
    return !parser.isValid() || !StringUtil.isEmpty(parser.getParameter(USER_KEY)) || !StringUtil.isEmpty(parser.getParameter(PASSWORD_KEY));
  }

  public void setUsername(String username) {
    myUsername = username;
  }

  /**
   * Null clears the password; anything else, including an empty string, is stored encoded.
   */
  @Deprecated
  public void setPassword(@Nullable String password) {
    if (password == null) {
      myEncodedPassword = null;
    }
    else {
      myEncodedPassword = PasswordUtil.encodePassword(password);
    }
  }

  /**
   * Writes child tags in four passes: shared config, local config, shared config again, then SSH
   * and SSL. The order of nodes in the output is therefore fixed. deserializeHeaderInner matches
   * tags by name, so the order does not matter when reading. Most tags appear only when their
   * field differs from its default.
   */
  @SuppressWarnings("deprecation")
  public void serializeHeaderInner(@Nullable Project project, HierarchicalStreamWriter serializer, SaveMode mode) {
    PathMacroManager macroManager = getPathMacroManager(project);
    if (mode.includeConfig()) {
      // driver-ref is written only when the driver's id differs from myDriverClass. Without the
      // tag the reader leaves myDriver unset, and init can then guess the driver from the class.
      if (myDriver != null && !myDriver.getId().equals(myDriverClass)) {
        writeTag(serializer, "driver-ref", myDriver.getId());
      }
      if (myAutoSynchronize) {
        writeTag(serializer, "synchronize", String.valueOf(true));
      }
      if (myImported) {
        writeTag(serializer, "imported", String.valueOf(true));
      }
      if (myConfiguredByUrl) {
        writeTag(serializer, "configured-by-url", String.valueOf(true));
      }
      if (!StringUtil.isEmpty(getComment())) {
        writeTag(serializer, "remarks", getComment());
      }
      if (!myAutoCommit) {
        writeTag(serializer, "auto-commit", String.valueOf(false));
      }
      // Only an explicit override that differs from the driver's own option is stored.
      if (mySchemaControl != null && mySchemaControl != getDriverSchemaControl()) {
        writeTag(serializer, "schema-control", mySchemaControl.name());
      }
      String driverClass = getDriverClass();
      if (StringUtil.isNotEmpty(driverClass)) {
        writeTag(serializer, "jdbc-driver", driverClass);
      }
      if (StringUtil.isNotEmpty(myUrl)) {
        // Paths inside the URL are collapsed into path macros; the reader expands them again
        // through expandPath.
        writeTag(serializer, "jdbc-url", macroManager == null? myUrl : macroManager.collapsePathsRecursively(myUrl));
      }
      if (!myAdditionalJdbcProperties.isEmpty()) {
        serializer.startNode("jdbc-additional-properties");

        for (Map.Entry<String, String> entry : getAdditionalJdbcProperties().entrySet()) {
          serializer.startNode("property");
          serializer.addAttribute("name", entry.getKey());
          serializer.addAttribute("value", entry.getValue());
          serializer.endNode();
        }
        serializer.endNode();
      }
      // Skipped when empty, or when it holds only the default provider with no provider config.
      if (!myExplainPlanConfiguration.isEmpty() &&
          (!myExplainPlanConfiguration.getProviderConfig().isEmpty() || !isDefaultExplainPlanProvider(myExplainPlanConfiguration.getProviderClass()))) 
      {
        serializer.startNode("explain-plan-config");
        myExplainPlanConfiguration.serialize(serializer);
        serializer.endNode();
      }
    }
    if (mode.includeLocalConfig()) {
      if (mySecretStorage) {
        writeTag(serializer, "secret-storage", StringUtil.toLowerCase(MASTER_KEY));
      }
      if (myDomainAuthentication) {
        writeTag(serializer, "domain-auth", String.valueOf(true));
      }
      if (!myAuthRequired) {
        writeTag(serializer, "auth-required", String.valueOf(false));
      }
      if (myFirstSync == ThreeState.YES) {
        writeTag(serializer, "first-sync", String.valueOf(true));
      }
      if (StringUtil.isNotEmpty(myUsername)) {
        writeTag(serializer, "user-name", myUsername);
      }
      if (myFakeCurrentSchema != null) {
        writeTag(serializer, "fake-current-schema", "db", myFakeCurrentSchema.first, "sc", myFakeCurrentSchema.second);
      }
      // Goes through writeTag, which drops the tag when the exported scope is empty.
      writeTag(serializer, "introspection-schemas", myIntrospectionScope.exportState());
      // A non-empty resolve scope is written under two tags: resolve-scope, with the same
      // MySQL-family inversion that importOldScope applies when reading, and
      // unqualified-resolve-schemas in plain form. On reading, the tag that comes later overwrites
      // the field.
      if (!myResolveScope.isEmpty()) {
        writeTag(serializer, "resolve-scope", IntrospectionScopes.invertIf(myResolveScope, getFamilyId().isMysql()).exportState());
      }
      if (!myResolveScope.isEmpty()) {
        writeTag(serializer, "unqualified-resolve-schemas", myResolveScope.exportState());
      }
      if (StringUtil.isNotEmpty(myObjectPattern)) {
        writeTag(serializer, "table-pattern", myObjectPattern);
      }
      if (myUseLegacyIntrospector) {
        writeTag(serializer, "legacy-introspector", "true");
      }
      if (mySourceLoading != DBIntrospectionOptions.SourceLoading.USER_SOURCES) {
        // Written in lower case; the reader upper-cases it before valueOf.
        writeTag(serializer, "load-sources", StringUtil.toLowerCase(mySourceLoading.name()));
      }
    }
    if (mode.includeConfig()) {
      if (StringUtil.isNotEmpty(myDefaultDialect)) {
        writeTag(serializer, "default-dialect", myDefaultDialect);
      }
      if (StringUtil.isNotEmpty(myVmOptions)) {
        writeTag(serializer, "vm-options", myVmOptions);
      }
      if (!myVmEnv.isEmpty()) {
        serializer.startNode("vm-env");
        for (Map.Entry<String, String> e : myVmEnv.entrySet()) {
          writeTag(serializer, "property", "name", e.getKey(), "value", e.getValue());
        }
        serializer.endNode();
      }
      if (!myDriverProperties.isEmpty()) {
        serializer.startNode("driver-properties");
        for (Map.Entry<String, String> e : myDriverProperties.entrySet()) {
          writeTag(serializer, "property", "name", e.getKey(), "value", e.getValue());
        }
        serializer.endNode();
      }
      if (!myClasspathElements.isEmpty()) {
        serializer.startNode(LIBRARIES_ELEMENT_NAME);
        for (SimpleClasspathElement element : myClasspathElements) {
          // Each library is serialized into a JDOM "library" element, its paths are collapsed to
          // macros, and it is copied into the stream. An IOException from serialization leaves
          // that element as far as it was written.
          Element jdomElement = new Element(LIBRARY_ELEMENT_NAME);
          try {
            element.serialize(jdomElement);
          }
          catch (IOException ignored) {
          }
          if (macroManager != null) {
            macroManager.collapsePaths(jdomElement);
          }
          new HierarchicalStreamCopier().copy(new JDomReader(jdomElement), serializer);
        }
        serializer.endNode();
      }
    }
    // SSH and SSL sections are written only when present and non-empty.
    if (mode.includeLocalConfig()) {
      if (mySshConfiguration != null && !mySshConfiguration.isEmpty()) {
        mySshConfiguration.serialize(serializer);
      }
      if (mySslCfg != null && !mySslCfg.isEmpty()) {
        mySslCfg.serialize(serializer);
      }
    }
  }

  /**
   * Uses the project's macro manager when there is a project, otherwise the application's. The
   * result is null when no application exists.
   */
  @Nullable
  private static PathMacroManager getPathMacroManager(@Nullable Project project) {
    ComponentManager manager = project == null ? ApplicationManager.getApplication() : project;
    return manager == null ? null : PathMacroManager.getInstance(manager);
  }

  /**
   * Own libraries are cleared before config is read, so a library list missing from the input does
   * not keep entries from the previous state. The explain-plan provider is corrected after all
   * tags are applied.
   */
  public void deserialize(@Nullable Project project, @NotNull HierarchicalStreamReader reader, @NotNull SaveMode mode) {
    if (mode.includeConfig()) {
      myClasspathElements.clear();
    }
    deserializeInner(project, reader, mode);
    correctExplainPlanProvider();
  }

  /**
   * Does nothing unless the reader is on a data-source node. Attributes come first, then each
   * child is tried in turn: database-info tags when the mode allows them, then header tags, then
   * schema content when the mode includes the schema. The model is installed only after all
   * children are read.
   */
  private void deserializeInner(@Nullable Project project, @NotNull HierarchicalStreamReader reader, @NotNull SaveMode mode) {
    // Older files hold bare table, procedure or schema nodes without a serializer attribute; these
    // are routed to the legacy deserializer.
    final HashSet<String> legacyTags = ContainerUtil.newHashSet("table", "procedure", "schema");

    if (ELEMENT_NAME.equals(reader.getNodeName())) {
      setName(StringUtil.notNullize(reader.getAttribute("name")));
      if (mode.includeConfig()) {
        // The read-only flag and group are config settings, so modes without config leave the
        // current values.
        setReadOnly("true".equals(reader.getAttribute("read-only")));
        setGroupName(StringUtil.nullize(reader.getAttribute("group")));
      }
      // A missing or empty uuid becomes null, which is what createDataSourceFromSettings relies on
      // after removing the attribute.
      setUniqueId(StringUtil.nullize(reader.getAttribute("uuid")));
      BasicModModel model = null;
      if (mode.includeDatabaseInfo()) {
        // Reads product and driver attributes from the data-source element itself; a later
        // database-info child overwrites them.
        deserializeDatabaseInfo(reader, true);
      }
      while (reader.hasMoreChildren()) {
        reader.moveDown();

        boolean skipMoveUp = false;
        String nodeName = reader.getNodeName();
        if (mode.includeDatabaseInfo() && "database-info".equals(nodeName)) {
          deserializeDatabaseInfo(reader, false);
        }
        else if (mode.includeDatabaseInfo() && "case-sensitivity".equals(nodeName)) {
          // Missing or unknown case names fall back to the matching half of the mixed casing.
          Case plainId = Case.fromString(reader.getAttribute("plain-identifiers"), DasUtil.CASING_MIXED.plain);
          Case quotedId = Case.fromString(reader.getAttribute("quoted-identifiers"), DasUtil.CASING_MIXED.quoted);
          myInfo.myCasing = Casing.create(plainId, quotedId);
        }
        else if (mode.includeDatabaseInfo() && "extra-name-characters".equals(nodeName)) {
          myInfo.myExtraNameCharacters = reader.getValue();
        }
        else if (mode.includeDatabaseInfo() && "identifier-quote-string".equals(nodeName)) {
          myInfo.myIdentifierQuoteString = reader.getValue();
        }
        else if (!deserializeHeaderInner(project, reader, mode) && mode.includeSchema()) {
          String serializerName = reader.getAttribute("serializer");
          if (serializerName == null && legacyTags.contains(nodeName)) {
            serializerName = "legacy";
            // Skips the usual moveUp for bare legacy nodes.
            skipMoveUp = true;
          }
          if ("legacy".equals(serializerName)) {
            model = deserializeLegacyFormat(project, reader);
          }
          else if ("database-model".equals(nodeName)) {
            model = ModelSerializerKt.deserialize(reader, DbSrcModelStorage.createFactory(project, getUniqueId()));
          }
        }
        if (!skipMoveUp) reader.moveUp();
      }
      // A schema is installed only if one was read, and clearing the loading flag goes with it.
      if (mode.includeSchema() && model != null) {
        setModel(model);
        setLoading(false);
      }
    }
  }

  /**
   * Every attribute is assigned, so an attribute missing from the node resets its field to null.
   * With skipChildren false, nested extra-name-characters and identifier-quote-string nodes are
   * read as well.
   */
  private void deserializeDatabaseInfo(@NotNull HierarchicalStreamReader xmlReader, boolean skipChildren) {
    myInfo.myProductName = xmlReader.getAttribute("product");
    myInfo.myProductVersion = xmlReader.getAttribute("version");
    myInfo.myJDBCVersion = xmlReader.getAttribute("jdbc-version");
    myInfo.myDriverName = xmlReader.getAttribute("driver-name");
    myInfo.myDriverVersion = xmlReader.getAttribute("driver-version");

    if (skipChildren) return;
    while (xmlReader.hasMoreChildren()) {
      xmlReader.moveDown();
      String nodeName = xmlReader.getNodeName();
      if ("extra-name-characters".equals(nodeName)) {
        myInfo.myExtraNameCharacters = xmlReader.getValue();
      }
      else if ("identifier-quote-string".equals(nodeName)) {
        myInfo.myIdentifierQuoteString = xmlReader.getValue();
      }
      xmlReader.moveUp();
    }
  }

  /**
   * Returns true when the current node names a known header tag, and false for anything else,
   * including every node in SCHEMA mode. A known tag is applied whether it belongs to shared or
   * local config. A disposed project aborts the read with ProcessCanceledException.
   */
  @SuppressWarnings("deprecation")
  protected boolean deserializeHeaderInner(@Nullable Project project, HierarchicalStreamReader xmlReader, SaveMode mode) {
    if (!mode.includeConfig() && !mode.includeLocalConfig()) return false;
    if (project != null && project.isDisposed()) {
      throw new ProcessCanceledException();
    }
    PathMacroManager macroManager = getPathMacroManager(project);
    String nodeName = xmlReader.getNodeName();
    if (LIBRARIES_ELEMENT_NAME.equals(nodeName)) {
      // The list is cleared again here so a libraries node replaces, rather than adds to, what is
      // held.
      myClasspathElements.clear();
      while (xmlReader.hasMoreChildren()) {
        xmlReader.moveDown();

        if (LIBRARY_ELEMENT_NAME.equals(xmlReader.getNodeName())) {
          JDomWriter jdomWriter = new JDomWriter(new DefaultJDOMFactory());
          new HierarchicalStreamCopier().copy(xmlReader, jdomWriter);
          // The copier yields exactly one top-level element, the library node itself, and its
          // macro paths are expanded before elements are built from it.
          Element jdomElement = (Element)ObjectUtils.assertNotNull(ContainerUtil.getFirstItem(jdomWriter.getTopLevelNodes()));
          if (macroManager != null) {
            macroManager.expandPaths(jdomElement);
          }
          myClasspathElements.addAll(SimpleClasspathElementFactory.createElements(project, jdomElement));
        }
        xmlReader.moveUp();
      }
    }
    else if ("explain-plan-config".equals(nodeName)) {
      myExplainPlanConfiguration.deserialize(xmlReader);
    }
    else if ("driver-ref".equals(nodeName)) {
      // Looks the driver up by id; an unknown id leaves myDriver null and logs a warning.
      myDriver = getDriverById(xmlReader.getValue());
    }
    else if ("synchronize".equals(nodeName)) {
      myAutoSynchronize = Boolean.valueOf(xmlReader.getValue());
    }
    else if ("imported".equals(nodeName)) {
      myImported = Boolean.valueOf(xmlReader.getValue());
    }
    else if ("configured-by-url".equals(nodeName)) {
      myConfiguredByUrl = Boolean.valueOf(xmlReader.getValue());
    }
    else if ("remarks".equals(nodeName)) {
      setComment(xmlReader.getValue());
    }
    else if ("auto-commit".equals(nodeName)) {
      myAutoCommit = Boolean.valueOf(xmlReader.getValue());
    }
    else if ("schema-control".equals(nodeName)) {
      // An unknown name makes valueOf throw IllegalArgumentException.
      mySchemaControl = DatabaseDriver.SchemaControl.valueOf(xmlReader.getValue());
    }
    else if ("auth-required".equals(nodeName)) {
      myAuthRequired = Boolean.valueOf(xmlReader.getValue());
    }
    else if ("domain-auth".equals(nodeName)) {
      myDomainAuthentication = Boolean.valueOf(xmlReader.getValue());
    }
    else if ("first-sync".equals(nodeName)) {
      // Only true is ever written, so this normally restores YES; any other text gives NO.
      myFirstSync = ThreeState.fromBoolean(Boolean.valueOf(xmlReader.getValue()));
    }
    else if ("jdbc-driver".equals(nodeName)) {
      myDriverClass = xmlReader.getValue();
    }
    else if ("jdbc-url".equals(nodeName)) {
      myUrl = macroManager == null ? xmlReader.getValue() : macroManager.expandPath(xmlReader.getValue());
    }
    else if ("jdbc-additional-properties".equals(nodeName)) {
      deserializeProperties(xmlReader, myAdditionalJdbcProperties);
    }
    else if ("secret-storage".equals(nodeName)) {
      mySecretStorage = MASTER_KEY.equalsIgnoreCase(xmlReader.getValue());
    }
    else if ("user-name".equals(nodeName)) {
      myUsername = xmlReader.getValue();
    }
    else if ("schema-pattern".equals(nodeName)) {
      // schema-pattern, default-schemas, introspection-scope, use-ssl, ssl-ca-cert and
      // test-user-password are read here but are never written by serializeHeaderInner.
      myIntrospectionScope = parseSchemaPattern(xmlReader.getValue());
    }
    else if ("default-schemas".equals(nodeName)) {
      myResolveScope = parseSchemaPattern(xmlReader.getValue());
    }
    else if ("introspection-scope".equals(nodeName)) {
      myIntrospectionScope = importOldScope(xmlReader.getValue());
    }
    else if ("resolve-scope".equals(nodeName)) {
      myResolveScope = importOldScope(xmlReader.getValue());
    }
    else if ("introspection-schemas".equals(nodeName)) {
      myIntrospectionScope = IntrospectionScopes.importScope(xmlReader.getValue());
    }
    else if ("unqualified-resolve-schemas".equals(nodeName)) {
      myResolveScope = IntrospectionScopes.importScope(xmlReader.getValue());
    }
    else if ("fake-current-schema".equals(nodeName)) {
      setFakeCurrentSchema(Couple.of(xmlReader.getAttribute("db"), xmlReader.getAttribute("sc")));
    }
    else if ("table-pattern".equals(nodeName)) {
      myObjectPattern = xmlReader.getValue();
    }
    else if ("legacy-introspector".equals(nodeName)) {
      myUseLegacyIntrospector = "true".equals(xmlReader.getValue());
    }
    else if ("load-sources".equals(nodeName)) {
      // The stored lower-case name is upper-cased to match the enum constant, and an unknown name
      // throws IllegalArgumentException.
      mySourceLoading = DBIntrospectionOptions.SourceLoading.valueOf(StringUtil.toUpperCase(xmlReader.getValue()));
    }
    else if ("default-dialect".equals(nodeName)) {
      myDefaultDialect = xmlReader.getValue();
    }
    else if ("vm-options".equals(nodeName)) {
      myVmOptions = xmlReader.getValue();
    }
    else if ("use-ssl".equals(nodeName) && Boolean.valueOf(xmlReader.getValue())) {
      if (mySslCfg == null) {
        mySslCfg = new DataSourceSslConfiguration("", "", "", true);
      } else {
        mySslCfg.myEnabled = true;
      }
    }
    else if ("ssl-ca-cert".equals(nodeName) && !StringUtil.isEmptyOrSpaces(xmlReader.getValue())) {
      if (mySslCfg == null) {
        mySslCfg = new DataSourceSslConfiguration(xmlReader.getValue(), "", "", false);
      } else {
        mySslCfg.myCaCertPath = xmlReader.getValue();
      }
    }
    else if ("driver-properties".equals(nodeName)) {
      deserializeProperties(xmlReader, myDriverProperties);
    }
    else if ("vm-env".equals(nodeName)) {
      deserializeProperties(xmlReader, myVmEnv);
    }
    else if ("ssh-properties".equals(nodeName)) {
      mySshConfiguration = DataSourceSshTunnelConfiguration.deserialize(xmlReader, this);
    }
    else if ("ssl-config".equals(nodeName)) {
      mySslCfg = DataSourceSslConfiguration.deserialize(xmlReader);
    }
    else if ("test-user-password".equals(nodeName)) {
      // Goes through setPassword, so the plain text read here is stored encoded.
      setPassword(xmlReader.getValue());
    }
    else {
      return false;
    }
    return true;
  }

  /**
   * Adds to the target map without clearing it, so entries merge with and overwrite current ones.
   * A missing value attribute stores null, which equalConfiguration and getConnectionProperties
   * both tolerate.
   */
  private void deserializeProperties(HierarchicalStreamReader xmlReader, Map<String, String> propertiesMap) {
    while (xmlReader.hasMoreChildren()) {
      xmlReader.moveDown();

      if ("property".equals(xmlReader.getNodeName())) {
        propertiesMap.put(xmlReader.getAttribute("name"), xmlReader.getAttribute("value"));
      }
      xmlReader.moveUp();
    }
  }

  /**
   * The database family is derived from this source's connection config, and the parsed scope is
   * inverted for MySQL-family sources.
   */
  @NotNull
  private IntrospectionScope parseSchemaPattern(@Nullable String schemaPattern) {
    DatabaseFamilyId id = DatabaseFamilyId.forConnection(this);
    return IntrospectionScopes.invertIf(IntrospectionScopes.fromSchemaPattern(schemaPattern), id.isMysql());
  }

  @NotNull
  private IntrospectionScope importOldScope(@Nullable String pattern) {
    DatabaseFamilyId id = DatabaseFamilyId.forConnection(this);
    return IntrospectionScopes.invertIf(IntrospectionScopes.importScope(pattern), id.isMysql());
  }

  /**
   * Returns null for an unknown or null id after logging which data source asked.
   */
  @Nullable
  private DatabaseDriver getDriverById(@Nullable String driverId) {
    DatabaseDriver driver = DatabaseDriverManager.getInstance().getDriver(driverId);
    if (driver == null) {
      LOG.warn("Failed to find driver with id {" + driverId + "} for data source " + getName() + "{" + getUniqueId() + "}");
    }
    return driver;
  }

  /**
   * Returns the resolved driver's libraries, not this source's own list, and an empty list when no
   * driver is set.
   */
  @NotNull
  public List<SimpleClasspathElement> getClasspathElements() {
    return myDriver != null ? myDriver.getClasspathElements() : Collections.emptyList();
  }

  /**
   * Replaces the contents of the final list, so references from getOwnClasspath stay current.
   */
  @Deprecated
  public void setClasspathElements(final List<SimpleClasspathElement> elements) {
    myClasspathElements.clear();
    myClasspathElements.addAll(elements);
  }

  @Deprecated
  @NotNull
  public List<SimpleClasspathElement> getOwnClasspath() {
    return myClasspathElements;
  }


  /**
   * An explicit dialect wins. Otherwise the driver's SQL dialect is used, and the result is null
   * when neither exists.
   */
  public String getDefaultDialect() {
    if (myDefaultDialect != null) {
      return myDefaultDialect;
    }
    return myDriver != null ? myDriver.getSqlDialect() : null;
  }

  public void setDefaultDialect(final String value) {
    myDefaultDialect = value;
  }

  @Nullable
  public String getVmOptions() {
    return myVmOptions;
  }

  public void setVmOptions(@Nullable String vmOptions) {
    myVmOptions = vmOptions;
  }

  @NotNull
  public Map<String, String> getDriverProperties() {
    return myDriverProperties;
  }

  public String getObjectPattern() {
    return myObjectPattern;
  }

  public boolean useLegacyIntrospector() {
    return myUseLegacyIntrospector;
  }

  public void setUseLegacyIntrospector(boolean useLegacyIntrospector) {
    myUseLegacyIntrospector = useLegacyIntrospector;
  }

  @NotNull
  public DBIntrospectionOptions.SourceLoading getSourceLoading() {
    return mySourceLoading;
  }

  public void setSourceLoading(@NotNull DBIntrospectionOptions.SourceLoading sourceLoading) {
    mySourceLoading = sourceLoading;
  }

  public void setObjectPattern(String objectPattern) {
    myObjectPattern = objectPattern;
  }

  @NotNull
  public DataSourceExplainPlanConfiguration getExplainPlanConfiguration() {
    return myExplainPlanConfiguration;
  }

  @Nullable
  public DataSourceSshTunnelConfiguration getSshConfiguration() {
    return mySshConfiguration;
  }

  public void setSshConfiguration(DataSourceSshTunnelConfiguration sshConfiguration) {
    mySshConfiguration = sshConfiguration;
  }

  public @Nullable DataSourceSslConfiguration getSslCfg() {
    return mySslCfg;
  }

  public void setSslCfg(DataSourceSslConfiguration sslCfg) {
    mySslCfg = sslCfg;
  }

  public boolean isDomainAuthentication() {
    return myDomainAuthentication;
  }

  public void setDomainAuthentication(boolean domainAuthentication) {
    myDomainAuthentication = domainAuthentication;
  }

  public ThreeState getFirstSync() {
    return myFirstSync;
  }

  public void setFirstSync(ThreeState configured) {
    myFirstSync = configured;
  }

  /**
   * Opens the root node, writes the header, appends the model only in schema-including modes, then
   * closes and flushes.
   */
  public void serialize(@Nullable Project project, @NotNull HierarchicalStreamWriter serializer, @NotNull SaveMode mode) {
    serializer.startNode(ELEMENT_NAME);
    serializeHeader(project, serializer, mode);
    if (mode.includeSchema()) {
      ModelSerializerKt.serialize(getModel(), serializer);
    }
    serializer.endNode();
    serializer.flush();
  }

  /**
   * All root attributes are added before the first child node starts, as the stream writer
   * requires. Name and uuid are written in every mode, with null written as an empty string; the
   * reader turns an empty uuid back into null.
   */
  public void serializeHeader(Project project, @NotNull HierarchicalStreamWriter serializer, @NotNull SaveMode mode) {
    if (mode.includeConfig()) {
      serializer.addAttribute("source", getSourceName());
    }
    serializer.addAttribute("name", StringUtil.notNullize(getName()));
    if (mode.includeConfig()) {
      if (isReadOnly()) {
        serializer.addAttribute("read-only", String.valueOf(isReadOnly()));
      }
      if (StringUtil.isNotEmpty(getGroupName())) {
        serializer.addAttribute("group", getGroupName());
      }
    }
    serializer.addAttribute("uuid", StringUtil.notNullize(getUniqueId()));
    if (mode.includeDatabaseInfo()) {
      serializer.startNode("database-info");
        serializer.addAttribute("product", StringUtil.notNullize(myInfo.myProductName));
        serializer.addAttribute("version", StringUtil.notNullize(myInfo.myProductVersion));
        serializer.addAttribute("jdbc-version", StringUtil.notNullize(myInfo.myJDBCVersion));
        serializer.addAttribute("driver-name", StringUtil.notNullize(myInfo.myDriverName));
        serializer.addAttribute("driver-version", StringUtil.notNullize(myInfo.myDriverVersion));
        if (myInfo.myExtraNameCharacters != null) {
          writeTag(serializer, "extra-name-characters", myInfo.myExtraNameCharacters);
        }
        if (myInfo.myIdentifierQuoteString != null) {
          writeTag(serializer, "identifier-quote-string", myInfo.myIdentifierQuoteString);
        }
      serializer.endNode();
      // Written only when either half differs from mixed, which keeps the default case out of the
      // output.
      if (myInfo.myCasing.plain != DasUtil.CASING_MIXED.plain || myInfo.myCasing.quoted != DasUtil.CASING_MIXED.quoted) {
        serializer.startNode("case-sensitivity");
          serializer.addAttribute("plain-identifiers", StringUtil.toLowerCase(myInfo.myCasing.plain.name()));
          serializer.addAttribute("quoted-identifiers", StringUtil.toLowerCase(myInfo.myCasing.quoted.name()));
        serializer.endNode();
      }
    }
    serializeHeaderInner(project, serializer, mode);
  }

  /**
   * A null metadata object resets every field to null and the casing to mixed. Otherwise values
   * are copied from the driver. Optional values that the driver cannot supply keep their previous
   * value, and blank ones become null.
   */
  public void refreshDatabaseInfo(@Nullable DatabaseMetaData metaData) throws SQLException {
    if (metaData == null) {
      myInfo.copyFrom(new Info());
    }
    else {
      myInfo.myProductName = metaData.getDatabaseProductName();
      myInfo.myProductVersion = metaData.getDatabaseProductVersion();
      myInfo.myDriverName = metaData.getDriverName();
      myInfo.myDriverVersion = metaData.getDriverVersion();
      try {
        // The JDBC version probe falls back when the driver lacks the JDBC 3 version methods. If
        // getConnection works, the version is recorded as "2.1", otherwise as "1.2". Example: an
        // old driver that throws on getJDBCMajorVersion but answers getConnection ends with "2.1".
        myInfo.myJDBCVersion = metaData.getJDBCMajorVersion() + "." + metaData.getJDBCMinorVersion();
      } catch (Throwable e) {
        try {
          metaData.getConnection();
          myInfo.myJDBCVersion = "2.1";
        } catch (Throwable e2) {
          myInfo.myJDBCVersion = "1.2";
        }
      }
      try {
        myInfo.myIdentifierQuoteString = metaData.getIdentifierQuoteString();
      }
      catch (Exception ignored) {
      }
      try {
        myInfo.myExtraNameCharacters = metaData.getExtraNameCharacters();
      }
      catch (SQLException ignored) {
      }
      if (StringUtil.isEmptyOrSpaces(myInfo.myIdentifierQuoteString)) myInfo.myIdentifierQuoteString = null;
      if (StringUtil.isEmptyOrSpaces(myInfo.myExtraNameCharacters)) myInfo.myExtraNameCharacters = null;
      try {
        // A failure leaves the previous casing in place.
        myInfo.myCasing = DatabaseMetaDataWrapper.getCasing(DatabaseFamilyId.forDataSource(this), metaData);
      }
      catch (Exception ignored) {
      }
    }
  }

  /**
   * Reads every group, including the schema, from a character stream.
   */
  public void deserialize(Project project, Reader readable) throws Exception {
    deserialize(project, new XppReader(readable), SaveMode.ALL);
  }

  /**
   * Uses the guessed dialect, or the generic dialect when none can be guessed, along with the
   * current introspection and resolve scopes.
   */
  protected BasicModModel deserializeLegacyFormat(@Nullable Project project, @NotNull HierarchicalStreamReader reader) {
    DatabaseDialectEx dialect = ObjectUtils.chooseNotNull(DbImplUtil.guessDatabaseDialect(getConnectionConfig()), GenericDialect.INSTANCE);
    return LegacyDeserializer.deserialize(reader, DbSrcModelStorage.createFactory(project, getUniqueId()), dialect, getIntrospectionScope(), myResolveScope);
  }

  /**
   * Increments the batch depth, so model events fired inside the runnable are suppressed. Only the
   * outermost call sends one notification when it finishes, even if the runnable throws. Example:
   * nested twice, the counter goes 1, 2, 1, 0 and listeners are notified once.
   */
  public void performBatch(Runnable runnable) {
    myBatchCounter.incrementAndGet();
    try {
      runnable.run();
    }
    finally {
      if (myBatchCounter.decrementAndGet() == 0) {
        fireModelChangedInEDT();
      }
    }
  }

  @NotNull public DasModel getModel() {
    return myModel;
  }

  /**
   * Setting the same instance does nothing. The listener is detached from the old model before the
   * swap, so its later changes no longer notify. For a BasicModel the introspection scope is
   * updated from the new model. The swap bumps the modification count, attaches the listener to a
   * modifiable model and notifies listeners.
   */
  public void setModel(@NotNull DasModel newModel) {
    if (myModel == newModel) return;

    if (myModel instanceof BasicModModel) {
      ((BasicModModel)myModel).removeListener(myModelListener);
    }
    if (newModel instanceof BasicModel) {
      myIntrospectionScope = DatabaseModelLoader.updateIntrospectionScope((BasicModel)newModel, myIntrospectionScope, true);
    }
    myModel = newModel;
    incModificationCount();
    if (myModel instanceof BasicModModel) {
      ((BasicModModel)myModel).addListener(myModelListener);
    }
    fireModelChangedInEDT();
  }

  /**
   * Turns model change events into listener notifications, except while a batch is running.
   */
  private final BasicModelListener myModelListener = (created, modified, removed) -> { if (!isInBatch()) fireModelChangedInEDT(); };

  /**
   * Runs at once when already on the UI thread, otherwise later at the default modality. Each
   * listener's failure is logged so the others are still notified, while cancellation is rethrown.
   */
  private void fireModelChangedInEDT() {
    GuiUtils.invokeLaterIfNeeded(() -> {
      for (Listener l : myDispatcher.getListeners()) {
        try {
          l.dataSourceModelUpdated(this);
        }
        catch (ProcessCanceledException pce) {
          throw pce;
        }
        catch (Exception e) {
          LOG.error(e);
        }
      }
    }, ModalityState.defaultModalityState());
  }

  private final EventDispatcher<Listener> myDispatcher = EventDispatcher.create(Listener.class);

  public void addListener(@NotNull Listener listener) {
    myDispatcher.addListener(listener);
  }

  public void removeListener(@NotNull Listener listener) {
    myDispatcher.removeListener(listener);
  }

  /**
   * A modifiable model is emptied in place inside the current context transaction, so the same
   * model object stays installed. Any other model is replaced by the empty model, which notifies
   * listeners through setModel.
   */
  public void clearModel() {
    BasicModModel base = ObjectUtils.tryCast(myModel, BasicModModel.class);
    if (base != null) {
      DbImplUtil.performSrcOperation(base, TransactionGuard.getInstance().getContextTransaction(), false, base::clearModel);
    }
    else {
      setModel(DasUtil.emptyModel());
    }
  }
  
  /**
   * Copies the metadata snapshot of another source into this one without touching its own
   * settings.
   */
  void copyDatabaseInfo(@NotNull LocalDataSource source) {
    myInfo.copyFrom(source.myInfo);
  }
  
  public boolean isLoading() {
    return myLoading;
  }

  /**
   * True while any performBatch call is still running.
   */
  public boolean isInBatch() {
    return myBatchCounter.get() != 0;
  }

  public void setLoading(boolean loading) {
    myLoading = loading;
  }
  
  @NotNull
  @Override
  public LocalDataSource getDataSource() {
    return this;
  }

  @Override
  public String getDatabaseProductName() {
    return myInfo.myProductName;
  }

  @Override
  public String getDatabaseProductVersion() {
    return myInfo.myProductVersion;
  }

  public String getJDBCVersion() {
    return myInfo.myJDBCVersion;
  }

  public String getDriverName() {
    return myInfo.myDriverName;
  }

  public String getDriverVersion() {
    return myInfo.myDriverVersion;
  }

  public Casing getCaseModes() {
    return myInfo.myCasing;
  }

  Info getInfo() {
    return myInfo;
  }
}
