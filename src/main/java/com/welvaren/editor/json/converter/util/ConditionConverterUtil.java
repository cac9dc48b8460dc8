/*
 * Builds EL condition strings from modeler extension elements whose attributes sit in the
 * NAMESPACE namespace. createExpression turns each element into one parenthesised clause via
 * buildExpression and joins the clauses with their translated nextConditionOperator;
 * createELExpression then wraps the result in ${...}. Each clause first uses
 * activiti_flowConditionsBean to check that the left variable exists or is empty. It then compares
 * the left variable with a quoted literal, a bare static value or another referenced variable.
 */
package com.welvaren.editor.json.converter.util;

import java.util.List;

import org.activiti.bpmn.model.ExtensionElement;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConditionConverterUtil {

  protected static final Logger logger = LoggerFactory.getLogger(ConditionConverterUtil.class);

  public static final String NAMESPACE = "http://welvaren.com/modeler";

  /**
   * Matches the four modeler connectors ignoring case, so "AND-NOT" becomes "and not". Anything
   * else, including null or empty, is returned unchanged, so "xor" stays "xor".
   */
  public static String translateOperatorToEL(String conditionOperator) {
    if (!StringUtils.isEmpty(conditionOperator)) {
      if ("and".equalsIgnoreCase(conditionOperator)) {
        return "and";

      } else if ("or".equalsIgnoreCase(conditionOperator)) {
        return "or";

      } else if ("and-not".equalsIgnoreCase(conditionOperator)) {
        return "and not";

      } else if ("or-not".equalsIgnoreCase(conditionOperator)) {
        return "or not";
      }
    }

    return conditionOperator;
  }

  public static String escapeSpecialCharsInExpressionValue(String expressionValue) {
    if (expressionValue != null) {
      // The replacement string puts a backslash before each single quote, so it's becomes it\'s
      // and can sit inside a quoted EL string.
      return expressionValue.replaceAll("'", "\\\\'");
    } else {
      return null;
    }
  }

  public static String nullToEmpty(String value) {
    return value == null ? "" : value;
  }

  /**
   *
   * @param extensionElementsList an ordered collection of conform {@link org.activiti.bpmn.model.ExtensionElement ExtensionElements}
   */

  public static String createELExpression(List<ExtensionElement> extensionElementsList) {
      // Example: two elements, the first with nextConditionOperator "and", give
      // "${(...)and(...)}", because clauses and connectors are joined without spaces.
      String expressionBody = createExpression(extensionElementsList);
      if (StringUtils.isNotEmpty(expressionBody)) {
          StringBuilder advancedConditionExpressionBuilder = new StringBuilder();
          advancedConditionExpressionBuilder.append("${");
          advancedConditionExpressionBuilder.append(expressionBody);
          advancedConditionExpressionBuilder.append("}");
          return advancedConditionExpressionBuilder.toString();
      } else {
          // if there are no parameters (empty condition),
          // return empty expression string
          // and not a "${}" construct, which is invalid
          return "";
      }
  }
    /**
     * @param extensionElement {@link org.activiti.bpmn.model.ExtensionElement ExtensionElement} containing a single condition.
     */
  public static String createExpression(ExtensionElement extensionElement) {
      // Missing attributes come back as empty strings, so this path always passes non-null values
      // to buildExpression. The connector is appended by the list-level createExpression, not
      // here.
      String leftFormFieldId = getAttributeValue(extensionElement, "leftFormFieldId");
      String leftRestResponseId = getAttributeValue(extensionElement, "leftRestResponseId");
      String leftOutcomeFormId = getAttributeValue(extensionElement, "outcomeFormId");
      String leftOutcomeFormName = getAttributeValue(extensionElement, "outcomeFormName");
      String rightFormFieldId = getAttributeValue(extensionElement, "rightFormFieldId");
      String rightRestResponseId = getAttributeValue(extensionElement, "rightRestResponseId");
      String rightValue = getAttributeValue(extensionElement, "rightValue");
      String rightOutcomeFormName = getAttributeValue(extensionElement, "rightOutcomeFormName");
      String rightOutcomeFormId = getAttributeValue(extensionElement, "rightOutcomeFormId");
      String rightOutcomeName = getAttributeValue(extensionElement, "rightOutcomeName");
      String operator = getAttributeValue(extensionElement, "operator");
      String nextConditionOperator = getAttributeValue(extensionElement, "nextConditionOperator");
      String leftRestResponseType = getAttributeValue(extensionElement, "leftRestResponseType");
      String leftFormFieldType = getAttributeValue(extensionElement, "leftFormFieldType");

      return buildExpression(leftFormFieldId,leftRestResponseId,leftOutcomeFormId,rightFormFieldId,rightRestResponseId,rightValue,rightOutcomeFormId,rightOutcomeName,operator, leftRestResponseType, leftFormFieldType);
  }

    /**
     * The right side counts as a reference rather than a literal when it names a form field or
     * REST response. This flag later decides whether a non-numeric, non-boolean right side is
     * quoted.
     */
    public static String buildExpression(String leftFormFieldId, String leftRestResponseId, String leftOutcomeFormId, String rightFormFieldId, String rightRestResponseId, String rightValue, String rightOutcomeFormId, String rightOutcomeName, String operator, String leftRestResponseType, String leftFormFieldType) {

        boolean valueIsReference = false;
        if (StringUtils.isNotEmpty(rightFormFieldId)) {
            valueIsReference = true;
        }
        if (StringUtils.isNotEmpty(rightRestResponseId)) {
            valueIsReference = true;
        }

        // If both forms are set and differ (ignoring case), the right form's outcome variable is
        // used and the outcome name is dropped. If they are the same form, the form id is dropped
        // and the outcome name stays as a literal. If there is no left form, the right form
        // reference is used. Here leftOutcomeFormId must be non-null whenever rightOutcomeFormId
        // is set.
        if (StringUtils.isNotEmpty(rightOutcomeFormId) && rightOutcomeFormId.trim().length() > 0) {
            if(leftOutcomeFormId.trim().length() > 0){
                    if(!rightOutcomeFormId.equalsIgnoreCase(leftOutcomeFormId)){
                        valueIsReference = true;
                        rightOutcomeName = "";//if different forms there wont be a outcome attribute
                    }
                    else
                        rightOutcomeFormId = "";
            }
            else {
                valueIsReference = true;
            }
        }

        // A REST response type takes precedence over the form field type. The converter is looked
        // up by the upper-cased type name, and any exception is logged and leaves rightValue as it
        // was.
        String valueType = StringUtils.isNotEmpty(leftRestResponseType) ? leftRestResponseType : leftFormFieldType;
        if (StringUtils.isNotEmpty(rightValue) && StringUtils.isNotEmpty(valueType)) {
            try {
                rightValue = TypeConverter.valueOf(valueType.toUpperCase()).convertVariable(rightValue).toString();
            } catch (Exception ex) {
                logger.info("unknown mapping type: " + valueType);
            }
        }

        // Empty parts vanish in the concatenation, so the form field "amount" gives "amount", and
        // a left outcome form "42" gives "form42outcome".
        String leftSide = leftFormFieldId + leftRestResponseId + ((StringUtils.isEmpty(leftOutcomeFormId)) ? "" : "form" + leftOutcomeFormId + "outcome");
        // All the right-hand parts are concatenated, so if several are set they run together into
        // one token.
        String rightSide = rightFormFieldId + rightRestResponseId + rightValue + escapeSpecialCharsInExpressionValue(rightOutcomeName) + ((StringUtils.isEmpty(rightOutcomeFormId)) ? "" : "form" + rightOutcomeFormId + "outcome");

        StringBuilder conditionBuilder = new StringBuilder();
        conditionBuilder.append("(");
        // empty and notEmpty test only the left variable and ignore the right side.
        if (ConditionOperators.IS_EMPTY.equals(operator)) {
            conditionBuilder.append("activiti_flowConditionsBean.isEmpty(execution, '" + leftSide + "') ");
        } else if (ConditionOperators.IS_NOT_EMPTY.equals(operator)) {
            conditionBuilder.append("!(activiti_flowConditionsBean.isEmpty(execution, '" + leftSide + "')) ");
        } else {
            conditionBuilder.append("activiti_flowConditionsBean.exists(execution, '" + leftSide + "') ");
            if (!ConditionOperators.IS_NOT_EMPTY.equals(operator)) {

                // Example: left "amount", operator "==" and right "abc" give
                // "(activiti_flowConditionsBean.exists(execution, 'amount') && amount == 'abc')".
                boolean interpretedAsString = !NumberUtils.isNumber(rightSide)
                        && !"true".equalsIgnoreCase(rightSide)
                        && !"false".equalsIgnoreCase(rightSide)
                        && !valueIsReference;

                // for strings, always compare only with leftValue and escape the
                // right side with a ' char.
                if (interpretedAsString) {
                    conditionBuilder.append("&& ").append(leftSide);
                    conditionBuilder.append(" " + operator + " ");
                    conditionBuilder.append("'").append(escapeSpecialCharsInExpressionValue(rightSide)).append("'");

                    // otherwise the right side is a static value or a reference
                    // and is used as it is.
                } else {
                    

                    // Numbers, true and false are inserted bare. A referenced variable also gets
                    // its own exists check, so the right form field "limit" with ">" ends in "&&
                    // activiti_flowConditionsBean.exists(execution, 'limit') && amount > limit)".
                    boolean staticValue = NumberUtils.isNumber(rightSide)
                            || "true".equalsIgnoreCase(rightSide)
                            || "false".equalsIgnoreCase(rightSide);

                    // specific case for referenced process vars (checked if not a simple primitive)
                    boolean isProcessVariable = !staticValue && valueIsReference;

                    if (isProcessVariable) {
                        conditionBuilder.append("&& activiti_flowConditionsBean.exists(execution, '" + rightSide + "') && ");
                    } else {
                        conditionBuilder.append("&& ");
                    }
                    conditionBuilder.append(leftSide);
                    conditionBuilder.append(" " + operator + " ");
                    conditionBuilder.append(rightSide);
                }
            }
        }

        conditionBuilder.append(")");

        return conditionBuilder.toString();
    }
  /**
   * Reads the attribute in NAMESPACE only; attributes in other namespaces are not seen.
   */
  protected static String getAttributeValue(ExtensionElement extensionElement, String attribute) {
    String val = extensionElement.getAttributeValue(NAMESPACE, attribute);
    return nullToEmpty(val);
  }

  /**
   * Appends clauses in list order with no grouping, so the list order fixes the written
   * expression; a null or empty list gives an empty string.
   */
  public static String createExpression(List<ExtensionElement> extensionElementsList) {
    StringBuilder advancedConditionExpressionBuilder = new StringBuilder();
    if( extensionElementsList != null && extensionElementsList.size() > 0 ) {
      for (ExtensionElement extensionElement : extensionElementsList) {
          String expression = createExpression(extensionElement);
          advancedConditionExpressionBuilder.append(expression);



        // TODO The given implementation has no precedence cause each next
        // statement has equal precedence.
        String nextConditionOperator = extensionElement.getAttributeValue(NAMESPACE, "nextConditionOperator");
        if (!StringUtils.isEmpty(nextConditionOperator)) {
          nextConditionOperator = translateOperatorToEL(nextConditionOperator);
          advancedConditionExpressionBuilder.append(nextConditionOperator);
        }
      }
    }
    return advancedConditionExpressionBuilder.toString();
  }
}
