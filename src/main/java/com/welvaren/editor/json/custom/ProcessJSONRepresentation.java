/*
 * Pairs a map of custom stencil items keyed by string with an editor JSON tree, exposing both
 * through getters.
 */
package com.welvaren.editor.json.custom;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.Map;

public class ProcessJSONRepresentation {

    private final Map<String, CustomStencilItem> stencilSetItems;
    private final JsonNode editorJsonNode;

    /**
     * Both arguments are stored as given, without null checks or copying, so later changes to the
     * passed map show through getStencilSetItems.
     */
    public ProcessJSONRepresentation (Map<String, CustomStencilItem> stencilSetItems, final JsonNode editorJsonNode) {
        this.stencilSetItems = stencilSetItems;
        this.editorJsonNode = editorJsonNode;
    }

    public Map<String, CustomStencilItem> getStencilSetItems() {
        return stencilSetItems;
    }

    public JsonNode getEditorJsonNode() {
        return editorJsonNode;
    }

}
