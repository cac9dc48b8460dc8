/*
 * Converts an editor JSON shape for the "MailTask" stencil into a ServiceTask of type "mail", in
 * the JSON-to-BPMN direction only: convertElementToJson writes nothing and fillBpmnTypes registers
 * nothing. convertJsonToElement first builds the "to" field through addMailToField, then adds the
 * remaining mail fields. It then records the recipient choice again as extension elements, through
 * fillAssigneeInfo, fillCandidateUsers or a mail-to-initiator flag. Both passes read the same
 * "mailtaskto" property and branch on its mailTo.type value of "initiator", "user" or "users", so
 * a change to that JSON shape must be made in both places. isEmptyText is the shared test for a
 * missing or blank text value.
 */
package com.welvaren.editor.json.converter;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.activiti.bpmn.model.BaseElement;
import org.activiti.bpmn.model.FieldExtension;
import org.activiti.bpmn.model.FlowElement;
import org.activiti.bpmn.model.ServiceTask;
import org.activiti.bpmn.model.Task;
import org.apache.commons.lang3.StringUtils;

public class MailTaskJsonConverter extends BaseBpmnJsonConverter {

  /**
   * Registers this converter for JSON-to-BPMN conversion; the BPMN-to-JSON map is passed on but
   * receives no entry.
   */
  public static void fillTypes(Map<String, Class<? extends BaseBpmnJsonConverter>> convertersToBpmnMap, 
      Map<Class<? extends BaseElement>, Class<? extends BaseBpmnJsonConverter>> convertersToJsonMap) {
    
    fillJsonTypes(convertersToBpmnMap);
    fillBpmnTypes(convertersToJsonMap);
  }
  
  /**
   * The key is the same stencil id that getStencilId returns.
   */
  public static void fillJsonTypes(Map<String, Class<? extends BaseBpmnJsonConverter>> convertersToBpmnMap) {
    convertersToBpmnMap.put("MailTask", MailTaskJsonConverter.class);
  }
  
  public static void fillBpmnTypes(Map<Class<? extends BaseElement>, Class<? extends BaseBpmnJsonConverter>> convertersToJsonMap) {
    // No override required from the BaseBpmnJsonConverter
  }
  
  @Override
  protected String getStencilId(BaseElement baseElement) {
    return "MailTask";
  }
  
  @Override
  protected void convertElementToJson(ObjectNode propertiesNode, BaseElement baseElement) {
    // No element required from the JSON editor
  }
  
  @Override
  protected FlowElement convertJsonToElement(JsonNode elementNode, JsonNode modelNode, Map<String, JsonNode> shapeMap) {
    // The task is marked as a mail task by its type value, and the field extensions added below
    // carry the mail settings.
    ServiceTask task = new ServiceTask();
    task.setType("mail");
    
    // "to" is added first, so it leads the field extension list; unlike the other fields it may be
    // built from the structured mailTo object rather than a plain property value.
    addMailToField(elementNode, task);
    addField("mailtaskfrom", elementNode, task);
    addField("mailtasksubject", elementNode, task);
    addField("mailtaskcc", elementNode, task);
    addField("mailtaskbcc", elementNode, task);
    addField("mailtasktext", elementNode, task);
    addField("mailtaskhtml", elementNode, task);
    addField("mailtaskcharset", elementNode, task);
    
    // The recipient definition is read a second time to store who the recipients are as extension
    // elements, beside the expression already written into the "to" field.
    JsonNode mailToNode = getProperty("mailtaskto", elementNode);
    if (mailToNode != null) {
      JsonNode mailToDefNode = mailToNode.get("mailTo");
      if (mailToDefNode != null && mailToDefNode.has("type")) {
        
        JsonNode idmTypeNode = mailToDefNode.get("type");
        // Each branch needs its type plus at least one of its own keys, so a "user" type with
        // neither recipient nor recipientField, or "users" with none of the three lists, adds no
        // extension element. Type matching ignores case, so "User" also matches.
        if (idmTypeNode != null && "user".equalsIgnoreCase(idmTypeNode.asText()) &&
            (mailToDefNode.has("recipient") || mailToDefNode.has("recipientField"))) {
          
          fillAssigneeInfo(mailToDefNode, task);
          
        } else if (idmTypeNode != null && "users".equalsIgnoreCase(idmTypeNode.asText()) &&
            (mailToDefNode.has("candidateUsers") || mailToDefNode.has("candidateUserFields") ||
                mailToDefNode.has("candidateUserEmails"))) {
          
          fillCandidateUsers(mailToDefNode, task);
          
        } else if (idmTypeNode != null && "initiator".equalsIgnoreCase(idmTypeNode.asText())) {
          
          // The initiator case adds only this flag; its address comes from the "to" field
          // expression.
          addExtensionElement("mail-to-initiator", "true", task);
          
        }
      }
    }
    
    return task;
  }
  
  /**
   * Fills the "to" field from the plain string value of "mailtaskto" when that is non-empty,
   * otherwise from the structured mailTo object. When the plain value is empty and the object
   * lacks mailTo or type, no "to" field is added at all.
   */
  protected void addMailToField(JsonNode elementNode, ServiceTask task) {
    FieldExtension field = new FieldExtension();
    field.setFieldName("to");
    
    String value = getPropertyValueAsString("mailtaskto", elementNode);
    if (StringUtils.isEmpty(value)) {
      JsonNode mailToNode = getProperty("mailtaskto", elementNode);
      if (mailToNode != null && mailToNode.has("mailTo")) {
        JsonNode mailToDefNode = mailToNode.get("mailTo");
        if (mailToDefNode != null && mailToDefNode.has("type")) {
          
          JsonNode mailToTypeNode = mailToDefNode.get("type");
          if (mailToTypeNode != null) {
            // textValue returns null for a type node that is not text, so then no branch matches.
            // The same holds for a type outside the three names. The field is still added with
            // neither an expression nor a string value.
            String mailToTypeNodeValue = mailToTypeNode.textValue();
            if ("initiator".equalsIgnoreCase(mailToTypeNodeValue)) {
              
              field.setExpression("${emailBean.getProcessInitiator(execution)}");
              
            } else if ("user".equalsIgnoreCase(mailToTypeNodeValue)) {
              
              // If both recipient and recipientField carry ids, the two expressions are joined
              // with a comma. For example, user 5 and field f1 give
              // "${emailBean.getEmailByUserId(5, execution)},${emailBean.getEmail('f1',
              // execution)}". The user id goes in unquoted, but the field id is quoted. A
              // recipient with an email but no id is written as the plain address.
              StringBuilder toExpression = new StringBuilder();
              
              JsonNode recipientNode = null;
              if (mailToDefNode.has("recipient")) {
                recipientNode = mailToDefNode.get("recipient");
              }
              
              JsonNode fieldNode = null;
              if (mailToDefNode.has("recipientField")) {
                fieldNode = mailToDefNode.get("recipientField");
              }
              
              // An id wins over an email on the same recipient; an email alone is appended as a
              // literal address.
              if (recipientNode != null && !isEmptyText(recipientNode.get("id"))) {
                String userId = recipientNode.get("id").asText();
                toExpression.append("${emailBean.getEmailByUserId(").append(userId).append(", execution)}");
              } else if (recipientNode != null && !isEmptyText(recipientNode.get("email"))) {
                toExpression.append(recipientNode.get("email").asText());
              }
              
              // Unlike recipient, the field id is used whenever the key is present, even if its
              // text is empty.
              if (fieldNode != null && fieldNode.has("id")) {
                String fieldId = fieldNode.get("id").asText();
                if (toExpression.length() > 0) {
                  toExpression.append(",");
                }
                toExpression.append("${emailBean.getEmail('").append(fieldId).append("', execution)}");
              }
              
              String val = toExpression.toString();
              // Any text holding "${" or "#{" plus a "}" is stored as an expression, while a plain
              // address such as "a@x" stays a string value. An empty builder becomes an empty
              // string value.
              if ((val.contains("${") || val.contains("#{")) && val.contains("}")) {
                field.setExpression(val);
              } else {
                field.setStringValue(val);
              }
              
            } else if ("users".equalsIgnoreCase(mailToTypeNodeValue)) {
              
              // isFirst records whether anything has been appended yet. Later groups use it to
              // insert a separating comma. Each entry ends with a trailing comma, and the last one
              // is removed after each group that left one.
              boolean isFirst = true;
              StringBuilder toExpression = new StringBuilder();
              
              // Worked trace: candidateUsers [{id 7},{email a@x}] and candidateUserEmails [{email
              // b@y}] first build "${emailBean.getEmailByUserId(7, execution)},a@x," and drop its
              // final comma. The email group then adds "," and "b@y,", and the final comma is
              // dropped again. The result is "${emailBean.getEmailByUserId(7,
              // execution)},a@x,b@y", stored as an expression.
              if (mailToDefNode.has("candidateUsers")) {
                ArrayNode mailToRecipientsNode = (ArrayNode) mailToDefNode.get("candidateUsers");
                if (mailToRecipientsNode.size() > 0) {
                  for (JsonNode userNode : mailToRecipientsNode) {
                    
                    if (userNode != null && !isEmptyText(userNode.get("id"))) {
                      String userId = userNode.get("id").asText();
                      toExpression.append("${emailBean.getEmailByUserId(").append(userId).append(", execution)},");
                      isFirst = false;
                    } else if (userNode != null && !isEmptyText(userNode.get("email"))) {
                      toExpression.append(userNode.get("email").asText()).append(",");
                      isFirst = false;
                    }
                    
                  }
                  
                  // This removes only the last comma in the builder. If no entry in this group was
                  // written, it removes the separator added before the group. A builder that is
                  // still empty holds no comma and is left as it is.
                  if (toExpression.length() > 0) {
                    toExpression.deleteCharAt(toExpression.lastIndexOf(","));
                  }
                }
              }
              
              if (mailToDefNode.has("candidateUserFields")) {
                ArrayNode mailToRecipientsNode = (ArrayNode) mailToDefNode.get("candidateUserFields");
                if (mailToRecipientsNode.size() > 0) {
                  if (!isFirst) {
                    toExpression.append(",");
                  }
                  
                  for (JsonNode fieldNode : mailToRecipientsNode) {
                    
                    // Field entries need only an id key; entries without one are skipped.
                    if (fieldNode != null && fieldNode.has("id")) {
                      String fieldId = fieldNode.get("id").asText();
                      toExpression.append("${emailBean.getEmail('").append(fieldId).append("', execution)},");
                      isFirst = false;
                      
                    }
                  }
                  
                  if (toExpression.length() > 0) {
                    toExpression.deleteCharAt(toExpression.lastIndexOf(","));
                  }
                }
              }
              
              if (mailToDefNode.has("candidateUserEmails")) {
                ArrayNode mailToRecipientsNode = (ArrayNode) mailToDefNode.get("candidateUserEmails");
                if (mailToRecipientsNode.size() > 0) {
                  if (!isFirst) {
                    toExpression.append(",");
                  }
                  
                  for (JsonNode fieldNode : mailToRecipientsNode) {
                    
                    if (fieldNode != null && fieldNode.has("email")) {
                      String fieldEmail = fieldNode.get("email").asText();
                      toExpression.append(fieldEmail).append(",");
                      isFirst = false;
                      
                    }
                  }
                  
                  if (toExpression.length() > 0) {
                    toExpression.deleteCharAt(toExpression.lastIndexOf(","));
                  }
                }
              }
              
              String val = toExpression.toString();
              if ((val.contains("${") || val.contains("#{")) && val.contains("}")) {
                field.setExpression(val);
              } else {
                field.setStringValue(val);
              }
            }
              
            
            task.getFieldExtensions().add(field);
          }
        }
      }
    } else {
      // A non-empty plain value, such as an address typed directly into the property, is used as
      // it is, and the same test as above decides between expression and string.
      if ((value.contains("${") || value.contains("#{")) && value.contains("}")) {
        field.setExpression(value);
      } else {
        field.setStringValue(value);
      }
      
      task.getFieldExtensions().add(field);
    }
  }
  
  /**
   * Records a single recipient as extension elements, and recipient takes precedence:
   * recipientField is read only when recipient is absent or JSON null. A user id stores the id and
   * the user details under recipient-info names. An email alone is stored under
   * activiti-recipient-email. When the recipient has neither, nothing is added and recipientField
   * is not tried.
   */
  protected void fillAssigneeInfo(JsonNode idmDefNode, Task task) {
    JsonNode recipientNode = idmDefNode.get("recipient");
    JsonNode recipientFieldNode = idmDefNode.get("recipientField");
    
    if (recipientNode != null && !recipientNode.isNull()) {
      
      JsonNode idNode = recipientNode.get("id");
      JsonNode emailNode = recipientNode.get("email");
      if (!isEmptyText(idNode)) {
        
        // Both the id path and the email-only path set the activiti-idm-recipient flag, so the
        // flag alone does not tell which of the two was taken.
        addExtensionElement("activiti-idm-recipient", String.valueOf(true), task);
        addExtensionElement("recipient-info-id", idNode, task);
        addExtensionElement("recipient-info-email", emailNode, task);
        addExtensionElement("recipient-info-firstname", recipientNode.get("firstName"), task);
        addExtensionElement("recipient-info-lastname", recipientNode.get("lastName"), task);
        addExtensionElement("recipient-info-externalid", recipientNode.get("externalId"), task);
        
      } else {
        
        if (!isEmptyText(emailNode)) {
          
          addExtensionElement("activiti-recipient-email", emailNode.asText(), task);
          addExtensionElement("activiti-idm-recipient", String.valueOf(true), task);
          
        }
      }
    } else if (recipientFieldNode != null && !recipientFieldNode.isNull()) {
      
      JsonNode idNode = recipientFieldNode.get("id");
      if (!isEmptyText(idNode)) {
        
        // A recipientField without a non-blank id adds nothing.
        addExtensionElement("activiti-idm-recipient-field", idNode.asText(), task);
        addExtensionElement("recipient-field-info-name", recipientFieldNode.get("name"), task);
        
      }
    }
  }
  
  /**
   * True for a missing key, a JSON null, or a node whose asText is empty. Jackson returns an empty
   * string from asText on object and array nodes, so containers also count as empty.
   */
  protected boolean isEmptyText(JsonNode elementNode) {
    return elementNode == null || elementNode.isNull() || StringUtils.isEmpty(elementNode.asText());
  }
  
  /**
   * Records the "users" recipients as extension elements. Users with an id are joined into one
   * activiti-user-recipients-ids value, and each also gets info elements suffixed by the id, such
   * as recipient-info-email-u1. Users with only an email share the emails list with
   * candidateUserEmails. For users [{id u1},{email a@x}] and emails [{email b@y}], the ids value
   * is "u1" and the emails value is "a@x,b@y". A duplicate id is listed and described twice.
   */
  protected void fillCandidateUsers(JsonNode idmDefNode, Task task) {
    JsonNode candidateUsersNode = idmDefNode.get("candidateUsers");
    List<String> emails = new ArrayList<String>();
    
    if (candidateUsersNode != null && candidateUsersNode.isArray()) {
      List<String> userIds = new ArrayList<String>();
      for (JsonNode userNode : candidateUsersNode) {
        
        if (userNode != null && !userNode.isNull()) {
          JsonNode idNode = userNode.get("id");
          JsonNode emailNode = userNode.get("email");
          
          if (!isEmptyText(idNode)) {
            
            String id = idNode.asText();
            userIds.add(id);
            
            addExtensionElement("recipient-info-email-" + id, emailNode, task);
            addExtensionElement("recipient-info-firstname-" + id, userNode.get("firstName"), task);
            addExtensionElement("recipient-info-lastname-" + id, userNode.get("lastName"), task);
            addExtensionElement("recipient-info-externalid-" + id, userNode.get("externalId"), task);
            
          } else {
            
            if (!isEmptyText(emailNode)) {
              String email = emailNode.asText();
              emails.add(email);
            }
          }
        }
      }
      
      // An empty list adds no element, so a missing ids element means no user carried an id.
      if (userIds.size() > 0) {
        addExtensionElement("activiti-user-recipients-ids", StringUtils.join(userIds, ","), task);
      }
    }
    
    JsonNode candidateUserFieldsNode = idmDefNode.get("candidateUserFields");
    if (candidateUserFieldsNode != null && candidateUserFieldsNode.isArray()) {
      List<String> fieldIds = new ArrayList<String>();
      for (JsonNode fieldNode : candidateUserFieldsNode) {
        // A non-object entry yields a null id and is skipped by isEmptyText.
        JsonNode idNode = fieldNode.get("id");
        
        if (!isEmptyText(idNode)) {
          
          String id = idNode.asText();
          fieldIds.add(id);
          addExtensionElement("recipient-field-info-name-" + id, fieldNode.get("name"), task);
          
        }
      }
      
      if (fieldIds.size() > 0) {
        addExtensionElement("activiti-field-recipients-ids", StringUtils.join(fieldIds, ","), task);
      }
    }
    
    JsonNode candidateUserEmailsNode = idmDefNode.get("candidateUserEmails");
    if (candidateUserEmailsNode != null && candidateUserEmailsNode.isArray()) {
      
      for (JsonNode fieldNode : candidateUserEmailsNode) {
        JsonNode emailNode = fieldNode.get("email");
        if (!isEmptyText(emailNode)) {
          String email = emailNode.asText();
          emails.add(email);
        }
      }
    }
    
    // Written once both sources are gathered: id-less candidate users first, then
    // candidateUserEmails, each in array order.
    if (emails.size() > 0) {
      addExtensionElement("activiti-user-recipients-emails", StringUtils.join(emails, ","), task);
    }
  }
}
