/*
 * Single-method callback interface that receives an int depth value.
 */
package com.norvovia.ui.web;

public interface DepthListener {
    void onDepthChanged(int depth);
}
