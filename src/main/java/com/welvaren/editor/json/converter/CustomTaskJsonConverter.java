/*
 * Converts between editor JSON and BPMN tasks for one custom stencil item, which
 * setCustomStencilItem must supply before either conversion runs. JSON to BPMN builds a ScriptTask
 * when the item's custom type is "Script task", and otherwise a ServiceTask whose implementation
 * and field extensions come from the item and its stencil properties. A "variable" property can
 * hold a static value, a form field or a process variable. For the last two, the task gets an
 * expression field plus an activiti-custom-variable-extension element recording the binding. BPMN
 * to JSON reverses this for service tasks: it matches field extensions to properties by XML name
 * and rebuilds bindings from those elements. getStencilId picks the stencil back from the stored
 * extension id.
 */
package com.welvaren.editor.json.converter;

import com.welvaren.editor.json.custom.CustomExecutionListener;
import com.welvaren.editor.json.custom.CustomStencilItem;
import com.welvaren.editor.json.custom.CustomStencilProperty;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.activiti.bpmn.model.ActivitiListener;
import org.activiti.bpmn.model.BaseElement;
import org.activiti.bpmn.model.ExtensionAttribute;
import org.activiti.bpmn.model.ExtensionElement;
import org.activiti.bpmn.model.FieldExtension;
import org.activiti.bpmn.model.FlowElement;
import org.activiti.bpmn.model.ImplementationType;
import org.activiti.bpmn.model.ScriptTask;
import org.activiti.bpmn.model.ServiceTask;
import org.activiti.bpmn.model.Task;
import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

public class CustomTaskJsonConverter extends BaseBpmnJsonConverter {
  
  /**
   * Both convert methods dereference this without a null check, so it must be set first.
   */
  protected CustomStencilItem customStencilItem;
  
  public void setCustomStencilItem(CustomStencilItem customStencilItem) {
    this.customStencilItem = customStencilItem;
  }

  /**
   * Service tasks take their stencil from extensionId. Script tasks take it from the
   * activiti-extension-id element written by convertJsonToElement. Any other element, or a missing
   * id, falls back to a generic stencil.
   */
  protected String getStencilId(BaseElement baseElement) {
    if (baseElement instanceof ServiceTask) {
      ServiceTask serviceTask = (ServiceTask) baseElement;
      if (StringUtils.isNotEmpty(serviceTask.getExtensionId())) {
        return serviceTask.getExtensionId();
        
      } else {
        return "ServiceTask";
      }
    }
    if (baseElement instanceof ScriptTask) {
      List<ExtensionElement> extensionIdElements = baseElement.getExtensionElements().get("activiti-extension-id");
      String extensionId = null;
      if (CollectionUtils.isNotEmpty(extensionIdElements)) {
        extensionId = extensionIdElements.get(0).getElementText();
      }
      if (StringUtils.isNotEmpty(extensionId)) {
        return extensionId;
      } else {
        return "ScriptTask";
      }
    }
    return "ServiceTask";
  }

  protected void convertElementToJson(ObjectNode propertiesNode, BaseElement baseElement) {
    
    // The map is keyed by XML property name because field extensions carry XML names, not property
    // ids. If two properties share an XML name, the later one wins.
    Map<String, CustomStencilProperty> customPropertyMap = new HashMap<String, CustomStencilProperty>();
    for (CustomStencilProperty property : customStencilItem.getStencilProperties()) {
      customPropertyMap.put(property.getXmlPropertyName(), property);
    }
    
    if (baseElement instanceof ServiceTask) {
      ServiceTask serviceTask = (ServiceTask) baseElement;
      if (StringUtils.isNotEmpty(serviceTask.getResultVariableName())) {
        propertiesNode.put("servicetaskresultvariable", serviceTask.getResultVariableName());
      }
      if (CollectionUtils.isNotEmpty(serviceTask.getFieldExtensions()) && customStencilItem.getStencilProperties().size() > 0) {
        for (FieldExtension fieldExtension : serviceTask.getFieldExtensions()) {
          CustomStencilProperty property = customPropertyMap.get(fieldExtension.getFieldName());
          // Field extensions that match no stencil property are skipped.
          if (property == null) continue;
          if ("variable".equalsIgnoreCase(property.getType())) {
            if (StringUtils.isNotEmpty(fieldExtension.getStringValue())) {
              ObjectNode propNode = objectMapper.createObjectNode();
              // JSON keys are the lowercased property id, the same key convertJsonToElement reads
              // back.
              propertiesNode.put(property.getId().toLowerCase(), propNode);
              propNode.put("valueType", "static");
              propNode.put("staticValue", fieldExtension.getStringValue());
            } else if (StringUtils.isNotEmpty(fieldExtension.getExpression())) {
              List<ExtensionElement> variableExtensions = serviceTask.getExtensionElements().get("activiti-custom-variable-extension");
              if (CollectionUtils.isNotEmpty(variableExtensions)) {
                for (ExtensionElement variableExtension : variableExtensions) {
                  if (property.getId().equals(variableExtension.getElementText())) {
                    String customType = variableExtension.getAttributeValue(null, "customType");
                    String fieldId = variableExtension.getAttributeValue(null, "fieldId");
                    String fieldName = variableExtension.getAttributeValue(null, "fieldName");
                    String fieldType = variableExtension.getAttributeValue(null, "fieldType");
                    // All four attributes are needed. addFieldExtensionElements writes type and
                    // name only when they are non-empty, so a binding saved without them is not
                    // restored to JSON.
                    if (StringUtils.isNotEmpty(customType) && StringUtils.isNotEmpty(fieldId) && StringUtils.isNotEmpty(fieldName) && StringUtils.isNotEmpty(fieldType)) {
                      ObjectNode propNode = objectMapper.createObjectNode();
                      propertiesNode.put(property.getId().toLowerCase(), propNode);
                      // The custom type chooses the key, formField or variableField, mirroring the
                      // keys read in convertJsonToElement.
                      if ("field".equals(customType)) {
                        propNode.put("valueType", "field");
                        ObjectNode fieldNode = objectMapper.createObjectNode();
                        propNode.put("formField", fieldNode);
                        fieldNode.put("id", fieldId);
                        fieldNode.put("name", fieldName);
                        fieldNode.put("type", fieldType);
                        
                      } else if ("variable".equals(customType)) {
                        propNode.put("valueType", "variable");
                        ObjectNode fieldNode = objectMapper.createObjectNode();
                        propNode.put("variableField", fieldNode);
                        fieldNode.put("id", fieldId);
                        fieldNode.put("name", fieldName);
                        fieldNode.put("type", fieldType);
                      }
                    }
                  }
                }
              }
            }
          } else {
            // Non-variable properties become a plain string under the lowercased id. Empty values
            // are left out.
            if (StringUtils.isNotEmpty(fieldExtension.getStringValue())) {
              propertiesNode.put(property.getId().toLowerCase(), fieldExtension.getStringValue());
            }
          }
        }
      }
    }
  }

  protected FlowElement convertJsonToElement(JsonNode elementNode, JsonNode modelNode, Map<String, JsonNode> shapeMap) {
    
    Task resultTask = null;
    if ("Script task".equals(customStencilItem.getCustomType())) {
      ScriptTask task = new ScriptTask();
      // Storing the item id lets getStencilId return the same stencil when converting back.
      addExtensionElement("activiti-extension-id", customStencilItem.getId(), task);
      
      if (StringUtils.isNotEmpty(customStencilItem.getScriptFormat())) {
        task.setScriptFormat(customStencilItem.getScriptFormat());
      }
      
      if (StringUtils.isNotEmpty(customStencilItem.getScript())) {
        task.setScript(customStencilItem.getScript());
      }
      
      resultTask = task;
      
    } else {
      ServiceTask task = new ServiceTask();
      task.setExtensionId(customStencilItem.getId());
            
      // Order of preference: class name, then expression, then delegate expression. If none is
      // set, the implementation stays unset.
      if (StringUtils.isNotEmpty(customStencilItem.getClassName())) {
        task.setImplementationType(ImplementationType.IMPLEMENTATION_TYPE_CLASS);
        task.setImplementation(customStencilItem.getClassName());
      } else if (StringUtils.isNotEmpty(customStencilItem.getExpression())) {
        task.setImplementationType(ImplementationType.IMPLEMENTATION_TYPE_EXPRESSION);
        task.setImplementation(customStencilItem.getExpression());
      } else if (StringUtils.isNotEmpty(customStencilItem.getDelegateExpression())) {
        task.setImplementationType(ImplementationType.IMPLEMENTATION_TYPE_DELEGATEEXPRESSION);
        task.setImplementation(customStencilItem.getDelegateExpression());
      }

      if (StringUtils.isNotEmpty(getPropertyValueAsString("servicetaskresultvariable", elementNode))) {
        task.setResultVariableName(getPropertyValueAsString("servicetaskresultvariable", elementNode));
      }

      if (CollectionUtils.isNotEmpty(customStencilItem.getStencilProperties())) {
        
        // Properties are read from JSON by lowercased id and written to BPMN under their XML
        // property name.
        for (CustomStencilProperty customProperty : customStencilItem.getStencilProperties()) {
          if ("variable".equalsIgnoreCase(customProperty.getType())) {
            JsonNode variableNode = getProperty(customProperty.getId().toLowerCase(), elementNode);
            // A missing or JSON null valueType, or an unrecognised one, adds nothing for this
            // property.
            if (variableNode != null && variableNode.get("valueType") != null && !variableNode.get("valueType").isNull()) {
              String valueType = variableNode.get("valueType").asText();
              if ("static".equalsIgnoreCase(valueType)) {
                // Empty or "null" text comes back as null, and addFieldExtension then skips it.
                String staticValue = getJsonPropertyValueAsString("staticValue", variableNode);
                addFieldExtension(customProperty.getXmlPropertyName(), staticValue, task);
              
              } else if ("field".equalsIgnoreCase(valueType)) {
                JsonNode fieldNode = getJsonProperty("formField", variableNode);
                if (fieldNode != null) {
                  String fieldId = getJsonPropertyValueAsString("id", fieldNode);
                  // Example: formField {"id":"total","name":"Total","type":"integer"} gives the
                  // expression "${total}" under the XML name. It also gives an extension element
                  // whose text is the property id, with customType "field", fieldId "total",
                  // fieldType "integer" and fieldName "Total".
                  addFieldExtensionExpression(customProperty.getXmlPropertyName(), fieldId, task);
                  addFieldExtensionElements(customProperty.getId(), fieldId, fieldNode, "field", task);
                }
              
              } else if ("variable".equalsIgnoreCase(valueType)) {
                JsonNode fieldNode = getJsonProperty("variableField", variableNode);
                if (fieldNode != null) {
                  String fieldId = getJsonPropertyValueAsString("id", fieldNode);
                  addFieldExtensionExpression(customProperty.getXmlPropertyName(), fieldId, task);
                  addFieldExtensionElements(customProperty.getId(), fieldId, fieldNode, "variable", task);
                }
              }
            }
          
          } else {
            
            // An absent property gives a null or empty value, which addFieldExtension skips.
            String propertyValue = getPropertyValueAsString(customProperty.getId().toLowerCase(), elementNode);
            addFieldExtension(customProperty.getXmlPropertyName(), propertyValue, task);
          }
        }
      }
      
      resultTask = task;
    }
    
    // The exclusive setting is applied only to asynchronous tasks, as the inverse of the item's
    // isExclusive.
    resultTask.setAsynchronous(customStencilItem.isAsynchronous());
    if (resultTask.isAsynchronous()) {
      resultTask.setNotExclusive(!customStencilItem.isExclusive());
    }
    
    if (CollectionUtils.isNotEmpty(customStencilItem.getExecutionListeners())) {
      
      for (CustomExecutionListener executionListener : customStencilItem.getExecutionListeners()) {
        // A listener is added only if it has an event and at least one implementation. The
        // implementation is then chosen as class, then expression, then delegate expression.
        if (StringUtils.isNotEmpty(executionListener.getEvent()) && (StringUtils.isNotEmpty(executionListener.getClassName())
            || StringUtils.isNotEmpty(executionListener.getExpression()) || StringUtils.isNotEmpty(executionListener.getDelegateExpression()))) {
          
          ActivitiListener activitiListener = new ActivitiListener();
          activitiListener.setEvent(executionListener.getEvent());
          if (StringUtils.isNotEmpty(executionListener.getClassName())) {
            activitiListener.setImplementation(executionListener.getClassName());
            activitiListener.setImplementationType(ImplementationType.IMPLEMENTATION_TYPE_CLASS);
            
          } else if (StringUtils.isNotEmpty(executionListener.getExpression())) {
            activitiListener.setImplementation(executionListener.getExpression());
            activitiListener.setImplementationType(ImplementationType.IMPLEMENTATION_TYPE_EXPRESSION);
            
          } else if (StringUtils.isNotEmpty(executionListener.getDelegateExpression())) {
            activitiListener.setImplementation(executionListener.getDelegateExpression());
            activitiListener.setImplementationType(ImplementationType.IMPLEMENTATION_TYPE_DELEGATEEXPRESSION);
          }
          
          resultTask.getExecutionListeners().add(activitiListener);
        }
      }
    }

    return resultTask;
  }
  
  /**
   * Empty values produce no field, so properties left blank in the editor do not appear in the
   * BPMN.
   */
  @Override
  protected void addFieldExtension(String fieldName, String value, ServiceTask task) {
    if (StringUtils.isNotEmpty(value)) {
      FieldExtension field = new FieldExtension();
      field.setFieldName(fieldName);
      field.setStringValue(value);
      task.getFieldExtensions().add(field);
    }
  }
  
  /**
   * Wraps the value as an expression: "total" becomes "${total}". Empty values are skipped.
   */
  @Override
  protected void addFieldExtensionExpression(String fieldName, String value, ServiceTask task) {
    if (StringUtils.isNotEmpty(value)) {
      FieldExtension field = new FieldExtension();
      field.setFieldName(fieldName);
      field.setExpression("${" + value + "}");
      task.getFieldExtensions().add(field);
    }
  }
  
  /**
   * Nothing is written without a field id. customType and fieldId are always attributes, while
   * type and name are added only when non-empty. The element text is the property id that
   * convertElementToJson matches on.
   */
  protected void addFieldExtensionElements(String propertyId, String fieldId, JsonNode fieldNode, String customType, Task task) {
    if (StringUtils.isNotEmpty(fieldId)) {
      ExtensionElement extensionElement = addExtensionElement("activiti-custom-variable-extension", propertyId, task);
      
      ExtensionAttribute typeAttribute = new ExtensionAttribute("customType"); 
      typeAttribute.setValue(customType);
      extensionElement.addAttribute(typeAttribute);
      
      ExtensionAttribute fieldIdAttribute = new ExtensionAttribute("fieldId"); 
      fieldIdAttribute.setValue(fieldId);
      extensionElement.addAttribute(fieldIdAttribute);
      
      String fieldType = getJsonPropertyValueAsString("type", fieldNode);
      if (StringUtils.isNotEmpty(fieldType)) {
        ExtensionAttribute fieldTypeAttribute = new ExtensionAttribute("fieldType");
        fieldTypeAttribute.setValue(fieldType);
        extensionElement.addAttribute(fieldTypeAttribute);
      }
      
      String fieldName = getJsonPropertyValueAsString("name", fieldNode);
      if (StringUtils.isNotEmpty(fieldName)) {
        ExtensionAttribute fieldNameAttribute = new ExtensionAttribute("fieldName");
        fieldNameAttribute.setValue(fieldName);
        extensionElement.addAttribute(fieldNameAttribute);
      }
    }
  }
  
  /**
   * Returns null for a missing key, a JSON null, empty text or the text "null" in any case, so
   * callers need only test for empty.
   */
  protected String getJsonPropertyValueAsString(String name, JsonNode objectNode) {
    String propertyValue = null;
    JsonNode propertyNode = getJsonProperty(name, objectNode);
    if (propertyNode != null && !propertyNode.isNull() && !"null".equalsIgnoreCase(propertyNode.asText()) && StringUtils.isNotEmpty(propertyNode.asText())) {
      propertyValue = propertyNode.asText();
    }
    return propertyValue;
  }
  
  /**
   * Treats a JSON null like a missing key. objectNode itself must not be null.
   */
  protected JsonNode getJsonProperty(String name, JsonNode objectNode) {
    JsonNode valueNode = null;
    JsonNode propertyNode = objectNode.get(name);
    if (propertyNode != null && !propertyNode.isNull()) {
      valueNode = propertyNode;
    }
    return valueNode;
  }
  
  /**
   * Each element goes into the "modeler" namespace and is returned so callers can attach
   * attributes to it.
   */
  protected ExtensionElement addExtensionElement(String name, String elementText, Task task) {
    ExtensionElement extensionElement = new ExtensionElement();
    extensionElement.setNamespace("http://welvaren.com/modeler");
    extensionElement.setNamespacePrefix("modeler");
    extensionElement.setName(name);
    extensionElement.setElementText(elementText);
    task.addExtensionElement(extensionElement);
    return extensionElement;
  }
}
