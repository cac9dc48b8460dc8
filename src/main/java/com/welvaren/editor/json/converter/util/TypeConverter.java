package com.welvaren.editor.json.converter.util;

import java.util.function.Function;

import org.apache.commons.lang3.BooleanUtils;

/**
 * Parses a condition's right value into the Java type of its field or response type. Text that is
 * not of the type throws.
 */
public enum TypeConverter {

  STRING(value -> value),
  /**
   * Text such as "1.5" throws NumberFormatException for INTEGER and LONG.
   */
  INTEGER(Integer::valueOf),
  LONG(Long::valueOf),
  DOUBLE(Double::valueOf),
  /**
   * Case is ignored, so "TRUE" gives true; text other than true or false throws
   * IllegalArgumentException.
   */
  BOOLEAN(value -> BooleanUtils.toBoolean(value.toLowerCase(), "true", "false"));

  private final Function<String, Object> converter;

  TypeConverter(Function<String, Object> converter) {
    this.converter = converter;
  }

  public Object convertVariable(String value) {
    return converter.apply(value);
  }
}
