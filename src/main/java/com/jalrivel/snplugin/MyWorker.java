/*
 * Declares an empty public class with no fields or methods.
 */
package com.jalrivel.snplugin;

public class MyWorker {
}
