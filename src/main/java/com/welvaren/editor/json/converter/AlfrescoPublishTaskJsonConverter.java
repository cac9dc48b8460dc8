/*
 * Converts the editor's PublishToAlfrescoCloudTask shape into an async ServiceTask built around
 * the publish behavior class. Two editor properties drive it. alfresco_cloud_content yields the
 * content source, metadata mapping, document type, aspects and content container.
 * alfresco_cloud_destination yields account, site, user, path and folder settings. The
 * contentSource field is added first but may receive its value only at the end, because its
 * fallback depends on whether a content container was written. isEqualServiceTaskType recognises
 * publish tasks in several implementation forms.
 */
package com.welvaren.editor.json.converter;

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
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Takes care of setting and saving all values from the properties regarding
 * Alfresco publish task
 * 
 */
public class AlfrescoPublishTaskJsonConverter extends AlfrescoBaseConverter {

	protected static final Logger LOGGER = LoggerFactory.getLogger(AlfrescoPublishTaskJsonConverter.class);
	public static final String ALFRESCO_PUBLISH_TASK_CLASS = "com.welvaren.runtime.activiti.bean.AlfrescoPublishActivityBehavior";
	public static final String ALFRESCO_PUBLISH_DELEGATE_BEAN = "${activiti_publishAlfrescoDelegate}";
	/**
	 * Class name accepted only together with class implementation type in isEqualServiceTaskType.
	 */
	private static final String ALFRESCO_PUBLISH_CLASS = "com.welvaren.runtime.activiti.KickstartAlfrescoPublishDelegate";

	public static void fillTypes(final Map<String, Class<? extends BaseBpmnJsonConverter>> convertersToBpmnMap,
			final Map<Class<? extends BaseElement>, Class<? extends BaseBpmnJsonConverter>> convertersToJsonMap) {

		fillJsonTypes(convertersToBpmnMap);
		fillBpmnTypes(convertersToJsonMap);
	}

	public static void fillJsonTypes(final Map<String, Class<? extends BaseBpmnJsonConverter>> convertersToBpmnMap) {

		convertersToBpmnMap.put("PublishToAlfrescoCloudTask", AlfrescoPublishTaskJsonConverter.class);
	}

	public static void fillBpmnTypes(
			final Map<Class<? extends BaseElement>, Class<? extends BaseBpmnJsonConverter>> convertersToJsonMap) {
	}

	@Override
	protected String getStencilId(final BaseElement baseElement) {
		return "PublishToAlfrescoCloudTask";
	}


	@Override
	protected FlowElement convertJsonToElement(final JsonNode elementNode, final JsonNode modelNode,
			final Map<String, JsonNode> shapeMap) {
		final ServiceTask task = createAsyncServiceTask(ALFRESCO_PUBLISH_TASK_CLASS);

		final JsonNode cloudDestinationNode = getProperty("alfresco_cloud_destination", elementNode);
		final JsonNode cloudContentNode = getProperty("alfresco_cloud_content", elementNode);

		// Records whether the content node gave an explicit source; when false, the end of the
		// method picks one.
		Boolean hasSourceNode = false;
		final FieldExtension sourceFieldExtension = new FieldExtension();
		// Added before any other field so contentSource is always the first field extension, even
		// when its value is set later.
		task.getFieldExtensions().add(sourceFieldExtension);
		sourceFieldExtension.setFieldName("contentSource");
		if ((cloudContentNode != null) && cloudContentNode.has("source")) {
			final JsonNode sourceNode = cloudContentNode.get("source");
			// A JSON null source counts as absent, so the fallback below chooses the source.
			if ((sourceNode != null) && !sourceNode.isNull()) {
				sourceFieldExtension.setStringValue(sourceNode.asText());
				hasSourceNode = true;
			}
		}

		// Stores the column definitions as a single JSON string field, while the metadata
		// converters write one extension element per definition.
		addFieldExtensionMetadataMapping(task, cloudContentNode);
		// Tags every converted task with publish-task-type "alfresco", which is one of the
		// conditions isEqualServiceTaskType accepts.
		addExtensionElement("publish-task-type", "alfresco", task);

		if ((cloudContentNode != null) && cloudContentNode.has("documentType")) {
			final JsonNode documentTypeNode = cloudContentNode.get("documentType");
			if (documentTypeNode != null) {
				final FieldExtension documentTypeField = new FieldExtension();
				task.getFieldExtensions().add(documentTypeField);
				documentTypeField.setFieldName("documentType");
				documentTypeField.setStringValue(documentTypeNode.asText());
			}
		}
		
		//Add document aspects as a JSON field
		if ((cloudContentNode != null) && cloudContentNode.has("documentAspects")) {
			final JsonNode documentAspectsNode = cloudContentNode.get("documentAspects");
			if (documentAspectsNode != null) {
				final FieldExtension documentAspectsField = new FieldExtension();
				task.getFieldExtensions().add(documentAspectsField);
				documentAspectsField.setFieldName("documentAspects");
				try {
					documentAspectsField.setStringValue(objectMapper.writeValueAsString(documentAspectsNode));
				} catch (final JsonProcessingException e) {
					LOGGER.error("Error processing documentAspects: " + e.getMessage());
				}
			}
		}

		// The destination is written only when it has network or account, plus site, plus user or
		// publish_as_type. For example, {network, site, publish_as_type} passes, but {account,
		// site} alone fails, and then no destination field, user element, path or folder is added.
		if ((cloudDestinationNode != null)
				&& (cloudDestinationNode.has("network") || cloudDestinationNode.has("account"))
				&& cloudDestinationNode.has("site")
				&& (cloudDestinationNode.has("user") || cloudDestinationNode.has("publish_as_type"))) {
			// When both network and account are present, only network is written.
			if (cloudDestinationNode.has("network")) {
				final FieldExtension network = new FieldExtension();
				task.getFieldExtensions().add(network);
				network.setFieldName("network");
				network.setStringValue(cloudDestinationNode.get("network").asText());
			} else if (cloudDestinationNode.has(ACCOUNT)) {
				final FieldExtension account = new FieldExtension();
				task.getFieldExtensions().add(account);
				account.setFieldName(ACCOUNT);
				account.setStringValue(cloudDestinationNode.get(ACCOUNT).asText());
			}

			final FieldExtension site = new FieldExtension();
			task.getFieldExtensions().add(site);
			site.setFieldName("site");
			site.setStringValue(cloudDestinationNode.get("site").asText());

			// The "user" key is stored under accountUserId, matching how
			// addExtensionElementUserData treats publishInfo.
			if (cloudDestinationNode.has("user")) {
				final FieldExtension user = new FieldExtension();
				task.getFieldExtensions().add(user);
				user.setFieldName(ACCOUNT_USER_ID);
				user.setStringValue(cloudDestinationNode.get("user").asText());
			}
			
			// Passes the shared user element info from the base class, so publish and metadata
			// paths build user elements from the same object.
			final List<ExtensionElement> extensionElements = getUserExtensionsBuilder()
			        .buildExtensionElements(cloudDestinationNode, getUserElementInfo());
          getExtensionElementsAppender().addExtensionElements(extensionElements, task);

			if (cloudDestinationNode.has("publish_as_type")) {
				final FieldExtension publishAsType = new FieldExtension();
				task.getFieldExtensions().add(publishAsType);
				publishAsType.setFieldName(PUBLISH_AS_TYPE);
				publishAsType.setStringValue(cloudDestinationNode.get("publish_as_type").asText());
			}

			// site_title and path_title become extension elements, not field extensions. Each is
			// skipped when it is missing, JSON null, or empty text.
			if ((cloudDestinationNode.get("site_title") != null) && !cloudDestinationNode.get("site_title").isNull()
					&& StringUtils.isNotEmpty(cloudDestinationNode.get("site_title").asText())) {
				addExtensionElement("site_title", cloudDestinationNode.get("site_title").asText(), task);
			}

			if ((cloudDestinationNode.get("path") != null) && !cloudDestinationNode.get("path").isNull()
					&& StringUtils.isNotEmpty(cloudDestinationNode.get("path").asText())) {
				final FieldExtension path = new FieldExtension();
				task.getFieldExtensions().add(path);
				path.setFieldName("path");
				path.setStringValue(cloudDestinationNode.get("path").asText());
			}

			if ((cloudDestinationNode.get("path_title") != null) && !cloudDestinationNode.get("path_title").isNull()
					&& StringUtils.isNotEmpty(cloudDestinationNode.get("path_title").asText())) {
				addExtensionElement("path_title", cloudDestinationNode.get("path_title").asText(), task);
			}

			// The folder value becomes an expression field named createFolder. A folder "makeDir"
			// is written as "${makeDir}", so it is evaluated at run time rather than stored as a
			// literal.
			if ((cloudDestinationNode.get("folder") != null) && !cloudDestinationNode.get("folder").isNull()
					&& StringUtils.isNotEmpty(cloudDestinationNode.get("folder").asText())) {
				final FieldExtension folder = new FieldExtension();
				task.getFieldExtensions().add(folder);
				folder.setFieldName("createFolder");
				folder.setExpression("${" + cloudDestinationNode.get("folder").asText() + "}");
			}

		}

		Boolean hasContentContainer = false;
		// contentContainer is written only for non-null, non-empty text, and the flag below feeds
		// the contentSource fallback.
		if ((cloudContentNode != null) && cloudContentNode.has("field") && (cloudContentNode.get("field") != null)
				&& !cloudContentNode.get("field").isNull()
				&& StringUtils.isNotEmpty(cloudContentNode.get("field").asText())) {
			final FieldExtension field = new FieldExtension();
			task.getFieldExtensions().add(field);
			field.setFieldName("contentContainer");
			field.setStringValue(cloudContentNode.get("field").asText());
			hasContentContainer = true;
		}

		// Without an explicit source, derive it from whether a content field was given
		if (!hasSourceNode) {
			// Example: no source and a field of "doc" gives contentSource "field"; no source and
			// no field gives "process".
			if (hasContentContainer) {
				sourceFieldExtension.setStringValue("field");
			} else {
				sourceFieldExtension.setStringValue("process");
			}
		}

		return task;
	}

	/**
	 * True for any of four forms: delegate expression with the publish bean, class implementation
	 * with the delegate class, implementation equal to the behavior class under any implementation
	 * type, or a publish task type of "alfresco".
	 */
	public static boolean isEqualServiceTaskType(final Activity activity) {
		boolean isServiceTaskType = false;

		if (activity instanceof ServiceTask) {
			final ServiceTask serviceTask = (ServiceTask) activity;
			final String publishTaskType = getPublishServiceTaskType(serviceTask);

			isServiceTaskType = (ImplementationType.IMPLEMENTATION_TYPE_DELEGATEEXPRESSION
					.equals(serviceTask.getImplementationType()) && ALFRESCO_PUBLISH_DELEGATE_BEAN.equals(serviceTask
					.getImplementation()))
					|| (ImplementationType.IMPLEMENTATION_TYPE_CLASS.equals(serviceTask.getImplementationType()) && ALFRESCO_PUBLISH_CLASS
							.equals(serviceTask.getImplementation())) || ALFRESCO_PUBLISH_TASK_CLASS.equals(serviceTask
							.getImplementation()) || ("alfresco".equals(publishTaskType));
		}

		return isServiceTaskType;
	}

	@Override
	protected void convertElementToJson(final ObjectNode propertiesNode, final BaseElement baseElement) {
	}

}
