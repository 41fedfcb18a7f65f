package com.telvitor.dashlinq.ui.browse.model;

/**
 * Marker of every browse model a presenter can hold.
 */
public interface IBaseModel {
}
