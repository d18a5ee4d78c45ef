package com.mivenex.Data;

/**
 * A named source of page data, the type of AppApplication.initData's map; nothing calls initData,
 * so none is registered.
 */
public interface IData {
}
