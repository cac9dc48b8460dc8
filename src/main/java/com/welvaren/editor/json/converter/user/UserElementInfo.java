/*
 * Lets each kind of user element choose which ExtensionDescriptor names its email, external id,
 * full name and user-id expression.
 */
package com.welvaren.editor.json.converter.user;

public interface UserElementInfo {

    ExtensionDescriptor getEmailDescriptor();
    ExtensionDescriptor getExternalIdDescriptor();
    ExtensionDescriptor getFullUserNameDescriptor();
    ExtensionDescriptor getUserIdExpressionDescriptor();
    
}
