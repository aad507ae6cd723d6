/*
 * Generic one-argument function that maps a T to a result of type S.
 */
package com.seldemex.in.option;

public interface Function<T, S> {
  S apply(T t);
}
