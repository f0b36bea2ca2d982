// Stand-in for the database plug-in's DataType: a column type as name, size, scale, unit and suffix.
package com.intellij.database.model;

import java.util.List;
import java.util.Locale;
import java.util.Objects;

public final class DataType {
  public static final DataType UNKNOWN = new DataType(null, "unknown", -1, 0, null, false, null, false, 0);

  public final String pack;
  public final String typeName;
  public final int size;
  public final int scale;
  public final LengthUnit sizeUnit;
  public final boolean sizeUnitExplicit;
  public final String suffix;
  public final boolean custom;
  public final int jdbcType;
  public final String vagueArg;
  public final List<String> enumValues;

  public DataType(String pack, String typeName, int size, int scale, LengthUnit sizeUnit, boolean sizeUnitExplicit,
                  String suffix, boolean custom, int jdbcType) {
    this(pack, typeName, size, scale, sizeUnit, sizeUnitExplicit, suffix, custom, jdbcType, null, null);
  }

  public DataType(String pack, String typeName, String arguments, boolean custom, int jdbcType) {
    this(pack, typeName, -1, 0, null, false, null, custom, jdbcType, arguments, null);
  }

  public DataType(String pack, String typeName, boolean custom, List<String> values, int jdbcType) {
    this(pack, typeName, -1, 0, null, false, null, custom, jdbcType, null, values);
  }

  private DataType(String pack, String typeName, int size, int scale, LengthUnit sizeUnit, boolean sizeUnitExplicit,
                   String suffix, boolean custom, int jdbcType, String vagueArg, List<String> enumValues) {
    this.pack = pack;
    this.typeName = typeName;
    this.size = size;
    this.scale = scale;
    this.sizeUnit = sizeUnit;
    this.sizeUnitExplicit = sizeUnitExplicit;
    this.suffix = suffix;
    this.custom = custom;
    this.jdbcType = jdbcType;
    this.vagueArg = vagueArg;
    this.enumValues = enumValues;
  }

  public int getLength() {
    return size;
  }

  public int getPrecision() {
    return size;
  }

  public int getScale() {
    return scale;
  }

  public String getTypeName() {
    return typeName;
  }

  public String getSpecification() {
    return getSpecification(true);
  }

  public String getSpecification(boolean withPack) {
    StringBuilder b = new StringBuilder();
    if (withPack && pack != null) b.append(pack).append('.');
    b.append(typeName);
    if (vagueArg != null) b.append('(').append(vagueArg).append(')');
    else if (enumValues != null) b.append('(').append(String.join(",", enumValues)).append(')');
    else if (size >= 0) {
      b.append('(').append(size == Integer.MAX_VALUE ? "max" : size == Integer.MAX_VALUE - 1 ? "*" : String.valueOf(size));
      if (scale != 0) b.append(',').append(scale);
      if (sizeUnitExplicit && sizeUnit != null && sizeUnit != LengthUnit.NONE) {
        b.append(' ').append(sizeUnit.name().toLowerCase(Locale.ENGLISH));
      }
      b.append(')');
    }
    if (suffix != null) b.append(' ').append(suffix);
    return b.toString();
  }

  @Override
  public boolean equals(Object o) {
    if (!(o instanceof DataType)) return false;
    DataType t = (DataType)o;
    return size == t.size && scale == t.scale && sizeUnitExplicit == t.sizeUnitExplicit && custom == t.custom &&
           jdbcType == t.jdbcType && Objects.equals(pack, t.pack) && Objects.equals(typeName, t.typeName) &&
           sizeUnit == t.sizeUnit && Objects.equals(suffix, t.suffix) && Objects.equals(vagueArg, t.vagueArg) &&
           Objects.equals(enumValues, t.enumValues);
  }

  @Override
  public int hashCode() {
    return Objects.hash(pack, typeName, size, scale, suffix);
  }

  @Override
  public String toString() {
    return getSpecification();
  }
}
