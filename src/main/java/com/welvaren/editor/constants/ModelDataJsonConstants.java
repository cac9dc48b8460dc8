package com.welvaren.editor.constants;

/**
 * Keys for model JSON fields; each value is the literal JSON field name.
 */
public interface ModelDataJsonConstants {

  String MODEL_ID = "modelId";
  String MODEL_NAME = "name";
  String MODEL_REVISION = "revision";
  String MODEL_DESCRIPTION = "description";

}
