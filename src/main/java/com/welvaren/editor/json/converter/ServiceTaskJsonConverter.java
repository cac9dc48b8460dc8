/*
 * Converts Activiti ServiceTask elements into the property node the web editor reads, and back.
 * convertElementToJson picks one writer by task type. Each writer reads the task's field
 * extensions and extension elements and writes ObjectNodes under fixed property keys, with the
 * shared helpers setPropertyFieldValue and fillProperty copying single values.
 * convertJsonToElement goes the other way for the generic task and rebuilds implementation, result
 * variable, field extensions and execution variables. The static fill methods register the class
 * under the stencil id "ServiceTask" and under the ServiceTask model class, and the two user-info
 * fields supply the extension keys for publish-as user details.
 */
package com.welvaren.editor.json.converter;

import com.welvaren.editor.json.converter.user.AlfrescoActionUserElementInfo;
import com.welvaren.editor.json.converter.user.ExtensionDescriptor;
import com.welvaren.editor.json.converter.user.PublishAsUserElementInfo;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.activiti.bpmn.model.BaseElement;
import org.activiti.bpmn.model.ExtensionElement;
import org.activiti.bpmn.model.FieldExtension;
import org.activiti.bpmn.model.FlowElement;
import org.activiti.bpmn.model.ImplementationType;
import org.activiti.bpmn.model.ServiceTask;
import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;

/**
 * Its own state is only the two descriptor holders; the objectMapper and LOGGER used throughout
 * are inherited from BaseBpmnJsonConverter.
 */
public class ServiceTaskJsonConverter extends BaseBpmnJsonConverter {

  /**
   * Extension-element key under which the metadata task stores its mapping rows, read by
   * convertElementToJsonAlfrescoMetadataTask. The publish writers instead look for a field
   * extension with the same text and parse its string value as JSON.
   */
  public static final String META_DATA_MAPPING = "metaDataMapping";

  /**
   * Supplies the JSON key and XML element name for the publish-as user's email and external id,
   * used by the metadata writer and both publish writers.
   */
  private PublishAsUserElementInfo publishAsUserElementInfo = new PublishAsUserElementInfo();
  /**
   * Same role for the Alfresco action writer, which fills its accessor node from these
   * descriptors.
   */
  private AlfrescoActionUserElementInfo alfrescoActionUserElementInfo = new AlfrescoActionUserElementInfo();

  /**
   * Registers this converter in both lookup directions; the caller owns the shared maps and this
   * method only adds entries, replacing any converter already stored under the same key.
   */
  public static void fillTypes(Map<String, Class<? extends BaseBpmnJsonConverter>> convertersToBpmnMap,
                               Map<Class<? extends BaseElement>, Class<? extends BaseBpmnJsonConverter>> convertersToJsonMap) {

    fillJsonTypes(convertersToBpmnMap);
    fillBpmnTypes(convertersToJsonMap);
  }
  
  public static void fillJsonTypes(Map<String, Class<? extends BaseBpmnJsonConverter>> convertersToBpmnMap) {
    // The key matches the stencil id returned by getStencilId, so editor shapes with that stencil
    // resolve to this class.
    convertersToBpmnMap.put("ServiceTask", ServiceTaskJsonConverter.class);
  }
  
  public static void fillBpmnTypes(Map<Class<? extends BaseElement>, Class<? extends BaseBpmnJsonConverter>> convertersToJsonMap) {
    // Every ServiceTask model element resolves to this class whatever its type; the split into
    // subtypes happens later in convertElementToJson.
    convertersToJsonMap.put(ServiceTask.class, ServiceTaskJsonConverter.class);
  }

  /**
   * Every service task, whatever its type, is reported with the ServiceTask stencil.
   */
  @Override
  protected String getStencilId(BaseElement baseElement) {
    return "ServiceTask";
  }

  /**
   * Dispatch order matters: the first matching test wins, so a task matched by two predicates
   * takes the earlier branch. The three literal types compare getType case-insensitively, and the
   * other tests are predicates on the named converter classes. The metadata get and put tasks
   * share one writer and differ only by the root key. Box and Google Drive share the generic
   * publish writer, each with its own node names. Anything unmatched falls to the plain class or
   * expression form.
   */
  @Override
  protected void convertElementToJson(ObjectNode propertiesNode, BaseElement baseElement) {
    ServiceTask serviceTask = (ServiceTask) baseElement;
    if ("mail".equalsIgnoreCase(serviceTask.getType())) {
    	convertElementToJsonMailTask(propertiesNode, serviceTask);
    } else if ("camel".equalsIgnoreCase(serviceTask.getType())) {
    	convertElementToJsonCamelTask(propertiesNode, serviceTask);
    } else if ("mule".equalsIgnoreCase(serviceTask.getType())) {
    	convertElementToJsonMuleTask(propertiesNode, serviceTask);
    } else if (AlfrescoPublishTaskJsonConverter.isEqualServiceTaskType(serviceTask)) {
    	convertElementToJsonAlfrescoPublishTask(propertiesNode, serviceTask);
    } else if(AlfrescoGetMetadataTaskJsonConverter.isEqualServiceTaskType(serviceTask)) {
      convertElementToJsonAlfrescoMetadataTask(propertiesNode,serviceTask,"alfresco_get_metadata");
    } else if(AlfrescoPutMetadataTaskJsonConverter.isEqualServiceTaskType(serviceTask)) {
      convertElementToJsonAlfrescoMetadataTask(propertiesNode,serviceTask,"alfresco_put_metadata");
    } else if (BoxPublishTaskJsonConverter.isEqualServiceTaskType(serviceTask)) {
      convertElementToJsonPublishTask(propertiesNode, serviceTask, "box_cloud_destination", "box_cloud_content");
    } else if (GoogleDrivePublishTaskJsonConverter.isEqualServiceTaskType(serviceTask)) {
      convertElementToJsonPublishTask(propertiesNode, serviceTask, "google_drive_destination", "google_drive_content");
    } else if (RestCallTaskJsonConverter.isRestCallTask(serviceTask)) {
      convertElementToJsonRestCall(propertiesNode, serviceTask);
    } else if (GenerateDocumentTaskJsonConverter.isGenerateDocumentServiceTask(serviceTask)) {
      convertElementToJsonGenerateDocumentTask(propertiesNode, serviceTask);
    } else if (DecisionTaskJsonConverter.isExecuteDecisionServiceTask(serviceTask)) {
      convertElementToJsonDecisionTask(propertiesNode, serviceTask);
    } else if (StoreEntityTaskJsonConverter.isStoreEntityServiceTask(serviceTask)) {
        convertElementToJsonStoreEntityTask(propertiesNode, serviceTask);
    } else if (AlfrescoActionTaskJsonConverter.isEqualServiceTaskType(serviceTask)) {
        convertElementToJsonAlfrescoActionTask(propertiesNode, serviceTask);
    } else {
        convertElementToJsonDefault(propertiesNode, serviceTask);
    }
  }

  /**
   * Copies each plain mail field, then rebuilds mailtaskto as a structured mailTo object when any
   * recipient extension element exists. When none of the six recipient lists is present,
   * mailtaskto is instead written as a plain text node holding the "to" field, replacing whatever
   * setPropertyFieldValue stored under that key.
   */
  protected void convertElementToJsonMailTask(ObjectNode propertiesNode, ServiceTask serviceTask) {
    // Each mailtask name maps to the field named by its suffix after the eight-character
    // "mailtask" prefix; for example "mailtasksubject" reads the field "subject" (see
    // setPropertyFieldValue).
    setPropertyFieldValue("mailtaskto", serviceTask, propertiesNode);
    setPropertyFieldValue("mailtaskfrom", serviceTask, propertiesNode);
    setPropertyFieldValue("mailtasksubject", serviceTask, propertiesNode);
    setPropertyFieldValue("mailtaskcc", serviceTask, propertiesNode);
    setPropertyFieldValue("mailtaskbcc", serviceTask, propertiesNode);
    setPropertyFieldValue("mailtasktext", serviceTask, propertiesNode);
    setPropertyFieldValue("mailtaskhtml", serviceTask, propertiesNode);
    setPropertyFieldValue("mailtaskcharset", serviceTask, propertiesNode);

    ObjectNode mailToNode = objectMapper.createObjectNode();
    ObjectNode mailToValuesNode = objectMapper.createObjectNode();

		// Each list is null when the task has no extension element of that name; CollectionUtils
		// treats null and empty alike in the checks below.
		List<ExtensionElement> mailToInitiatorList = serviceTask.getExtensionElements().get("mail-to-initiator");
    List<ExtensionElement> recipientList = serviceTask.getExtensionElements().get("activiti-idm-recipient");
    List<ExtensionElement> recipientFieldList = serviceTask.getExtensionElements().get("activiti-idm-recipient-field");
    List<ExtensionElement> activitiCandidateRecipientsIds = serviceTask.getExtensionElements().get("activiti-user-recipients-ids");
    List<ExtensionElement> activitiCandidateFieldIds = serviceTask.getExtensionElements().get("activiti-field-recipients-ids");
    List<ExtensionElement> activitiUserRecipientsEmails = serviceTask.getExtensionElements().get("activiti-user-recipients-emails");
    
    // Entered only when all six lists are null or empty, that is when the recipient was given as a
    // plain address or expression rather than as users or fields.
    if (!CollectionUtils.isNotEmpty(activitiUserRecipientsEmails) &&
        !CollectionUtils.isNotEmpty(activitiCandidateFieldIds) &&
    		!CollectionUtils.isNotEmpty(activitiCandidateRecipientsIds) &&
    		!CollectionUtils.isNotEmpty(recipientList) &&
    		!CollectionUtils.isNotEmpty(mailToInitiatorList) &&
    		!CollectionUtils.isNotEmpty(recipientFieldList) ) {
    	
  		// Stays empty when no field named "to" exists, so the editor still receives a text node
  		// rather than a missing key.
  		String expressionValue = "";
  		List<FieldExtension> fieldExtensions = serviceTask.getFieldExtensions();
  		for(FieldExtension fieldExtension : fieldExtensions) {

  			// The null check keeps equalsIgnoreCase from running on fields that have no name; the
  			// comparison itself ignores case.
  			if (fieldExtension.getFieldName() != null && fieldExtension.getFieldName().equalsIgnoreCase("to")) {
  				// The string value wins, and the expression is used only when the string value is
  				// null or empty; the first "to" field found ends the search.
  				expressionValue = fieldExtension.getStringValue();
  				
  				if (StringUtils.isEmpty(expressionValue)) {
  					expressionValue = fieldExtension.getExpression();
  				}
  				
  				break;
  			}
  		}
  		
  		propertiesNode.put("mailtaskto", mailToValuesNode.textNode(expressionValue));
      // Returning here skips the structured mailTo object entirely.
      return;
    }
    
    // The "type" key is overwritten by each later block, so the last kind present decides it, in
    // the order initiator, user, users. For example, initiator true plus a recipient list ends as
    // "user", and any candidate list ends as "users".
    if(mailToInitiatorList != null && mailToInitiatorList.size() > 0) {
    	
    	// Boolean.valueOf gives true only for the text "true" in any letter case; null or other
    	// text gives false and leaves type unset.
    	Boolean mailToInitiator = Boolean.valueOf(mailToInitiatorList.get(0).getElementText());
      if(mailToInitiator) {
        mailToValuesNode.put("type", "initiator");
      }
    }
    
    if(recipientFieldList != null && recipientFieldList.size() > 0) {
    	
      // A recipient form field marks a single user, but a candidate list further down still turns
      // the type into "users".
      mailToValuesNode.put("type", "user");
      
      ObjectNode assigneeNode = objectMapper.createObjectNode();
      // The child node is attached before fillProperty fills it; Jackson keeps the node reference,
      // so values added afterwards still appear in the output.
      mailToValuesNode.put("recipientField", assigneeNode);
      // The id comes from the same activiti-idm-recipient-field element whose presence opened this
      // block.
      fillProperty("id","activiti-idm-recipient-field",assigneeNode,serviceTask);
      fillProperty("name","recipient-field-info-name",assigneeNode,serviceTask);
    }

    if(recipientList != null && recipientList.size() > 0) {
      mailToValuesNode.put("type", "user");
      
      ObjectNode recipientNode = objectMapper.createObjectNode();
      mailToValuesNode.put("recipient", recipientNode);
      fillProperty("id","recipient-info-id",recipientNode,serviceTask);
      fillProperty("externalId","recipient-info-externalid",recipientNode,serviceTask);
      fillProperty("email","recipient-info-email",recipientNode,serviceTask);
      // Runs after the recipient-info-email lookup, so an activiti-recipient-email element, when
      // present, replaces that email.
      fillProperty("email","activiti-recipient-email",recipientNode,serviceTask);
      fillProperty("firstName","recipient-info-firstname",recipientNode,serviceTask);
      fillProperty("lastName","recipient-info-lastname",recipientNode,serviceTask);
    } 
    
    if(CollectionUtils.isNotEmpty(activitiCandidateRecipientsIds)) {
      mailToValuesNode.put("type", "users");
      // Only the first element's text is read. It holds a comma-separated id list such as "12,34",
      // which gives two user nodes whose details come from elements suffixed with each id, for
      // example "recipient-info-email-12".
      String candidateUsersString = activitiCandidateRecipientsIds.get(0).getElementText();
      String[] candidateUserArray = candidateUsersString.split(",");
      ArrayNode candidateUserNode = objectMapper.createArrayNode();
      mailToValuesNode.put("candidateUsers", candidateUserNode);
      
      for(String candidate : candidateUserArray) {
        ObjectNode userNode = objectMapper.createObjectNode();
        // Each entry must parse as a long. A blank or padded entry, as in "12,,34" or "12, 34",
        // makes Long.valueOf throw NumberFormatException and ends the conversion.
        userNode.put("id", Long.valueOf(candidate));
        candidateUserNode.add(userNode);
        fillProperty("externalId","recipient-info-externalid-"+candidate,userNode,serviceTask);
        fillProperty("email","recipient-info-email-"+candidate,userNode,serviceTask);
        fillProperty("firstName","recipient-info-firstname-"+candidate,userNode,serviceTask);
        fillProperty("lastName","recipient-info-lastname-"+candidate,userNode,serviceTask);
      }
    }
    
    if(CollectionUtils.isNotEmpty(activitiCandidateFieldIds)) {
      mailToValuesNode.put("type", "users");
      // Field ids stay strings, unlike the numeric user ids above, and each field's display name
      // comes from a recipient-field-info-name element suffixed with that id.
      String candidateFieldsString = activitiCandidateFieldIds.get(0).getElementText();
      String[] candidateFieldArray = candidateFieldsString.split(",");
      ArrayNode candidateUserNode = objectMapper.createArrayNode();
      mailToValuesNode.put("candidateUserFields", candidateUserNode);
      for(String candidate : candidateFieldArray) {
        ObjectNode fieldNode = objectMapper.createObjectNode();
        fieldNode.put("id", candidate);
        candidateUserNode.add(fieldNode);
        
        fillProperty("name","recipient-field-info-name-"+candidate,fieldNode,serviceTask);
      }
    }
    
    if(CollectionUtils.isNotEmpty(activitiUserRecipientsEmails)) {
        mailToValuesNode.put("type", "users");
        // Each comma-separated address becomes an object with an "email" key. Entries are not
        // trimmed, so a space after a comma stays part of the address.
        String activitiUserRecipientsEmailsString = activitiUserRecipientsEmails.get(0).getElementText();
        String[] activitiUserRecipientsEmailsArray = activitiUserRecipientsEmailsString.split(",");
        ArrayNode candidateUserEmailsNode = objectMapper.createArrayNode();
        mailToValuesNode.put("candidateUserEmails", candidateUserEmailsNode);
        for(String candidate : activitiUserRecipientsEmailsArray) {
          ObjectNode fieldNode = objectMapper.createObjectNode();
          fieldNode.put("email", candidate);
          candidateUserEmailsNode.add(fieldNode);
        }
      }
    // The final shape is an object with a single mailTo child under mailtaskto, replacing the
    // plain field value copied at the start.
    mailToNode.put("mailTo", mailToValuesNode);
    propertiesNode.put("mailtaskto", mailToNode);
  }

  protected void convertElementToJsonCamelTask(ObjectNode propertiesNode, ServiceTask serviceTask){
	  // The three-argument form strips exactly eight characters, which fits only the "mailtask"
	  // prefix, so camel and mule names give their field name explicitly.
	  setPropertyFieldValue("cameltaskcamelcontext", "camelContext", serviceTask, propertiesNode);
  }

  protected void convertElementToJsonMuleTask(ObjectNode propertiesNode, ServiceTask serviceTask){
	  // Each of the four mule fields is copied only when its string value or expression is
	  // non-empty; a missing field leaves its property unset.
	  setPropertyFieldValue("muletaskendpointurl", "endpointUrl", serviceTask, propertiesNode);
	  setPropertyFieldValue("muletasklanguage", "language", serviceTask, propertiesNode);
	  setPropertyFieldValue("muletaskpayloadexpression", "payloadExpression", serviceTask, propertiesNode);
	  setPropertyFieldValue("muletaskresultvariable", "resultVariable", serviceTask, propertiesNode);
  }

  /**
   * Builds one object under rootNode (alfresco_get_metadata or alfresco_put_metadata). It holds
   * inputSourceField at the top, a publishInfo child with the accessing user, and a
   * metaDataColumnDefinitions array when mapping rows exist.
   */
  protected void convertElementToJsonAlfrescoMetadataTask(ObjectNode propertiesNode, ServiceTask serviceTask,String rootNode){
    List<FieldExtension> extensions = serviceTask.getFieldExtensions();
    ObjectNode fieldExtensionsContentNode = objectMapper.createObjectNode();

    ObjectNode publishInfoNode =  objectMapper.createObjectNode();
    for (FieldExtension extension : extensions) {
      // Field names match exactly and case-sensitively; unrecognised fields are ignored, and a
      // repeated name overwrites its earlier value.
      if (StringUtils.equals(extension.getFieldName(),"publishAsType")) {
        publishInfoNode.put("publishAsType",extension.getStringValue());
      } else if (StringUtils.equals(extension.getFieldName(),"inputSourceField")) {
        fieldExtensionsContentNode.put("inputSourceField",extension.getStringValue());
      }else if (StringUtils.equals(extension.getFieldName(),"accountUserId")) {
        publishInfoNode.put("user",extension.getStringValue());
      }else if (StringUtils.equals(extension.getFieldName(),"userName")) {
        publishInfoNode.put("userName",extension.getStringValue());
      }
    }

    // These run after the loop and write only when the matching extension element exists, adding
    // the user's email and external id to publishInfo.
    fillProperty(publishAsUserElementInfo.getEmailDescriptor(),publishInfoNode,serviceTask);
    fillProperty(publishAsUserElementInfo.getExternalIdDescriptor(),publishInfoNode,serviceTask);

    // publishInfo is attached even when it stays empty, so the editor always finds the child.
    fieldExtensionsContentNode.set("publishInfo",publishInfoNode);

    Map<String, List<ExtensionElement>> extensionElements = serviceTask.getExtensionElements();
    // Both the map and the list are checked, so a task without extension elements still yields the
    // root node, just without column definitions.
    if (extensionElements != null && !extensionElements.isEmpty()) {
      List<ExtensionElement> metaDataMapping = extensionElements.get(META_DATA_MAPPING);
      if (metaDataMapping != null && !metaDataMapping.isEmpty()) {
        ArrayNode metaDataMappingJsonArray = convertElementToJsonMetadataMapping(metaDataMapping);
        fieldExtensionsContentNode.put("metaDataColumnDefinitions", metaDataMappingJsonArray);
      }
    }
    propertiesNode.put(rootNode, fieldExtensionsContentNode);
  }

  /**
   * Unpacks a descriptor into its JSON key and XML element name for the four-argument
   * fillProperty.
   */
  private void fillProperty(ExtensionDescriptor extensionDescriptor, ObjectNode elementNode, ServiceTask task) {
    fillProperty(extensionDescriptor.getJsonKey(),extensionDescriptor.getXmlKey(),elementNode,task);
  }

  /**
   * Turns each metaDataMapping element into one row. All attributes are read from the modeler
   * namespace, and a missing attribute comes back as null.
   */
  protected ArrayNode convertElementToJsonMetadataMapping(List<ExtensionElement> metaDataMapping) {
    ArrayNode metaDataColumnDefinitionsArray = objectMapper.createArrayNode();

    for (ExtensionElement mapping: metaDataMapping) {
      String processVariable = mapping.getAttributeValue("http://welvaren.com/modeler", "processVariable");
      String formField = mapping.getAttributeValue("http://welvaren.com/modeler", "formField");
      String fileProperty = mapping.getAttributeValue("http://welvaren.com/modeler", "fileProperty");
      String propertyType = mapping.getAttributeValue("http://welvaren.com/modeler", "propertyType");
      String propertyValueType = mapping.getAttributeValue("http://welvaren.com/modeler","propertyValueType");

      ObjectNode metadataRow = objectMapper.createObjectNode();

      // These three keys are written on every row, null values included, so all rows share the
      // same base shape.
      metadataRow.put("propertyValueType", propertyValueType);
      metadataRow.put("fileProperty", fileProperty);
      metadataRow.put("propertyType", propertyType);

      // The form field's id doubles as its name because the element stores only the id.
      if (formField != null) {
        ObjectNode formFieldNode = objectMapper.createObjectNode();
        formFieldNode.put("id", formField);
        formFieldNode.put("name", formField);
        metadataRow.put("formField", formFieldNode);
      }

      // The variable node takes its type from the row's propertyType attribute.
      if (processVariable != null) {
        ObjectNode processVariableNode = objectMapper.createObjectNode();
        processVariableNode.put("id", processVariable);
        processVariableNode.put("name", processVariable);
        processVariableNode.put("type", propertyType);
        metadataRow.put("processVariable", processVariableNode);
      }

      // For static rows the fixed value is held in the processVariable attribute and copied out
      // under "staticVariable".
      if ("static".equals(propertyValueType)){
        metadataRow.put("staticVariable", processVariable);
      }
      metaDataColumnDefinitionsArray.add(metadataRow);
    }
    return metaDataColumnDefinitionsArray;
  }

  //prepare json actions for web editor
  protected void convertElementToJsonAlfrescoPublishTask(ObjectNode propertiesNode, ServiceTask serviceTask) {
    // Splits field extensions into two nodes: alfresco_cloud_destination for where and as whom to
    // publish, and alfresco_cloud_content for what to publish. Unrecognised field names are
    // skipped, and a repeated name overwrites its earlier value.
    List<FieldExtension> extensions = serviceTask.getFieldExtensions();
    ObjectNode fieldExtensionsDestinationNode = objectMapper.createObjectNode();
    ObjectNode fieldExtensionsContentNode = objectMapper.createObjectNode();

    for (FieldExtension extension : extensions) {
      if (StringUtils.equals(extension.getFieldName(),"account")) {
        fieldExtensionsDestinationNode.put("account",extension.getStringValue());
      } else if (StringUtils.equals(extension.getFieldName(),"network")) {
        fieldExtensionsDestinationNode.put("network",extension.getStringValue());
      } else if (StringUtils.equals(extension.getFieldName(),"site")) {
        fieldExtensionsDestinationNode.put("site",extension.getStringValue());
      } else if (StringUtils.equals(extension.getFieldName(),"accountUserId")) {
        fieldExtensionsDestinationNode.put("user",extension.getStringValue());
      }else if (StringUtils.equals(extension.getFieldName(),"publishAsType")) {
        // for destination status "publish as"
        fieldExtensionsDestinationNode.put("publish_as_type",extension.getStringValue());
      } else if (StringUtils.equals(extension.getFieldName(),"publish-task-type")) {
        fieldExtensionsDestinationNode.put("publish-task-type",extension.getStringValue());
      } else if (StringUtils.equals(extension.getFieldName(),"path")) {
        fieldExtensionsDestinationNode.put("path",extension.getStringValue());
      }else if (StringUtils.equals(extension.getFieldName(),"createFolder")) {
        // createFolder is read from the expression, not the string value. A wrapped reference is
        // unwrapped: "${ caseFolder }" loses "${", is trimmed to "caseFolder }", loses "}" and is
        // trimmed to "caseFolder". A value lacking either marker is kept as is.
        String field = extension.getExpression();
        if (StringUtils.isNotEmpty(field) && field.contains("${") && field.contains("}")) {
          field = field.replace("${","").trim();
          field = field.replace("}", "").trim();
        }
        fieldExtensionsDestinationNode.put("folder", field);
      }else if (StringUtils.equals(extension.getFieldName(),"contentContainer")) {
        fieldExtensionsContentNode.put("field",extension.getStringValue());
      }else if (StringUtils.equals(extension.getFieldName(),"contentSource")) {
          addContentSourceNode(fieldExtensionsContentNode, extension);
      } else if (StringUtils.equals(extension.getFieldName(),"metaDataMapping")) {
          addMetadataMappingNode(fieldExtensionsContentNode, extension);
      } else if (StringUtils.equals(extension.getFieldName(),"documentAspects")) {
          JsonNode documentAspectsNode = null;
          try {
              // The string value must be JSON text. On a parse error the message is logged, and
              // the key is still written from the null reference.
              documentAspectsNode = objectMapper.readTree(extension.getStringValue());
          } catch (IOException ex) {
              LOGGER.error("Error during converting element to json for AlfrescoPublishTask documentAspects mappings." + ex.getMessage());
          }
          fieldExtensionsContentNode.put("documentAspects", documentAspectsNode);
      } else if (StringUtils.equals(extension.getFieldName(),"documentType")) {
          fieldExtensionsContentNode.put("documentType", extension.getStringValue());
      }
    }

    // Extension elements are read after the field loop, so a publish-task-type element, when
    // present, replaces the field value of the same name. The title and username keys come only
    // from elements.
    fillProperty("path_title","path_title",fieldExtensionsDestinationNode,serviceTask);
    fillProperty("site_title","site_title",fieldExtensionsDestinationNode,serviceTask);
    fillProperty("username","username",fieldExtensionsDestinationNode,serviceTask);
    fillProperty("publish-task-type","publish-task-type",fieldExtensionsDestinationNode,serviceTask);

    fillProperty(publishAsUserElementInfo.getEmailDescriptor(),fieldExtensionsDestinationNode,serviceTask);
    fillProperty(publishAsUserElementInfo.getExternalIdDescriptor(),fieldExtensionsDestinationNode,serviceTask);

    // Both nodes are set even when empty.
    propertiesNode.set("alfresco_cloud_destination",fieldExtensionsDestinationNode);
    propertiesNode.set("alfresco_cloud_content",fieldExtensionsContentNode);
  }

  /**
   * Generic publish writer shared by Box and Google Drive, where the caller chooses the two
   * property names. It handles a subset of the Alfresco fields, without network, site,
   * documentAspects, documentType or site_title.
   */
  protected void convertElementToJsonPublishTask(ObjectNode propertiesNode, ServiceTask serviceTask, String destinationNodeName, String contentNodeName) {
    List<FieldExtension> extensions = serviceTask.getFieldExtensions();
    ObjectNode fieldExtensionsDestinationNode = objectMapper.createObjectNode();
    ObjectNode fieldExtensionsContentNode = objectMapper.createObjectNode();

    for (FieldExtension extension : extensions) {

      if (StringUtils.equals(extension.getFieldName(),"account")) {
        fieldExtensionsDestinationNode.put("account",extension.getStringValue());
      } else if (StringUtils.equals(extension.getFieldName(),"accountUserId")) {
        fieldExtensionsDestinationNode.put("user",extension.getStringValue());
      }else if (StringUtils.equals(extension.getFieldName(),"publishAsType")) {
        // for destination status "publish as"
        fieldExtensionsDestinationNode.put("publish_as_type",extension.getStringValue());
      }else if (StringUtils.equals(extension.getFieldName(),"path")) {
        fieldExtensionsDestinationNode.put("path",extension.getStringValue());
      }else if (StringUtils.equals(extension.getFieldName(),"createFolder")) {
        // Unwrapped the same way as in the Alfresco publish writer, so "${name}" becomes "name".
        String field = extension.getExpression();
        if (StringUtils.isNotEmpty(field) && field.contains("${") && field.contains("}")) {
          field = field.replace("${","").trim();
          field = field.replace("}", "").trim();
        }
        fieldExtensionsDestinationNode.put("folder", field);
      }else if (StringUtils.equals(extension.getFieldName(),"contentContainer")) {
        fieldExtensionsContentNode.put("field",extension.getStringValue());
      }else if (StringUtils.equals(extension.getFieldName(),"contentSource")) {
          addContentSourceNode(fieldExtensionsContentNode, extension);
      } else if (StringUtils.equals(extension.getFieldName(),"metaDataMapping")) {
          addMetadataMappingNode(fieldExtensionsContentNode, extension);
      }
    }

    fillProperty("path_title","path_title",fieldExtensionsDestinationNode,serviceTask);
    fillProperty("username","username",fieldExtensionsDestinationNode,serviceTask);
    fillProperty("publish-task-type","publish-task-type",fieldExtensionsDestinationNode,serviceTask);

    fillProperty(publishAsUserElementInfo.getEmailDescriptor(),fieldExtensionsDestinationNode,serviceTask);
    fillProperty(publishAsUserElementInfo.getExternalIdDescriptor(),fieldExtensionsDestinationNode,serviceTask);
    propertiesNode.set(destinationNodeName, fieldExtensionsDestinationNode);
    propertiesNode.set(contentNodeName, fieldExtensionsContentNode);
  }

    /**
     * The field's string value holds the column definitions as JSON text, and parsing turns it
     * back into a node tree. A parse error is logged, and the key is still written from the null
     * reference.
     */
    protected void addMetadataMappingNode(ObjectNode fieldExtensionsContentNode, FieldExtension extension) {
        JsonNode metadataMappingsNode = null;
        try {
            metadataMappingsNode = objectMapper.readTree(extension.getStringValue());
        } catch (IOException ex) {
            LOGGER.error("Error during converting element to json for metadata mappings." + ex.getMessage());
        }

        fieldExtensionsContentNode.put("metaDataColumnDefinitions", metadataMappingsNode);
    }

    /**
     * Removes every double-quote character, so a value stored with quotes around it, such as the
     * quoted text "form1", becomes form1. A null value passes through unchanged.
     */
    protected void addContentSourceNode(ObjectNode fieldExtensionsContentNode, FieldExtension extension) {
        String contentSourceValue = extension.getStringValue();
        if (contentSourceValue != null && contentSourceValue.contains("\"")){
            contentSourceValue = contentSourceValue.replaceAll("\"", "");
        }
        fieldExtensionsContentNode.put("source",contentSourceValue);
    }
    
    /**
     * Builds four editor nodes (accessor, repository, action, input source) and sets all of them
     * even when empty. Static settings come from field extensions; the action name and parameters
     * come from request-mapping elements.
     */
    protected void convertElementToJsonAlfrescoActionTask(ObjectNode propertiesNode, ServiceTask serviceTask) {
        ObjectNode accessorNode = objectMapper.createObjectNode();
        ObjectNode repositoryNode = objectMapper.createObjectNode();
        ObjectNode actionNode = objectMapper.createObjectNode();
        ObjectNode inputSourceNode = objectMapper.createObjectNode();

        // Step 1. Construct static parameters
        List<FieldExtension> fieldExtensions = serviceTask.getFieldExtensions();
        for (FieldExtension extension: fieldExtensions) {
            String fieldName = extension.getFieldName();
            String fieldValue = extension.getStringValue();
            // Matching is exact and case-sensitive. The repository user id is stored under "user",
            // and a later duplicate overwrites an earlier one.
            if (StringUtils.equals(fieldName,"publishAsType")) {
                accessorNode.put("publishAsType",fieldValue);
            } else if (StringUtils.equals(fieldName,"repositoryUserId")) {
                accessorNode.put("user",fieldValue);
            } else if (StringUtils.equals(fieldName,"userName")) {
                accessorNode.put("userName", fieldValue);
            } else if (StringUtils.equals(fieldName,"repository")) {
                repositoryNode.put("id", fieldValue);
            } else if (StringUtils.equals(fieldName,"repositoryName")) {
                repositoryNode.put("name", fieldValue);
            } else if (StringUtils.equals(fieldName,"inputSourceFieldId")) {
                inputSourceNode.put("id", fieldValue);
            } else if (StringUtils.equals(fieldName,"inputSourceFieldName")) {
                inputSourceNode.put("name", fieldValue);
            } else if (StringUtils.equals(fieldName,"inputSourceFieldType")) {
                inputSourceNode.put("type", fieldValue);
            }
        }
        
        // Step 2. Construct dynamic parameters
        List<ExtensionElement> requestMappingElements = serviceTask.getExtensionElements().get("request-mapping");
        if (CollectionUtils.isNotEmpty(requestMappingElements)) {
            for (ExtensionElement element: requestMappingElements) {
                String elementName = element.getAttributeValue("http://welvaren.com/modeler", "jsonPropertyName");
                String elementValue = element.getAttributeValue("http://welvaren.com/modeler", "jsonPropertyValue");
                // Only these two property names are kept. actionParams holds the raw attribute
                // string, not parsed JSON.
                if (StringUtils.equals("actionDefinitionName", elementName)) {
                    actionNode.put("actionName", elementValue);
                }
                else if (StringUtils.equals("parameterValues", elementName)) {
                    actionNode.put("actionParams", elementValue);
                }
            }
        }
        
        // Run after both loops; they add email and external id only when those elements exist.
        fillProperty(alfrescoActionUserElementInfo.getEmailDescriptor(),accessorNode,serviceTask);
        fillProperty(alfrescoActionUserElementInfo.getExternalIdDescriptor(),accessorNode,serviceTask);

        propertiesNode.set("alfrescoactiontask_publish_as_type",accessorNode);
        propertiesNode.set("alfrescoactiontask_repository", repositoryNode);
        propertiesNode.set("alfrescoactiontask_action", actionNode);
        propertiesNode.set("alfrescoactiontask_input_source", inputSourceNode);
    }

    /**
     * Builds four editor properties: endpoint, request mapping, response mapping and request
     * headers. The request mapping is either a JSON template object or an array of per-property
     * rows, never both.
     */
    protected void convertElementToJsonRestCall(ObjectNode propertiesNode, ServiceTask serviceTask) {
      List<FieldExtension> extensions = serviceTask.getFieldExtensions();
      ObjectNode fieldExtensionsEndpointNode = objectMapper.createObjectNode();
      ObjectNode fieldExtensionsEndpointConfigNode = null;
      JsonNode extensionElementRequestMappingsNode = null;
  
      // collect field extensions
      for (FieldExtension extension : extensions) {
        if (StringUtils.equals(extension.getFieldName(), "baseEndpoint")) {
          // endpoint_config is created on the first baseEndpoint or baseEndpointName field and is
          // attached below only when one of them exists.
          if (fieldExtensionsEndpointConfigNode == null) {
            fieldExtensionsEndpointConfigNode = objectMapper.createObjectNode();
          }
          fieldExtensionsEndpointConfigNode.put("id", extension.getStringValue());
          
        } else if (StringUtils.equals(extension.getFieldName(), "baseEndpointName")) {
          if (fieldExtensionsEndpointConfigNode == null) {
            fieldExtensionsEndpointConfigNode = objectMapper.createObjectNode();
          }
          fieldExtensionsEndpointConfigNode.put("name", extension.getStringValue());
          
        } else if (StringUtils.equals(extension.getFieldName(), "restUrl")) {
          fieldExtensionsEndpointNode.put("rest_url", extension.getStringValue());
          
        } else if (StringUtils.equals(extension.getFieldName(), "httpMethod")) {
          fieldExtensionsEndpointNode.put("http_method", extension.getStringValue());
          
        } else if (StringUtils.equals(extension.getFieldName(), "requestMappingJSONTemplate")) {
          // The template text is held in the field's expression; a second template field replaces
          // the earlier node.
          extensionElementRequestMappingsNode = objectMapper.createObjectNode();
          ((ObjectNode) extensionElementRequestMappingsNode).put("isJSONTemplate", Boolean.TRUE);
          ((ObjectNode) extensionElementRequestMappingsNode).put("jsonTemplate", extension.getExpression());
        }
      }
      
      if (fieldExtensionsEndpointConfigNode != null) {
        fieldExtensionsEndpointNode.put("endpoint_config", fieldExtensionsEndpointConfigNode);
      }
      
      // no JSON template found, so we look for a request mapping definition
      if (extensionElementRequestMappingsNode == null) {
        // The mapping becomes an array, empty when there are no request-mapping elements, so the
        // editor always receives a list here.
        extensionElementRequestMappingsNode = objectMapper.createArrayNode();
        List<ExtensionElement> requestMappingExtensionElementList = serviceTask.getExtensionElements().get("request-mapping");
        if (CollectionUtils.isNotEmpty(requestMappingExtensionElementList)) {
          for (ExtensionElement extensionElement : requestMappingExtensionElementList) {
            ObjectNode requestMappingsNode = objectMapper.createObjectNode();
            requestMappingsNode.put("jsonPropertyName", extensionElement.getAttributeValue("http://welvaren.com/modeler", "jsonPropertyName"));
            requestMappingsNode.put("jsonPropertyType", extensionElement.getAttributeValue("http://welvaren.com/modeler", "jsonPropertyType"));
  
            String mappingPropertyFixedValue = extensionElement.getAttributeValue("http://welvaren.com/modeler", "jsonPropertyValue");
            String mappingPropertyFieldId = extensionElement.getAttributeValue("http://welvaren.com/modeler", "jsonPropertyValueFormField");
            String mappingPropertyVariableId = extensionElement.getAttributeValue("http://welvaren.com/modeler", "jsonPropertyValueRestResponseField");
  
            // Only one value source is kept, in the order form field, REST response field, fixed
            // value. isNotBlank skips whitespace-only values, so a row whose sources are all blank
            // still gets its name and type but no value.
            if (StringUtils.isNotBlank(mappingPropertyFieldId)) {
              ObjectNode formFieldNode = objectMapper.createObjectNode();
              formFieldNode.put("id", mappingPropertyFieldId);
              requestMappingsNode.put("jsonPropertyValueFormField", formFieldNode);
  
            } else if (StringUtils.isNotBlank(mappingPropertyVariableId)) {
              ObjectNode variableNode = objectMapper.createObjectNode();
              variableNode.put("id", mappingPropertyVariableId);
              requestMappingsNode.put("jsonPropertyValueRestResponseField", variableNode);
  
            } else if (StringUtils.isNotBlank(mappingPropertyFixedValue)) {
              requestMappingsNode.put("jsonPropertyValue", mappingPropertyFixedValue);
            }
            
            ((ArrayNode) extensionElementRequestMappingsNode).add(requestMappingsNode);
          }
        }
      }
      
      // response mapping definitions
      ArrayNode extensionElementResponseMappingsNode = objectMapper.createArrayNode();
      // Each response-mapping element becomes one row copying its three attributes; a missing
      // attribute is written as JSON null.
      List<ExtensionElement> responseMappingExtensionElementList = serviceTask.getExtensionElements().get("response-mapping");
      if (CollectionUtils.isNotEmpty(responseMappingExtensionElementList)) {
        for (ExtensionElement extensionElement : responseMappingExtensionElementList) {
          ObjectNode responseMappingsNode = objectMapper.createObjectNode();
          responseMappingsNode.put("jsonPropertyName", extensionElement.getAttributeValue("http://welvaren.com/modeler", "jsonPropertyName"));
          responseMappingsNode.put("processVariableName", extensionElement.getAttributeValue("http://welvaren.com/modeler", "processVariableName"));
          responseMappingsNode.put("processVariableType", extensionElement.getAttributeValue("http://welvaren.com/modeler", "processVariableType"));
          
          extensionElementResponseMappingsNode.add(responseMappingsNode);
        }
      }
  
      // request header definitions
      ArrayNode extensionElementRequestHeadersNode = objectMapper.createArrayNode();
      // Each request-header element becomes a name and value pair, in element order.
      List<ExtensionElement> requestHeaderExtensionElementList = serviceTask.getExtensionElements().get("request-header");
      if (CollectionUtils.isNotEmpty(requestHeaderExtensionElementList)) {
        for (ExtensionElement extensionElement : requestHeaderExtensionElementList) {
          ObjectNode requestHeaderNode = objectMapper.createObjectNode();
          requestHeaderNode.put("name", extensionElement.getAttributeValue("http://welvaren.com/modeler", "headerName"));
          requestHeaderNode.put("value", extensionElement.getAttributeValue("http://welvaren.com/modeler", "headerValue"));
          
          extensionElementRequestHeadersNode.add(requestHeaderNode);
        }
      }
      
      // add nodes to response
      propertiesNode.put("restcalltask_endpoint", fieldExtensionsEndpointNode);
      propertiesNode.put("restcalltask_request_mapping", extensionElementRequestMappingsNode);
      propertiesNode.put("restcalltask_response_mapping", extensionElementResponseMappingsNode);
      propertiesNode.put("restcalltask_request_headers", extensionElementRequestHeadersNode);
  
      // The raw field extensions are passed on as well, in addition to the endpoint keys built
      // above.
      addFieldExtensions(serviceTask.getFieldExtensions(), propertiesNode);
    }

    /**
     * Copies output format, file name, execution variable and data-source strings directly.
     * templateId and templateName are collected during the loop and combined afterwards, so their
     * order among the fields does not matter.
     */
    protected void convertElementToJsonGenerateDocumentTask(ObjectNode propertiesNode, ServiceTask serviceTask) {
      List<FieldExtension> fieldExtensions = serviceTask.getFieldExtensions();
      Long templateId = null;
      String templateName = null;
      
      for (FieldExtension fieldExtension : fieldExtensions) {
        
        if ("outputFormat".equals(fieldExtension.getFieldName())) {
          propertiesNode.put("generatedocumenttaskoutputformat", fieldExtension.getStringValue());
          
        } else if ("templateId".equals(fieldExtension.getFieldName())) {
          if (StringUtils.isNotEmpty(fieldExtension.getStringValue())) {
            // A non-empty templateId must parse as a long, or NumberFormatException propagates to
            // the caller.
            templateId = Long.valueOf(fieldExtension.getStringValue());
          }
          
        } else if ("templateName".equals(fieldExtension.getFieldName())) {
          templateName = fieldExtension.getStringValue();
          
        } else if ("fileName".equals(fieldExtension.getFieldName())) {
          // The file name prefers the string value and falls back to the expression, which may
          // itself be null.
          if (StringUtils.isNotEmpty(fieldExtension.getStringValue())) {
            propertiesNode.put("generatedocumentfilename", fieldExtension.getStringValue());
          } else {
            propertiesNode.put("generatedocumentfilename", fieldExtension.getExpression());
          }
        } else if ("variableName".equals(fieldExtension.getFieldName())) {
          ObjectNode executionVariableNode = objectMapper.createObjectNode();
          
          executionVariableNode.put("variableName", fieldExtension.getStringValue());
          // The variable type is fixed to "document" whatever the field holds.
          executionVariableNode.put("variableType", "document");
          propertiesNode.put("executionvariable_document", executionVariableNode);
        } else if ("additionalDataSources".equals(fieldExtension.getFieldName())) {
          propertiesNode.put("additionaldatasources_document", fieldExtension.getStringValue());
        } else if ("additionalDataSourceNames".equals(fieldExtension.getFieldName())) {
          propertiesNode.put("additionaldatasourcenames_document", fieldExtension.getStringValue());
        }
      }
  
      // Without a template id no template node is written, even when a name was found.
      if (templateId != null) {
        ObjectNode templateNode = objectMapper.createObjectNode();
        templateNode.put("id", templateId);
        templateNode.put("name", templateName);
        propertiesNode.put("generatedocumenttemplate", templateNode);
      }
    }

    /**
     * Reads decisiontable-reference elements from the modeler namespace. With several elements,
     * the last non-null id and the last non-null name win independently.
     */
    protected void convertElementToJsonDecisionTask(ObjectNode propertiesNode, ServiceTask serviceTask) {
      Long decisionTableId = null;
      String decisionTableName = null;
      final String EXTENSION_ELEMENT_NAMESPACE = "http://welvaren.com/modeler";
  
      List<ExtensionElement> decisionTableExtensionElementList = serviceTask.getExtensionElements().get("decisiontable-reference");
      if (CollectionUtils.isNotEmpty(decisionTableExtensionElementList)) {
        for (ExtensionElement extensionElement : decisionTableExtensionElementList) {
          if (extensionElement.getAttributeValue(EXTENSION_ELEMENT_NAMESPACE, "decisiontablereferenceid") != null) {
            // The id attribute must parse as a long, or NumberFormatException propagates.
            decisionTableId = Long.valueOf(extensionElement.getAttributeValue(EXTENSION_ELEMENT_NAMESPACE, "decisiontablereferenceid"));
          }
          if (extensionElement.getAttributeValue(EXTENSION_ELEMENT_NAMESPACE, "decisiontablereferencename") != null) {
            decisionTableName = extensionElement.getAttributeValue(EXTENSION_ELEMENT_NAMESPACE, "decisiontablereferencename");
          }
        }
  
        // The reference node carries only the parts found; a name alone gives an object with
        // "name" and no "id".
        if (decisionTableId != null || decisionTableName != null) {
          ObjectNode decisionTableReferenceNode = objectMapper.createObjectNode();
          
          if (decisionTableId != null) {
            decisionTableReferenceNode.put("id", decisionTableId);
          }
          
          if (decisionTableName != null) {
            decisionTableReferenceNode.put("name", decisionTableName);
          }
          
          propertiesNode.put("decisiontaskdecisiontablereference", decisionTableReferenceNode);
        }
      }
  
    }
    
    /**
     * Only the first entity-attribute-mapping element is used; without one, nothing is written.
     */
    protected void convertElementToJsonStoreEntityTask(ObjectNode propertiesNode, ServiceTask serviceTask) {
        List<ExtensionElement> mappingElements = serviceTask.getExtensionElements().get("entity-attribute-mapping");
        if (CollectionUtils.isEmpty(mappingElements)) {
        	return;
        }

        ExtensionElement mappingElement = mappingElements.get(0);
        String dataModelValue = mappingElement.getAttributeValue("http://welvaren.com/modeler", "mappedDataModel");
        String entityValue = mappingElement.getAttributeValue("http://welvaren.com/modeler", "mappedEntity");
        String newVariableName = mappingElement.getAttributeValue("http://welvaren.com/modeler", "newVariableName");
        String mappedVariableName = mappingElement.getAttributeValue("http://welvaren.com/modeler", "mapped-variable-name");

        // Requires a non-empty data model and entity, and a data model that NumberUtils accepts as
        // a number before Long.valueOf parses it. Otherwise neither the accessor nor the mapping
        // property is written.
        if (!StringUtils.isEmpty(dataModelValue) && !StringUtils.isEmpty(entityValue) && NumberUtils.isNumber(dataModelValue)) {
            ObjectNode accessorNode = objectMapper.createObjectNode();
            // Step 1. Construct static parameters
            List<FieldExtension> fieldExtensions = serviceTask.getFieldExtensions();
            for (FieldExtension extension: fieldExtensions) {
                String fieldName = extension.getFieldName();
                String fieldValue = extension.getStringValue();
                if (StringUtils.equals(fieldName,"publishAsType")) {
                    accessorNode.put("publishAsType",fieldValue);
                } else if (StringUtils.equals(fieldName,"repositoryUserId")) {
                    accessorNode.put("user",fieldValue);
                } else if (StringUtils.equals(fieldName,"userName")) {
                    accessorNode.put("userName", fieldValue);
                }
            }

            // Stored under the same key the Alfresco action writer uses for its accessor node.
            propertiesNode.put("alfrescoactiontask_publish_as_type", accessorNode);

            ObjectNode mappingNode = objectMapper.createObjectNode();
            mappingNode.put("mappedDataModel", Long.valueOf(dataModelValue));
            mappingNode.put("mappedEntity", entityValue);

            // A new variable name wins over an existing mapped variable; with neither,
            // variableType is left out.
            if (StringUtils.isNotEmpty(newVariableName)) {
            	mappingNode.put("variableType", "new");
            	mappingNode.put("newVariableName", newVariableName);

            } else if (StringUtils.isNotEmpty(mappedVariableName)) {
            	mappingNode.put("variableType", "existing");
            	ObjectNode existingVariableNode = objectMapper.createObjectNode();
            	mappingNode.put("existingVariable", existingVariableNode);
            	
            	existingVariableNode.put("mappedVariableName", mappedVariableName);
            	String variableEntityName = mappingElement.getAttributeValue("http://welvaren.com/modeler", "variable-entity-name");
            	if (StringUtils.isNotEmpty(variableEntityName)) {
                	existingVariableNode.put("entityName", variableEntityName);
                }
            }

            // Attribute rows are child elements of the mapping element, not top-level extension
            // elements of the task.
            List<ExtensionElement> attributeMappingElements = mappingElement.getChildElements().get("attribute-element-mapping");
            if (CollectionUtils.isNotEmpty(attributeMappingElements)) {
            	ArrayNode attributeMappingArray = objectMapper.createArrayNode();
            
            	for (ExtensionElement attributeMappingElement: attributeMappingElements) {

            		String attributeName = attributeMappingElement.getAttributeValue("http://welvaren.com/modeler", "attribute-name");
                	String attributeStaticValue = attributeMappingElement.getAttributeValue("http://welvaren.com/modeler", "staticValue");
                	String attributeFormFieldId = attributeMappingElement.getAttributeValue("http://welvaren.com/modeler", "form-field-id");
                	String attributeVariableId = attributeMappingElement.getAttributeValue("http://welvaren.com/modeler", "variable-id");
            		
                	// A row is kept only when it has an attribute name and at least one value
                	// source. Other rows are dropped without notice, so the array can end up
                	// empty.
                	if (StringUtils.isNotEmpty(attributeName) && (
                			StringUtils.isNotEmpty(attributeStaticValue) ||
                			StringUtils.isNotEmpty(attributeFormFieldId) ||
                			StringUtils.isNotEmpty(attributeVariableId))) {
                		
                		ObjectNode attributeMappingNode = objectMapper.createObjectNode();
                		attributeMappingNode.put("attributeName", attributeName);
                		
                		// Value source priority is static value, then form field, then variable.
                		// The outer condition ensures the final else runs only with a non-empty
                		// variable id.
                		if (StringUtils.isNotEmpty(attributeStaticValue)) {
                			attributeMappingNode.put("valueType", "static");
                			attributeMappingNode.put("staticValue", attributeStaticValue);
                		
                		} else if (StringUtils.isNotEmpty(attributeFormFieldId)) {
                			attributeMappingNode.put("valueType", "field");
                			ObjectNode formFieldNode = objectMapper.createObjectNode();
                    		formFieldNode.put("id", attributeFormFieldId);
                    		
                    		String attributeFormFieldName = attributeMappingElement.getAttributeValue("http://welvaren.com/modeler", "form-field-name");
                    		if (StringUtils.isNotEmpty(attributeFormFieldName)) {
                            	formFieldNode.put("name", attributeFormFieldName);
                            }
                    		
                    		String attributeFormFieldType = attributeMappingElement.getAttributeValue("http://welvaren.com/modeler", "form-field-type");
                    		if (StringUtils.isNotEmpty(attributeFormFieldType)) {
                            	formFieldNode.put("type", attributeFormFieldType);
                            }
                    		
                    		// The optional value path sits on the row itself, not inside the
                    		// formField node.
                    		String attributeFormFieldValuePath = attributeMappingElement.getAttributeValue("http://welvaren.com/modeler", "field-value-path");
                    		if (StringUtils.isNotEmpty(attributeFormFieldValuePath)) {
                    			attributeMappingNode.put("fieldValuePath", attributeFormFieldValuePath);
                    		}
                    		
                    		attributeMappingNode.put("formField", formFieldNode);
                			
                		} else {
                			attributeMappingNode.put("valueType", "variable");
                			ObjectNode elementVariableNode = objectMapper.createObjectNode();
                    		elementVariableNode.put("id", attributeVariableId);
                    		
                    		String attributeVariableName = attributeMappingElement.getAttributeValue("http://welvaren.com/modeler", "variable-name");
                    		if (StringUtils.isNotEmpty(attributeVariableName)) {
                    			elementVariableNode.put("name", attributeVariableName);
                            }
                    		
                    		String attributeVariableType = attributeMappingElement.getAttributeValue("http://welvaren.com/modeler", "variable-type");
                    		if (StringUtils.isNotEmpty(attributeVariableType)) {
                    			elementVariableNode.put("type", attributeVariableType);
                            }
                    		
                    		attributeMappingNode.put("variable", elementVariableNode);
                		}

                		attributeMappingArray.add(attributeMappingNode);
                	}
            		
                }
            
            	mappingNode.put("attributeMappings", attributeMappingArray);
            }

            propertiesNode.put("entityattributemapping", mappingNode);
        }

    }
    
  /**
   * Writes the implementation under a key chosen by implementation type; any other type writes no
   * implementation key. The result variable is written only when non-empty.
   */
  protected void convertElementToJsonDefault(ObjectNode propertiesNode, ServiceTask serviceTask) {
    if (ImplementationType.IMPLEMENTATION_TYPE_CLASS.equals(serviceTask.getImplementationType())) {
      propertiesNode.put("servicetaskclass", serviceTask.getImplementation());
      
    } else if (ImplementationType.IMPLEMENTATION_TYPE_EXPRESSION.equals(serviceTask.getImplementationType())) {
      propertiesNode.put("servicetaskexpression", serviceTask.getImplementation());
      
    } else if (ImplementationType.IMPLEMENTATION_TYPE_DELEGATEEXPRESSION.equals(serviceTask.getImplementationType())) {
      propertiesNode.put("servicetaskdelegateexpression", serviceTask.getImplementation());
    }

    if (StringUtils.isNotEmpty(serviceTask.getResultVariableName())) {
      propertiesNode.put("servicetaskresultvariable", serviceTask.getResultVariableName());
    }

    addFieldExtensions(serviceTask.getFieldExtensions(), propertiesNode);
    // The reverse step in convertJsonToElement builds modeler-namespace executionvariables
    // elements from the executionvariables property.
    BpmnJsonConverterUtil.convertExecutionVariablesToJson(serviceTask.getExtensionElements(), propertiesNode);
  }

  /**
   * Builds only the generic kind of ServiceTask; none of the typed properties written above are
   * read back here. The first non-empty of class, expression and delegate expression decides the
   * implementation type.
   */
  @Override
  protected FlowElement convertJsonToElement(JsonNode elementNode, JsonNode modelNode, 
  		Map<String, JsonNode> shapeMap) {
    
    ServiceTask task = new ServiceTask();
    if (StringUtils.isNotEmpty(getPropertyValueAsString("servicetaskclass", elementNode))) {
      task.setImplementationType(ImplementationType.IMPLEMENTATION_TYPE_CLASS);
      task.setImplementation(getPropertyValueAsString("servicetaskclass", elementNode));
    } else if (StringUtils.isNotEmpty(getPropertyValueAsString("servicetaskexpression", elementNode))) {
      task.setImplementationType(ImplementationType.IMPLEMENTATION_TYPE_EXPRESSION);
      task.setImplementation(getPropertyValueAsString("servicetaskexpression", elementNode));
    } else if (StringUtils.isNotEmpty(getPropertyValueAsString("servicetaskdelegateexpression", elementNode))) {
      task.setImplementationType(ImplementationType.IMPLEMENTATION_TYPE_DELEGATEEXPRESSION);
      task.setImplementation(getPropertyValueAsString("servicetaskdelegateexpression", elementNode));
    }

    if (StringUtils.isNotEmpty(getPropertyValueAsString("servicetaskresultvariable", elementNode))) {
      task.setResultVariableName(getPropertyValueAsString("servicetaskresultvariable", elementNode));
    }

    // Each entry in servicetaskfields.fields with a non-empty name becomes a FieldExtension. Its
    // value is the first non-empty of stringValue, string and expression, and a field with none of
    // them is still added without a value.
    JsonNode fieldsNode = getProperty("servicetaskfields", elementNode);
    if (fieldsNode != null) {
      JsonNode itemsArrayNode = fieldsNode.get("fields");
      if (itemsArrayNode != null) {
        for (JsonNode itemNode : itemsArrayNode) {
          JsonNode nameNode = itemNode.get("name");
          if (nameNode != null && StringUtils.isNotEmpty(nameNode.asText())) {
            FieldExtension field = new FieldExtension();
            field.setFieldName(nameNode.asText());
            if (StringUtils.isNotEmpty(getValueAsString("stringValue", itemNode))) {
              field.setStringValue(getValueAsString("stringValue", itemNode));
            } else if (StringUtils.isNotEmpty(getValueAsString("string", itemNode))) {
              field.setStringValue(getValueAsString("string", itemNode));
            } else if (StringUtils.isNotEmpty(getValueAsString("expression", itemNode))) {
              field.setExpression(getValueAsString("expression", itemNode));
            }
            
            task.getFieldExtensions().add(field);
          }
        }
      }
    }
    
    // Each entry becomes a modeler-namespace executionvariables element. variableName and
    // variableType are added only when present, so an empty entry still yields a bare element.
    JsonNode executionVariablesArrayNode = getProperty("executionvariables", elementNode);
    if (executionVariablesArrayNode != null) {
      for (JsonNode executionVariableNode : executionVariablesArrayNode) {
        ExtensionElement extensionElement = new ExtensionElement();
        extensionElement.setNamespace("http://welvaren.com/modeler");
        extensionElement.setNamespacePrefix("modeler");
        extensionElement.setName("executionvariables");
        if (executionVariableNode.has("variableName")) {
          BpmnJsonConverterUtil.addExtensionAttributeToExtension(extensionElement, "variableName", executionVariableNode.get("variableName").asText());
        }
        if (executionVariableNode.has("variableType")) {
          BpmnJsonConverterUtil.addExtensionAttributeToExtension(extensionElement, "variableType", executionVariableNode.get("variableType").asText());
        }
        task.addExtensionElement(extensionElement);
      }
    }
    
    return task;
  }

  /**
   * Strips the first eight characters of name to get the field name, so "mailtaskcc" matches a
   * field "cc"; a name shorter than eight characters throws StringIndexOutOfBoundsException.
   * Matching ignores case, every matching field is passed on in list order, and the string value
   * is preferred over the expression; a field with neither is skipped.
   */
  protected void setPropertyFieldValue(String name, ServiceTask task, ObjectNode propertiesNode) {
    for (FieldExtension extension : task.getFieldExtensions()) {
      if (name.substring(8).equalsIgnoreCase(extension.getFieldName())) {
        if (StringUtils.isNotEmpty(extension.getStringValue())) {
          setPropertyValue(name, extension.getStringValue(), propertiesNode);
        } else if (StringUtils.isNotEmpty(extension.getExpression())) {
          setPropertyValue(name, extension.getExpression(), propertiesNode);
        }
      }
    }
  }

  /**
   * Works like the overload above, except that the field name is given explicitly instead of being
   * cut from the property name.
   */
  protected void setPropertyFieldValue(String propertyName, String fieldName, ServiceTask task, ObjectNode propertiesNode) {
    for (FieldExtension extension : task.getFieldExtensions()) {
      if (fieldName.equalsIgnoreCase(extension.getFieldName())) {
        if (StringUtils.isNotEmpty(extension.getStringValue())) {
          setPropertyValue(propertyName, extension.getStringValue(), propertiesNode);
        } else if (StringUtils.isNotEmpty(extension.getExpression())) {
          setPropertyValue(propertyName, extension.getExpression(), propertiesNode);
        }
      }
    }
  }

  /**
   * Writes the text of the first element named extensionElementName. With no such element the
   * property is left untouched, which lets callers chain several element names for one key so that
   * the last one present wins.
   */
  protected void fillProperty(String propertyName,String extensionElementName,ObjectNode elementNode,ServiceTask task) {
    List<ExtensionElement> extensionElementList = task.getExtensionElements().get(extensionElementName);
    if (CollectionUtils.isNotEmpty(extensionElementList)) {
      elementNode.put(propertyName,extensionElementList.get(0).getElementText());
    }
  }
}
