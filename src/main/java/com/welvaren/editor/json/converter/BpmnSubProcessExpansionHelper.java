/*
 * Applies stored size changes for an expanded subprocess. The subprocess must carry both
 * "subprocess-width-difference" and "subprocess-height-difference" extension elements. The text of
 * the first element of each is parsed as a double, and the two values go to
 * adjustForSubProcessExpansion together with the model and the parent.
 */
package com.welvaren.editor.json.converter;

import java.util.List;

import org.activiti.bpmn.model.BpmnModel;
import org.activiti.bpmn.model.ExtensionElement;
import org.activiti.bpmn.model.SubProcess;
import org.apache.commons.collections.CollectionUtils;

public class BpmnSubProcessExpansionHelper extends AbstractSubProcessExpansionHelper {

	@Override
	protected void convertSubProcess(BpmnModel model, SubProcess parent, SubProcess subProcess) {
		List<ExtensionElement> widthDifferenceElements = subProcess.getExtensionElements().get("subprocess-width-difference");
		List<ExtensionElement> heightDifferenceElements = subProcess.getExtensionElements().get("subprocess-height-difference");
		// isNotEmpty also covers a null list for a missing key, so if either difference is missing
		// the layout is left unchanged.
		if (CollectionUtils.isNotEmpty(widthDifferenceElements) && CollectionUtils.isNotEmpty(heightDifferenceElements)) {
			// Double.valueOf throws NumberFormatException if the element text is not numeric.
			double widthDifference = Double.valueOf(widthDifferenceElements.get(0).getElementText());
			double heightDifference = Double.valueOf(heightDifferenceElements.get(0).getElementText());
			adjustForSubProcessExpansion(model, parent, subProcess, widthDifference, heightDifference);
		}
	}
}
