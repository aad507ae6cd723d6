/*
 * One-argument callback that takes a T and returns nothing.
 */
package com.seldemex.in.option;

public interface UnitFunction<T> {
  void apply(T t);
}
