/*
 * Supplies the user-property descriptors for one kind of user element: email, external id and full
 * name use the shared descriptors, while the user-id expression is keyed as repositoryUserId.
 */
package com.welvaren.editor.json.converter.user;

public class AlfrescoActionUserElementInfo implements UserElementInfo {

    @Override
    public ExtensionDescriptor getEmailDescriptor() {
        return ExtensionDescriptor.USER_EMAIL;
    }

    @Override
    public ExtensionDescriptor getExternalIdDescriptor() {
        return ExtensionDescriptor.USER_EXTERNAL_ID;
    }

    @Override
    public ExtensionDescriptor getFullUserNameDescriptor() {
        return ExtensionDescriptor.USERNAME;
    }

    @Override
    public ExtensionDescriptor getUserIdExpressionDescriptor() {
        return ExtensionDescriptor.REPOSITORY_USER_ID;
    }

}
