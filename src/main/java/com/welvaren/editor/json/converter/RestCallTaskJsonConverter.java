/*
 * Converts an editor JSON shape for the "RestCallTask" stencil into a ServiceTask that delegates
 * to the REST call bean expression, in the JSON-to-BPMN direction only, since convertElementToJson
 * writes nothing and fillBpmnTypes registers nothing. Endpoint settings become field extensions.
 * Each request mapping, response mapping and request header entry becomes its own extension
 * element in the modeler namespace, carrying one attribute per key present, built through
 * addExtenionsAttributeToExtension. isRestCallTask recognises such a task from either its delegate
 * class or its bean expression.
 */
package com.welvaren.editor.json.converter;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.Map;

import org.activiti.bpmn.model.Activity;
import org.activiti.bpmn.model.BaseElement;
import org.activiti.bpmn.model.ExtensionAttribute;
import org.activiti.bpmn.model.ExtensionElement;
import org.activiti.bpmn.model.FieldExtension;
import org.activiti.bpmn.model.FlowElement;
import org.activiti.bpmn.model.ImplementationType;
import org.activiti.bpmn.model.ServiceTask;

public class RestCallTaskJsonConverter extends BaseBpmnJsonConverter {

    // refers to com.welvaren.runtime.activiti.RestCallDelegate implementation
    public static final String REST_CALL_DELEGATE_CLASS = "com.welvaren.runtime.activiti.RestCallDelegate";
    /**
     * The delegate expression that converted tasks are built with, and one of the two
     * implementations isRestCallTask accepts.
     */
    public static final String REST_CALL_DELEGATE_BEAN = "${activiti_restCallDelegate}";

    /**
     * Returns true only for a ServiceTask whose implementation type and implementation match as a
     * pair: the class type with the delegate class name, or the delegate-expression type with the
     * bean expression. A null or non-service activity fails the instanceof test and returns false.
     * The class name under the delegate-expression type also returns false.
     */
    public static boolean isRestCallTask(Activity activity) {

        boolean isRestCallTask = false;
        if (false == (activity instanceof ServiceTask)) {
            return isRestCallTask;
        }

        ServiceTask serviceTask = (ServiceTask) activity;

        if (ImplementationType.IMPLEMENTATION_TYPE_CLASS.equals(serviceTask.getImplementationType())
                && REST_CALL_DELEGATE_CLASS.equals(serviceTask.getImplementation())) {
            isRestCallTask = true;
        } else if (ImplementationType.IMPLEMENTATION_TYPE_DELEGATEEXPRESSION.equals(serviceTask.getImplementationType())
                && REST_CALL_DELEGATE_BEAN.equals(serviceTask.getImplementation())) {
            isRestCallTask = true;
        }

        return isRestCallTask;
    }

    public static void fillTypes(Map<String, Class<? extends BaseBpmnJsonConverter>> convertersToBpmnMap,
                                 Map<Class<? extends BaseElement>, Class<? extends BaseBpmnJsonConverter>> convertersToJsonMap) {

        fillJsonTypes(convertersToBpmnMap);
        fillBpmnTypes(convertersToJsonMap);
    }

    public static void fillJsonTypes(Map<String, Class<? extends BaseBpmnJsonConverter>> convertersToBpmnMap) {
        // The key matches the stencil id returned by getStencilId.
        convertersToBpmnMap.put("RestCallTask", RestCallTaskJsonConverter.class);
    }

    public static void fillBpmnTypes(Map<Class<? extends BaseElement>, Class<? extends BaseBpmnJsonConverter>> convertersToJsonMap) {
        // No override required from the BaseBpmnJsonConverter
    }

    @Override
    protected String getStencilId(BaseElement baseElement) {
        return "RestCallTask";
    }

    @Override
    protected void convertElementToJson(ObjectNode propertiesNode, BaseElement baseElement) {
        // No element required from the JSON editor
    }

    @Override
    protected FlowElement convertJsonToElement(JsonNode elementNode, JsonNode modelNode, Map<String, JsonNode> shapeMap) {

        // New tasks always reference the bean expression; REST_CALL_DELEGATE_CLASS is used only by
        // isRestCallTask.
        ServiceTask task = createDelegateAsyncServiceTask(REST_CALL_DELEGATE_BEAN);

        JsonNode endpointNode = getProperty("restcalltask_endpoint", elementNode);
        if (endpointNode != null) {

            // Endpoint config id and name become the baseEndpoint and baseEndpointName fields
            // separately, each only when its key is present. rest_url and http_method are read
            // from the endpoint node itself and do not depend on endpoint_config.
            if (endpointNode.has("endpoint_config")) {

                JsonNode endpointConfigNode = endpointNode.get("endpoint_config");

                if (endpointConfigNode != null && endpointConfigNode.has("id")) {

                    FieldExtension baseEndpoint = new FieldExtension();
                    baseEndpoint.setFieldName("baseEndpoint");
                    baseEndpoint.setStringValue(endpointConfigNode.get("id").asText());
                    task.getFieldExtensions().add(baseEndpoint);
                }

                if (endpointConfigNode != null && endpointConfigNode.has("name")) {

                    FieldExtension baseEndpointName = new FieldExtension();
                    baseEndpointName.setFieldName("baseEndpointName");
                    baseEndpointName.setStringValue(endpointConfigNode.get("name").asText());
                    task.getFieldExtensions().add(baseEndpointName);
                }
            }

            if (endpointNode.has("rest_url")) {
                FieldExtension restUrl = new FieldExtension();
                restUrl.setFieldName("restUrl");
                restUrl.setStringValue(endpointNode.get("rest_url").asText());
                task.getFieldExtensions().add(restUrl);
            }

            if (endpointNode.has("http_method")) {
                FieldExtension httpMethod = new FieldExtension();
                httpMethod.setFieldName("httpMethod");
                httpMethod.setStringValue(endpointNode.get("http_method").asText());
                task.getFieldExtensions().add(httpMethod);
            }
        }

        JsonNode requestMappingNode = getProperty("restcalltask_request_mapping", elementNode);
        if (requestMappingNode != null) {

            // A non-empty array is read entry by entry, and any other value, including an empty
            // array, falls to the template branch. For an empty array, Jackson's
            // get("jsonTemplate") returns null, so nothing is added.
            if (requestMappingNode.isArray() && requestMappingNode.size() > 0) {

                for (JsonNode mapping : requestMappingNode) {

                    ExtensionElement extensionElement = new ExtensionElement();
                    extensionElement.setNamespace("http://welvaren.com/modeler");
                    extensionElement.setNamespacePrefix("modeler");
                    extensionElement.setName("request-mapping");

                    // Each attribute is added only when its key exists, and asText turns numbers
                    // and booleans into text.
                    if (mapping.has("jsonPropertyName"))
                        addExtenionsAttributeToExtension(extensionElement,"jsonPropertyName",mapping.get("jsonPropertyName").asText());

                    if (mapping.has("jsonPropertyType"))
                        addExtenionsAttributeToExtension(extensionElement,"jsonPropertyType",mapping.get("jsonPropertyType").asText());

                    if (mapping.has("jsonPropertyValue"))
                        addExtenionsAttributeToExtension(extensionElement,"jsonPropertyValue",mapping.get("jsonPropertyValue").asText());

                    // Form field and response field sources are objects, and only their id is
                    // kept.
                    if (mapping.has("jsonPropertyValueFormField")) {
                        JsonNode propertyValueFormField = mapping.get("jsonPropertyValueFormField");
                        if (propertyValueFormField != null && propertyValueFormField.has("id"))
                            addExtenionsAttributeToExtension(extensionElement, "jsonPropertyValueFormField", propertyValueFormField.get("id").asText());
                    }

                    if (mapping.has("jsonPropertyValueRestResponseField")) {
                        JsonNode propertyValueRestResponseField = mapping.get("jsonPropertyValueRestResponseField");
                        if (propertyValueRestResponseField != null && propertyValueRestResponseField.has("id"))
                            addExtenionsAttributeToExtension(extensionElement, "jsonPropertyValueRestResponseField", propertyValueRestResponseField.get("id").asText());
                    }

                    // One element is added per array entry, even when no key matched and it
                    // carries no attributes.
                    task.addExtensionElement(extensionElement);
                }
            }
            else {

                // mapping given as a JSON template text
                JsonNode requestMappingJsonTemplateNode = requestMappingNode.get("jsonTemplate");
                // The template is stored as an expression rather than a string value like the
                // endpoint fields; a JSON null template is skipped.
                if (requestMappingJsonTemplateNode != null && !requestMappingJsonTemplateNode.isNull()) {

                    FieldExtension jsonTemplateNode = new FieldExtension();
                    jsonTemplateNode.setFieldName("requestMappingJSONTemplate");
                    jsonTemplateNode.setExpression(requestMappingJsonTemplateNode.asText());
                    task.getFieldExtensions().add(jsonTemplateNode);
                }
            }
        }

        JsonNode responseMappingNode = getProperty("restcalltask_response_mapping", elementNode);
        // Response mappings are read only from a non-empty array; an object here adds nothing.
        if (responseMappingNode != null && responseMappingNode.isArray() && responseMappingNode.size() > 0) {

            for (JsonNode mapping : responseMappingNode) {

                ExtensionElement extensionElement = new ExtensionElement();
                extensionElement.setNamespace("http://welvaren.com/modeler");
                extensionElement.setNamespacePrefix("modeler");
                extensionElement.setName("response-mapping");

                if (mapping.has("processVariableName"))
                    addExtenionsAttributeToExtension(extensionElement,"processVariableName",mapping.get("processVariableName").asText());

                if (mapping.has("processVariableType"))
                    addExtenionsAttributeToExtension(extensionElement,"processVariableType",mapping.get("processVariableType").asText());

                if (mapping.has("jsonPropertyName"))
                    addExtenionsAttributeToExtension(extensionElement,"jsonPropertyName",mapping.get("jsonPropertyName").asText());

                task.addExtensionElement(extensionElement);
            }
        }

        JsonNode requestHeadersNode = getProperty("restcalltask_request_headers", elementNode);
        if (requestHeadersNode != null && requestHeadersNode.isArray() && requestHeadersNode.size() > 0) {

            for (JsonNode requestHeaderNode : requestHeadersNode) {

                ExtensionElement extensionElement = new ExtensionElement();
                extensionElement.setNamespace("http://welvaren.com/modeler");
                extensionElement.setNamespacePrefix("modeler");
                extensionElement.setName("request-header");

                // The JSON keys name and value are written as headerName and headerValue
                // attributes.
                if (requestHeaderNode.has("name"))
                    addExtenionsAttributeToExtension(extensionElement,"headerName",requestHeaderNode.get("name").asText());

                if (requestHeaderNode.has("value"))
                    addExtenionsAttributeToExtension(extensionElement,"headerValue",requestHeaderNode.get("value").asText());

                task.addExtensionElement(extensionElement);
            }
        }

        return task;
    }

    /**
     * Each attribute gets the same namespace and prefix as the elements created above, so every
     * element and its attributes share one prefix.
     */
    protected void addExtenionsAttributeToExtension(ExtensionElement element, String attributeName, String value) {

        ExtensionAttribute extensionAttribute = new ExtensionAttribute("http://welvaren.com/modeler", attributeName);
        extensionAttribute.setNamespacePrefix("modeler");
        extensionAttribute.setValue(value);
        element.addAttribute(extensionAttribute);
    }
}
