/*
 * Contract with two operations. The first writes the elements of a container into a JSON array,
 * given an x and y offset for an enclosing sub-process. The second reads one stencil JSON node
 * into the BPMN model, using maps of shapes, stencil items, object representations and nodes
 * passed in by the caller.
 */
package com.welvaren.editor.json.converter;

import com.welvaren.editor.json.custom.CustomStencilItem;
import com.welvaren.editor.json.custom.ProcessJSONRepresentation;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;

import java.util.Map;

import org.activiti.bpmn.model.BaseElement;
import org.activiti.bpmn.model.BpmnModel;
import org.activiti.bpmn.model.FlowElementsContainer;

public interface ActivityProcessor {

    public void processFlowElements(FlowElementsContainer container, BpmnModel model,
            ArrayNode flowElementArray, Map<String, CustomStencilItem> customStencilItemMap, 
            double subProcessX, double subProcessY);
    
    public void processJsonElements(JsonNode stencilItemNode, JsonNode modelNode, BaseElement parentElement,
            Map<String, JsonNode> shapeMap, Map<String, CustomStencilItem> stencilItemMap, 
            Map<Long, ProcessJSONRepresentation> objectRepresentationMap, Map<Long, JsonNode> objectNodeMap,
            BpmnModel bpmnModel);
}
