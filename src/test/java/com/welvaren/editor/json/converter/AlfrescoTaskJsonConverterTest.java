/*
 * Tests the Alfresco and Box task converters in both directions, using helpers inherited from
 * ConverterTestSupport. toBpmn builds a ServiceTask from a stencil id and properties written with
 * single quotes and unquoted names, and toJson writes the task back. field, text and json read the
 * results. Each test checks the fields and extension elements produced, then checks that the
 * editor JSON written back matches the input or differs from it in the expected way.
 */
package com.welvaren.editor.json.converter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.List;

import org.activiti.bpmn.model.ExtensionElement;
import org.activiti.bpmn.model.ServiceTask;
import org.junit.jupiter.api.Test;

class AlfrescoTaskJsonConverterTest extends ConverterTestSupport {

  @Test
  void convertsAlfrescoActionBothWays() {
    // The same strings build the task and serve as the expected output, so these four properties
    // must come back unchanged.
    String publishAs = "{publishAsType:'user', user:'7', userName:'bob', email:'bob@x.org'}";
    String repository = "{id:'r1', name:'Main'}";
    String inputSource = "{id:'contract', name:'Contract', type:'upload'}";
    String action = "{actionName:'move', actionParams:'{\"dest\":\"archive\"}'}";
    ServiceTask task = toBpmn("AlfrescoActionTask", "{alfrescoactiontask_publish_as_type:" + publishAs + ", alfrescoactiontask_repository:"
        + repository + ", alfrescoactiontask_input_source:" + inputSource + ", alfrescoactiontask_action:" + action + "}");

    assertTrue(AlfrescoActionTaskJsonConverter.isEqualServiceTaskType(task));
    // The user's email ends up as the text of a "user-email" extension element.
    assertEquals("bob@x.org", text(task, "user-email"));
    JsonNode properties = toJson(task);
    assertEquals(json(publishAs), properties.get("alfrescoactiontask_publish_as_type"));
    assertEquals(json(repository), properties.get("alfrescoactiontask_repository"));
    assertEquals(json(inputSource), properties.get("alfrescoactiontask_input_source"));
    assertEquals(json(action), properties.get("alfrescoactiontask_action"));
  }

  @Test
  void fallsBackToProcessInitiatorSkipsBlankUsersAndMapsTheRequest() {
    // A null publishAsType, a blank user and a null userName exercise the fallbacks, and
    // actionParams is an object here rather than JSON text.
    ServiceTask task = toBpmn("AlfrescoActionTask", "{alfrescoactiontask_publish_as_type:{publishAsType:null, user:' ', userName:null},"
        + " alfrescoactiontask_input_source:{id:'doc'}, alfrescoactiontask_action:{actionName:'copy', actionParams:{a:1}}}");

    assertEquals("process_initiator", field(task, "publishAsType").getStringValue());
    assertNull(field(task, "repositoryUserId"));
    assertNull(field(task, "userName"));
    List<ExtensionElement> mappings = task.getExtensionElements().get("request-mapping");
    // There is one mapping for the input source and one for the action name, in that order.
    assertEquals(2, mappings.size());
    // The input source id 'doc' is wrapped as an expression inside a workspace node reference.
    assertEquals("workspace://SpacesStore/${doc}", mappings.get(0).getAttributeValue(NS, "jsonPropertyValue"));
    assertEquals("actionedUponNode", mappings.get(0).getAttributeValue(NS, "jsonPropertyName"));
    assertEquals("copy", mappings.get(1).getAttributeValue(NS, "jsonPropertyValue"));
  }

  @Test
  void convertsAlfrescoPublishBothWays() {
    String destination = "{network:'n1', site:'sales', user:'u1', publish_as_type:'user', path:'/docs', path_title:'Docs',"
        + " site_title:'Sales', folder:'reportFolder', email:'u1@x.org'}";
    String content = "{source:'field', field:'report', documentType:'cm:content', documentAspects:['cm:titled'],"
        + " metaDataColumnDefinitions:[{fileProperty:'cm:title'}]}";
    ServiceTask task = toBpmn("PublishToAlfrescoCloudTask", "{alfresco_cloud_destination:" + destination + ", alfresco_cloud_content:" + content + "}");

    assertTrue(AlfrescoPublishTaskJsonConverter.isEqualServiceTaskType(task));
    // The folder name becomes the createFolder expression: 'reportFolder' gives "${reportFolder}".
    assertEquals("${reportFolder}", field(task, "createFolder").getExpression());
    JsonNode properties = toJson(task);
    // Written back, the destination gains a "publish-task-type" of "alfresco" and otherwise
    // matches the input.
    JsonNode expectedDestination = ((ObjectNode) json(destination)).put("publish-task-type", "alfresco");
    assertEquals(expectedDestination, properties.get("alfresco_cloud_destination"));
    assertEquals(json(content), properties.get("alfresco_cloud_content"));
  }

  @Test
  void writesTheDestinationOnlyWhenCompleteAndDerivesTheContentSource() {
    // Network and user alone do not write the destination fields, and with no content the source
    // defaults to "process".
    ServiceTask task = toBpmn("PublishToAlfrescoCloudTask", "{alfresco_cloud_destination:{network:'n1', user:'u1'}}");
    assertNull(field(task, "network"));
    assertEquals("process", field(task, "contentSource").getStringValue());

    // When network is present, account and accountUserId are not written, and a field without a
    // source gives contentSource "field".
    task = toBpmn("PublishToAlfrescoCloudTask", "{alfresco_cloud_destination:{network:'n1', account:'a1', site:'s', publish_as_type:'me'},"
        + " alfresco_cloud_content:{field:'doc'}}");
    assertEquals("n1", field(task, "network").getStringValue());
    assertNull(field(task, "account"));
    assertNull(field(task, "accountUserId"));
    assertEquals("field", field(task, "contentSource").getStringValue());

    // Without network the account is written, and an explicit source 'process' wins over the
    // field.
    task = toBpmn("PublishToAlfrescoCloudTask", "{alfresco_cloud_destination:{account:'a1', site:'s', user:'u'},"
        + " alfresco_cloud_content:{source:'process', field:'doc'}}");
    assertEquals("a1", field(task, "account").getStringValue());
    assertEquals("process", field(task, "contentSource").getStringValue());
  }

  @Test
  void convertsGetAndPutMetadataBothWays() {
    String publishInfo = "{publishAsType:'user', user:'u1', userName:'bob', email:'bob@x.org'}";
    String rows = "[{propertyValueType:'field', propertyType:'string', fileProperty:'cm:title', formField:{id:'title'}},"
        + " {propertyValueType:'static', propertyType:'string', fileProperty:'cm:description', processVariable:{id:'Quarterly'}}]";
    // Written back, a form field gains a name equal to its id, a process variable gains a name and
    // type "string", and a static row gains staticVariable from the process variable id.
    String rowsBack = "[{propertyValueType:'field', propertyType:'string', fileProperty:'cm:title', formField:{id:'title', name:'title'}},"
        + " {propertyValueType:'static', propertyType:'string', fileProperty:'cm:description',"
        + " processVariable:{id:'Quarterly', name:'Quarterly', type:'string'}, staticVariable:'Quarterly'}]";

    // Both metadata stencils share one property layout, so the same checks run for each pair of
    // stencil id and property name.
    for (String stencilAndProperty : new String[] { "GetMetadataFromAlfrescoCloudTask alfresco_get_metadata",
        "PutMetadataToAlfrescoCloudTask alfresco_put_metadata" }) {
      String stencilId = stencilAndProperty.split(" ")[0];
      String property = stencilAndProperty.split(" ")[1];
      ServiceTask task = toBpmn(stencilId, "{" + property + ":{inputSourceField:'doc', publishInfo:" + publishInfo
          + ", metaDataColumnDefinitions:" + rows + "}}");

      // Both metadata converters produce asynchronous tasks.
      assertTrue(task.isAsynchronous());
      // Each column definition row gives one metaDataMapping element.
      assertEquals(2, task.getExtensionElements().get("metaDataMapping").size());
      assertEquals(json("{inputSourceField:'doc', publishInfo:" + publishInfo + ", metaDataColumnDefinitions:" + rowsBack + "}"),
          toJson(task).get(property));

      // A null process variable and a form field without an id are both dropped. The missing type
      // keys come back as null, publishInfo as an empty object, and inputSourceField is left out.
      ServiceTask partial = toBpmn(stencilId, "{" + property + ":{metaDataColumnDefinitions:[{fileProperty:'cm:title', processVariable:null, formField:{name:'Title'}}]}}");
      assertEquals(json("{publishInfo:{}, metaDataColumnDefinitions:[{propertyValueType:null, fileProperty:'cm:title', propertyType:null}]}"),
          toJson(partial).get(property));
      // Even a shape with no properties gives an asynchronous task.
      assertTrue(toBpmn(stencilId, "{}").isAsynchronous());
    }
  }

  @Test
  void convertsBoxPublishBothWays() {
    ServiceTask task = toBpmn("PublishToBoxCloudTask", "{box_cloud_destination:{account:'a1', user:'u1', publish_as_type:'user',"
        + " path:'/out', path_title:'Out', folder:{id:'target'}}, box_cloud_content:{field:'report'}}");

    assertTrue(BoxPublishTaskJsonConverter.isEqualServiceTaskType(task));
    // A folder given as an object uses its id, so {id:'target'} gives "${target}".
    assertEquals("${target}", field(task, "createFolder").getExpression());
    JsonNode properties = toJson(task);
    // Written back, the folder is flattened to its id and "publish-task-type" "box" is added.
    assertEquals(json("{account:'a1', user:'u1', publish_as_type:'user', path:'/out', path_title:'Out', folder:'target',"
        + " 'publish-task-type':'box'}"), properties.get("box_cloud_destination"));
    // The source "field" is added because the content names a field.
    assertEquals(json("{source:'field', field:'report'}"), properties.get("box_cloud_content"));
  }

  @Test
  void takesAPlainBoxFolderAndFallsBackToProcessContent() {
    // A folder given as plain text is used as it is, and an empty path adds no path field.
    ServiceTask task = toBpmn("PublishToBoxCloudTask", "{box_cloud_destination:{folder:'archive', path:''}}");
    assertEquals("${archive}", field(task, "createFolder").getExpression());
    assertNull(field(task, "path"));
    assertEquals("process", field(task, "contentSource").getStringValue());
    // No account was given, so none is written back.
    assertFalse(toJson(task).get("box_cloud_destination").has("account"));

    // Content that names only a field still selects the source "field".
    task = toBpmn("PublishToBoxCloudTask", "{box_cloud_content:{field:'report'}}");
    assertEquals("field", field(task, "contentSource").getStringValue());
  }
}
