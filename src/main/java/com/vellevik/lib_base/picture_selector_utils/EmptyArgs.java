/*
 * Empty marker type; GlidePictureLoader has a constructor that takes it and ignores it.
 */
package com.vellevik.lib_base.picture_selector_utils;

public final class EmptyArgs {
}
