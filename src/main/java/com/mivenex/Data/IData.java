package com.mivenex.Data;

/** A named source of page data, registered by the application's initData. */
public interface IData {
}
