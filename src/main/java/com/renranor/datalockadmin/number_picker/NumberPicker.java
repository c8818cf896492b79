package com.renranor.datalockadmin.number_picker;

/**
 * Type of the settings screen's unused numberPicker field; it has no members.
 */
public class NumberPicker {
}
