/*
 * A type with no state or behaviour; nothing here reads or fills it.
 */
package com.weltania.file;

public class MenuItemData {}
