/*
 * Tests ConditionConverterUtil.createELExpression, which joins condition extension elements into
 * one ${...} expression. Each comparison is guarded by activiti_flowConditionsBean exists or
 * isEmpty checks on the variables it reads. The conditions are joined by each element's
 * nextConditionOperator.
 */
package com.welvaren.editor.json.converter.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.welvaren.editor.json.converter.ConverterTestSupport;

import java.util.ArrayList;
import java.util.List;

import org.activiti.bpmn.model.ExtensionElement;
import org.junit.jupiter.api.Test;

class ConditionConverterUtilTest {

  /**
   * Takes alternating attribute names and values, as the calls below show.
   */
  static ExtensionElement condition(String... attributes) {
    return ConverterTestSupport.extension("condition", attributes);
  }

  static String expression(ExtensionElement... conditions) {
    return ConditionConverterUtil.createELExpression(List.of(conditions));
  }

  @Test
  void comparesATypedFieldWithItsConvertedValue() {
    // An integer-typed field turns the text "018" into the number 18.
    assertEquals("${(activiti_flowConditionsBean.exists(execution, 'age') && age == 18)}",
        expression(condition("leftFormFieldId", "age", "leftFormFieldType", "integer", "operator", "==", "rightValue", "018")));
  }

  @Test
  void buildsEachKindOfComparison() {
    // "and-not" and "OR-NOT" both become a joiner followed by "not", so the case does not matter.
    // "empty" becomes isEmpty and "notEmpty" becomes its negation. An untyped text value is quoted
    // with its apostrophe escaped. A boolean "TRUE" becomes true. A rightFormFieldId compares two
    // variables and guards both.
    assertEquals("${(activiti_flowConditionsBean.isEmpty(execution, 'name') )and not"
        + "(!(activiti_flowConditionsBean.isEmpty(execution, 'name')) )or not"
        + "(activiti_flowConditionsBean.exists(execution, 'name') && name != 'O\\'Neil')and"
        + "(activiti_flowConditionsBean.exists(execution, 'vip') && vip == true)or"
        + "(activiti_flowConditionsBean.exists(execution, 'amount') && activiti_flowConditionsBean.exists(execution, 'limit') && amount > limit)}",
        expression(condition("leftFormFieldId", "name", "operator", "empty", "nextConditionOperator", "and-not"),
            condition("leftFormFieldId", "name", "operator", "notEmpty", "nextConditionOperator", "OR-NOT"),
            condition("leftFormFieldId", "name", "operator", "!=", "rightValue", "O'Neil", "nextConditionOperator", "and"),
            condition("leftFormFieldId", "vip", "leftFormFieldType", "boolean", "operator", "==", "rightValue", "TRUE", "nextConditionOperator", "or"),
            condition("leftFormFieldId", "amount", "operator", ">", "rightFormFieldId", "limit")));
    // An empty list gives an empty string, not "${}".
    assertEquals("", ConditionConverterUtil.createELExpression(new ArrayList<>()));
  }

  @Test
  void leavesTheValueAsItIsForAnUnknownOrMismatchedType() {
    // The 'date' type does not change the value, so 42.50 is left unquoted as given.
    assertEquals("${(activiti_flowConditionsBean.exists(execution, 'code') && code == 42.50)}",
        expression(condition("leftFormFieldId", "code", "leftFormFieldType", "date", "operator", "==", "rightValue", "42.50")));
    // With a REST response on the left, the variable is 'count' and the value 'many' is quoted as
    // text.
    assertEquals("${(activiti_flowConditionsBean.exists(execution, 'count') && count == 'many')}",
        expression(condition("leftRestResponseId", "count", "leftRestResponseType", "long", "leftFormFieldType", "string",
            "operator", "==", "rightValue", "many")));
  }
}
