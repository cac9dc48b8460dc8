/*
 * Holds one execution listener of a custom stencil: the event it reacts to and the class name,
 * expression or delegate expression that handles it. It has only plain getters and setters, and
 * nothing checks which of the three handlers is set.
 */
package com.welvaren.editor.json.custom;

public class CustomExecutionListener {

    private String event;
    private String className;
    private String expression;
    private String delegateExpression;

    public String getEvent() {
        return event;
    }

    public void setEvent(String event) {
        this.event = event;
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

}
