/*
 * Builds the schema for one Compose service entry by registering every allowed key on the
 * YamlMetaClass inside its constructor. Each feature pairs a key with a scalar type, a nested meta
 * class or a Field that accepts more than one form. The private oneOrMany and manyOrOne helpers
 * build fields that take either a single scalar or a sequence of scalars, with the same type for
 * both forms. They differ only in which form is the default.
 */
package com.intellij.docker.composeFile.model.v2;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.yaml.meta.model.Field;
import org.jetbrains.yaml.meta.model.YamlEnumType;
import org.jetbrains.yaml.meta.model.YamlIntegerType;
import org.jetbrains.yaml.meta.model.YamlMetaClass;
import org.jetbrains.yaml.meta.model.YamlScalarType;
import org.jetbrains.yaml.meta.model.YamlStringType;

class Service extends YamlMetaClass {

  public Service() {
    super("service:<any-key>");
    // build is a mapping of build options by default; written as a plain scalar, its value is
    // typed as a local path reference instead, so both build: ./dir and a nested block are
    // accepted.
    addObjectFeature(new Build())
      .withDefaultRelation(Field.Relation.OBJECT_CONTENTS)
      .withRelationSpecificType(Field.Relation.SCALAR_VALUE, new LocalPathReferenceType("build:<scalar>"));
    addScalarFeature("cap_add", new LinuxCapabilityType()).withMultiplicityMany();
    addScalarFeature("cap_drop", new LinuxCapabilityType()).withMultiplicityMany();

    addStringFeature("command");
    addStringFeature("cgroup_parent");
    addStringFeature("container_name");

    // depends_on defaults to a sequence of service references; written as a mapping, its contents
    // are checked against DependsOnWithCondition, so both the list form and the keyed form pass.
    addFeature(
      new Field("depends_on", new DependsOnScalarReferenceType()).withMultiplicityMany()
        .withDefaultRelation(Field.Relation.SEQUENCE_ITEM)
        .withRelationSpecificType(Field.Relation.OBJECT_CONTENTS, new DependsOnWithCondition())
    );

    addScalarFeature(new Devices()).withMultiplicityMany();
    addStringFeature("dns_opt").withMultiplicityMany();
    // dns takes one IP address or a list of them, with the single scalar as the default form.
    addFeature(oneOrMany("dns", new IPType()));

    addFeature(oneOrMany("dns_search", YamlStringType.getInstance()));
    // tmpfs has the opposite default to dns_search: a list is expected, but a lone string also
    // passes.
    addFeature(manyOrOne("tmpfs", YamlStringType.getInstance()));

    addFeature(oneOrMany("entrypoint", YamlStringType.getInstance()));
    // The key name comes from the reference type's own name through the one-argument overload.
    addFeature(manyOrOne(new LocalPathReferenceType("env_file")));

    addFeature(ArrayOrDictionaryHelper.arrayOrDictionaryFeature("environment", true));

    addScalarFeature("expose", new ExposeType()).withMultiplicityMany();

    addObjectFeature(new Extends());

    addScalarFeature(new LinkReferenceType("external_links")).withMultiplicityMany();
    addStringFeature("extra_hosts").withMultiplicityMany();
    addStringFeature("group_add").withMultiplicityMany();

    addObjectFeature(new HealthCheck());

    addStringFeature("image");
    addStringFeature("init");
    addScalarFeature(new YamlEnumType("isolation").withLiterals("default", "process", "hyperv"));
    addFeature(ArrayOrDictionaryHelper.arrayOrDictionaryFeature("labels", true));
    addScalarFeature(new LinkReferenceType("links")).withMultiplicityMany();
    addObjectFeature(new Logging());
    addStringFeature("network_mode");
    // networks is a mapping by default; in sequence form each item is checked as a
    // NetworkReferenceScalar.
    addObjectFeature(new ServiceNetworks())
      .withMultiplicityMany()
      .withRelationSpecificType(
        Field.Relation.SEQUENCE_ITEM,
        new ServiceNetworks.NetworkReferenceScalar()
      );
    addStringFeature("pid");
    addScalarFeature("pids_limit", YamlIntegerType.getInstance(false));
    addScalarFeature("ports", new PortType()).withMultiplicityMany();
    addScalarFeature("security_opt", YamlStringType.getInstance()).withMultiplicityMany();
    addScalarFeature("stop_grace_period", new DurationType());
    addStringFeature("stop_signal");
    addFeature(ArrayOrDictionaryHelper.arrayOrDictionaryFeature("sysctls", false));
    addObjectFeature(new UlimitsType());
    addStringFeature("userns_mode");
    addScalarFeature("volumes", new VolumeReferenceType()).withMultiplicityMany();
    addStringFeature("volume_driver");
    addScalarFeature("volumes_from", new VolumesFromType()).withMultiplicityMany();
    // Only these four literals are declared for restart.
    addScalarFeature(new YamlEnumType("restart").withLiterals("no", "always", "on-failure", "unless-stopped"));

    addScalarFeature("cpu_shares", YamlIntegerType.getInstance(false));
    addScalarFeature("cpu_quota", YamlIntegerType.getInstance(false));
    addStringFeature("cpuset");

    addStringFeature("domainname");
    addStringFeature("hostname");
    addStringFeature("ipc");
    addStringFeature("mac_address");
    addScalarFeature("mem_limit", YamlIntegerType.getInstance(false));
    addScalarFeature("memswap_limit", YamlIntegerType.getInstance(false));
    addStringFeature("mem_swappiness");
    addStringFeature("mem_reservation");
    addStringFeature("oom_score_adj");
    addBooleanFeature("privileged");
    addBooleanFeature("read_only");
    addStringFeature("shm_size");
    addBooleanFeature("stdin_open");

    addBooleanFeature("tty");
    addStringFeature("user");
    // working_dir is typed as a reference to a local folder rather than as a free string.
    addScalarFeature("working_dir", new LocalFolderReferenceType("working_dir:ref"));
  }

  /**
   * Takes the key from the scalar type itself, so the field name and the type name stay the same.
   */
  private static Field oneOrMany(@NotNull YamlScalarType type) {
    return oneOrMany(type.getTypeName(), type);
  }

  // A single scalar by default, a sequence of scalars also accepted
  private static Field oneOrMany(@NotNull String name, @NotNull YamlScalarType type) {
    // The same type is bound to both relations, so a value is validated the same way whether it is
    // written alone or as a list item.
    return new Field(name, type)
      .withDefaultRelation(Field.Relation.SCALAR_VALUE)
      .withRelationSpecificType(Field.Relation.SEQUENCE_ITEM, type);
  }

  private static Field manyOrOne(@NotNull YamlScalarType type) {
    return manyOrOne(type.getTypeName(), type);
  }

  // A sequence of scalars by default, a single scalar also accepted
  private static Field manyOrOne(@NotNull String name, @NotNull YamlScalarType type) {
    // SCALAR_VALUE maps to the same type, so tmpfs: /run is accepted as well as a list of paths.
    return new Field(name, type)
      .withDefaultRelation(Field.Relation.SEQUENCE_ITEM)
      .withRelationSpecificType(Field.Relation.SCALAR_VALUE, type);
  }
}
