/*
 * Checks MailTaskJsonConverter's handling of the mail shape. The recipient object under mailtaskto
 * becomes a to field built from address text and emailBean expressions, along with modeler
 * extension elements that let toJson rebuild the same recipient object. The other mail properties
 * become string or expression fields, and empty ones are left out.
 */
package com.welvaren.editor.json.converter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.fasterxml.jackson.databind.JsonNode;

import org.activiti.bpmn.model.ServiceTask;
import org.junit.jupiter.api.Test;

class MailTaskJsonConverterTest extends ConverterTestSupport {

  /**
   * A users recipient mixing one candidate user, one form field and one literal address, so all
   * three parts appear in the joined to field.
   */
  static final String USERS = "{mailTo:{type:'users', candidateUsers:[{id:1, email:'ann@x.org', firstName:'Ann', lastName:'Lee', externalId:'e1'}],"
      + " candidateUserFields:[{id:'manager', name:'Manager'}], candidateUserEmails:[{email:'ops@x.org'}]}}";

  @Test
  void convertsPlainInitiatorUserAndUsersRecipientsBothWays() {
    String[] recipients = {
        "'ann@x.org'",
        "{mailTo:{type:'initiator'}}",
        "{mailTo:{type:'user', recipient:{id:'5', email:'bob@x.org', firstName:'Bob', lastName:'Ray', externalId:'e5'}}}",
        "{mailTo:{type:'user', recipientField:{id:'approver', name:'Approver'}}}",
        USERS };
    String[] toFields = {
        "ann@x.org",
        "${emailBean.getProcessInitiator(execution)}",
        "${emailBean.getEmailByUserId(5, execution)}",
        "${emailBean.getEmail('approver', execution)}",
        "${emailBean.getEmailByUserId(1, execution)},${emailBean.getEmail('manager', execution)},ops@x.org" };

    for (int i = 0; i < recipients.length; i++) {
      ServiceTask task = toBpmn("MailTask", "{mailtaskto:" + recipients[i] + ", mailtasksubject:'Hello', mailtasktext:'Dear ${name}'}");
      assertEquals("mail", task.getType());
      // A plain address is stored as a string value and anything with an expression as an
      // expression, so this reads whichever one is set.
      String to = field(task, "to").getStringValue() == null ? field(task, "to").getExpression() : field(task, "to").getStringValue();
      assertEquals(toFields[i], to);

      JsonNode properties = toJson(task);
      // Each recipient form comes back unchanged, including the user details, which the converter
      // keeps in extension elements.
      assertEquals(json(recipients[i]), properties.get("mailtaskto"));
      assertEquals("Hello", properties.get("mailtasksubject").asText());
      assertEquals("Dear ${name}", properties.get("mailtasktext").asText());
    }
  }

  @Test
  void writesFieldsAsExpressionOrStringAndSkipsEmptyOnes() {
    ServiceTask task = toBpmn("MailTask", "{mailtaskto:'${approverEmail}', mailtaskfrom:'noreply@x.org', mailtaskcc:'', mailtaskbcc:null,"
        + " mailtaskhtml:'<b>#{total}</b>', mailtaskcharset:'utf-8'}");

    // Text containing ${ or #{ becomes an expression, and other text becomes a string value.
    assertEquals("${approverEmail}", field(task, "to").getExpression());
    assertEquals("noreply@x.org", field(task, "from").getStringValue());
    assertNull(field(task, "from").getExpression());
    assertEquals("<b>#{total}</b>", field(task, "html").getExpression());
    assertEquals("utf-8", field(task, "charset").getStringValue());
    // An empty string, a null and a missing property all produce no field at all.
    assertNull(field(task, "cc"));
    assertNull(field(task, "bcc"));
    assertNull(field(task, "subject"));
  }

  @Test
  void recordsRecipientsAsExtensionElements() {
    ServiceTask user = toBpmn("MailTask", "{mailtaskto:{mailTo:{type:'user', recipient:{id:'5', email:'', firstName:null}, recipientField:{id:'f1', name:'F1'}}}}");
    // A user recipient together with a recipient field joins both expressions with a comma.
    assertEquals("${emailBean.getEmailByUserId(5, execution)},${emailBean.getEmail('f1', execution)}", field(user, "to").getExpression());
    assertEquals("true", text(user, "activiti-idm-recipient"));
    assertEquals("5", text(user, "recipient-info-id"));
    // An empty email and a null first name are not recorded.
    assertNull(text(user, "recipient-info-email"));
    assertNull(text(user, "recipient-info-firstname"));
    // When the recipient has an id, the recipient field is not recorded as its own extension.
    assertNull(text(user, "activiti-idm-recipient-field"));

    ServiceTask byEmail = toBpmn("MailTask", "{mailtaskto:{mailTo:{type:'user', recipient:{id:'', email:'bob@x.org'}}}}");
    assertEquals("bob@x.org", text(byEmail, "activiti-recipient-email"));
    // With an empty id the email alone is used, as a plain string value.
    assertEquals("bob@x.org", field(byEmail, "to").getStringValue());
    assertEquals("true", text(byEmail, "activiti-idm-recipient"));
    assertNull(text(byEmail, "recipient-info-id"));
    assertEquals(json("{mailTo:{type:'user', recipient:{email:'bob@x.org'}}}"), toJson(byEmail).get("mailtaskto"));

    ServiceTask users = toBpmn("MailTask", "{mailtaskto:{mailTo:{type:'users', candidateUsers:[{id:1}, {email:'a@x.org'}, {id:2}],"
        + " candidateUserFields:[{id:'f1'}, {id:''}, {id:'f2'}], candidateUserEmails:[{email:'b@x.org'}, {email:''}]}}}");
    // Candidates without an id are skipped here, and so is the field with an empty id.
    assertEquals("1,2", text(users, "activiti-user-recipients-ids"));
    assertEquals("f1,f2", text(users, "activiti-field-recipients-ids"));
    // Emails come from both the candidate users and the literal list, with the empty one dropped.
    assertEquals("a@x.org,b@x.org", text(users, "activiti-user-recipients-emails"));
    assertNull(text(users, "recipient-info-email-1"));
    // The to value keeps the candidate order, mixing id expressions and plain addresses.
    assertEquals("${emailBean.getEmailByUserId(1, execution)},a@x.org,${emailBean.getEmailByUserId(2, execution)}",
        field(toBpmn("MailTask", "{mailtaskto:{mailTo:{type:'users', candidateUsers:[{id:1}, {email:'a@x.org'}, {id:2}]}}}"), "to").getExpression());
    ServiceTask noUserWritten = toBpmn("MailTask", "{mailtaskto:{mailTo:{type:'users', candidateUsers:[{firstName:'Ann'}], candidateUserEmails:[{email:'b@x.org'}]}}}");
    // A candidate with neither id nor email adds nothing, leaving only the literal address.
    assertEquals("b@x.org", field(noUserWritten, "to").getStringValue());

    ServiceTask unknown = toBpmn("MailTask", "{mailtaskto:{mailTo:{type:'group'}}}");
    // An unknown type still creates a to field, but with no value and no extension elements.
    assertNull(field(unknown, "to").getExpression());
    assertNull(field(unknown, "to").getStringValue());
    assertEquals(0, unknown.getExtensionElements().size());
  }

  @Test
  void writesPlainTextOnlyWithoutRecipientsAndUsersOverUserOverInitiator() {
    ServiceTask task = serviceTask(null, null);
    task.setType("mail");
    addField(task, "to", null, "${fallback}");
    // Without any recipient extensions, the to field's expression is written back as plain text.
    assertEquals("${fallback}", toJson(task).get("mailtaskto").asText());

    task.addExtensionElement(BpmnJsonConverterUtil.createModelerTextExtensionElement("modeler", "mail-to-initiator", "true"));
    assertEquals(json("{mailTo:{type:'initiator'}}"), toJson(task).get("mailtaskto"));

    task.addExtensionElement(BpmnJsonConverterUtil.createModelerTextExtensionElement("modeler", "activiti-idm-recipient-field", "f1"));
    // A recipient field extension takes precedence over the initiator flag.
    assertEquals(json("{mailTo:{type:'user', recipientField:{id:'f1'}}}"), toJson(task).get("mailtaskto"));

    task.addExtensionElement(BpmnJsonConverterUtil.createModelerTextExtensionElement("modeler", "activiti-user-recipients-emails", "a@x.org,b@x.org"));
    // User email extensions take precedence over both and produce the users form, which still
    // carries the recipient field.
    assertEquals(json("{mailTo:{type:'users', recipientField:{id:'f1'}, candidateUserEmails:[{email:'a@x.org'}, {email:'b@x.org'}]}}"),
        toJson(task).get("mailtaskto"));
  }
}
