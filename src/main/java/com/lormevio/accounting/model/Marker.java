package com.lormevio.accounting.model;

/**
 * 空标记
 */
public class Marker {
}
