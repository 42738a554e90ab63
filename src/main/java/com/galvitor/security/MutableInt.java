/*
 * Holds one int that a Security call writes and the caller reads back once the call returns.
 */
package com.galvitor.security;

/**
 * Integer out-parameter of the Security calls, like JNISecurity.MutableErr. A fresh instance
 * reads 0.
 */
public class MutableInt {
  private int value;

  public int GetValue() {
    return this.value;
  }

  public void SetValue(int val) {
    this.value = val;
  }

  @Override
  public String toString() {
    return Integer.toString(value);
  }
}
