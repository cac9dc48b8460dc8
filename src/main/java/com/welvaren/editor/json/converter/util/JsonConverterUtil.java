/*
 * Reads editor JSON in two ways. It takes the stencil id of a single shape, and it walks nested
 * childShapes recursively. The walk records in one ActivityReferenceMap each shape's override id,
 * the shapes that point at each target, and each shape's parent.
 */
package com.welvaren.editor.json.converter.util;

import com.fasterxml.jackson.databind.JsonNode;

import org.apache.commons.lang3.StringUtils;

public class JsonConverterUtil {

  public static String getBPMNProcessNodeStencilId(JsonNode shapeNode) {
    // asText(null) returns null when stencil or id is missing, so callers receive null rather than
    // an empty string.
    return shapeNode.path("stencil").path("id").asText(null);
  }

  /**
   * Collects the override ids, the outgoing references and the parents of the editor model's
   * shapes, at any depth.
   */
  public static ActivityReferenceMap getActivityReferenceMap(JsonNode editorJsonNode) {
    ActivityReferenceMap activityReferenceMap = new ActivityReferenceMap();
    // Top-level shapes are recorded with a null parent.
    addChildShapes(editorJsonNode, null, activityReferenceMap);
    return activityReferenceMap;
  }

  private static void addChildShapes(JsonNode parentNode, JsonLookupResult parent, ActivityReferenceMap activityReferenceMap) {
    for (JsonNode shapeNode : parentNode.path("childShapes")) {
      String resourceId = shapeNode.path("resourceId").asText(null);
      JsonLookupResult shape = new JsonLookupResult(resourceId, shapeNode);
      String overrideId = shapeNode.path("properties").path("overrideid").asText(null);
      if (StringUtils.isNotEmpty(overrideId)) {
        activityReferenceMap.addOverrideId(resourceId, overrideId);
      }
      for (JsonNode outgoingNode : shapeNode.path("outgoing")) {
        // Each outgoing entry files this shape as incoming for the referenced id; shape A with
        // outgoing [{resourceId:'f1'}] is filed under f1.
        activityReferenceMap.addIncomingActivity(outgoingNode.path("resourceId").asText(null), shape);
      }
      activityReferenceMap.addParent(shape, parent);
      // The walk is depth first: children are walked after the shape is recorded, with the shape
      // as their parent, and a shape without childShapes ends the recursion because path yields a
      // node with no elements.
      addChildShapes(shapeNode, shape, activityReferenceMap);
    }
  }

  /**
   * One shape of the editor model: its resourceId and its JSON.
   */
  public static class JsonLookupResult {

    private final String id;
    private final JsonNode jsonNode;

    public JsonLookupResult(String id, JsonNode jsonNode) {
      this.id = id;
      this.jsonNode = jsonNode;
    }

    public String getId() {
      return id;
    }

    public JsonNode getJsonNode() {
      return jsonNode;
    }
  }
}
