/*
 * Empty class with no fields or methods, so it holds nothing.
 */
package com.welbefen.jtt.bean;

public class VipPerformanceData {
}
