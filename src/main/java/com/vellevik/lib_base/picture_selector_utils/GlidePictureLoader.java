package com.vellevik.lib_base.picture_selector_utils;

import android.content.Context;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.integration.webp.decoder.WebpDrawable;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;

import i9.a_2;

import w8.f;

public class GlidePictureLoader implements f {

    public static final class Holder {
        public static final GlidePictureLoader INSTANCE = new GlidePictureLoader(null);
    }

    /**
     * One shared transformation for WebP; optionalTransform applies it only when the decoded
     * resource is a WebpDrawable, and other images pass through.
     */
    public final DefaultWebpTransformation uploader = new DefaultWebpTransformation(new IdentityTransformation());

    public static GlidePictureLoader getInstance() {
        return Holder.INSTANCE;
    }

    public GlidePictureLoader() {
    }

    /**
     * Exists for Holder; the EmptyArgs argument is ignored.
     */
    public GlidePictureLoader(EmptyArgs args) {
        this();
    }

    @Override
    public void a(Context context, String url, ImageView into) {
        // Every load method returns without loading when a_2.a(context) is false.
        if (!a_2.a(context)) {
            return;
        }
        Glide.with(context)
                .load(url)
                .optionalTransform(WebpDrawable.class, uploader)
                .into(into);
    }

    @Override
    public void b(Context context) {
        // Requests stay paused for this context until d is called.
        Glide.with(context).pauseRequests();
    }

    @Override
    public void c(Context context, ImageView into, String url, int x, int y) {
        if (!a_2.a(context)) {
            return;
        }
        Glide.with(context)
                .load(url)
                .override(x, y)
                .optionalTransform(WebpDrawable.class, uploader)
                .into(into);
    }

    @Override
    public void d(Context context) {
        Glide.with(context).resumeRequests();
    }

    @Override
    public void e(Context context, String url, ImageView into) {
        if (!a_2.a(context)) {
            return;
        }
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
    public void f(Context context, String url, ImageView into) {
        if (!a_2.a(context)) {
            return;
        }
        Glide.with(context)
                .load(url)
                .override(200, 200)
                .centerCrop()
                .optionalTransform(WebpDrawable.class, uploader)
                .into(into);
    }
}
