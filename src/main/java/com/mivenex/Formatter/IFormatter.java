package com.mivenex.Formatter;

/**
 * A named value formatter, the type of AppApplication.initFormatter's map; nothing calls
 * initFormatter, so none is registered.
 */
public interface IFormatter {
}
