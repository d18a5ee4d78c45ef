package com.mivenex.Formatter;

/** A named value formatter, registered by the application's initFormatter. */
public interface IFormatter {
}
