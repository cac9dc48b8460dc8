/*
 * Provides the shared half of converting one editor shape to a BPMN element and back.
 * convertToBpmnModel lets the subclass build the element, then sets its id and, for flow elements,
 * its name. convertToJson writes resourceId, stencil id, overrideid and name, then lets the
 * subclass fill in the remaining properties. The helpers read shape properties as text, add field
 * extensions and modeler extension elements to tasks, and start asynchronous class or
 * delegate-expression service tasks. Each converter instance holds its own ObjectMapper,
 * UserExtensionsBuilder and ExtensionElementsAppender.
 */
package com.welvaren.editor.json.converter;

import com.welvaren.editor.json.converter.user.UserExtensionsBuilder;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.List;
import java.util.Map;

import org.activiti.bpmn.model.BaseElement;
import org.activiti.bpmn.model.ExtensionElement;
import org.activiti.bpmn.model.FieldExtension;
import org.activiti.bpmn.model.FlowElement;
import org.activiti.bpmn.model.ImplementationType;
import org.activiti.bpmn.model.ServiceTask;
import org.activiti.bpmn.model.Task;
import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base of every editor shape converter: a shape is JSON with "resourceId", "stencil.id" and
 * "properties"; subclasses convert the properties to and from one BPMN element.
 */
public abstract class BaseBpmnJsonConverter {

  /**
   * Shared by every subclass, so all of them log under the base class name.
   */
  protected static final Logger LOGGER = LoggerFactory.getLogger(BaseBpmnJsonConverter.class);

  protected ObjectMapper objectMapper = new ObjectMapper();

  /**
   * Created once per converter instance; subclasses reach these two only through their getters.
   */
  private UserExtensionsBuilder userExtensionsBuilder = new UserExtensionsBuilder();
  private ExtensionElementsAppender extensionElementsAppender = new ExtensionElementsAppender();

  /**
   * Runs after the common keys are written, so a subclass may overwrite name or overrideid in
   * propertiesNode.
   */
  protected abstract void convertElementToJson(ObjectNode propertiesNode, BaseElement baseElement);

  /**
   * Runs first in convertToBpmnModel; any id, and for a flow element any name, that the subclass
   * sets is overwritten afterwards.
   */
  protected abstract BaseElement convertJsonToElement(JsonNode elementNode, JsonNode modelNode, Map<String, JsonNode> shapeMap);

  /**
   * Its result becomes stencil.id of the written shape.
   */
  protected abstract String getStencilId(BaseElement baseElement);

  /**
   * The element takes the shape's "overrideid" property as its id, else its resourceId.
   */
  public BaseElement convertToBpmnModel(JsonNode elementNode, JsonNode modelNode, Map<String, JsonNode> shapeMap) {
    BaseElement element = convertJsonToElement(elementNode, modelNode, shapeMap);
    String overrideId = getPropertyValueAsString("overrideid", elementNode);
    // An empty overrideid counts as absent: overrideid "" with resourceId "sid-1" gives id
    // "sid-1", and with neither present the id is null.
    element.setId(StringUtils.isNotEmpty(overrideId) ? overrideId : getValueAsString("resourceId", elementNode));
    // The name is set even when the property is missing, so a name the subclass set is replaced by
    // null.
    if (element instanceof FlowElement) {
      ((FlowElement) element).setName(getPropertyValueAsString("name", elementNode));
    }
    return element;
  }

  public ObjectNode convertToJson(BaseElement baseElement) {
    ObjectNode shapeNode = objectMapper.createObjectNode();
    // The element id fills both resourceId and overrideid, so an override id read in also becomes
    // the resourceId written out.
    shapeNode.put("resourceId", baseElement.getId());
    shapeNode.putObject("stencil").put("id", getStencilId(baseElement));
    ObjectNode propertiesNode = shapeNode.putObject("properties");
    propertiesNode.put("overrideid", baseElement.getId());
    // A null or empty name writes no name key at all.
    if (baseElement instanceof FlowElement && StringUtils.isNotEmpty(((FlowElement) baseElement).getName())) {
      propertiesNode.put("name", ((FlowElement) baseElement).getName());
    }
    convertElementToJson(propertiesNode, baseElement);
    return shapeNode;
  }

  protected JsonNode getProperty(String name, JsonNode elementNode) {
    return BpmnJsonConverterUtil.getProperty(name, elementNode);
  }

  protected String getPropertyValueAsString(String name, JsonNode elementNode) {
    // path returns a missing node rather than null, so a shape without properties gives null
    // instead of throwing.
    return getValueAsString(name, elementNode.path("properties"));
  }

  protected String getValueAsString(String name, JsonNode objectNode) {
    JsonNode valueNode = objectNode.get(name);
    // Both a missing key and JSON null give null, and numbers come back as text (5 gives "5"); an
    // object or array gives Jackson's empty container text.
    return BpmnJsonConverterUtil.isNotNullNode(valueNode) ? valueNode.asText() : null;
  }

  protected void setPropertyValue(String name, String value, ObjectNode propertiesNode) {
    // A null value is stored as JSON null, not left out.
    propertiesNode.put(name, value);
  }

  protected void addFieldExtension(String name, String value, ServiceTask task) {
    // Always appends a new field, even when a field of the same name already exists.
    newFieldExtension(name, task).setStringValue(value);
  }

  protected void addFieldExtensionExpression(String name, String value, ServiceTask task) {
    newFieldExtension(name, task).setExpression(value);
  }

  /**
   * Adds the field named after the property less its eight-character prefix ("mailtaskfrom" gives
   * "from"), the rule ServiceTaskJsonConverter.setPropertyFieldValue reads back. Text with "${" or
   * "#{" and "}" is the expression, other text the string value; no text adds no field.
   */
  protected void addField(String propertyName, JsonNode elementNode, ServiceTask task) {
    // An empty value and a missing value are both skipped below.
    String value = getPropertyValueAsString(propertyName, elementNode);
    if (StringUtils.isNotEmpty(value)) {
      // substring(8) throws for names shorter than eight characters, and an eight-character name
      // gives an empty field name.
      FieldExtension field = newFieldExtension(propertyName.substring(8), task);
      // "${subject}" becomes an expression, while "{subject}" or "a ${b" stays a string value; the
      // order is not checked, so "} ${" also counts as an expression.
      if ((value.contains("${") || value.contains("#{")) && value.contains("}")) {
        field.setExpression(value);
      } else {
        field.setStringValue(value);
      }
    }
  }

  private FieldExtension newFieldExtension(String name, ServiceTask task) {
    FieldExtension field = new FieldExtension();
    field.setFieldName(name);
    task.getFieldExtensions().add(field);
    return field;
  }

  /**
   * Writes the fields in the "servicetaskfields" shape that ServiceTaskJsonConverter reads.
   */
  protected void addFieldExtensions(List<FieldExtension> extensions, ObjectNode propertiesNode) {
    // putObject replaces any existing servicetaskfields key, and an empty list writes an empty
    // fields array.
    ArrayNode fieldsNode = propertiesNode.putObject("servicetaskfields").putArray("fields");
    for (FieldExtension extension : extensions) {
      ObjectNode fieldNode = fieldsNode.addObject();
      fieldNode.put("name", extension.getFieldName());
      // An empty string value falls through to the expression, and when both are missing the
      // expression key is written as JSON null.
      if (StringUtils.isNotEmpty(extension.getStringValue())) {
        fieldNode.put("stringValue", extension.getStringValue());
      } else {
        fieldNode.put("expression", extension.getExpression());
      }
    }
  }

  protected ServiceTask createAsyncServiceTask(String className) {
    return createAsyncServiceTask(ImplementationType.IMPLEMENTATION_TYPE_CLASS, className);
  }

  protected ServiceTask createDelegateAsyncServiceTask(String expression) {
    return createAsyncServiceTask(ImplementationType.IMPLEMENTATION_TYPE_DELEGATEEXPRESSION, expression);
  }

  private ServiceTask createAsyncServiceTask(String implementationType, String implementation) {
    ServiceTask task = new ServiceTask();
    task.setImplementationType(implementationType);
    task.setImplementation(implementation);
    // Every task built by these helpers is asynchronous.
    task.setAsynchronous(true);
    return task;
  }

  /**
   * The text of the task's first "publish-task-type" extension element, or null.
   */
  protected static String getPublishServiceTaskType(ServiceTask serviceTask) {
    // Only the first element counts; any later ones are ignored.
    List<ExtensionElement> publishTaskTypes = serviceTask.getExtensionElements().get("publish-task-type");
    return CollectionUtils.isNotEmpty(publishTaskTypes) ? publishTaskTypes.get(0).getElementText() : null;
  }

  protected ExtensionElement addExtensionElement(String name, Task task) {
    // The cast selects the String overload, because a bare null would be ambiguous with the
    // JsonNode one; the element gets no text.
    return addExtensionElement(name, (String) null, task);
  }

  protected ExtensionElement addExtensionElement(String name, String elementText, Task task) {
    // Every element gets the "modeler" prefix and the modeler namespace.
    ExtensionElement extensionElement = BpmnJsonConverterUtil.createModelerTextExtensionElement("modeler", name, elementText);
    task.addExtensionElement(extensionElement);
    return extensionElement;
  }

  /**
   * Adds nothing, and returns null, for a missing, JSON null or empty node.
   */
  protected ExtensionElement addExtensionElement(String name, JsonNode elementNode, Task task) {
    // Emptiness is judged by asText, so an object or array node, whose text is empty, adds nothing
    // either.
    if (BpmnJsonConverterUtil.isNullNode(elementNode) || StringUtils.isEmpty(elementNode.asText())) {
      return null;
    }
    return addExtensionElement(name, elementNode.asText(), task);
  }

  protected void addExtensionAttribute(ExtensionElement element, String name, String value) {
    BpmnJsonConverterUtil.addExtensionAttributeToExtension(element, name, value);
  }

  protected UserExtensionsBuilder getUserExtensionsBuilder() {
    return userExtensionsBuilder;
  }

  protected ExtensionElementsAppender getExtensionElementsAppender() {
    return extensionElementsAppender;
  }
}
