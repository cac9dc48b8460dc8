/*
 * Identifies a decision task: the result is true only for a ServiceTask whose implementation type
 * is delegate expression and whose implementation equals DELEGATE_EXPRESSION exactly. Any other
 * activity, including null, gives false.
 */
package com.welvaren.editor.json.converter;

import org.activiti.bpmn.model.Activity;
import org.activiti.bpmn.model.ImplementationType;
import org.activiti.bpmn.model.ServiceTask;

/**
 * Recognises a decision task, which ServiceTaskJsonConverter writes back to the editor.
 */
public class DecisionTaskJsonConverter {

  public static final String DELEGATE_EXPRESSION = "${activiti_executeDecisionDelegate}";

  public static boolean isExecuteDecisionServiceTask(Activity activity) {
    return activity instanceof ServiceTask
        && ImplementationType.IMPLEMENTATION_TYPE_DELEGATEEXPRESSION.equals(((ServiceTask) activity).getImplementationType())
        && DELEGATE_EXPRESSION.equals(((ServiceTask) activity).getImplementation());
  }
}
