/*
 * Keeps, per activity id, its incoming references, its children and its parent, plus a two-way
 * mapping between resource ids and override ids. Lookups try the given id, then its override id,
 * then its resource id, so callers can ask with either form. Registration goes through
 * addIncomingActivity, addParent and addOverrideId; the queries only read these maps.
 * getActivitiesInScope walks backwards from an activity through incoming references and parents,
 * descending into the children of what it reaches.
 */
package com.welvaren.editor.json.converter.util;

import com.welvaren.editor.json.converter.util.JsonConverterUtil.JsonLookupResult;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * This class is used to collect and store references to all activities present in the workflow.
 * 
 *
 */
public class ActivityReferenceMap {

  /**
   * Maps the activities to lists of their references.
   * 
   */
  protected Map<String, List<JsonLookupResult>> incomingActivitiesMap = new HashMap<String, List<JsonLookupResult>>();
  /**
   * Maps a parent activity id to its children, in the order addParent registered them.
   */
  protected Map<String, List<JsonLookupResult>> childActivitiesMap = new HashMap<String, List<JsonLookupResult>>();

  /**
   * Maps a child id to a single parent; a later addParent for the same child replaces the earlier
   * parent.
   */
  protected Map<String, JsonLookupResult> parentMap = new HashMap<String, JsonLookupResult>();

  /**
   * These two maps are kept as inverses by addOverrideId and let each lookup retry with the other
   * form of an id.
   */
  protected Map<String, String> override2Resource = new HashMap<String, String>();
  protected Map<String, String> resource2Override = new HashMap<String, String>();

  public ActivityReferenceMap() {

  }

  /**
   * Built only from the values of incomingActivitiesMap, so an activity appears here only if it
   * was registered as an incoming reference of some activity. When several references share an id,
   * the first one met is kept.
   */
  public Map<String, JsonLookupResult> getAllActivities() {
    Map<String, JsonLookupResult> allActivities = new HashMap<String, JsonLookupResult>();
    for (List<JsonLookupResult> referencingActivities : incomingActivitiesMap.values()) {
      if (referencingActivities != null) {
        for (JsonLookupResult activity : referencingActivities) {
          if (!allActivities.containsKey(activity.getId())) {
            allActivities.put(activity.getId(), activity);
          }
        }
      }
    }
    return allActivities;
  }

  /**
   * @return the list of activities referencing the specified activity, or
   *         an empty list if no references are found.
   */
  public List<JsonLookupResult> getIncomingActivities(String activityId) {
    // The first non-null list wins: first the id as given, then its override id, then the resource
    // id it overrides.
    List<JsonLookupResult> references = incomingActivitiesMap.get(activityId);
    if (references == null) {
      String overrideId = resource2Override.get(activityId);
      references = incomingActivitiesMap.get(overrideId);
    }
    if (references == null) {
      String resourceId = override2Resource.get(activityId);
      references = incomingActivitiesMap.get(resourceId);
    }
    // The empty list is returned but not stored, so adding to it registers nothing.
    if (references == null) {
      references = new LinkedList<JsonLookupResult>();
    }
    return references;
  }

  /**
   * Uses the same three-step id fallback as getIncomingActivities, but returns null when no parent
   * is found.
   */
  public JsonLookupResult getParentActivity(String activityId) {
    JsonLookupResult parent = parentMap.get(activityId);
    if (parent == null) {
      String overrideId = resource2Override.get(activityId);
      parent = parentMap.get(overrideId);
    }
    if (parent == null) {
      String resourceId = override2Resource.get(activityId);
      parent = parentMap.get(resourceId);
    }
    return parent;
  }
  
  /**
   * Records an incoming activity reference for the given activity.
   */
  protected void addIncomingActivity(String activityId, JsonLookupResult incomingActivity) {
    
    // The list is stored even when incomingActivity is null. The id then counts as known, and
    // later lookups return that empty list without trying the override or resource ids.
    List<JsonLookupResult> activities = incomingActivitiesMap.get(activityId);
    if(activities == null) {
      activities = new LinkedList<JsonLookupResult>();
      incomingActivitiesMap.put(activityId, activities);
    }
    if(incomingActivity != null) {
      activities.add(incomingActivity);
    }
  }
  
  public void addOverrideId(String resourceId, String overrideId) {
    resource2Override.put(resourceId, overrideId);
    override2Resource.put(overrideId, resourceId);
  }
  
  /**
   * Registering the same pair twice lists the child twice under the parent.
   */
  public void addParent(JsonLookupResult childActivity, JsonLookupResult parentActivity) {
    if (childActivity == null || parentActivity == null) {
      return;
    }
    
    parentMap.put(childActivity.getId(), parentActivity);
    
    List<JsonLookupResult> childActivities = childActivitiesMap.get(parentActivity.getId());
    if(childActivities == null) {
      childActivities = new LinkedList<JsonLookupResult>();
      childActivitiesMap.put(parentActivity.getId(), childActivities);
    }
    
    childActivities.add(childActivity);
  }
  
  public List<JsonLookupResult> getChildActivities(String activityId) {
    List<JsonLookupResult> childActivities = childActivitiesMap.get(activityId);
    if (childActivities == null) {
      String overrideId = resource2Override.get(activityId);
      childActivities = childActivitiesMap.get(overrideId);
    }
    if (childActivities == null) {
      String resourceId = override2Resource.get(activityId);
      childActivities = childActivitiesMap.get(resourceId);
    }
    
    if (childActivities == null) {
      childActivities = new LinkedList<JsonLookupResult>();
    }
    return childActivities;
  }
  
  /**
   * Passes true for includeCurrentActivityScope, so a DecisionTask start activity is included; a
   * null id gives the ids of getAllActivities.
   */
  public Set<String> getActivityIdsInScope(String activityId) {
    Map<String, JsonLookupResult> activitiesInScope = getActivitiesInScope(activityId, true);
    
    Set<String> activityIds = new HashSet<String>();
    for (JsonLookupResult activity : activitiesInScope.values()) {
      if (!activityIds.contains(activity.getId())) {
        activityIds.add(activity.getId());
      }
    }
    return activityIds;
  }

  /**
   * A null id returns getAllActivities and ignores the flag; a null flag with a non-null id throws
   * on unboxing. Example: for the flow A to B to C, with X a child of B, a call for C collects B,
   * X and A but not C, because the walk starts without following the start activity's children.
   */
  public Map<String, JsonLookupResult> getActivitiesInScope(String lastActivityId, Boolean includeCurrentActivityScope) {
    Map<String, JsonLookupResult> activitiesInScope = new HashMap<String, JsonLookupResult>();
    if (lastActivityId != null) {
      getActivitiesInScope(activitiesInScope, lastActivityId, false, includeCurrentActivityScope);
    } else {
      activitiesInScope = getAllActivities();
    }
    return activitiesInScope;
  }

  /**
   * Fills activitiesInScope in place. Each id is added before the walk recurses into it, and each
   * branch checks containsKey first, so cycles in the flow end the walk instead of looping.
   */
  protected void getActivitiesInScope(Map<String, JsonLookupResult> activitiesInScope, String activityId, boolean followChildren, boolean includeCurrentActivityScope) {
    
    // On every visit this rebuilds getAllActivities and looks the activity up with the id
    // fallbacks. The activity is stored under the id passed in, and only if its stencil is
    // DecisionTask.
    if (includeCurrentActivityScope) {
      JsonLookupResult thisActivity = null;
      Map<String, JsonLookupResult> allActivities = getAllActivities();
      thisActivity = allActivities.get(activityId);
      
      if (thisActivity == null) {
        String overrideId = resource2Override.get(activityId);
        thisActivity = allActivities.get(overrideId);
      }
      if (thisActivity == null) {
        String resourceId = override2Resource.get(activityId);
        thisActivity = allActivities.get(resourceId);
      }
      
      if (thisActivity != null) {
        String stencilId = JsonConverterUtil.getBPMNProcessNodeStencilId(thisActivity.getJsonNode());
        if ("DecisionTask".equals(stencilId)) {
          activitiesInScope.put(activityId, thisActivity);
        }
      }
    }
    
    // Children are followed with followChildren true, so the whole subtree under a reached
    // container is collected.
    if (followChildren) {
      List<JsonLookupResult> childActivities = getChildActivities(activityId);
      if (childActivities != null) {
        for (JsonLookupResult childActivity : childActivities) {
          String childActivityId = childActivity.getId();
          if (childActivityId != null && !activitiesInScope.containsKey(childActivityId)) {
            activitiesInScope.put(childActivityId, childActivity);
            
            getActivitiesInScope(activitiesInScope, childActivityId, true, includeCurrentActivityScope);
          }
        }
      }
    }
    
    // Each incoming activity is explored with followChildren true, which pulls in its children and
    // continues to its own predecessors and parent.
    List<JsonLookupResult> referencingActivities = getIncomingActivities(activityId);
    if (referencingActivities != null) {
      for (JsonLookupResult referencingActivityJsonLookupResult : referencingActivities) {
        String referencingActivityId = referencingActivityJsonLookupResult.getId();
        if (referencingActivityId != null && !activitiesInScope.containsKey(referencingActivityId)) {
          activitiesInScope.put(referencingActivityId, referencingActivityJsonLookupResult);
          
          // now start collecting related activities
          getActivitiesInScope(activitiesInScope, referencingActivityId, true, includeCurrentActivityScope);
        }
      }
    }
    
    // The parent is explored with followChildren false: its predecessors and ancestors are
    // collected, but its other children come in only if they are reached some other way.
    JsonLookupResult parentActivity = getParentActivity(activityId);
    if (parentActivity != null) {
      String parentActivityId = parentActivity.getId();
      if (parentActivityId != null && !activitiesInScope.containsKey(parentActivityId)) {
        activitiesInScope.put(parentActivityId, parentActivity);
        
        getActivitiesInScope(activitiesInScope, parentActivityId, false, includeCurrentActivityScope);
      }
    }
  }

  /**
   * Returns the given id itself when no override is registered for it.
   */
  public String getOverrideId(String resourceId) {
    String overrideId = resource2Override.get(resourceId);
    if (overrideId != null) {
      return overrideId;
    }
    return resourceId;
  }
}
