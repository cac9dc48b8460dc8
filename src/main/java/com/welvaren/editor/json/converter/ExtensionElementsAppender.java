/*
 * Adds each extension element of the list to the element in list order and returns the same
 * element.
 */
package com.welvaren.editor.json.converter;

import java.util.List;

import org.activiti.bpmn.model.BaseElement;
import org.activiti.bpmn.model.ExtensionElement;

public class ExtensionElementsAppender {

	public BaseElement addExtensionElements(List<ExtensionElement> extensionElements, BaseElement element) {
		for (ExtensionElement extensionElement : extensionElements) {
			element.addExtensionElement(extensionElement);
		}
		return element;
	}
}
