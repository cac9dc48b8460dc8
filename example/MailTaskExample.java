/*
 * Builds two converter lookups by letting each task converter register itself through fillTypes.
 * One lookup is keyed by editor stencil id and the other by BPMN element class. main reads a
 * single shape from the JSON file named by the first argument, picks the converter for its stencil
 * id, creates it by reflection and turns the shape into a ServiceTask. It prints the task's id,
 * name, type or implementation, fields and extension elements. It then looks up a converter by the
 * task's class and writes the task back as editor JSON.
 */
import com.welvaren.editor.json.converter.AlfrescoActionTaskJsonConverter;
import com.welvaren.editor.json.converter.AlfrescoGetMetadataTaskJsonConverter;
import com.welvaren.editor.json.converter.AlfrescoPublishTaskJsonConverter;
import com.welvaren.editor.json.converter.AlfrescoPutMetadataTaskJsonConverter;
import com.welvaren.editor.json.converter.BaseBpmnJsonConverter;
import com.welvaren.editor.json.converter.BoxPublishTaskJsonConverter;
import com.welvaren.editor.json.converter.MailTaskJsonConverter;
import com.welvaren.editor.json.converter.RestCallTaskJsonConverter;
import com.welvaren.editor.json.converter.ServiceTaskJsonConverter;
import com.welvaren.editor.json.converter.StoreEntityTaskJsonConverter;
import com.welvaren.editor.json.converter.util.JsonConverterUtil;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.activiti.bpmn.model.BaseElement;
import org.activiti.bpmn.model.ExtensionElement;
import org.activiti.bpmn.model.FieldExtension;
import org.activiti.bpmn.model.ServiceTask;

/**
 * Converts one editor shape (a JSON file) to BPMN with the converter registered for its stencil,
 * prints the service task, and converts it back to editor JSON.
 */
public class MailTaskExample {

  public static void main(String[] args) throws Exception {
    // Both maps start empty and are filled only by the fillTypes calls below, so a stencil id or
    // element class that none of these converters registers has no entry.
    Map<String, Class<? extends BaseBpmnJsonConverter>> convertersToBpmn = new HashMap<>();
    Map<Class<? extends BaseElement>, Class<? extends BaseBpmnJsonConverter>> convertersToJson = new HashMap<>();
    ServiceTaskJsonConverter.fillTypes(convertersToBpmn, convertersToJson);
    MailTaskJsonConverter.fillTypes(convertersToBpmn, convertersToJson);
    RestCallTaskJsonConverter.fillTypes(convertersToBpmn, convertersToJson);
    StoreEntityTaskJsonConverter.fillTypes(convertersToBpmn, convertersToJson);
    AlfrescoActionTaskJsonConverter.fillTypes(convertersToBpmn, convertersToJson);
    AlfrescoPublishTaskJsonConverter.fillTypes(convertersToBpmn, convertersToJson);
    AlfrescoGetMetadataTaskJsonConverter.fillTypes(convertersToBpmn, convertersToJson);
    AlfrescoPutMetadataTaskJsonConverter.fillTypes(convertersToBpmn, convertersToJson);
    BoxPublishTaskJsonConverter.fillTypes(convertersToBpmn, convertersToJson);

    ObjectMapper objectMapper = new ObjectMapper();
    // args[0] must name a readable file that holds one shape object, not a whole editor model;
    // readTree throws on a missing file or malformed JSON.
    JsonNode shape = objectMapper.readTree(new File(args[0]));
    // A shape without stencil.id yields null, the lookup below then returns null, and calling
    // getDeclaredConstructor on it throws a NullPointerException.
    String stencilId = JsonConverterUtil.getBPMNProcessNodeStencilId(shape);
    BaseBpmnJsonConverter toBpmn = convertersToBpmn.get(stencilId).getDeclaredConstructor().newInstance();
    // The model node is passed as null and the shape map is empty, so a converter that reads
    // either gets nothing from them; the cast throws ClassCastException if the converter builds
    // anything other than a ServiceTask.
    ServiceTask task = (ServiceTask) toBpmn.convertToBpmnModel(shape, null, new HashMap<>());

    System.out.println("ServiceTask " + task.getId() + " \"" + task.getName() + "\"");
    // A task with a type set prints that type, otherwise its implementation, which is a class name
    // or an expression.
    System.out.println("  type/implementation: " + (task.getType() != null ? task.getType() : task.getImplementation()));
    // Each field prints its string value, or its expression marked "(expression)" when the string
    // value is null.
    for (FieldExtension field : task.getFieldExtensions()) {
      System.out.println("  field " + field.getFieldName() + " = "
          + (field.getStringValue() != null ? field.getStringValue() : field.getExpression() + " (expression)"));
    }
    // Extension elements are grouped by name in lists, and every element of every list is printed.
    for (List<ExtensionElement> elements : task.getExtensionElements().values()) {
      for (ExtensionElement element : elements) {
        System.out.println("  extension " + element.getName() + " = " + element.getElementText());
      }
    }

    // The lookup uses the exact runtime class, so a subclass of ServiceTask finds no entry unless
    // that class was registered itself.
    BaseBpmnJsonConverter toJson = convertersToJson.get(task.getClass()).getDeclaredConstructor().newInstance();
    System.out.println("Back to editor JSON:");
    System.out.println(toJson.convertToJson(task).toPrettyString());
  }
}
