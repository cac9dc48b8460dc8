/*
 * Lists the operator strings that conditions use: ConditionConverterUtil writes the comparison
 * symbols verbatim into EL, while empty and notEmpty select its isEmpty checks.
 */
package com.welvaren.editor.json.converter.util;

/**
 * Operators used in conditions.
 * 
 */
public interface ConditionOperators {

    String EQUALS = "==";
    String NOT_EQUALS = "!=";
    String LOWER_THAN = "<";
    String LOWER_THAN_OR_EQUALS = "<=";
    String GREATER_THAN = ">";
    String GREATER_THAN_OR_EQUALS = ">=";
    String IS_EMPTY = "empty";
    String IS_NOT_EMPTY = "notEmpty";

}
