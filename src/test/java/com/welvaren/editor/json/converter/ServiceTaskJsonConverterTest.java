/*
 * Checks ServiceTaskJsonConverter and the way it picks, when writing JSON, which kind of service
 * task an element is. Reading fills the id, implementation, result variable, fields and
 * execution-variable extensions. Writing tests the element's type, implementation and extensions,
 * takes the first kind that matches, and otherwise falls back to a plain service task's class,
 * expression or delegate expression.
 */
package com.welvaren.editor.json.converter;

import static org.activiti.bpmn.model.ImplementationType.IMPLEMENTATION_TYPE_CLASS;
import static org.activiti.bpmn.model.ImplementationType.IMPLEMENTATION_TYPE_DELEGATEEXPRESSION;
import static org.activiti.bpmn.model.ImplementationType.IMPLEMENTATION_TYPE_EXPRESSION;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.List;
import java.util.stream.Collectors;

import org.activiti.bpmn.model.ServiceTask;
import org.junit.jupiter.api.Test;

class ServiceTaskJsonConverterTest extends ConverterTestSupport {

  @Test
  void convertsServiceTaskBothWays() {
    String properties = "{overrideid:'charge', name:'Charge', servicetaskclass:'com.acme.Charge', servicetaskresultvariable:'receipt',"
        + " servicetaskfields:{fields:[{name:'amount', stringValue:'10'}, {name:'card', expression:'${card}'}]},"
        + " executionvariables:[{variableName:'receipt', variableType:'string'}]}";
    ServiceTask task = toBpmn("ServiceTask", properties);

    // overrideid becomes the task id.
    assertEquals("charge", task.getId());
    assertEquals("Charge", task.getName());
    assertEquals(IMPLEMENTATION_TYPE_CLASS, task.getImplementationType());
    assertEquals("com.acme.Charge", task.getImplementation());
    assertEquals("receipt", task.getResultVariableName());
    assertEquals("10", field(task, "amount").getStringValue());
    assertEquals("${card}", field(task, "card").getExpression());
    // Execution variables are kept as extension elements whose values are namespaced attributes.
    assertEquals("receipt", task.getExtensionElements().get("executionvariables").get(0).getAttributeValue(NS, "variableName"));
    // The whole properties object survives the round trip unchanged.
    assertEquals(json(properties), toJson(task));
  }

  @Test
  void takesClassBeforeExpressionBeforeDelegateExpressionAndWritesTheMatchingKey() {
    ServiceTask task = toBpmn("ServiceTask", "{servicetaskexpression:'${a.b()}', servicetaskdelegateexpression:'${d}'}");
    // With no class, the expression wins over the delegate expression.
    assertEquals(IMPLEMENTATION_TYPE_EXPRESSION, task.getImplementationType());
    assertEquals("${a.b()}", toJson(task).get("servicetaskexpression").asText());

    // An empty class counts as absent.
    task = toBpmn("ServiceTask", "{servicetaskclass:'', servicetaskdelegateexpression:'${d}'}");
    assertEquals(IMPLEMENTATION_TYPE_DELEGATEEXPRESSION, task.getImplementationType());
    assertEquals("${d}", toJson(task).get("servicetaskdelegateexpression").asText());

    task = toBpmn("ServiceTask", "{servicetaskclass:'C', servicetaskexpression:'${e}'}");
    // A class wins over an expression.
    assertEquals("C", task.getImplementation());

    JsonNode properties = toJson(toBpmn("ServiceTask", "{resourceId:'x'}"));
    // With no implementation, none of the three keys is written.
    assertFalse(properties.has("servicetaskclass") || properties.has("servicetaskexpression") || properties.has("servicetaskdelegateexpression"));
    // A resourceId inside properties is ignored; overrideid comes from the shape's sid-1.
    assertEquals("sid-1", properties.get("overrideid").asText());
  }

  @Test
  void takesStringValueBeforeStringBeforeExpressionAndDropsNamelessFields() {
    ServiceTask task = toBpmn("ServiceTask", "{servicetaskfields:{fields:["
        + "{name:'a', stringValue:'s', string:'t', expression:'e'}, {name:'b', string:'t', expression:'e'},"
        + " {name:'c', expression:'e'}, {name:'d'}, {expression:'x'}, {name:'', stringValue:'y'}]}}");

    List<String> fields = task.getFieldExtensions().stream()
        .map(f -> f.getFieldName() + "=" + f.getStringValue() + "/" + f.getExpression()).collect(Collectors.toList());
    // A field's value is taken from stringValue first, then string, then expression. A named field
    // with no value is kept with nulls, and fields with no name or an empty name are dropped.
    assertEquals(List.of("a=s/null", "b=t/null", "c=null/e", "d=null/null"), fields);
  }

  @Test
  void writesTheFirstMatchingKindAndFallsBackToTheImplementation() {
    ServiceTask mail = serviceTask(IMPLEMENTATION_TYPE_DELEGATEEXPRESSION, "${activiti_storeEntityDelegate}");
    mail.setType("MAIL");
    addField(mail, "to", "a@b.c", null);
    JsonNode properties = toJson(mail);
    // Type MAIL, in upper case, makes the task a mail task even though it uses a store-entity
    // delegate.
    assertEquals("a@b.c", properties.get("mailtaskto").asText());
    assertFalse(properties.has("servicetaskdelegateexpression"));

    ServiceTask boxBeforeRestCall = serviceTask(IMPLEMENTATION_TYPE_DELEGATEEXPRESSION, RestCallTaskJsonConverter.REST_CALL_DELEGATE_BEAN);
    boxBeforeRestCall.addExtensionElement(BpmnJsonConverterUtil.createModelerTextExtensionElement("modeler", "publish-task-type", "box"));
    properties = toJson(boxBeforeRestCall);
    // The publish-task-type extension set to box is checked before the rest call delegate bean.
    assertTrue(properties.has("box_cloud_destination"));
    assertFalse(properties.has("restcalltask_endpoint"));

    properties = toJson(serviceTask(IMPLEMENTATION_TYPE_DELEGATEEXPRESSION, "${other}"));
    // An unrecognized delegate expression falls back to the plain key.
    assertEquals("${other}", properties.get("servicetaskdelegateexpression").asText());
  }

  @Test
  void writesCamelMuleGoogleDriveGenerateDocumentAndDecisionTasks() {
    ServiceTask camel = serviceTask(null, null);
    camel.setType("camel");
    addField(camel, "camelContext", "ctx", null);
    // A camel-type task maps its camelContext field to cameltaskcamelcontext.
    assertEquals("ctx", toJson(camel).get("cameltaskcamelcontext").asText());

    ServiceTask mule = serviceTask(null, null);
    mule.setType("mule");
    addField(mule, "endpointUrl", "vm://in", null);
    addField(mule, "language", "juel", null);
    addField(mule, "payloadExpression", null, "${payload}");
    addField(mule, "resultVariable", "out", null);
    assertEquals(json("{overrideid:'task1', muletaskendpointurl:'vm://in', muletasklanguage:'juel',"
        + " muletaskpayloadexpression:'${payload}', muletaskresultvariable:'out'}"), toJson(mule));

    ServiceTask drive = serviceTask(IMPLEMENTATION_TYPE_CLASS, GoogleDrivePublishTaskJsonConverter.GOOGLE_DRIVE_PUBLISH_CLASS);
    addField(drive, "account", "acc", null);
    addField(drive, "createFolder", null, "${reports}");
    addField(drive, "contentSource", "\"field\"", null);
    addField(drive, "contentContainer", "doc", null);
    JsonNode properties = toJson(drive);
    // The createFolder expression ${reports} is written as the bare folder name.
    assertEquals(json("{account:'acc', folder:'reports'}"), properties.get("google_drive_destination"));
    // The quoted source string is written without its quotes.
    assertEquals(json("{source:'field', field:'doc'}"), properties.get("google_drive_content"));

    ServiceTask document = serviceTask(IMPLEMENTATION_TYPE_DELEGATEEXPRESSION, GenerateDocumentTaskJsonConverter.DELEGATE_EXPRESSION);
    addField(document, "outputFormat", "pdf", null);
    addField(document, "templateId", "7", null);
    addField(document, "templateName", "Invoice", null);
    addField(document, "fileName", null, "${name}.pdf");
    addField(document, "variableName", "invoice", null);
    // The template id 7 becomes a number, and variableName becomes an execution variable of type
    // document.
    assertEquals(json("{overrideid:'task1', generatedocumenttaskoutputformat:'pdf', generatedocumenttemplate:{id:7, name:'Invoice'},"
        + " generatedocumentfilename:'${name}.pdf', executionvariable_document:{variableName:'invoice', variableType:'document'}}"),
        toJson(document));

    ServiceTask decision = serviceTask(IMPLEMENTATION_TYPE_DELEGATEEXPRESSION, DecisionTaskJsonConverter.DELEGATE_EXPRESSION);
    decision.addExtensionElement(extension("decisiontable-reference", "decisiontablereferenceid", "3", "decisiontablereferencename", "Risk"));
    // The reference id and name are read from the extension's attributes, with the id written as a
    // number.
    assertEquals(json("{id:3, name:'Risk'}"), toJson(decision).get("decisiontaskdecisiontablereference"));

    ServiceTask other = serviceTask(IMPLEMENTATION_TYPE_EXPRESSION, GenerateDocumentTaskJsonConverter.DELEGATE_EXPRESSION);
    // The document delegate value only counts when the implementation type is delegate expression.
    assertNull(toJson(other).get("generatedocumenttemplate"));
  }
}
