/*
 * Declares an empty class with no fields or methods of its own.
 */
package com.veldevel.ocp.executor.internal.auth.http;

public class FormBaseAuthConfig {}
