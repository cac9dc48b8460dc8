/*
 * Converts a JSON editor shape with stencil id "StoreEntityTask" into an Activiti ServiceTask that
 * runs through one fixed delegate expression; the reverse direction writes nothing back. fillTypes
 * and fillJsonTypes register the class in the JSON-to-BPMN map only, under the same id that
 * getStencilId returns. isStoreEntityServiceTask recognises tasks this converter produced by
 * checking their implementation type and expression. convertJsonToElement turns the publish-as
 * settings into field extensions. It turns the entity mapping into one extension element, and
 * parseAttributeMappings adds a child element to it for each usable attribute mapping.
 */
package com.welvaren.editor.json.converter;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.Map;

import org.activiti.bpmn.model.Activity;
import org.activiti.bpmn.model.BaseElement;
import org.activiti.bpmn.model.ExtensionElement;
import org.activiti.bpmn.model.FieldExtension;
import org.activiti.bpmn.model.ImplementationType;
import org.activiti.bpmn.model.ServiceTask;
import org.apache.commons.lang3.StringUtils;

/**
 * Custom representation of the Store Entity Service Task to a bpmn one
 */
public class StoreEntityTaskJsonConverter extends BaseBpmnJsonConverter {

	/**
	 * Every generated task gets this expression, and isStoreEntityServiceTask matches on it, so
	 * changing it stops tasks saved with the old value from being recognised.
	 */
	protected static final String DELEGATE_EXPRESSION = "${activiti_storeEntityDelegate}";

	/**
	 * Only the JSON-to-BPMN map receives an entry; convertersToJsonMap is left exactly as passed
	 * in.
	 */
	public static void fillTypes(Map<String, Class<? extends BaseBpmnJsonConverter>> convertersToBpmnMap, Map<Class<? extends BaseElement>, Class<? extends BaseBpmnJsonConverter>> convertersToJsonMap) {
		fillJsonTypes(convertersToBpmnMap);
	}

	public static void fillJsonTypes(Map<String, Class<? extends BaseBpmnJsonConverter>> convertersToBpmnMap) {
		convertersToBpmnMap.put("StoreEntityTask", StoreEntityTaskJsonConverter.class);
	}

	/**
	 * Returns true only for a ServiceTask whose implementation type is delegate expression and
	 * whose implementation equals DELEGATE_EXPRESSION exactly. Any other activity type, or a null
	 * implementation, yields false.
	 */
	public static boolean isStoreEntityServiceTask(Activity activity) {
		if (!(activity instanceof ServiceTask))
			return false;

		ServiceTask serviceTask = (ServiceTask) activity;
		return
				ImplementationType.IMPLEMENTATION_TYPE_DELEGATEEXPRESSION.equals(serviceTask.getImplementationType())
						&&
						serviceTask.getImplementation() != null
						&&
						serviceTask.getImplementation().equals(DELEGATE_EXPRESSION)
		;
	}

	/**
	 * Creates a new ServiceTask on each call and reads only elementNode, not modelNode or
	 * shapeMap. It adds field extensions from the publish-as property, then at most one
	 * entity-attribute-mapping extension element.
	 */
	@Override
	protected BaseElement convertJsonToElement(JsonNode elementNode, JsonNode modelNode, Map<String, JsonNode> shapeMap) {
		ServiceTask serviceTask = new ServiceTask();

		serviceTask.setImplementationType(ImplementationType.IMPLEMENTATION_TYPE_DELEGATEEXPRESSION);
		serviceTask.setImplementation(DELEGATE_EXPRESSION);

		// get the publish as property
		JsonNode publishAsTypeNode = getProperty("alfrescoactiontask_publish_as_type", elementNode);
		if (publishAsTypeNode != null) {
			// get and set the publish as type
			JsonNode type = publishAsTypeNode.get("publishAsType");
			// A missing or JSON-null publishAsType falls back to "process_initiator". For example,
			// {"user":"u1"} yields publishAsType=process_initiator and repositoryUserId=u1.
			addFieldExtension("publishAsType", (type == null || type.isNull())?"process_initiator":type.asText(), serviceTask);

			// get and set the user id
			JsonNode user = publishAsTypeNode.get("user");
			// A null or blank user id is skipped, so no empty field is stored.
			if (user != null && !user.isNull() && StringUtils.isNotBlank(user.asText())) {
				addFieldExtension("repositoryUserId", user.asText(), serviceTask);
			}

			// get and set the user name
			JsonNode userName = publishAsTypeNode.get("userName");
			if (userName != null && !userName.isNull() && StringUtils.isNotBlank(userName.asText())) {
				addFieldExtension("userName", userName.asText(), serviceTask);
			}
		}


		JsonNode mappingNode = BpmnJsonConverterUtil.getProperty("entityattributemapping", elementNode);
		if (mappingNode != null) {
			// mappingNode is replaced by what the helper returns, so every read below uses that
			// result.
			mappingNode = BpmnJsonConverterUtil.validateIfNodeIsTextual(mappingNode);

			JsonNode dataModelNode = mappingNode.get("mappedDataModel");
			JsonNode entityNode = mappingNode.get("mappedEntity");
			JsonNode variableValueTypeNode = mappingNode.get("variableType");
			JsonNode newVariableNameNode = mappingNode.get("newVariableName");
			JsonNode existingVariableNode = mappingNode.get("existingVariable");

			// The mapping element is emitted only when both data model and entity are present.
			// Otherwise every other mapping value is dropped, including newVariableName and
			// attributeMappings.
			if (BpmnJsonConverterUtil.isNotNullNode(dataModelNode) &&
					BpmnJsonConverterUtil.isNotNullNode(entityNode)) {

				ExtensionElement extensionElement = new ExtensionElement();
				extensionElement.setNamespace("http://welvaren.com/modeler");
				extensionElement.setNamespacePrefix("modeler");
				extensionElement.setName("entity-attribute-mapping");

				BpmnJsonConverterUtil.addExtensionAttributeToExtension(extensionElement, "mappedDataModel", dataModelNode.asText());
				BpmnJsonConverterUtil.addExtensionAttributeToExtension(extensionElement, "mappedEntity", entityNode.asText());

				// variableType "existing", in any letter case, takes the existing-variable branch.
				// Any other value, or a missing one, takes the newVariableName branch.
				if (BpmnJsonConverterUtil.isNotNullNode(variableValueTypeNode) && "existing".equalsIgnoreCase(variableValueTypeNode.asText())) {

					if (BpmnJsonConverterUtil.isNotNullNode(existingVariableNode)) {

						JsonNode variableNameNode = existingVariableNode.get("mappedVariableName");
						JsonNode entityNameNode = existingVariableNode.get("entityName");

						if (BpmnJsonConverterUtil.isNotNullNode(variableNameNode)) {
							BpmnJsonConverterUtil.addExtensionAttributeToExtension(extensionElement, "mapped-variable-name", variableNameNode.asText());
							// The entity name is recorded only together with a mapped variable
							// name.
							if (BpmnJsonConverterUtil.isNotNullNode(entityNameNode)) {
								BpmnJsonConverterUtil.addExtensionAttributeToExtension(extensionElement, "variable-entity-name", entityNameNode.asText());
							}
						}

					}

				} else {

					if (BpmnJsonConverterUtil.isNotNullNode(newVariableNameNode)) {
						BpmnJsonConverterUtil.addExtensionAttributeToExtension(extensionElement, "newVariableName", newVariableNameNode.asText());
					}
				}

				// Attribute mappings become child elements of this same entity mapping element, so
				// they are added before the element is attached to the task.
				parseAttributeMappings(mappingNode, extensionElement);

				serviceTask.addExtensionElement(extensionElement);
			}
		}

		return serviceTask;
	}

	/**
	 * The body is empty, so nothing from the task is written back into the JSON node.
	 */
	@Override
	protected void convertElementToJson(ObjectNode elementNode, BaseElement baseElement) {
	}

	@Override
	protected String getStencilId(BaseElement baseElement) {
		return "StoreEntityTask";
	}

	/**
	 * Walks the attributeMappings array. Each entry that has an attributeName and at least one of
	 * staticValue, formField or variable becomes one attribute-element-mapping child. Entries
	 * without these are skipped without any error.
	 */
	protected void parseAttributeMappings(JsonNode mappingNode, ExtensionElement mappingExtensionElement) {

		JsonNode attributeMappingArray = mappingNode.get("attributeMappings");
		if (BpmnJsonConverterUtil.isNotNullNode(attributeMappingArray)) {

			for (JsonNode attributeMappingNode : attributeMappingArray) {

				JsonNode attributeNameNode = attributeMappingNode.get("attributeName");
				JsonNode attributeValueTypeNode = attributeMappingNode.get("valueType");
				JsonNode attributeStaticValueNode = attributeMappingNode.get("staticValue");
				JsonNode attributeFormFieldValueNode = attributeMappingNode.get("formField");
				JsonNode attributeVariableValueNode = attributeMappingNode.get("variable");

				if (BpmnJsonConverterUtil.isNotNullNode(attributeNameNode) && (BpmnJsonConverterUtil.isNotNullNode(attributeStaticValueNode) || BpmnJsonConverterUtil.isNotNullNode(attributeFormFieldValueNode)
						|| BpmnJsonConverterUtil.isNotNullNode(attributeVariableValueNode))) {

					ExtensionElement extensionElement = new ExtensionElement();
					extensionElement.setNamespace("http://welvaren.com/modeler");
					extensionElement.setNamespacePrefix("modeler");
					extensionElement.setName("attribute-element-mapping");

					BpmnJsonConverterUtil.addExtensionAttributeToExtension(extensionElement, "attribute-name", attributeNameNode.asText());

					// A missing valueType is treated as static. For example,
					// {"attributeName":"a","formField":{"id":"f"}} with no valueType records only
					// attribute-name, because staticValue is absent.
					if (BpmnJsonConverterUtil.isNullNode(attributeValueTypeNode) || "static".equals(attributeValueTypeNode.asText())) {
						if (BpmnJsonConverterUtil.isNotNullNode(attributeStaticValueNode)) {
							BpmnJsonConverterUtil.addExtensionAttributeToExtension(extensionElement, "staticValue", attributeStaticValueNode.asText());
						}

					} else if ("field".equals(attributeValueTypeNode.asText()) && BpmnJsonConverterUtil.isNotNullNode(attributeFormFieldValueNode)) {

						JsonNode formFieldIdNode = attributeFormFieldValueNode.get("id");
						// The form-field id is required; without it, name, type and fieldValuePath
						// are not recorded either.
						if (BpmnJsonConverterUtil.isNotNullNode(formFieldIdNode)) {
							BpmnJsonConverterUtil.addExtensionAttributeToExtension(extensionElement, "form-field-id", formFieldIdNode.asText());

							JsonNode formFieldNameNode = attributeFormFieldValueNode.get("name");
							if (BpmnJsonConverterUtil.isNotNullNode(formFieldNameNode)) {
								BpmnJsonConverterUtil.addExtensionAttributeToExtension(extensionElement, "form-field-name", formFieldNameNode.asText());
							}

							JsonNode formFieldTypeNode = attributeFormFieldValueNode.get("type");
							if (BpmnJsonConverterUtil.isNotNullNode(formFieldTypeNode)) {
								BpmnJsonConverterUtil.addExtensionAttributeToExtension(extensionElement, "form-field-type", formFieldTypeNode.asText());
							}

							// fieldValuePath is read from the mapping entry itself, not from the
							// formField object.
							JsonNode fieldValuePathNode = attributeMappingNode.get("fieldValuePath");
							if (BpmnJsonConverterUtil.isNotNullNode(fieldValuePathNode)) {
								BpmnJsonConverterUtil.addExtensionAttributeToExtension(extensionElement, "field-value-path", fieldValuePathNode.asText());
							}
						}

					} else if ("variable".equals(attributeValueTypeNode.asText()) && BpmnJsonConverterUtil.isNotNullNode(attributeVariableValueNode)) {

						JsonNode variableIdNode = attributeVariableValueNode.get("id");
						// The variable id is required; without it, the variable's name and type
						// are ignored.
						if (BpmnJsonConverterUtil.isNotNullNode(variableIdNode)) {
							BpmnJsonConverterUtil.addExtensionAttributeToExtension(extensionElement, "variable-id", variableIdNode.asText());

							JsonNode variableNameNode = attributeVariableValueNode.get("name");
							if (BpmnJsonConverterUtil.isNotNullNode(variableNameNode)) {
								BpmnJsonConverterUtil.addExtensionAttributeToExtension(extensionElement, "variable-name", variableNameNode.asText());
							}

							JsonNode variableTypeNode = attributeVariableValueNode.get("type");
							if (BpmnJsonConverterUtil.isNotNullNode(variableTypeNode)) {
								BpmnJsonConverterUtil.addExtensionAttributeToExtension(extensionElement, "variable-type", variableTypeNode.asText());
							}
						}

					}

					// The child is added even when no value branch matched. For example, valueType
					// "field" without a formField leaves only attribute-name.
					mappingExtensionElement.addChildElement(extensionElement);
				}

			}
		}
	}

	/**
	 * Appends a new string-valued FieldExtension on each call without checking for an existing one
	 * of the same name.
	 */
	@Override
	protected void addFieldExtension(String name, String value, ServiceTask serviceTask) {
		FieldExtension fieldExtension = new FieldExtension();
		fieldExtension.setFieldName(name);
		fieldExtension.setStringValue(value);
		serviceTask.getFieldExtensions().add(fieldExtension);
	}
}
