/*
 * Exercises CustomTaskJsonConverter against a custom stencil item that decides the element it
 * builds. A service-type item gives a ServiceTask, a script-type item gives a ScriptTask, and the
 * item's own class, expression, delegate expression, listeners and async flags are copied onto the
 * result. Each converter is configured with the item before use, and the tests also check that
 * writing back yields the original properties.
 */
package com.welvaren.editor.json.converter;

import static org.activiti.bpmn.model.ImplementationType.IMPLEMENTATION_TYPE_CLASS;
import static org.activiti.bpmn.model.ImplementationType.IMPLEMENTATION_TYPE_DELEGATEEXPRESSION;
import static org.activiti.bpmn.model.ImplementationType.IMPLEMENTATION_TYPE_EXPRESSION;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.welvaren.editor.json.custom.CustomExecutionListener;
import com.welvaren.editor.json.custom.CustomStencilItem;
import com.welvaren.editor.json.custom.CustomStencilProperty;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.HashMap;
import java.util.List;
import java.util.stream.Collectors;

import org.activiti.bpmn.model.BaseElement;
import org.activiti.bpmn.model.ScriptTask;
import org.activiti.bpmn.model.ServiceTask;
import org.activiti.bpmn.model.Task;
import org.junit.jupiter.api.Test;

class CustomTaskJsonConverterTest extends ConverterTestSupport {

  static CustomStencilItem item(String customType) {
    CustomStencilItem item = new CustomStencilItem();
    // The item id is both the stencil id of the shape and the extension id put on the task.
    item.setId("CreditCheck");
    item.setCustomType(customType);
    return item;
  }

  static CustomStencilProperty property(String id, String type) {
    CustomStencilProperty property = new CustomStencilProperty();
    property.setId(id);
    property.setType(type);
    // Field names end in Field, so property Agency becomes the field AgencyField. The shape keys
    // are the lowercase ids, such as agency.
    property.setXmlPropertyName(id + "Field");
    return property;
  }

  static CustomExecutionListener listener(String event, String className, String expression, String delegateExpression) {
    CustomExecutionListener listener = new CustomExecutionListener();
    listener.setEvent(event);
    listener.setClassName(className);
    listener.setExpression(expression);
    listener.setDelegateExpression(delegateExpression);
    return listener;
  }

  static CustomTaskJsonConverter converter(CustomStencilItem item) {
    CustomTaskJsonConverter converter = new CustomTaskJsonConverter();
    converter.setCustomStencilItem(item);
    return converter;
  }

  static BaseElement toBpmn(CustomStencilItem item, String properties) {
    return converter(item).convertToBpmnModel(shape(item.getId(), properties), null, new HashMap<>());
  }

  @Test
  void convertsServiceFormBothWays() {
    CustomStencilItem item = item("Service task");
    item.setClassName("com.acme.CreditCheck");
    // The expression is set along with the class, but the class wins, as the implementation
    // assertion shows.
    item.setExpression("${ignored}");
    item.getStencilProperties().addAll(List.of(property("Agency", "string"), property("Limit", "variable"),
        property("Customer", "variable"), property("Score", "variable")));
    String properties = "{servicetaskresultvariable:'verdict', agency:'Experian',"
        + " limit:{valueType:'static', staticValue:'5000'},"
        + " customer:{valueType:'field', formField:{id:'customerId', name:'Customer', type:'text'}},"
        + " score:{valueType:'variable', variableField:{id:'risk', name:'Risk', type:'integer'}}}";

    ServiceTask task = (ServiceTask) toBpmn(item, properties);
    assertEquals("CreditCheck", task.getExtensionId());
    assertEquals(IMPLEMENTATION_TYPE_CLASS, task.getImplementationType());
    assertEquals("com.acme.CreditCheck", task.getImplementation());
    assertEquals("Experian", field(task, "AgencyField").getStringValue());
    // A form-field value becomes an expression over the field id, and a variable value becomes one
    // over the variable id.
    assertEquals("${customerId}", field(task, "CustomerField").getExpression());
    assertEquals("${risk}", field(task, "ScoreField").getExpression());

    JsonNode shape = converter(item).convertToJson(task);
    assertEquals("CreditCheck", shape.get("stencil").get("id").asText());
    // Writing back gives exactly the input properties plus overrideid sid-1, so the static limit
    // and every field value survive the round trip.
    assertEquals(((ObjectNode) json(properties)).put("overrideid", "sid-1"), shape.get("properties"));
  }

  @Test
  void convertsScriptFormBothWays() {
    CustomStencilItem item = item("Script task");
    item.setScriptFormat("groovy");
    item.setScript("println 'hi'");
    // A class on a script-type item has no effect on the ScriptTask.
    item.setClassName("com.acme.Unused");

    ScriptTask task = (ScriptTask) toBpmn(item, "{name:'Greet'}");
    assertEquals("groovy", task.getScriptFormat());
    assertEquals("println 'hi'", task.getScript());
    assertEquals("Greet", task.getName());
    // The written shape holds only overrideid and name; the script comes from the item, not the
    // properties.
    assertEquals(json("{resourceId:'sid-1', stencil:{id:'CreditCheck'}, properties:{overrideid:'sid-1', name:'Greet'}}"),
        converter(item).convertToJson(task));
  }

  @Test
  void takesClassBeforeExpressionBeforeDelegateExpression() {
    CustomStencilItem item = item("Service task");
    item.setDelegateExpression("${checker}");
    // A delegate expression alone is used as is.
    assertEquals(IMPLEMENTATION_TYPE_DELEGATEEXPRESSION, ((ServiceTask) toBpmn(item, "{}")).getImplementationType());
    // Once an expression is present it wins over the delegate expression.
    item.setExpression("${check.run()}");
    ServiceTask task = (ServiceTask) toBpmn(item, "{}");
    assertEquals(IMPLEMENTATION_TYPE_EXPRESSION, task.getImplementationType());
    assertEquals("${check.run()}", task.getImplementation());
    // A task without an extension id is written under the stencil id ServiceTask rather than the
    // item id.
    assertEquals("ServiceTask", converter(item).convertToJson(new ServiceTask()).get("stencil").get("id").asText());
  }

  @Test
  void keepsOnlyCompleteListenersAndExclusivityOnlyWhenAsynchronous() {
    CustomStencilItem item = item("Service task");
    item.getExecutionListeners().addAll(List.of(listener("start", "com.acme.L", "${e}", null), listener("end", null, null, "${d}"),
        listener("take", null, "${e}", null), listener(null, "com.acme.L", null, null), listener("end", null, null, null)));

    Task task = (Task) toBpmn(item, "{}");
    // Five listeners go in and three come out, in their original order. The first keeps its class
    // over its expression, while the one without an event and the one without any implementation
    // are dropped.
    assertEquals(List.of("start class com.acme.L", "end delegateExpression ${d}", "take expression ${e}"), task.getExecutionListeners().stream()
        .map(l -> l.getEvent() + " " + l.getImplementationType() + " " + l.getImplementation()).collect(Collectors.toList()));
    assertFalse(task.isAsynchronous());
    // Not asynchronous means notExclusive stays false.
    assertFalse(task.isNotExclusive());

    item.setAsynchronous(true);
    task = (Task) toBpmn(item, "{}");
    assertTrue(task.isAsynchronous());
    // Asynchronous with exclusive left false sets notExclusive.
    assertTrue(task.isNotExclusive());
    item.setExclusive(true);
    // Marking the item exclusive clears notExclusive again.
    assertFalse(((Task) toBpmn(item, "{}")).isNotExclusive());
  }
}
