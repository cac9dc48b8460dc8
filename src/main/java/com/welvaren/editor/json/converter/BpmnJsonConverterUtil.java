/*
 * Provides the static helpers the converters share: building extension elements and attributes in
 * one modeler namespace, reading a shape property, and telling JSON null apart from a value. It
 * also parses a property that arrives as JSON text and writes execution-variable extension
 * elements back to editor JSON. A single static ObjectMapper does the parsing.
 */
package com.welvaren.editor.json.converter;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.List;
import java.util.Map;

import org.activiti.bpmn.model.ExtensionAttribute;
import org.activiti.bpmn.model.ExtensionElement;
import org.apache.commons.collections.CollectionUtils;

public class BpmnJsonConverterUtil {

  /**
   * Used to create elements and attributes and to read attributes back in
   * convertExecutionVariablesToJson, so all three agree on the namespace.
   */
  private static final String MODELER_NAMESPACE = "http://welvaren.com/modeler";

  private static final ObjectMapper objectMapper = new ObjectMapper();

  public static ExtensionElement createModelerTextExtensionElement(String prefix, String name, String text) {
    ExtensionElement extensionElement = new ExtensionElement();
    extensionElement.setNamespace(MODELER_NAMESPACE);
    extensionElement.setNamespacePrefix(prefix);
    extensionElement.setName(name);
    extensionElement.setElementText(text);
    return extensionElement;
  }

  /**
   * The node under the shape's "properties", or null when absent.
   */
  public static JsonNode getProperty(String name, JsonNode elementNode) {
    JsonNode propertiesNode = elementNode.get("properties");
    // Gives Java null when properties or the name is absent; a JSON null value comes back as a
    // NullNode, which isNullNode also treats as null.
    return propertiesNode == null ? null : propertiesNode.get(name);
  }

  /**
   * A node sent as JSON text is parsed into a node; any other node is returned as it is.
   */
  public static JsonNode validateIfNodeIsTextual(JsonNode node) {
    // The text "{\"a\":1}" becomes the object {a:1}, while an object node passes through
    // unchanged; text that is not JSON throws ActivitiJsonConverterRuntimeException with the text
    // in its message.
    if (node != null && node.isTextual()) {
      try {
        return objectMapper.readTree(node.asText());
      } catch (JsonProcessingException e) {
        throw new ActivitiJsonConverterRuntimeException("Error reading JSON text: " + node.asText(), e);
      }
    }
    return node;
  }

  public static boolean isNullNode(JsonNode node) {
    // Java null and JSON null both count as null here; a missing node does not.
    return node == null || node.isNull();
  }

  public static boolean isNotNullNode(JsonNode node) {
    return !isNullNode(node);
  }

  public static void addExtensionAttributeToExtension(ExtensionElement element, String attributeName, String value) {
    ExtensionAttribute extensionAttribute = new ExtensionAttribute(MODELER_NAMESPACE, attributeName);
    // The prefix is fixed to "modeler", whatever prefix the element uses.
    extensionAttribute.setNamespacePrefix("modeler");
    extensionAttribute.setValue(value);
    element.addAttribute(extensionAttribute);
  }

  /**
   * Writes the "executionvariables" elements back as the array of {variableName, variableType}
   * that ServiceTaskJsonConverter reads; a missing attribute is left out.
   */
  public static void convertExecutionVariablesToJson(Map<String, List<ExtensionElement>> extensionElements, ObjectNode propertiesNode) {
    List<ExtensionElement> executionVariables = extensionElements.get("executionvariables");
    // When the list is absent or empty, no executionvariables key is written.
    if (CollectionUtils.isNotEmpty(executionVariables)) {
      ArrayNode executionVariablesNode = propertiesNode.putArray("executionvariables");
      for (ExtensionElement executionVariable : executionVariables) {
        ObjectNode executionVariableNode = executionVariablesNode.addObject();
        for (String attributeName : new String[] { "variableName", "variableType" }) {
          // Only these two attributes in the modeler namespace are copied, so an element that has
          // neither becomes {}.
          String value = executionVariable.getAttributeValue(MODELER_NAMESPACE, attributeName);
          if (value != null) {
            executionVariableNode.put(attributeName, value);
          }
        }
      }
    }
  }
}
