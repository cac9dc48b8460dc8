/*
 * Turns a JSON stencil node of type "AlfrescoActionTask" into a service task built by
 * createAsyncServiceTask with a fixed behaviour class. The editor settings are stored as field
 * extensions and as "request-mapping" extension elements. Conversion goes one way only:
 * fillBpmnTypes registers nothing and convertElementToJson is empty. isEqualServiceTaskType lets
 * other code recognise these tasks by either the class name or the delegate expression.
 */
package com.welvaren.editor.json.converter;

import com.welvaren.editor.json.converter.user.AlfrescoActionUserElementInfo;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.List;
import java.util.Map;

import org.activiti.bpmn.model.Activity;
import org.activiti.bpmn.model.BaseElement;
import org.activiti.bpmn.model.ExtensionElement;
import org.activiti.bpmn.model.ImplementationType;
import org.activiti.bpmn.model.ServiceTask;
import org.apache.commons.lang3.StringUtils;

public class AlfrescoActionTaskJsonConverter extends BaseBpmnJsonConverter {

  /**
   * Class name given to each converted task; isEqualServiceTaskType also accepts it.
   */
  public static final String ALFRESCO_ACTION_TASK_CLASS = "com.welvaren.runtime.activiti.bean.AlfrescoActionActivityBehavior";

  public static final String DELEGATE_EXPRESSION = "${activiti_alfrescoActionRestCallDelegate}";

  public static final String REPOSITORY_NAME_KEY = "repositoryName";
  public static final String INPUT_SOURCE_FIELD_ID_KEY = "inputSourceFieldId";
  public static final String INPUT_SOURCE_FIELD_NAME_KEY = "inputSourceFieldName";
  public static final String INPUT_SOURCE_FIELD_TYPE_KEY = "inputSourceFieldType";

  /**
   * A single instance per converter, reused for every conversion.
   */
  private AlfrescoActionUserElementInfo userElementInfo = new AlfrescoActionUserElementInfo();

  public static void fillTypes(Map<String, Class<? extends BaseBpmnJsonConverter>> convertersToBpmnMap,
      Map<Class<? extends BaseElement>, Class<? extends BaseBpmnJsonConverter>> convertersToJsonMap) {

    fillJsonTypes(convertersToBpmnMap);
    fillBpmnTypes(convertersToJsonMap);
  }

  /**
   * The key has to match the value returned by getStencilId.
   */
  public static void fillJsonTypes(Map<String, Class<? extends BaseBpmnJsonConverter>> convertersToBpmnMap) {
    convertersToBpmnMap.put("AlfrescoActionTask", AlfrescoActionTaskJsonConverter.class);
  }

  public static void fillBpmnTypes(Map<Class<? extends BaseElement>, Class<? extends BaseBpmnJsonConverter>> convertersToJsonMap) {

  }

  /**
   * Because && binds tighter than ||, this is true when the type is delegate expression with
   * exactly this expression, or the type is class with exactly this class name. A class-type task
   * naming any other class, and any task that is not a service task, gives false.
   */
  public static boolean isEqualServiceTaskType(Activity activity) {
    boolean isClassType = false;
    if (activity instanceof ServiceTask) {
      ServiceTask serviceTask = (ServiceTask) activity;
      if (ImplementationType.IMPLEMENTATION_TYPE_DELEGATEEXPRESSION.equals(serviceTask.getImplementationType()) &&
            DELEGATE_EXPRESSION.equals(serviceTask.getImplementation()) ||
          ImplementationType.IMPLEMENTATION_TYPE_CLASS.equals(serviceTask.getImplementationType()) &&
            ALFRESCO_ACTION_TASK_CLASS.equals(serviceTask.getImplementation()) )  {
        isClassType = true;
      }
    }
    return isClassType;
  }

  @Override
  protected void convertElementToJson(ObjectNode propertiesNode, BaseElement baseElement) {
    // Not necessary to handle
  }

  @Override
  protected BaseElement convertJsonToElement(JsonNode elementNode, JsonNode modelNode, Map<String, JsonNode> shapeMap) {
    ServiceTask task = createAsyncServiceTask(ALFRESCO_ACTION_TASK_CLASS);

    // The four properties are read independently, and a missing one just skips its block.
    JsonNode publishAsTypeNode = getProperty("alfrescoactiontask_publish_as_type", elementNode);
    JsonNode inputSourceNode = getProperty("alfrescoactiontask_input_source", elementNode);
    JsonNode repositoryNode = getProperty("alfrescoactiontask_repository", elementNode);
    JsonNode actionNode = getProperty("alfrescoactiontask_action", elementNode);

    if (publishAsTypeNode != null) {
      JsonNode type = publishAsTypeNode.get("publishAsType");
      // A missing or JSON-null publishAsType falls back to "process_initiator", while a blank
      // string is kept as it is.
      addFieldExtension("publishAsType", type != null && !type.isNull() ? type.asText() : "process_initiator", task);

      JsonNode user = publishAsTypeNode.get("user");
      if (user != null && !user.isNull() && StringUtils.isNotBlank(user.asText()))
        addFieldExtension("repositoryUserId", user.asText(), task);

      JsonNode userName = publishAsTypeNode.get("userName");
      if (userName != null && !userName.isNull() && StringUtils.isNotBlank(userName.asText()))
        addFieldExtension("userName", userName.asText(), task);

      // The user extension elements are built from the same publish-as node and attached to the
      // task.
      List<ExtensionElement> extensionElements = getUserExtensionsBuilder()
          .buildExtensionElements(publishAsTypeNode, userElementInfo);
      getExtensionElementsAppender().addExtensionElements(extensionElements, task);
    }

    if (repositoryNode != null) {
      JsonNode repoId = repositoryNode.get("id");
      // hasValue rejects missing, JSON-null and blank values, so empty fields are never written.
      if (hasValue(repoId)) {
        addFieldExtension("repository", repoId.asText(), task);
      }
      JsonNode repoName = repositoryNode.get("name");
      if (hasValue(repoName)) {
        addFieldExtension(REPOSITORY_NAME_KEY, repoName.asText(), task);
      }
    }
    if (inputSourceNode != null) {
      JsonNode fileId = inputSourceNode.get("id");
      if (hasValue(fileId)) {
        addFieldExtension(INPUT_SOURCE_FIELD_ID_KEY, fileId.asText(), task);
        // actionedUponNode = "workspace://SpacesStore/${ 'FILEID' }";
        addRequestMapping("actionedUponNode", "string", "workspace://SpacesStore/${" + fileId.asText() + "}", task);
      }
      JsonNode fileName = inputSourceNode.get("name");
      if (hasValue(fileName)) {
        addFieldExtension(INPUT_SOURCE_FIELD_NAME_KEY, fileName.asText(), task);
      }
      JsonNode fileType = inputSourceNode.get("type");
      if (hasValue(fileType)) {
        addFieldExtension(INPUT_SOURCE_FIELD_TYPE_KEY, fileType.asText(), task);
      }
    }
    if (actionNode != null) {
      JsonNode actionName = actionNode.get("actionName");
      if (hasValue(actionName)) {
        addRequestMapping("actionDefinitionName", "string", actionName.asText(), task);
      }
      JsonNode actionParams = actionNode.get("actionParams");
      if (hasValue(actionParams)) {
        // The parameters are mapped with type "object", and the value stored is the node's asText
        // result.
        addRequestMapping("parameterValues", "object", actionParams.asText(), task);
      }
    }

    return task;
  }

  private boolean hasValue(JsonNode node) {
    return node != null && !node.isNull() && StringUtils.isNotBlank(node.asText());
  }
  
  /**
   * Each call appends a new "request-mapping" element, so calls with the same name give separate
   * elements and do not overwrite each other.
   */
  protected void addRequestMapping(String name, String type, String value, ServiceTask serviceTask) {
    ExtensionElement element = addExtensionElement("request-mapping", serviceTask);
    addExtensionAttribute(element, "jsonPropertyName", name);
    addExtensionAttribute(element, "jsonPropertyType", type);
    addExtensionAttribute(element, "jsonPropertyValue", value);
    
  }

  @Override
  protected String getStencilId(BaseElement baseElement) {
    // Must equal the key registered in fillJsonTypes.
    return "AlfrescoActionTask";
  }
}
