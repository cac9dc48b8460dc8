/*
 * Checks RestCallTaskJsonConverter in both directions. The endpoint, URL, headers and request and
 * response mappings are converted into fields and extension elements of an asynchronous service
 * task, and then written back to the same JSON.
 */
package com.welvaren.editor.json.converter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;

import org.activiti.bpmn.model.ExtensionElement;
import org.activiti.bpmn.model.ServiceTask;
import org.junit.jupiter.api.Test;

class RestCallTaskJsonConverterTest extends ConverterTestSupport {

  @Test
  void convertsRestCallBothWays() {
    String endpoint = "{endpoint_config:{id:'4', name:'Billing'}, rest_url:'/invoices', http_method:'POST'}";
    String request = "[{jsonPropertyName:'amount', jsonPropertyType:'number', jsonPropertyValueFormField:{id:'total'}},"
        + " {jsonPropertyName:'ref', jsonPropertyType:'string', jsonPropertyValueRestResponseField:{id:'orderId'}},"
        + " {jsonPropertyName:'currency', jsonPropertyType:'string', jsonPropertyValue:'EUR'}]";
    String response = "[{jsonPropertyName:'id', processVariableName:'invoiceId', processVariableType:'string'}]";
    String headers = "[{name:'Accept', value:'application/json'}]";
    ServiceTask task = toBpmn("RestCallTask", "{restcalltask_endpoint:" + endpoint + ", restcalltask_request_mapping:" + request
        + ", restcalltask_response_mapping:" + response + ", restcalltask_request_headers:" + headers + "}");

    // Rest call tasks are always made asynchronous, and isRestCallTask recognizes the result.
    assertTrue(task.isAsynchronous());
    assertTrue(RestCallTaskJsonConverter.isRestCallTask(task));
    assertEquals("/invoices", field(task, "restUrl").getStringValue());
    // Only the endpoint id is stored, as baseEndpoint, yet the endpoint name still comes back in
    // the written JSON.
    assertEquals("4", field(task, "baseEndpoint").getStringValue());
    ExtensionElement header = task.getExtensionElements().get("request-header").get(0);
    // Each header becomes a request-header extension element with namespaced attributes.
    assertEquals("Accept", header.getAttributeValue(NS, "headerName"));

    JsonNode properties = toJson(task);
    assertEquals(json(endpoint), properties.get("restcalltask_endpoint"));
    assertEquals(json(request), properties.get("restcalltask_request_mapping"));
    assertEquals(json(response), properties.get("restcalltask_response_mapping"));
    assertEquals(json(headers), properties.get("restcalltask_request_headers"));
  }

  @Test
  void keepsTheJsonTemplateAsExpressionAndOneValueSourceInOrder() {
    ServiceTask task = toBpmn("RestCallTask", "{restcalltask_request_mapping:{isJSONTemplate:true, jsonTemplate:'{\"total\": ${total}}'}}");
    // A JSON template is kept as an expression field, so the ${total} inside it stays unresolved.
    assertEquals("{\"total\": ${total}}", field(task, "requestMappingJSONTemplate").getExpression());
    assertEquals(json("{isJSONTemplate:true, jsonTemplate:'{\"total\": ${total}}'}"), toJson(task).get("restcalltask_request_mapping"));

    task = toBpmn("RestCallTask", "{restcalltask_request_mapping:[{jsonPropertyName:'a', jsonPropertyValue:'fixed',"
        + " jsonPropertyValueFormField:{id:'f'}, jsonPropertyValueRestResponseField:{id:'r'}},"
        + " {jsonPropertyName:'b', jsonPropertyValue:'fixed', jsonPropertyValueRestResponseField:{id:'r'}},"
        + " {jsonPropertyName:'c', jsonPropertyValue:'fixed', jsonPropertyValueFormField:{name:'no id'}}]}");
    // Each property keeps a single value source: a form field with an id first, then a rest
    // response field, then the static value. The third property's form field has no id, so it
    // falls back to fixed. A missing type is written as null.
    assertEquals(json("[{jsonPropertyName:'a', jsonPropertyType:null, jsonPropertyValueFormField:{id:'f'}},"
        + " {jsonPropertyName:'b', jsonPropertyType:null, jsonPropertyValueRestResponseField:{id:'r'}},"
        + " {jsonPropertyName:'c', jsonPropertyType:null, jsonPropertyValue:'fixed'}]"), toJson(task).get("restcalltask_request_mapping"));
  }
}
