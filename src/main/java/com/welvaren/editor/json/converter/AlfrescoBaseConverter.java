/*
 * Helpers shared by the cloud task converters that turn parts of a task's editor JSON into
 * Activiti ServiceTask field extensions and namespaced extension elements. The three converters
 * shown call these helpers from convertJsonToElement after building the task. Each method returns
 * nothing and only appends to the task, so the order of calls sets the order of fields and
 * elements on the task. One user element info object lives per converter instance and is handed to
 * the user extensions builder. addExtensionElementUserData uses it directly, and subclasses reach
 * the same object through getUserElementInfo.
 */
package com.welvaren.editor.json.converter;

import com.welvaren.editor.json.converter.user.PublishAsUserElementInfo;
import com.welvaren.editor.json.converter.user.UserElementInfo;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;

import java.util.List;

import org.activiti.bpmn.model.ExtensionAttribute;
import org.activiti.bpmn.model.ExtensionElement;
import org.activiti.bpmn.model.FieldExtension;
import org.activiti.bpmn.model.ServiceTask;

public abstract class AlfrescoBaseConverter extends BaseBpmnJsonConverter {

  /**
   * Field extension names under which publish settings are written on the task; several JSON keys
   * map to a different field name, for example "user" becomes accountUserId.
   */
  public static final String PUBLISH_AS_TYPE = "publishAsType";
  public static final String ACCOUNT_USER_ID = "accountUserId";
  public static final String ACCOUNT = "account";
  public static final String USER_NAME = "userName";
  
  /**
   * Created once per converter instance and reused on every conversion, so both code paths that
   * build user extension elements pass the same object.
   */
  private PublishAsUserElementInfo userElementInfo = new PublishAsUserElementInfo();

  /**
   * Writes the whole metaDataColumnDefinitions node as one JSON string in a field named
   * metaDataMapping; a null node or a missing key adds nothing.
   */
  protected void addFieldExtensionMetadataMapping(final ServiceTask task,
      final JsonNode metadataContentNode) {
    if ((metadataContentNode != null) && metadataContentNode.has("metaDataColumnDefinitions")) {
      final JsonNode metaDataMappingNode = metadataContentNode.get("metaDataColumnDefinitions");
      if (metaDataMappingNode != null) {
        final FieldExtension metaDataMappingField = new FieldExtension();
        // The field is already on the task before serialization, so if writeValueAsString fails
        // the field stays without a string value and only the log records the error.
        task.getFieldExtensions().add(metaDataMappingField);
        metaDataMappingField.setFieldName("metaDataMapping");
        try {
          metaDataMappingField.setStringValue(objectMapper.writeValueAsString(metaDataMappingNode));
        } catch (final JsonProcessingException e) {
          LOGGER.error("Error processing metadata mappings: " + e.getMessage());
        }
      }
    }
  }
  
  /**
   * Writes one modeler:metaDataMapping extension element per array entry. Null, a non-array, or an
   * empty array adds nothing. Each attribute is written only when its key is present. For example,
   * an entry {"propertyType":"t1","processVariable":{"id":"v1"}} yields an element with
   * propertyType="t1" and processVariable="v1" and no other attributes.
   */
  protected void addFieldExtensionMetadataMappingXML(final ServiceTask task,
          final JsonNode metadataContentNode) {
    if (metadataContentNode != null && metadataContentNode.isArray() && metadataContentNode.size() > 0) {
    		for (final JsonNode mapping : metadataContentNode) {
    			final ExtensionElement extensionElement = new ExtensionElement();
    			extensionElement.setNamespace("http://welvaren.com/modeler");
    			extensionElement.setNamespacePrefix("modeler");
    			extensionElement.setName("metaDataMapping");

    			if (mapping.has("propertyValueType")) {
    				addExtenionsAttributeToExtension(extensionElement, "propertyValueType",
    						mapping.get("propertyValueType").asText());
    			}

    			if (mapping.has("propertyType")) {
    				addExtenionsAttributeToExtension(extensionElement, "propertyType",
    						mapping.get("propertyType").asText());
    			}

    			// processVariable and formField are objects, and only their id is written. One
    			// that is null or has no id is left out.
    			if (mapping.path("processVariable").hasNonNull("id")) {
    				addExtenionsAttributeToExtension(extensionElement, "processVariable",
    						mapping.get("processVariable").get("id").asText());
    			}

    			if (mapping.path("formField").hasNonNull("id")) {
    				addExtenionsAttributeToExtension(extensionElement, "formField",
    						mapping.get("formField").get("id").asText());
    			}

    			if (mapping.has("fileProperty")) {
    				addExtenionsAttributeToExtension(extensionElement, "fileProperty",
    						mapping.get("fileProperty").asText());
    			}

    			task.addExtensionElement(extensionElement);
    		}
      
    }
  }

  /**
   * Copies publish identity settings onto the task in a fixed order: the account field, then
   * accountUserId from "user", then the builder's user extension elements, then publishAsType,
   * then userName. A null node skips every field, but the builder is still called with null.
   */
  protected void addExtensionElementUserData(final ServiceTask task,
      final JsonNode publishInfoNode) {

    if (publishInfoNode != null && publishInfoNode.has("account")) {
      final FieldExtension account = new FieldExtension();
      task.getFieldExtensions().add(account);
      account.setFieldName(ACCOUNT);
      account.setStringValue(publishInfoNode.get("account").asText());
    }

    if (publishInfoNode != null && publishInfoNode.has("user")) {
      final FieldExtension user = new FieldExtension();
      task.getFieldExtensions().add(user);
      user.setFieldName(ACCOUNT_USER_ID);
      user.setStringValue(publishInfoNode.get("user").asText());
    }

    final List<ExtensionElement> extensionElements = getUserExtensionsBuilder()
        .buildExtensionElements(publishInfoNode, userElementInfo);
    getExtensionElementsAppender().addExtensionElements(extensionElements, task);

    if (publishInfoNode != null && publishInfoNode.has("publishAsType")) {
      final FieldExtension publishAsType = new FieldExtension();
      task.getFieldExtensions().add(publishAsType);
      publishAsType.setFieldName(PUBLISH_AS_TYPE);
      publishAsType.setStringValue(publishInfoNode.get("publishAsType").asText());
    }

    if (publishInfoNode != null && publishInfoNode.has("userName")) {
      final FieldExtension userName = new FieldExtension();
      task.getFieldExtensions().add(userName);
      userName.setFieldName(USER_NAME);
      userName.setStringValue(publishInfoNode.get("userName").asText());
    }

  }

  /**
   * Exposes the same instance that addExtensionElementUserData passes to the builder, so a
   * subclass that builds user elements itself keeps them consistent.
   */
  protected UserElementInfo getUserElementInfo() {
    return userElementInfo;
  }
  
  /**
   * Adds inputSourceField only when the key exists and is not JSON null; the value is written as
   * text.
   */
  protected void addFieldInputSource(final ServiceTask task, final JsonNode metadataContentNode) {
    if ((metadataContentNode != null) && metadataContentNode.has("inputSourceField")
            && (metadataContentNode.get("inputSourceField") != null)
            && !metadataContentNode.get("inputSourceField").isNull()) {
      final FieldExtension field = new FieldExtension();
      task.getFieldExtensions().add(field);
      field.setFieldName("inputSourceField");
      field.setStringValue(metadataContentNode.get("inputSourceField").asText());
    }
  }
  
  /**
   * Builds an attribute in the modeler namespace with the "modeler" prefix and attaches it to the
   * element; all mapping attributes above go through here.
   */
  protected void addExtenionsAttributeToExtension(final ExtensionElement element,
			final String attributeName, final String value) {
		final ExtensionAttribute extensionAttribute = new ExtensionAttribute(
				"http://welvaren.com/modeler", attributeName);
		extensionAttribute.setNamespacePrefix("modeler");
		extensionAttribute.setValue(value);
		element.addAttribute(extensionAttribute);
	}
  
}
