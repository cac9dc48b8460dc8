/*
 * Lets a converter be given sub-process JSON representations keyed by Long id.
 */
package com.welvaren.editor.json.converter;

import com.welvaren.editor.json.custom.ProcessJSONRepresentation;

import java.util.Map;

public interface SubProcessAwareConverter {

    public void setSubProcessMap(Map<Long, ProcessJSONRepresentation> subProcessMap);
}
