/*
 * Builds one model of shapes linked by their outgoing references and checks the map that
 * JsonConverterUtil.getActivityReferenceMap makes from it. The map answers two questions: which
 * activities come before a given one, across the edge of a subprocess, and which override id each
 * shape has.
 */
package com.welvaren.editor.json.converter.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.welvaren.editor.json.converter.ConverterTestSupport;

import java.util.Set;

import org.junit.jupiter.api.Test;

class ActivityReferenceMapTest {

  /**
   * Builds a shape with empty properties and a single outgoing link to the given resource id.
   */
  static String shape(String id, String stencil, String outgoing) {
    return "{resourceId:'" + id + "', stencil:{id:'" + stencil + "'}, properties:{}, outgoing:[{resourceId:'" + outgoing + "'}]}";
  }

  @Test
  void answersWhichActivitiesAreInScope() {
    // The chain runs start, flow1, taskA, flow2, decision, flow3, sub, flow4, taskC, with taskB
    // nested inside sub. taskC has no properties and no outgoing list.
    String model = "{childShapes:[" + shape("start", "StartNoneEvent", "flow1") + "," + shape("flow1", "SequenceFlow", "taskA") + ","
        + shape("taskA", "UserTask", "flow2") + "," + shape("flow2", "SequenceFlow", "decision") + ","
        + "{resourceId:'decision', stencil:{id:'DecisionTask'}, properties:{overrideid:'riskCheck'}, outgoing:[{resourceId:'flow3'}]},"
        + shape("flow3", "SequenceFlow", "sub") + ","
        + "{resourceId:'sub', stencil:{id:'SubProcess'}, properties:{overrideid:''}, outgoing:[{resourceId:'flow4'}],"
        + " childShapes:[{resourceId:'taskB', stencil:{id:'UserTask'}, properties:{overrideid:null}, outgoing:[]}]},"
        + shape("flow4", "SequenceFlow", "taskC") + ",{resourceId:'taskC', stencil:{id:'UserTask'}}]}";
    ActivityReferenceMap map = JsonConverterUtil.getActivityReferenceMap(ConverterTestSupport.json(model));

    // taskB's scope holds every shape before sub, and sub itself. It excludes taskB and every
    // shape after sub.
    assertEquals(Set.of("sub", "flow3", "decision", "flow2", "taskA", "flow1", "start"), map.getActivityIdsInScope("taskB"));
    assertTrue(map.getActivityIdsInScope("taskC").containsAll(Set.of("taskB", "sub", "decision", "start")));
    // A lookup by the override id 'riskCheck' gives the same scope as a lookup by the resource id.
    assertTrue(map.getActivityIdsInScope("riskCheck").contains("decision"));
    assertEquals("riskCheck", map.getOverrideId("decision"));
    // An empty or null overrideid falls back to the shape's resourceId.
    assertEquals("sub", map.getOverrideId("sub"));
    assertEquals("taskB", map.getOverrideId("taskB"));
  }
}
