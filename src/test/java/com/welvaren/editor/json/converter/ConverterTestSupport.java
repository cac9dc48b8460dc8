/*
 * Shared base for the converter tests. It fills two lookup maps once, through each converter's
 * fillTypes, and builds shapes from relaxed-JSON property text. It resolves a converter by stencil
 * id or by element class, creates a fresh instance, and runs it one way. It also has small readers
 * and builders for service-task fields and extension elements.
 */
package com.welvaren.editor.json.converter;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.json.JsonReadFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.json.JsonMapper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.activiti.bpmn.model.BaseElement;
import org.activiti.bpmn.model.ExtensionElement;
import org.activiti.bpmn.model.FieldExtension;
import org.activiti.bpmn.model.ServiceTask;

/**
 * Registers the converters through their fillTypes, as a caller does, and runs them on shapes
 * written in relaxed JSON (single quotes, unquoted names).
 */
public abstract class ConverterTestSupport {

  /**
   * Namespace the tests pass to getAttributeValue when reading attributes of modeler extension
   * elements.
   */
  static final String NS = "http://welvaren.com/modeler";
  static final ObjectMapper MAPPER = JsonMapper.builder()
      .enable(JsonReadFeature.ALLOW_SINGLE_QUOTES, JsonReadFeature.ALLOW_UNQUOTED_FIELD_NAMES).build();
  /**
   * Stencil id to converter class, used by toBpmn.
   */
  static final Map<String, Class<? extends BaseBpmnJsonConverter>> TO_BPMN = new HashMap<>();
  /**
   * Element class to converter class, used by toJson, matched on the exact runtime class.
   */
  static final Map<Class<? extends BaseElement>, Class<? extends BaseBpmnJsonConverter>> TO_JSON = new HashMap<>();

  static {
    ServiceTaskJsonConverter.fillTypes(TO_BPMN, TO_JSON);
    MailTaskJsonConverter.fillTypes(TO_BPMN, TO_JSON);
    RestCallTaskJsonConverter.fillTypes(TO_BPMN, TO_JSON);
    StoreEntityTaskJsonConverter.fillTypes(TO_BPMN, TO_JSON);
    AlfrescoActionTaskJsonConverter.fillTypes(TO_BPMN, TO_JSON);
    AlfrescoPublishTaskJsonConverter.fillTypes(TO_BPMN, TO_JSON);
    AlfrescoGetMetadataTaskJsonConverter.fillTypes(TO_BPMN, TO_JSON);
    AlfrescoPutMetadataTaskJsonConverter.fillTypes(TO_BPMN, TO_JSON);
    BoxPublishTaskJsonConverter.fillTypes(TO_BPMN, TO_JSON);
  }

  public static JsonNode json(String text) {
    try {
      return MAPPER.readTree(text);
    } catch (JsonProcessingException e) {
      // Puts the unparsed text in the message so a bad fixture shows itself.
      throw new IllegalArgumentException(text, e);
    }
  }

  static JsonNode shape(String stencilId, String properties) {
    // The properties text is spliced in verbatim, so it must be a relaxed JSON value. The fixed
    // resourceId sid-1 is why written shapes show overrideid sid-1.
    return json("{resourceId:'sid-1', stencil:{id:'" + stencilId + "'}, properties:" + properties + "}");
  }

  static ServiceTask toBpmn(String stencilId, String properties) {
    // The cast makes callers expect a ServiceTask. An unregistered stencil id gives a null class,
    // which fails inside newConverter.
    return (ServiceTask) newConverter(TO_BPMN.get(stencilId)).convertToBpmnModel(shape(stencilId, properties), null, new HashMap<>());
  }

  /** The "properties" of the shape that the converter registered for the element's class writes, read again. */
  static JsonNode toJson(BaseElement element) {
    // The properties node is serialized and parsed again, so comparisons run against a separate
    // tree.
    return json(newConverter(TO_JSON.get(element.getClass())).convertToJson(element).get("properties").toString());
  }

  static BaseBpmnJsonConverter newConverter(Class<? extends BaseBpmnJsonConverter> converterClass) {
    try {
      // Each call builds a new converter through its no-argument constructor, and any reflective
      // failure becomes an IllegalStateException.
      return converterClass.getDeclaredConstructor().newInstance();
    } catch (ReflectiveOperationException e) {
      throw new IllegalStateException(e);
    }
  }

  static FieldExtension field(ServiceTask task, String name) {
    // Returns the first field with that name, or null when there is none. Calling equals on name
    // avoids failing on fields without a name.
    return task.getFieldExtensions().stream().filter(f -> name.equals(f.getFieldName())).findFirst().orElse(null);
  }

  static String text(BaseElement element, String extensionName) {
    List<ExtensionElement> elements = element.getExtensionElements().get(extensionName);
    // Reads only the first element under that name, and returns null when the name is absent.
    return elements == null ? null : elements.get(0).getElementText();
  }

  public static ExtensionElement extension(String name, String... attributes) {
    ExtensionElement element = BpmnJsonConverterUtil.createModelerTextExtensionElement("modeler", name, null);
    // attributes is read as name/value pairs, so an odd count indexes past the end.
    for (int i = 0; i < attributes.length; i += 2) {
      BpmnJsonConverterUtil.addExtensionAttributeToExtension(element, attributes[i], attributes[i + 1]);
    }
    return element;
  }

  static ServiceTask serviceTask(String implementationType, String implementation) {
    ServiceTask task = new ServiceTask();
    // The id task1 is what comes back as overrideid in the written shapes.
    task.setId("task1");
    task.setImplementationType(implementationType);
    task.setImplementation(implementation);
    return task;
  }

  static void addField(ServiceTask task, String name, String stringValue, String expression) {
    FieldExtension field = new FieldExtension();
    field.setFieldName(name);
    field.setStringValue(stringValue);
    field.setExpression(expression);
    task.getFieldExtensions().add(field);
  }
}
