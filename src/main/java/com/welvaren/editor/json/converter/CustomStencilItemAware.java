/*
 * Lets a converter receive the custom stencil items, keyed by string.
 */
package com.welvaren.editor.json.converter;

import com.welvaren.editor.json.custom.CustomStencilItem;

import java.util.Map;

public interface CustomStencilItemAware {

  void setCustomStencilItems(Map<String, CustomStencilItem> customStencilItems);

}
