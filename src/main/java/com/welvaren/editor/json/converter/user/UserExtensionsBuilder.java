/*
 * Turns user properties found in a JSON node into modeler extension elements, using a
 * UserElementInfo to decide which keys to read and write.
 */
package com.welvaren.editor.json.converter.user;

import com.welvaren.editor.json.converter.BpmnJsonConverterUtil;
import com.fasterxml.jackson.databind.JsonNode;

import java.util.ArrayList;
import java.util.List;

import org.activiti.bpmn.model.ExtensionElement;

public class UserExtensionsBuilder {

    /**
     * Reads email, external id and full name in that order, so the elements keep that order. A
     * null node or absent keys give fewer or no elements, but the returned list itself is never
     * null.
     */
    public List<ExtensionElement> buildExtensionElements(JsonNode jsonNode, UserElementInfo userElementInfo) {
        List<ExtensionElement> extensions = new ArrayList<ExtensionElement>();

        if (jsonNode != null) {
            addExtension(userElementInfo.getEmailDescriptor(), jsonNode, extensions);
            addExtension(userElementInfo.getExternalIdDescriptor(), jsonNode, extensions);
            addExtension(userElementInfo.getFullUserNameDescriptor(), jsonNode, extensions);
        }

        return extensions;
    }

    private void addExtension(ExtensionDescriptor extensionDescriptor, JsonNode jsonNode, List<ExtensionElement> extensions) {
        JsonNode propertyNode = jsonNode.get(extensionDescriptor.getJsonKey());
        // Only a missing key is skipped; a key holding JSON null is still added, with the text
        // that asText returns for it.
        if (propertyNode != null) {
            extensions.add(BpmnJsonConverterUtil.createModelerTextExtensionElement("modeler", extensionDescriptor.getXmlKey(), propertyNode.asText()));
        }
    }

}
