/*
 * Turns an editor JSON shape with stencil id "PublishToBoxCloudTask" into an asynchronous service
 * task that runs BOX_CLOUD_PUBLISH_CLASS. It reads two shape properties: box_cloud_destination
 * supplies the account, user, path, folder and publish-as settings, and box_cloud_content supplies
 * the content source, the content field and the metadata mapping. These become field extensions
 * and modeler extension elements on the task. Only the JSON-to-BPMN direction is registered, and
 * convertElementToJson writes no properties. isEqualServiceTaskType recognises these tasks
 * afterwards, either by their implementation class or by the "box" publish-task-type marker.
 */
package com.welvaren.editor.json.converter;

import com.welvaren.editor.json.converter.user.PublishAsUserElementInfo;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.List;
import java.util.Map;

import org.activiti.bpmn.model.Activity;
import org.activiti.bpmn.model.BaseElement;
import org.activiti.bpmn.model.ExtensionElement;
import org.activiti.bpmn.model.FieldExtension;
import org.activiti.bpmn.model.FlowElement;
import org.activiti.bpmn.model.ImplementationType;
import org.activiti.bpmn.model.ServiceTask;
import org.apache.commons.lang3.StringUtils;

public class BoxPublishTaskJsonConverter extends BaseBpmnJsonConverter {

	/**
	 * Used both as the implementation built here and as the match in isEqualServiceTaskType. A
	 * task saved under a different class value is then recognised only through its "box" marker.
	 */
	public static final String BOX_CLOUD_PUBLISH_CLASS = "com.welvaren.runtime.activiti.bean.BoxStepActivityBehavior";

	/**
	 * Passed with the destination node to the user extensions builder on every conversion, so all
	 * conversions by one converter share this instance.
	 */
	private PublishAsUserElementInfo userElementInfo = new PublishAsUserElementInfo();

	public static void fillTypes(Map<String, Class<? extends BaseBpmnJsonConverter>> convertersToBpmnMap, Map<Class<? extends BaseElement>, Class<? extends BaseBpmnJsonConverter>> convertersToJsonMap) {
		fillJsonTypes(convertersToBpmnMap);
		fillBpmnTypes(convertersToJsonMap);
	}

	public static void fillJsonTypes(Map<String, Class<? extends BaseBpmnJsonConverter>> convertersToBpmnMap) {
		convertersToBpmnMap.put("PublishToBoxCloudTask", BoxPublishTaskJsonConverter.class);
	}

	/**
	 * Left empty, so no BPMN element class is routed to this converter when converting back to
	 * JSON.
	 */
	public static void fillBpmnTypes(Map<Class<? extends BaseElement>, Class<? extends BaseBpmnJsonConverter>> convertersToJsonMap) {
	}

	protected String getStencilId(BaseElement baseElement) {
		return "PublishToBoxCloudTask";
	}

	/**
	 * No properties are written, so Box settings are not turned back into JSON here.
	 */
	protected void convertElementToJson(ObjectNode propertiesNode, BaseElement baseElement) {
	}

	protected FlowElement convertJsonToElement(JsonNode elementNode, JsonNode modelNode, Map<String, JsonNode> shapeMap) {
		ServiceTask task = createAsyncServiceTask(BOX_CLOUD_PUBLISH_CLASS);
		JsonNode cloudDestinationNode = getProperty("box_cloud_destination", elementNode);
		// A task saved before its destination was set has no destination property.
		if (cloudDestinationNode == null) {
			// With an empty object, every has/get check on the destination below finds nothing, so
			// no destination fields are added. The user extensions builder still runs, on the
			// empty node.
			cloudDestinationNode = objectMapper.createObjectNode();
		}
		JsonNode cloudContentNode = getProperty("box_cloud_content", elementNode);
		// This marker lets isEqualServiceTaskType identify the task even when its implementation
		// is not BOX_CLOUD_PUBLISH_CLASS.
		addExtensionElement("publish-task-type", "box", task);
		// The column definitions are stored as one JSON string. If serialisation fails, the field
		// stays on the task without a value and the error is only logged.
		if (cloudContentNode != null && cloudContentNode.has("metaDataColumnDefinitions")) {
			JsonNode metaDataMappingNode = cloudContentNode.get("metaDataColumnDefinitions");
			if (metaDataMappingNode != null) {
				FieldExtension metaDataMappingField = new FieldExtension();
				task.getFieldExtensions().add(metaDataMappingField);
				metaDataMappingField.setFieldName("metaDataMapping");
				try {
					metaDataMappingField.setStringValue(objectMapper.writeValueAsString(metaDataMappingNode));
				} catch (JsonProcessingException e) {
					LOGGER.error("Error processing metadata mappings: " + e.getMessage());
				}
			}
		}

		// The contentSource field is added at once, so it always exists. Its value is filled in at
		// the end when the JSON gives no usable source.
		Boolean hasSourceNode = false;
		FieldExtension sourceFieldExtension = new FieldExtension();
		task.getFieldExtensions().add(sourceFieldExtension);
		sourceFieldExtension.setFieldName("contentSource");
		if (cloudContentNode != null && cloudContentNode.has("source")) {
			JsonNode sourceNode = cloudContentNode.get("source");
			// A JSON null source counts as absent and falls through to the default chosen at the
			// end.
			if(sourceNode != null && !sourceNode.isNull()) {
				sourceFieldExtension.setStringValue(sourceNode.asText());
				hasSourceNode = true;
			}
			
		}

		if (cloudDestinationNode.has("account")) {
			FieldExtension account = new FieldExtension();
			task.getFieldExtensions().add(account);
			account.setFieldName("account");
			account.setStringValue(cloudDestinationNode.get("account").asText());
		}

		if (cloudDestinationNode.has("user")) {
			FieldExtension user = new FieldExtension();
			task.getFieldExtensions().add(user);
			// The JSON key "user" is stored under the field name accountUserId.
			user.setFieldName("accountUserId");
			user.setStringValue(cloudDestinationNode.get("user").asText());
		}

		// The builder returns elements rather than changing the task, and the appender attaches
		// them in list order.
		List<ExtensionElement> extensionElements = getUserExtensionsBuilder().buildExtensionElements(cloudDestinationNode, userElementInfo);
		getExtensionElementsAppender().addExtensionElements(extensionElements, task);

		if (cloudDestinationNode.has("publish_as_type")) {
			FieldExtension publishAsType = new FieldExtension();
			task.getFieldExtensions().add(publishAsType);
			publishAsType.setFieldName("publishAsType");
			publishAsType.setStringValue(cloudDestinationNode.get("publish_as_type").asText());
		}
		// The path field is added only when the value is present, is not JSON null and has
		// non-empty text.
		if (cloudDestinationNode.get("path") != null && !cloudDestinationNode.get("path").isNull() && StringUtils.isNotEmpty(cloudDestinationNode.get("path").asText())) {
			FieldExtension path = new FieldExtension();
			task.getFieldExtensions().add(path);
			path.setFieldName("path");
			path.setStringValue(cloudDestinationNode.get("path").asText());
		}
		if (cloudDestinationNode.get("path_title") != null && !cloudDestinationNode.get("path_title").isNull() && StringUtils.isNotEmpty(cloudDestinationNode.get("path_title").asText())) {
			// The path title is kept as a modeler extension element, not as a field extension.
			addExtensionElement("path_title", cloudDestinationNode.get("path_title").asText(), task);
		}
		// The folder may be an object with an id or a plain string. {"id":"dir"} and "dir" both
		// give the createFolder expression "${dir}". For an object without an id, Jackson's asText
		// returns "", so the field is added with no expression.
		JsonNode folderNode = cloudDestinationNode.get("folder");
		if (folderNode != null && !folderNode.isNull()) {
			FieldExtension folder = new FieldExtension();
			task.getFieldExtensions().add(folder);
			folder.setFieldName("createFolder");
			JsonNode folderIdNode = folderNode.get("id");
			if (folderIdNode != null && !folderIdNode.isNull() && StringUtils.isNotEmpty(folderIdNode.asText())) {
				folder.setExpression("${" + folderIdNode.asText() + "}");
			} else if (StringUtils.isNotEmpty(folderNode.asText())) {
				folder.setExpression("${" + folderNode.asText() + "}");
			}
		}

		Boolean hasContentContainer = false;
		if (cloudContentNode != null && cloudContentNode.has("field") && cloudContentNode.get("field") != null && !cloudContentNode.get("field").isNull() && StringUtils.isNotEmpty(cloudContentNode.get("field").asText())) {
			FieldExtension field = new FieldExtension();
			task.getFieldExtensions().add(field);
			field.setFieldName("contentContainer");
			field.setStringValue(cloudContentNode.get("field").asText());
			hasContentContainer = true;
		}
		// A usable explicit source always wins. Otherwise, for example, content {"field":"doc"}
		// gives contentSource "field" and content {} gives "process".
		if(!hasSourceNode) {
			if(hasContentContainer) {
				sourceFieldExtension.setStringValue("field");
			} else {
				sourceFieldExtension.setStringValue("process");
			}
		}
		return task;
	}

	/**
	 * Returns true for a ServiceTask whose class implementation equals BOX_CLOUD_PUBLISH_CLASS, or
	 * whose publish task type is "box". Any other activity returns false.
	 */
	public static boolean isEqualServiceTaskType(Activity activity) {
		boolean isClassType = false;

		if (activity instanceof ServiceTask) {
			ServiceTask serviceTask = (ServiceTask) activity;
			String publishTaskType = getPublishServiceTaskType(serviceTask);

			if ((ImplementationType.IMPLEMENTATION_TYPE_CLASS.equals(serviceTask.getImplementationType()) && BOX_CLOUD_PUBLISH_CLASS.equals(serviceTask.getImplementation())) || "box".equals(publishTaskType)) {
				isClassType = true;
			}
		}

		return isClassType;
	}
}
