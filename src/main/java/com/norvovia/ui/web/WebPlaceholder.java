/*
 * Declares only an empty final class with no members of its own.
 */
package com.norvovia.ui.web;

public final class WebPlaceholder {}
