/*
 * Pairs the key a user property has in the XML model with the key it has in the JSON model, and
 * provides shared constants for the known user properties. UserExtensionsBuilder reads a value
 * from the input node under the JSON key and writes it under the XML key.
 */
package com.welvaren.editor.json.converter.user;

public class ExtensionDescriptor {
    
    private String xmlKey;
    private String jsonKey;

    /**
     * Only USER_EMAIL and USER_EXTERNAL_ID have differing keys; in the other three constants both
     * keys are the same string.
     */
    public static final ExtensionDescriptor USER_EMAIL = new ExtensionDescriptor("user-email", "email");
    public static final ExtensionDescriptor USER_EXTERNAL_ID = new ExtensionDescriptor("user-external-id", "externalId");
    public static final ExtensionDescriptor USERNAME = new ExtensionDescriptor("username", "username");
    public static final ExtensionDescriptor REPOSITORY_USER_ID = new ExtensionDescriptor("repositoryUserId", "repositoryUserId");
    public static final ExtensionDescriptor ACCOUNT_USER_ID = new ExtensionDescriptor("accountUserId", "accountUserId");
    
    public ExtensionDescriptor(String xmlKey, String jsonKey) {
        this.xmlKey = xmlKey;
        this.jsonKey = jsonKey;
    }
    
    public String getXmlKey() {
        return xmlKey;
    }
    
    public String getJsonKey() {
        return jsonKey;
    }
}
