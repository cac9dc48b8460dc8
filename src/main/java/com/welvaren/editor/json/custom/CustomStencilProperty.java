/*
 * Describes one property of a custom stencil: its id, its type and the XML property name it is
 * written under, all plain strings with no checks.
 */
package com.welvaren.editor.json.custom;

public class CustomStencilProperty {

    private String id;
    private String type;
    private String xmlPropertyName;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getXmlPropertyName() {
        return xmlPropertyName;
    }

    public void setXmlPropertyName(String xmlPropertyName) {
        this.xmlPropertyName = xmlPropertyName;
    }

}
