/*
 * Tests that the StoreEntityTask converter turns editor JSON into a BPMN service task with an
 * entity-attribute-mapping extension, and turns that task back into editor JSON. The first test
 * passes the mapping as JSON text and expects the same mapping object back. The second test covers
 * the cases where parts of the mapping are dropped or rejected.
 */
package com.welvaren.editor.json.converter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;

import org.activiti.bpmn.model.ExtensionElement;
import org.activiti.bpmn.model.ServiceTask;
import org.junit.jupiter.api.Test;

class StoreEntityTaskJsonConverterTest extends ConverterTestSupport {

  /**
   * The mapping uses an existing variable 'customer' and has one attribute for each value type the
   * test checks: a static value, a form field with a value path, and a variable.
   */
  static final String MAPPING = "{mappedDataModel:12, mappedEntity:'Customer', variableType:'existing',"
      + " existingVariable:{mappedVariableName:'customer', entityName:'Customer'}, attributeMappings:["
      + " {attributeName:'country', valueType:'static', staticValue:'NL'},"
      + " {attributeName:'name', valueType:'field', formField:{id:'fullName', name:'Full name', type:'text'}, fieldValuePath:'value'},"
      + " {attributeName:'score', valueType:'variable', variable:{id:'risk', name:'Risk', type:'integer'}}]}";

  @Test
  void convertsStoreEntityBothWaysWithTheMappingGivenAsJsonText() {
    // valueToTree on the serialized text gives a JSON string node, not an object, so the converter
    // must parse the mapping from text. The test at 52 shows that this text must be valid JSON.
    ServiceTask task = toBpmn("StoreEntityTask", "{alfrescoactiontask_publish_as_type:{user:'7', userName:' '},"
        + " entityattributemapping:" + MAPPER.valueToTree(json(MAPPING).toString()) + "}");

    assertTrue(StoreEntityTaskJsonConverter.isStoreEntityServiceTask(task));
    ExtensionElement mapping = task.getExtensionElements().get("entity-attribute-mapping").get(0);
    assertEquals("customer", mapping.getAttributeValue(NS, "mapped-variable-name"));
    // Each of the three attributeMappings entries becomes one attribute-element-mapping child
    // element.
    assertEquals(3, mapping.getChildElements().get("attribute-element-mapping").size());

    JsonNode properties = toJson(task);
    assertEquals(json(MAPPING), properties.get("entityattributemapping"));
    // The blank userName is not kept. The round trip gives publishAsType 'process_initiator' with
    // user '7'.
    assertEquals(json("{publishAsType:'process_initiator', user:'7'}"), properties.get("alfrescoactiontask_publish_as_type"));
  }

  @Test
  void writesNewVariablesAndNothingBackWithoutNumericDataModel() {
    // In the new-variable case, existingVariable is not written back. The entry that has only a
    // staticValue comes back with valueType 'static'. The entry that has only a name is dropped,
    // so one attribute remains.
    ServiceTask task = toBpmn("StoreEntityTask", "{entityattributemapping:{mappedDataModel:3, mappedEntity:'Order',"
        + " variableType:'new', newVariableName:'order', existingVariable:{mappedVariableName:'ignored'},"
        + " attributeMappings:[{attributeName:'id', staticValue:'1'}, {attributeName:'skipped'}]}}");
    assertEquals(json("{mappedDataModel:3, mappedEntity:'Order', variableType:'new', newVariableName:'order',"
        + " attributeMappings:[{attributeName:'id', valueType:'static', staticValue:'1'}]}"), toJson(task).get("entityattributemapping"));

    // A mappedDataModel of 'models/3' is not a plain number, so no mapping comes back in the JSON.
    task = toBpmn("StoreEntityTask", "{entityattributemapping:{mappedDataModel:'models/3', mappedEntity:'Order'}}");
    assertFalse(toJson(task).has("entityattributemapping"));

    task = toBpmn("StoreEntityTask", "{entityattributemapping:{mappedEntity:'Order'}}");
    // With no mappedDataModel at all, the task gets no entity-attribute-mapping extension.
    assertFalse(task.getExtensionElements().containsKey("entity-attribute-mapping"));

    assertThrows(ActivitiJsonConverterRuntimeException.class, () -> toBpmn("StoreEntityTask", "{entityattributemapping:'{not json'}"));
  }
}
