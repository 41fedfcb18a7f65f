/*
 * Declares an empty public class with no fields or methods.
 */
package com.telvitor.dashlinq;

public class DataBindingInfo {
}
