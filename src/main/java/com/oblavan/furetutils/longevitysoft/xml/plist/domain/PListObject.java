package com.oblavan.furetutils.longevitysoft.xml.plist.domain;

/**
 * Any value of a property list: dict, array, string, integer, real, true or false.
 */
public interface PListObject {
}
