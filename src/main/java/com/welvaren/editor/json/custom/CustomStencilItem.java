/*
 * Carries the settings of one custom palette stencil as a mutable bean. These are the script or
 * service task values it maps to, its asynchronous and exclusive flags, its property definitions
 * and its execution listeners. Both lists start empty rather than null, but the setters store
 * whatever list they are given.
 */
package com.welvaren.editor.json.custom;

import java.util.ArrayList;
import java.util.List;

/**
 * A custom stencil of the editor palette: the script or service task it stands for, its
 * properties and its execution listeners.
 */
public class CustomStencilItem {

    private String id;
    private String customType;
    private String scriptFormat;
    private String script;
    private String className;
    private String expression;
    private String delegateExpression;
    /**
     * Defaults to false, as exclusive does.
     */
    private boolean asynchronous;
    private boolean exclusive;
    /**
     * getStencilProperties returns this list itself, so adding to the returned list changes the
     * item.
     */
    private List<CustomStencilProperty> stencilProperties = new ArrayList<>();
    private List<CustomExecutionListener> executionListeners = new ArrayList<>();

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getCustomType() {
        return customType;
    }

    public void setCustomType(String customType) {
        this.customType = customType;
    }

    public String getScriptFormat() {
        return scriptFormat;
    }

    public void setScriptFormat(String scriptFormat) {
        this.scriptFormat = scriptFormat;
    }

    public String getScript() {
        return script;
    }

    public void setScript(String script) {
        this.script = script;
    }

    public String getClassName() {
        return className;
    }

    public void setClassName(String className) {
        this.className = className;
    }

    public String getExpression() {
        return expression;
    }

    public void setExpression(String expression) {
        this.expression = expression;
    }

    public String getDelegateExpression() {
        return delegateExpression;
    }

    public void setDelegateExpression(String delegateExpression) {
        this.delegateExpression = delegateExpression;
    }

    public boolean isAsynchronous() {
        return asynchronous;
    }

    public void setAsynchronous(boolean asynchronous) {
        this.asynchronous = asynchronous;
    }

    public boolean isExclusive() {
        return exclusive;
    }

    public void setExclusive(boolean exclusive) {
        this.exclusive = exclusive;
    }

    public List<CustomStencilProperty> getStencilProperties() {
        return stencilProperties;
    }

    /**
     * The list is stored as given, not copied, and passing null makes the getter return null.
     */
    public void setStencilProperties(List<CustomStencilProperty> stencilProperties) {
        this.stencilProperties = stencilProperties;
    }

    public List<CustomExecutionListener> getExecutionListeners() {
        return executionListeners;
    }

    /**
     * As with stencil properties, the given list is kept by reference.
     */
    public void setExecutionListeners(List<CustomExecutionListener> executionListeners) {
        this.executionListeners = executionListeners;
    }

}
