package com.welvaren.editor.json.converter;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.Map;

/**
 * Interface to be used by converters which support decision tables
 */
public interface DecisionTableAwareConverter {

  /**
   * Supplies decision table JSON keyed by Long to the implementing converter.
   */
  void setDecisionTableMap(Map<Long, JsonNode> decisionTableMap);
}
