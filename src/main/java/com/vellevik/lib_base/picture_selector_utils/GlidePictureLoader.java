/*
 * Implements the picture selector's ImageEngine by passing every request to Glide. Each load
 * method first checks the context with ActivityCompatHelper.assertValidRequest and stops if the
 * check fails. It then builds a Glide request for the URL and applies the shared WebP
 * transformation; the load methods differ only in sizing and cropping. pauseRequests and
 * resumeRequests pause and restart Glide's requests for a context and are meant to be used as a
 * pair. One shared instance is available through getInstance.
 */
package com.vellevik.lib_base.picture_selector_utils;

import android.content.Context;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.integration.webp.decoder.WebpDrawable;
import com.bumptech.glide.integration.webp.decoder.WebpDrawableTransformation;
import com.bumptech.glide.load.resource.UnitTransformation;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.luck.picture.lib.engine.ImageEngine;
import com.luck.picture.lib.utils.ActivityCompatHelper;

public class GlidePictureLoader implements ImageEngine {

    /**
     * Holder idiom: INSTANCE is created only when getInstance first touches Holder, and JVM class
     * initialisation makes that creation happen once.
     */
    public static final class Holder {
        public static final GlidePictureLoader INSTANCE = new GlidePictureLoader(null);
    }

    /**
     * UnitTransformation leaves images unchanged; optionalTransform applies this wrapper only when
     * the decoded resource is a WebpDrawable, so WebP results pass the transform step intact.
     */
    public final WebpDrawableTransformation uploader = new WebpDrawableTransformation(UnitTransformation.get());

    public static GlidePictureLoader getInstance() {
        return Holder.INSTANCE;
    }

    public GlidePictureLoader() {
    }

    /**
     * The argument is ignored; this only gives Holder a separate constructor to call.
     */
    public GlidePictureLoader(EmptyArgs args) {
        this();
    }

    @Override
    public void loadImage(Context context, String url, ImageView into) {
        // Every load method returns without loading when
        // ActivityCompatHelper.assertValidRequest(context) is false.
        if (!ActivityCompatHelper.assertValidRequest(context)) {
            return;
        }
        Glide.with(context)
                .load(url)
                .optionalTransform(WebpDrawable.class, uploader)
                .into(into);
    }

    @Override
    public void pauseRequests(Context context) {
        // Requests stay paused for this context until resumeRequests is called.
        Glide.with(context).pauseRequests();
    }

    /**
     * x and y are passed to override as the target width and height in pixels.
     */
    @Override
    public void loadImage(Context context, ImageView into, String url, int x, int y) {
        if (!ActivityCompatHelper.assertValidRequest(context)) {
            return;
        }
        Glide.with(context)
                .load(url)
                .override(x, y)
                .optionalTransform(WebpDrawable.class, uploader)
                .into(into);
    }

    @Override
    public void resumeRequests(Context context) {
        Glide.with(context).resumeRequests();
    }

    @Override
    public void loadAlbumCover(Context context, String url, ImageView into) {
        if (!ActivityCompatHelper.assertValidRequest(context)) {
            return;
        }
        // Decodes as a Bitmap sized 180x180, then sizeMultiplier 0.5 halves that to about 90x90,
        // then centre-crops and rounds the corners with an 8 px radius.
        Glide.with(context)
                .asBitmap()
                .load(url)
                .override(180, 180)
                .sizeMultiplier(0.5f)
                .transform(new CenterCrop(), new RoundedCorners(8))
                .optionalTransform(WebpDrawable.class, uploader)
                .into(into);
    }

    @Override
    public void loadGridImage(Context context, String url, ImageView into) {
        if (!ActivityCompatHelper.assertValidRequest(context)) {
            return;
        }
        // Grid thumbnails are loaded at 200x200 and centre-cropped; unlike album covers, they get
        // no size multiplier and no rounded corners.
        Glide.with(context)
                .load(url)
                .override(200, 200)
                .centerCrop()
                .optionalTransform(WebpDrawable.class, uploader)
                .into(into);
    }
}
