/*
 * Converts the editor's GetMetadataFromAlfrescoCloudTask shape into an async ServiceTask built
 * around the get-metadata behavior class. fillTypes registers the stencil id in the JSON-to-BPMN
 * map. convertJsonToElement then reads the alfresco_get_metadata property and hands its parts to
 * the base helpers: column definitions as extension elements, the input source field, then the
 * publishInfo user data. The static predicates recognise tasks of this kind in a model.
 */
package com.welvaren.editor.json.converter;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.Map;

import org.activiti.bpmn.model.Activity;
import org.activiti.bpmn.model.BaseElement;
import org.activiti.bpmn.model.FlowElement;
import org.activiti.bpmn.model.ImplementationType;
import org.activiti.bpmn.model.ServiceTask;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AlfrescoGetMetadataTaskJsonConverter extends AlfrescoBaseConverter {

  protected static final Logger LOGGER = LoggerFactory
          .getLogger(AlfrescoGetMetadataTaskJsonConverter.class);
  public static final String ALFRESCO_GET_METADATA_TASK_CLASS = "com.welvaren.runtime.activiti.bean.AlfrescoGetMetadataActivityBehavior";
  protected static final String DELEGATE_EXPRESSION = "${activiti_alfrescoGetMetadataDelegate}";

  public static final String PUBLISH_INFO = "publishInfo";
  public static final String META_DATA_COLUMN_DEFINITIONS = "metaDataColumnDefinitions";

  public static final String ACCOUNT = "account";

  /**
   * Both registration maps are passed in. The JSON map gets this stencil id, and fillBpmnTypes
   * adds no entry to the other map.
   */
  public static void fillTypes(final Map<String, Class<? extends BaseBpmnJsonConverter>> convertersToBpmnMap,
          final Map<Class<? extends BaseElement>, Class<? extends BaseBpmnJsonConverter>> convertersToJsonMap) {

    fillJsonTypes(convertersToBpmnMap);
    fillBpmnTypes(convertersToJsonMap);
  }

  public static void fillBpmnTypes(
          final Map<Class<? extends BaseElement>, Class<? extends BaseBpmnJsonConverter>> convertersToJsonMap) {
  }
  
 public static void fillJsonTypes(final Map<String, Class<? extends BaseBpmnJsonConverter>> convertersToBpmnMap) {

    convertersToBpmnMap.put("GetMetadataFromAlfrescoCloudTask", AlfrescoGetMetadataTaskJsonConverter.class);
  }

  /**
   * True only for a delegate-expression task whose expression matches exactly; a task implemented
   * by the behavior class returns false here but true in isEqualServiceTaskType.
   */
  public static boolean isAlfrescoGetMetadataServiceTask(final Activity activity) {
    if (!(activity instanceof ServiceTask)) {
      return false;
    }
    final ServiceTask serviceTask = (ServiceTask) activity;

    return ImplementationType.IMPLEMENTATION_TYPE_DELEGATEEXPRESSION.equals(serviceTask.getImplementationType()) &&
            (serviceTask.getImplementation() != null && serviceTask.getImplementation().equals(DELEGATE_EXPRESSION));
  }
  
  @Override
  protected String getStencilId(final BaseElement baseElement) {
    return "GetMetadataFromAlfrescoCloudTask";
  }

  @Override
  protected FlowElement convertJsonToElement(final JsonNode elementNode, final JsonNode modelNode,
          final Map<String, JsonNode> shapeMap) {
    final ServiceTask task = createAsyncServiceTask(ALFRESCO_GET_METADATA_TASK_CLASS);
    // A task saved before its metadata was set has no alfresco_get_metadata property.
    JsonNode metadataContentNode = getProperty("alfresco_get_metadata", elementNode);
    if (metadataContentNode == null) {
      // An empty object keeps the get calls below from failing on null. With it, no mapping
      // elements and no input source are written, and addExtensionElementUserData receives null.
      metadataContentNode = objectMapper.createObjectNode();
    }
    // Each column definition becomes its own extension element, unlike the publish converter,
    // which stores them as one JSON string field.
    addFieldExtensionMetadataMappingXML(task, metadataContentNode.get("metaDataColumnDefinitions"));
    addFieldInputSource(task, metadataContentNode);
    final JsonNode publishInfoNode = metadataContentNode.get(PUBLISH_INFO);
    addExtensionElementUserData(task, publishInfoNode);
    return task;
  }
  
  /**
   * Accepts either implementation form: delegate expression with this converter's expression, or
   * class implementation with the behavior class name. A class-type task naming the delegate
   * expression string matches neither.
   */
  public static boolean isEqualServiceTaskType(final Activity activity) {
		boolean isClassType = false;
		if (activity instanceof ServiceTask) {
			final ServiceTask serviceTask = (ServiceTask) activity;
			isClassType = (ImplementationType.IMPLEMENTATION_TYPE_DELEGATEEXPRESSION.equals(serviceTask.getImplementationType())
					&& DELEGATE_EXPRESSION.equals(serviceTask.getImplementation()))
					|| (ImplementationType.IMPLEMENTATION_TYPE_CLASS.equals(serviceTask.getImplementationType())
							&& ALFRESCO_GET_METADATA_TASK_CLASS.equals(serviceTask.getImplementation()));
		}
		return isClassType;
	}

  @Override
  protected void convertElementToJson(final ObjectNode propertiesNode, final BaseElement baseElement) {
  }

}
