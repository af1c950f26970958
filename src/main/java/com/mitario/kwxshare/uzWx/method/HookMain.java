/*
 * Declares an empty public class with no fields or methods.
 */
package com.mitario.kwxshare.uzWx.method;

public class HookMain {
}
