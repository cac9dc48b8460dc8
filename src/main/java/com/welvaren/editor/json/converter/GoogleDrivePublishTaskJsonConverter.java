package com.welvaren.editor.json.converter;

import org.activiti.bpmn.model.Activity;
import org.activiti.bpmn.model.ImplementationType;
import org.activiti.bpmn.model.ServiceTask;

/**
 * Recognises a Google Drive publish task, which ServiceTaskJsonConverter writes back to the editor.
 */
public class GoogleDrivePublishTaskJsonConverter {

  public static final String GOOGLE_DRIVE_PUBLISH_CLASS = "com.welvaren.runtime.activiti.bean.GoogleDriveStepActivityBehavior";

  /**
   * True for a class-type service task with the Google Drive class, or for any service task whose
   * publish task type is "google_drive".
   */
  public static boolean isEqualServiceTaskType(Activity activity) {
    if (!(activity instanceof ServiceTask)) {
      return false;
    }
    ServiceTask serviceTask = (ServiceTask) activity;
    // Either test is enough: a task with another class or type still matches when its publish task
    // type is "google_drive"; both comparisons are case-sensitive.
    return (ImplementationType.IMPLEMENTATION_TYPE_CLASS.equals(serviceTask.getImplementationType())
        && GOOGLE_DRIVE_PUBLISH_CLASS.equals(serviceTask.getImplementation()))
        || "google_drive".equals(BaseBpmnJsonConverter.getPublishServiceTaskType(serviceTask));
  }
}
