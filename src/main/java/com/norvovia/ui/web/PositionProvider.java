package com.norvovia.ui.web;

/**
 * Single-method source of an int position, read on demand.
 */
public interface PositionProvider {
    int getPosition();
}
