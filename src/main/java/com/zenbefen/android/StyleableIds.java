/*
 * Pairs each integer array of attribute resource ids with int constants that give a position
 * inside it, so one attribute's value can be found in a result laid out in the same order as the
 * array. Each array name lists its elements in hexadecimal, and each index constant's final
 * segment names the element it points at.
 */
package com.zenbefen.android;

/**
 * Styleable attribute arrays of the app and the indices into them.
 */
public final class StyleableIds {
  public static final int[] attrs_7f040265 = { 2130969189 };
  public static final int index_7f040265_7f040265 = 0;
  /**
   * Elements run in ascending order; index_..._7f0402f2 is 1 because 2130969330 is the second
   * element.
   */
  public static final int[] attrs_7f04029d_7f0402f2 = { 2130969245, 2130969330 };
  public static final int index_7f04029d_7f0402f2_7f04029d = 0;
  public static final int index_7f04029d_7f0402f2_7f0402f2 = 1;
  public static final int[] attrs_7f04005c = { 2130968668 };
  public static final int index_7f04005c_7f04005c = 0;
  public static final int[] attrs_7f0401b9 = { 2130969017 };
  public static final int index_7f0401b9_7f0401b9 = 0;
  public static final int[] attrs_7f0402c5_7f040368 = { 2130969285, 2130969448 };
  public static final int index_7f0402c5_7f040368_7f0402c5 = 0;
  public static final int index_7f0402c5_7f040368_7f040368 = 1;
  public static final int[] attrs_7f040023_7f040128 = { 2130968611, 2130968872 };
  public static final int index_7f040023_7f040128_7f040023 = 0;
  public static final int index_7f040023_7f040128_7f040128 = 1;
  public static final int[] attrs_7f0401b2_7f0401b3 = { 2130969010, 2130969011 };
  public static final int index_7f0401b2_7f0401b3_7f0401b2 = 0;
  public static final int index_7f0401b2_7f0401b3_7f0401b3 = 1;
  public static final int[] attrs_7f040110_7f04016e = { 2130968848, 2130968942 };
  public static final int index_7f040110_7f04016e_7f040110 = 0;
  public static final int index_7f040110_7f04016e_7f04016e = 1;
  /**
   * 2130968668 also forms attrs_7f04005c, and each array keeps its own index constant for it.
   */
  public static final int[] attrs_7f04005c_7f0402d7 = { 2130968668, 2130969303 };
  public static final int index_7f04005c_7f0402d7_7f04005c = 0;
  public static final int index_7f04005c_7f0402d7_7f0402d7 = 1;
  public static final int[] attrs_7f04032f = { 2130969391 };
  public static final int index_7f04032f_7f04032f = 0;
  /**
   * Reordering an array would require renumbering every index constant that points into it.
   */
  public static final int[] attrs_7f040059_7f04005a_7f04005b = { 2130968665, 2130968666, 2130968667 };
  public static final int index_7f040059_7f04005a_7f04005b_7f040059 = 0;
  public static final int index_7f040059_7f04005a_7f04005b_7f04005a = 1;
  public static final int index_7f040059_7f04005a_7f04005b_7f04005b = 2;
}
