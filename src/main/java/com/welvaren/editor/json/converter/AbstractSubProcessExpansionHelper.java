/*
 * Walks every process's sub-processes depth-first and hands each one, children before parents, to
 * the subclass hook convertSubProcess at most once per id. The public helpers then shift diagram
 * coordinates after a sub-process has changed size. Everything reachable downstream through
 * outgoing sequence flows moves by the width and height difference, including boundary events and
 * nested contents, and the enclosing parent box grows by the same amount. A movedElements list of
 * ids is passed through the walk so nothing moves twice and cycles in the flow graph end. A child
 * that falls outside its parent's box is then pulled back to the end of the flow that enters it.
 */
package com.welvaren.editor.json.converter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.activiti.bpmn.model.Activity;
import org.activiti.bpmn.model.BoundaryEvent;
import org.activiti.bpmn.model.BpmnModel;
import org.activiti.bpmn.model.FlowElement;
import org.activiti.bpmn.model.FlowNode;
import org.activiti.bpmn.model.GraphicInfo;
import org.activiti.bpmn.model.SequenceFlow;
import org.activiti.bpmn.model.SubProcess;
import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

public abstract class AbstractSubProcessExpansionHelper {

  /**
   * One processed-id list is shared across all processes, so a sub-process id already handled in
   * an earlier process is not converted again.
   */
  public void convertSubProcesses(BpmnModel model) {
    List<String> processedSubProcesses = new ArrayList<>();
    for (org.activiti.bpmn.model.Process process : model.getProcesses()) {
      List<SubProcess> subProcesses = getTopLevelSubProcesses(process);
      convertSubProcesses(model, processedSubProcesses, null, subProcesses);
    }
  }

  /**
   * Only direct children of the process are collected here; deeper levels are reached through
   * getChildSubProcesses during the recursion.
   */
  private List<SubProcess> getTopLevelSubProcesses(org.activiti.bpmn.model.Process process) {
    List<SubProcess> subProcesses = new ArrayList<>();
    for (FlowElement element : process.getFlowElements()) {
      if (element instanceof SubProcess) {
        subProcesses.add((SubProcess) element);
      }
    }
    return subProcesses;
  }

  /**
   * Post-order recursion: for A containing B containing C, C is converted with parent B, then B
   * with parent A, then A with parent null, so each parent is converted after its children. A null
   * or empty list does nothing.
   */
  protected void convertSubProcesses(BpmnModel model, List<String> processedSubProcesses,
      SubProcess parent, List<SubProcess> subProcessList) {
    if (CollectionUtils.isNotEmpty(subProcessList)) {
      for (SubProcess subProcess : subProcessList) {
        List<SubProcess> childSubProcessList = getChildSubProcesses(subProcess);
        if (CollectionUtils.isNotEmpty(childSubProcessList)) {
          convertSubProcesses(model, processedSubProcesses, subProcess, childSubProcessList);
        }

        convertSubProcessIfNotProcessed(model, processedSubProcesses, parent, subProcess);
      }
    }
  }

  protected void convertSubProcessIfNotProcessed(BpmnModel model, List<String> processedSubProcesses,
      SubProcess parent, SubProcess subProcess) {
    // Skipping by id keeps a sub-process from being converted twice when it is reached again.
    if (processedSubProcesses.contains(subProcess.getId())) {
      return;
    }
    processedSubProcesses.add(subProcess.getId());

    convertSubProcess(model, parent, subProcess);
  }

  /**
   * Subclass hook; parent is null for sub-processes that sit directly in a process.
   */
  protected abstract void convertSubProcess(BpmnModel model, SubProcess parent, SubProcess subProcess);

  private List<SubProcess> getChildSubProcesses(SubProcess subProcess) {
    List<SubProcess> subProcessList = new ArrayList<>();
    for (FlowElement element : subProcess.getFlowElements()) {
      if (element instanceof SubProcess) {
        subProcessList.add((SubProcess) element);
      }
    }
    return subProcessList;
  }

  /**
   * Shifts what lies downstream of subProcess by both differences at once. For example, growth of
   * 100 wide and 40 tall moves a following task from (300,50) to (400,90). The sub-process's own
   * box and contents stay where they are.
   */
  public void adjustForSubProcessExpansion(BpmnModel model, SubProcess parent, SubProcess subProcess,
      double widthDifference, double heightDifference) {

    // The sub-process and its direct children are marked as moved before the walk, which keeps
    // them in place and stops the walk from looping back into them.
    List<String> movedElements = new ArrayList<>();

    // move the internal node elements
    addFlowElementIdsToList(movedElements, subProcess.getFlowElements());
    movedElements.add(subProcess.getId());

    moveGraphicInfo(subProcess, widthDifference, heightDifference, movedElements, model);
    moveGraphicInfoForBoundaryEvents(subProcess, widthDifference, heightDifference, movedElements, model);

    // A top-level sub-process has no enclosing box to grow.
    if (parent != null) {
      // The parent grows by the same difference that its shifted elements moved by.
      resizeGraphicInfoForElement(parent, widthDifference, heightDifference, model);
      // This runs after the resize, so the bounds check uses the enlarged parent box.
      repositionSubProcessToParentConnector(parent, subProcess, model);
    }
  }

  /**
   * Each boundary event is shifted first and then the path leaving it is followed, since flows
   * from a boundary event are not outgoing flows of the activity.
   */
  public void moveGraphicInfoForBoundaryEvents(Activity activity, double widthDifference, double heightDifference,
      List<String> movedElements, BpmnModel bpmnModel) {
    if (CollectionUtils.isNotEmpty(activity.getBoundaryEvents())) {
      for (BoundaryEvent event : activity.getBoundaryEvents()) {
        // move the boundary event itself
        moveGraphicInfoForElement(event, widthDifference, heightDifference, movedElements, bpmnModel);
        // look for any hops/waypoints that need to be moved
        moveGraphicInfo(event, widthDifference, heightDifference, movedElements, bpmnModel);
      }
    }
  }

  private void addFlowElementIdsToList(Collection<String> ids, Collection<FlowElement> elements) {
    for (FlowElement element : elements) {
      ids.add(element.getId());
    }
  }

  /**
   * Recursive walk along outgoing flows. The waypoints of each flow not yet moved are shifted,
   * then its target, and the walk continues from that target. movedElements acts as the visited
   * set, so a flow or node reached again is skipped and loops terminate.
   */
  public void moveGraphicInfo(FlowNode rootElement,
      double widthDifference,
      double heightDifference,
      List<String> movedElements,
      BpmnModel bpmnModel) {

    if (CollectionUtils.isNotEmpty(rootElement.getOutgoingFlows())) {
      for (SequenceFlow outgoingFlow : rootElement.getOutgoingFlows()) {

        if (movedElements.contains(outgoingFlow.getId())) {
          continue;
        }

        moveGraphicInfoForSequenceFlow(outgoingFlow, widthDifference, heightDifference, movedElements, bpmnModel);

        // Targets are looked up by id across the whole model; an empty target ref is skipped, and
        // a lookup that finds nothing moves nothing.
        if (StringUtils.isNotEmpty(outgoingFlow.getTargetRef()) && !movedElements.contains(outgoingFlow.getTargetRef())) {
          FlowElement targetElement = bpmnModel.getFlowElement(outgoingFlow.getTargetRef());

          moveGraphicInfoForElement(targetElement, widthDifference, heightDifference, movedElements, bpmnModel);

          // Activities carry boundary events that have to move with them.
          if (targetElement instanceof Activity) {
            Activity activity = (Activity) targetElement;
            moveGraphicInfoForBoundaryEvents(activity, widthDifference, heightDifference, movedElements, bpmnModel);

            // A sub-process target moves its whole content, not only its box.
            if (targetElement instanceof SubProcess) {
              // move all elements on the subprocess
              SubProcess targetSubProcess = (SubProcess) targetElement;

              if (CollectionUtils.isNotEmpty(targetSubProcess.getFlowElements())) {
                for (FlowElement childElement : targetSubProcess.getFlowElements()) {

                  if (childElement instanceof SubProcess) {
                    // A nested sub-process moves with its box and all of its contents.
                    if (!movedElements.contains(childElement.getId())) {
                      moveGraphicInfoForElement(childElement, widthDifference, heightDifference, movedElements, bpmnModel);
                      adjustSubProcessElementsHorizontally((SubProcess) childElement, widthDifference, bpmnModel);
                      adjustSubProcessElementsVertically((SubProcess) childElement, heightDifference, bpmnModel);
                    }
                    // This runs even for an already-moved nested sub-process, so the path leaving
                    // it is still followed.
                    moveGraphicInfo((SubProcess) childElement, widthDifference, heightDifference, movedElements, bpmnModel);
                  } else if (childElement instanceof SequenceFlow) {
                    moveGraphicInfoForSequenceFlow(childElement, widthDifference, heightDifference, movedElements, bpmnModel);
                  } else {
                    moveGraphicInfoForElement(childElement, widthDifference, heightDifference, movedElements, bpmnModel);
                  }
                }
              }
            }
          }

          // The walk carries on from the target after its boundary events and contents have moved.
          if (targetElement instanceof FlowNode) {
            moveGraphicInfo((FlowNode) targetElement, widthDifference, heightDifference, movedElements, bpmnModel);
          }
        }
      }
    }
  }

  /**
   * Every waypoint of the flow moves by the same offset; a flow without diagram info is left
   * unchanged.
   */
  public void moveGraphicInfoForSequenceFlow(FlowElement flow, double widthDifference, double heightDifference,
      List<String> movedElements, BpmnModel bpmnModel) {
    if (movedElements != null && movedElements.contains(flow.getId())) {
      return;
    }

    List<GraphicInfo> flowInfoList = bpmnModel.getFlowLocationGraphicInfo(flow.getId());
    if (CollectionUtils.isNotEmpty(flowInfoList)) {
      for (GraphicInfo flowInfo : flowInfoList) {
        flowInfo.setX(flowInfo.getX() + widthDifference);
        flowInfo.setY(flowInfo.getY() + heightDifference);
        movedElements.add(flow.getId());
      }
    }
  }

  /**
   * Only the box origin moves and its width and height stay the same. The id is still recorded as
   * moved when the element has no graphic info.
   */
  public void moveGraphicInfoForElement(FlowElement targetElement, double widthDifference,
      double heightDifference, List<String> movedElements, BpmnModel bpmnModel) {
    if (targetElement != null && movedElements != null && movedElements.contains(targetElement.getId())) {
      return;
    }

    if (targetElement != null) {
      GraphicInfo targetInfo = bpmnModel.getGraphicInfo(targetElement.getId());
      if (targetInfo != null) {
        targetInfo.setX(targetInfo.getX() + widthDifference);
        targetInfo.setY(targetInfo.getY() + heightDifference);
      }
      movedElements.add(targetElement.getId());
    }
  }

  /**
   * Keeps the top-left corner and grows the box, for example width 200 plus 50 gives 250; a
   * negative difference shrinks it. Nothing is recorded in a moved list.
   */
  public void resizeGraphicInfoForElement(FlowElement targetElement, double widthDifference,
      double heightDifference, BpmnModel bpmnModel) {
    if (targetElement != null) {
      GraphicInfo targetInfo = bpmnModel.getGraphicInfo(targetElement.getId());
      if (targetInfo != null) {
        targetInfo.setWidth(targetInfo.getWidth() + widthDifference);
        targetInfo.setHeight(targetInfo.getHeight() + heightDifference);
      }
    }
  }

  /**
   * Applies only when the child box lies wholly outside the parent box. The child and all its
   * contents then move so that its top-left corner lands on the far end of the flow entering it.
   */
  private void repositionSubProcessToParentConnector(SubProcess parent, SubProcess subProcess, BpmnModel model) {

    if (!childIsWithinBoundsOfParent(parent, subProcess, model)) {

      FlowElement inboundSequenceFlow = getInBoundSequenceFlowForSubProcess(parent, subProcess);

      if (inboundSequenceFlow != null) {
        List<GraphicInfo> flowInfoList = model.getFlowLocationGraphicInfo(inboundSequenceFlow.getId());
        // The largest x and the largest y are taken separately, so they can come from different
        // waypoints: (100,200) and (150,120) give (150,200).
        double flowX = getLargestXOnFlow(flowInfoList);
        double flowY = getLargestYOnFlow(flowInfoList);

        // move all the elements inside the sub process to line up
        // also move all the hops on those sequence flows

        GraphicInfo subGraphicInfo = model.getGraphicInfo(subProcess.getId());

        // The contents move first and the box moves last by the same offsets. Each of these calls
        // gets a fresh empty list, so nothing is skipped as already moved.
        adjustSubProcessElementsHorizontally(subProcess, flowX - subGraphicInfo.getX(), model);
        adjustSubProcessElementsVertically(subProcess, flowY - subGraphicInfo.getY(), model);

        moveGraphicInfoForElement(subProcess, flowX - subGraphicInfo.getX(), flowY - subGraphicInfo.getY(),
            new ArrayList<>(), model);
      }
    }
  }

  /**
   * Returns false only when the boxes are fully separate on one axis; touching or partial overlap
   * counts as within. With a parent spanning x 0 to 200, a child starting at x 201 is outside and
   * one starting at 200 is within.
   */
  public boolean childIsWithinBoundsOfParent(SubProcess parent, Activity child, BpmnModel model) {
    GraphicInfo subGraphicInfo = model.getGraphicInfo(child.getId());
    GraphicInfo parentGraphicInfo = model.getGraphicInfo(parent.getId());

    if (((subGraphicInfo.getX() + subGraphicInfo.getWidth() < parentGraphicInfo.getX())
        || (subGraphicInfo.getX() > parentGraphicInfo.getX() + parentGraphicInfo.getWidth()))
        || ((subGraphicInfo.getY() + subGraphicInfo.getHeight() < parentGraphicInfo.getY())
            || (subGraphicInfo.getY() > parentGraphicInfo.getY() + parentGraphicInfo.getHeight()))) {
      return false;
    }

    return true;
  }

  /**
   * Starts from 0.0, so a null or empty list yields 0.
   */
  private double getLargestXOnFlow(List<GraphicInfo> flowInfoList) {
    double maxFlowX = 0.0;

    if (CollectionUtils.isNotEmpty(flowInfoList)) {
      for (GraphicInfo flowInfo : flowInfoList) {
        if (flowInfo.getX() > maxFlowX) {
          maxFlowX = flowInfo.getX();
        }
      }
    }

    return maxFlowX;
  }

  private double getLargestYOnFlow(List<GraphicInfo> flowInfoList) {
    double flowY = 0.0;

    if (CollectionUtils.isNotEmpty(flowInfoList)) {
      for (GraphicInfo flowInfo : flowInfoList) {
        if (flowInfo.getY() > flowY) {
          flowY = flowInfo.getY();
        }
      }
    }

    return flowY;
  }

  /**
   * Searches only the parent's direct elements and matches the target id without regard to case.
   * When several flows enter the sub-process, the last one in list order is returned.
   */
  private FlowElement getInBoundSequenceFlowForSubProcess(SubProcess parent, SubProcess subProcess) {
    FlowElement inboundConnector = null;
    for (FlowElement element : parent.getFlowElements()) {
      if (element instanceof SequenceFlow) {
        SequenceFlow flow = (SequenceFlow) element;
        if (flow.getTargetRef() != null && flow.getTargetRef().equalsIgnoreCase(subProcess.getId())) {
          inboundConnector = flow;
        }
      }
    }
    return inboundConnector;
  }

  /**
   * Recursively moves every element inside the sub-process, nested sub-processes and their
   * contents included, along x only. Each call uses a fresh list, so no element is skipped as
   * already moved.
   */
  private void adjustSubProcessElementsHorizontally(SubProcess subProcess, double difference, BpmnModel model) {
    for (FlowElement flowElement : subProcess.getFlowElements()) {
      if (flowElement instanceof SubProcess) {
        moveGraphicInfoForElement(flowElement, difference, 0, new ArrayList<>(), model);
        adjustSubProcessElementsHorizontally((SubProcess) flowElement, difference, model);
      } else if (flowElement instanceof SequenceFlow) {
        moveGraphicInfoForSequenceFlow(flowElement, difference, 0, new ArrayList<>(), model);
      } else {
        moveGraphicInfoForElement(flowElement, difference, 0, new ArrayList<>(), model);
      }
    }
  }

  /**
   * Vertical counterpart of adjustSubProcessElementsHorizontally, moving along y only.
   */
  private void adjustSubProcessElementsVertically(SubProcess subProcess, double difference, BpmnModel model) {
    for (FlowElement flowElement : subProcess.getFlowElements()) {
      if (flowElement instanceof SubProcess) {
        moveGraphicInfoForElement(flowElement, 0, difference, new ArrayList<>(), model);
        adjustSubProcessElementsVertically((SubProcess) flowElement, difference, model);
      } else if (flowElement instanceof SequenceFlow) {
        moveGraphicInfoForSequenceFlow(flowElement, 0, difference, new ArrayList<>(), model);
      } else {
        moveGraphicInfoForElement(flowElement, 0, difference, new ArrayList<>(), model);
      }
    }
  }

}
