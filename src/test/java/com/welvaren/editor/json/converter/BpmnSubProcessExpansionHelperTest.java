/*
 * Builds small BPMN models by hand, runs BpmnSubProcessExpansionHelper.convertSubProcesses on
 * them, and checks the bounds and waypoints it writes back into the model. Each test instance has
 * its own model and first process. The helpers add an element to a container and record its
 * graphic info under the element's id. A sub-process made by expanded carries width and height
 * differences of 100 and 40, and the assertions show which elements move by that much, which stay
 * put, and how an enclosing sub-process grows.
 */
package com.welvaren.editor.json.converter;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.activiti.bpmn.model.BoundaryEvent;
import org.activiti.bpmn.model.BpmnModel;
import org.activiti.bpmn.model.FlowElement;
import org.activiti.bpmn.model.FlowElementsContainer;
import org.activiti.bpmn.model.FlowNode;
import org.activiti.bpmn.model.GraphicInfo;
import org.activiti.bpmn.model.Process;
import org.activiti.bpmn.model.SequenceFlow;
import org.activiti.bpmn.model.SubProcess;
import org.activiti.bpmn.model.UserTask;
import org.junit.jupiter.api.Test;

class BpmnSubProcessExpansionHelperTest {

  /**
   * Every helper writes into this one model, whose graphic info is keyed by element id alone, so
   * one id used in two processes shares one entry.
   */
  BpmnModel model = new BpmnModel();
  Process process = process();

  /**
   * Registers the new process with the model before returning it; calling it again, as the second
   * test does, adds another process.
   */
  Process process() {
    Process process = new Process();
    model.addProcess(process);
    return process;
  }

  <T extends FlowElement> T add(FlowElementsContainer container, T element, String id, double x, double y, double width, double height) {
    // The id is set first because both the container entry and the graphic info are keyed by it.
    element.setId(id);
    container.addFlowElement(element);
    GraphicInfo info = new GraphicInfo();
    info.setX(x);
    info.setY(y);
    info.setWidth(width);
    info.setHeight(height);
    model.addGraphicInfo(id, info);
    return element;
  }

  /**
   * The 100 and 40 differences are the offsets the assertions expect downstream, e.g. next moving
   * from 400,130 to 500,170.
   */
  SubProcess expanded(FlowElementsContainer container, String id, double x, double y) {
    SubProcess subProcess = add(container, new SubProcess(), id, x, y, 200, 100);
    subProcess.addExtensionElement(BpmnJsonConverterUtil.createModelerTextExtensionElement("modeler", "subprocess-width-difference", "100"));
    subProcess.addExtensionElement(BpmnJsonConverterUtil.createModelerTextExtensionElement("modeler", "subprocess-height-difference", "40"));
    return subProcess;
  }

  /**
   * Waypoints come as x,y pairs, so an odd count would index past the end of the array.
   */
  void flow(FlowElementsContainer container, String id, FlowNode source, FlowNode target, double... waypoints) {
    SequenceFlow flow = new SequenceFlow(source.getId(), target.getId());
    flow.setId(id);
    container.addFlowElement(flow);
    // The flow is also added to the source's outgoing list, which the tests rely on to make the
    // target count as downstream.
    source.getOutgoingFlows().add(flow);
    List<GraphicInfo> infos = new ArrayList<>();
    for (int i = 0; i < waypoints.length; i += 2) {
      GraphicInfo info = new GraphicInfo();
      info.setX(waypoints[i]);
      info.setY(waypoints[i + 1]);
      infos.add(info);
    }
    model.addFlowGraphicInfoList(id, infos);
  }

  /**
   * Bounds print as "x,y wxh" using Java's double formatting, so 500 appears as 500.0.
   */
  String at(String id) {
    GraphicInfo info = model.getGraphicInfo(id);
    return info.getX() + "," + info.getY() + " " + info.getWidth() + "x" + info.getHeight();
  }

  String waypoints(String id) {
    return model.getFlowLocationGraphicInfo(id).stream().map(i -> i.getX() + "," + i.getY()).collect(Collectors.joining(" "));
  }

  @Test
  void movesWhatFollowsAnExpandedSubProcess() {
    SubProcess subProcess = expanded(process, "sp", 100, 100);
    add(subProcess, new UserTask(), "inner", 120, 120, 50, 50);
    UserTask next = add(process, new UserTask(), "next", 400, 130, 80, 40);
    flow(process, "f1", subProcess, next, 300, 150, 400, 150);
    SubProcess down = add(process, new SubProcess(), "down", 600, 100, 300, 200);
    flow(process, "f2", next, down, 480, 150, 600, 150);
    SubProcess nested = add(down, new SubProcess(), "nested", 620, 120, 100, 60);
    add(nested, new UserTask(), "deep", 630, 130, 20, 20);

    new BpmnSubProcessExpansionHelper().convertSubProcesses(model);

    // next moves by (100, 40), and so do the sub-process and task nested inside down: 620,120
    // becomes 720,160. Their sizes are unchanged.
    assertEquals("500.0,170.0 80.0x40.0", at("next"));
    assertEquals("720.0,160.0 100.0x60.0", at("nested"));
    assertEquals("730.0,170.0 20.0x20.0", at("deep"));
    // Both ends of f1 shift, including the start that sits on the expanded sub-process's edge.
    assertEquals("400.0,190.0 500.0,190.0", waypoints("f1"));
    // The expanded sub-process and its own child keep their recorded bounds.
    assertEquals("100.0,100.0 200.0x100.0", at("sp"));
    assertEquals("120.0,120.0 50.0x50.0", at("inner"));
  }

  @Test
  void shiftsDownstreamElementsOnceAndEachSubProcessIdOnce() {
    SubProcess subProcess = expanded(process, "sp", 100, 100);
    BoundaryEvent timer = add(process, new BoundaryEvent(), "timer", 280, 180, 20, 20);
    // The timer is linked only through the boundary-event list, not a flow, yet it still moves
    // from 280,180 to 380,220.
    subProcess.getBoundaryEvents().add(timer);
    UserTask a = add(process, new UserTask(), "a", 400, 50, 80, 40);
    UserTask b = add(process, new UserTask(), "b", 600, 100, 80, 40);
    flow(process, "f1", subProcess, a, 300, 120, 400, 70);
    flow(process, "f2", subProcess, b, 300, 150, 600, 120);
    flow(process, "f3", a, b, 480, 70, 600, 110);
    // back closes a cycle into the expanded sub-process, and both of its waypoints still shift
    // exactly once.
    flow(process, "back", b, subProcess, 640, 140, 200, 200);

    Process other = process();
    SubProcess sameId = expanded(other, "sp", 100, 100);
    UserTask untouched = add(other, new UserTask(), "untouched", 400, 130, 80, 40);
    flow(other, "f9", sameId, untouched, 300, 150, 400, 150);

    new BpmnSubProcessExpansionHelper().convertSubProcesses(model);

    // b is reachable both through f2 and through a and f3, yet it moves only once, from 600,100 to
    // 700,140.
    assertEquals("700.0,140.0 80.0x40.0", at("b"));
    assertEquals("500.0,90.0 80.0x40.0", at("a"));
    assertEquals("580.0,110.0 700.0,150.0", waypoints("f3"));
    assertEquals("740.0,180.0 300.0,240.0", waypoints("back"));
    assertEquals("380.0,220.0 20.0x20.0", at("timer"));
    assertEquals("100.0,100.0 200.0x100.0", at("sp"));
    // The second process's sub-process reuses the id sp, and its follower stays put.
    assertEquals("400.0,130.0 80.0x40.0", at("untouched"));
  }

  @Test
  void growsTheParentAndMovesAChildOutsideItToItsInboundFlow() {
    SubProcess parent = add(process, new SubProcess(), "parent", 0, 0, 400, 300);
    UserTask first = add(parent, new UserTask(), "first", 20, 40, 80, 40);
    SubProcess child = expanded(parent, "child", 600, 600);
    add(child, new UserTask(), "deep", 610, 610, 20, 20);
    // The child starts at 600,600, outside the parent's 400x300 bounds, and this inbound flow ends
    // at 300,80.
    flow(parent, "in", first, child, 100, 50, 300, 80);

    new BpmnSubProcessExpansionHelper().convertSubProcesses(model);

    // The parent keeps its origin and grows by the child's differences, from 400x300 to 500x340.
    assertEquals("0.0,0.0 500.0x340.0", at("parent"));
    // The child is placed at the last waypoint of in with its size unchanged, and its task moves
    // by the same offset, from 610,610 to 310,90.
    assertEquals("300.0,80.0 200.0x100.0", at("child"));
    assertEquals("310.0,90.0 20.0x20.0", at("deep"));
  }
}
