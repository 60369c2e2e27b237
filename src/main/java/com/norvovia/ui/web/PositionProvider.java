package com.norvovia.ui.web;

/**
 * Single-method source of an int position, read on demand: how far the host's bottom menu
 * overlaps the page, in pixels.
 */
public interface PositionProvider {
    int getBottomOverlapPx();
}
