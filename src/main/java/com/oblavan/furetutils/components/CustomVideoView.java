/*
 * A FrameLayout that plays a video from a Uri through a MediaPlayer drawing onto an inner
 * TextureView. It can also copy frames into a Bitmap shown by an ImageView on top, optionally with
 * a chroma-key colour filter. The MediaPlayer exists only while the texture's surface does: it is
 * created in onSurfaceTextureAvailable and released in onSurfaceTextureDestroyed. load and play
 * may therefore come before the player exists; a play call made then is remembered and repeated
 * once the player is prepared. In bitmap mode a Handler tick runs every 10 ms and copies the
 * texture only when its invalidate counter has changed.
 */
package com.oblavan.furetutils.components;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.SurfaceTexture;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.Surface;
import android.view.TextureView;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.io.IOException;

public class CustomVideoView extends FrameLayout implements TextureView.SurfaceTextureListener {

    private MediaPlayer mediaPlayer;
    String path;
    /**
     * Static, so load on one instance changes the Uri that any instance uses when its surface
     * becomes available.
     */
    public static Uri fileUri;
    private CustomTextureView textureView;
    boolean pausing = false;

    Bitmap videoBitmap = null;
    BitmapDrawable videoBitmapDrawable = null;
    ImageView videoImageView = null;

    /**
     * These three fields hold a play call made before the player existed. initiateMediaPlayer
     * replays it after prepare.
     */
    boolean playRequested = false;
    boolean loopingRequested = false;
    Surface videoSurface = null;
    MediaPlayer.OnCompletionListener onCompeltionRequested = null;

    private class CustomTextureView extends TextureView {

        /**
         * Counts invalidate calls. The tick compares it with lastUpdateIdx to skip copying when
         * the view has not been invalidated since the last copy.
         */
        public long updateIdx = 0;

        CustomTextureView(Context c) {
            super(c);
        }

        public final void invalidate() {
            super.invalidate();
            updateIdx ++;
        }
    }

    public CustomVideoView(Context context) {
        this(context, null);
    }

    public CustomVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);

        textureView = new CustomTextureView(context);
        FrameLayout.LayoutParams p = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT);
        // Shifts the texture view far outside the visible area while keeping it in the hierarchy,
        // so its surface is still created.
        textureView.setTranslationX(1000000);
        textureView.setLayoutParams(p);

        addView(textureView);
        textureView.setSurfaceTextureListener(this);

    }

    public void modeRenderToBitmap(boolean renderToBitmap) {
        modeRenderToBitmap(renderToBitmap, ImageView.ScaleType.FIT_CENTER);
    }

    public void modeRenderToBitmap(boolean renderToBitmap, ImageView.ScaleType scaleType) {
        // Acts only when the requested mode differs from the current one, which is judged by
        // whether videoImageView is non-null.
        if ((videoImageView!=null)!=renderToBitmap) {
            if (renderToBitmap) {
                videoImageView = new ImageView(getContext());
                FrameLayout.LayoutParams p = new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT,
                        FrameLayout.LayoutParams.MATCH_PARENT);

                videoImageView.setLayoutParams(p);
                videoImageView.setScaleType(scaleType);

                addView(videoImageView);
                startTicks();
            } else {
                removeView(videoImageView);
                releaseVideoBitmap();
                stopTicks();
            }
        }
    }

    public void load(Uri f) {
        fileUri = f;

        // An existing player is reset and given the surface again before the new source is set.
        // Without a player, the source is set later in onSurfaceTextureAvailable.
        if (mediaPlayer!=null) {
            mediaPlayer.reset();
            mediaPlayer.setSurface(videoSurface);
            initiateMediaPlayer();
        }

        MediaMetadataRetriever metaRetriever = new MediaMetadataRetriever();
        metaRetriever.setDataSource(getContext(), fileUri);
        // Sizes the texture view to the video's own pixel size from metadata. For example, a
        // 1280x720 video gives a 1280x720 px texture view.
        int videoWidth = Integer.valueOf(metaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
        int videoHeight = Integer.valueOf(metaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));

        try { metaRetriever.release(); } catch (IOException e) { }

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(videoWidth, videoHeight);

        textureView.setLayoutParams(params);
    }

    private void initiateMediaPlayer() {
        try {
            mediaPlayer.setDataSource(getContext(), fileUri);
            mediaPlayer.prepare();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (playRequested) play(loopingRequested, onCompeltionRequested);
    }

    public void play(boolean looping, MediaPlayer.OnCompletionListener onCompeltion) {
        if (mediaPlayer==null) {
            playRequested = true;
            loopingRequested = looping;
            onCompeltionRequested = onCompeltion;
        } else {
            // Clears the pending request. A null onCompeltion leaves any earlier completion
            // listener on the player in place.
            playRequested = false;
            onCompeltionRequested = null;
            mediaPlayer.setLooping(looping);
            mediaPlayer.start();
            if (onCompeltion!=null) mediaPlayer.setOnCompletionListener(onCompeltion);

        }


    }

    public void pause() {
        if (mediaPlayer!=null) mediaPlayer.pause();
    }

    public void stop() {
        if (mediaPlayer!=null) mediaPlayer.stop();
    }

    @Override
    protected void onLayout (boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width,
                                          int height) {
        // The player is created only here and bound to this texture's surface. It is prepared at
        // once if a Uri was already loaded.
        videoSurface = new Surface( surface );
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setSurface(videoSurface);

        if (fileUri!=null)
            initiateMediaPlayer();
    }

    protected void releaseVideoBitmap() {
        if (videoBitmap!=null) {
            videoBitmapDrawable = null;
            if (videoImageView!=null) videoImageView.setImageDrawable(null);
            videoBitmap.recycle();
            videoBitmap = null;
            touchVideoBitmapCanvas = null;
        }
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width,
                                            int height) {
        // Discards the cached bitmap, so the next tick allocates a new one at the new texture
        // size.
        releaseVideoBitmap();
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        if (mediaPlayer!=null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        if (videoSurface!=null) {
            videoSurface.release();
            videoSurface = null;
        }
        // Returning true lets the TextureView release the SurfaceTexture itself.
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {


    }

    long lastUpdateIdx = -1;
    private int tickInterval = 10;
    private Handler tickHandler = null;
    Runnable tickRunnable = new Runnable(){
        @Override
        public void run() {
            try {
                updateVideoBitmapTick();
            } finally {
                // Rescheduling in finally keeps the polling going even when a tick throws.
                tickHandler.postDelayed(tickRunnable, tickInterval);
            }
        }
    };

    Canvas touchVideoBitmapCanvas = null;
    Paint touchVideoBitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    /**
     * Keeps RGB unchanged and sets alpha = R - 1.5G + B + A, clamped to 0..255. Opaque pure green
     * gives 0 - 382.5 + 0 + 255 < 0, so it becomes transparent, while opaque white gives 382.5, so
     * it stays opaque at 255.
     */
    ColorMatrixColorFilter colorMatrixFilter = new ColorMatrixColorFilter(new float[] {
            1F, 0F, 0F, 0F, 0F,    0F, 1F, 0F, 0F, 0F,    0F, 0F, 1F, 0F, 0F,    1F, -1.5F, 1F, 1F, 0F
    });
    boolean chromaKeyActive = false;
    /**
     * Takes effect only when a drawable is next created, which happens after the bitmap is
     * reallocated.
     */
    public void setChromaKeyActive(boolean keyActive) {
        chromaKeyActive = keyActive;
    }

    void startTicks() {
        if (tickHandler!=null) return;
        // The Handler uses the calling thread's looper. The first run is direct and then
        // reschedules itself.
        tickHandler = new Handler();
        tickRunnable.run();
    }

    void stopTicks() {
        if (tickHandler==null) return;
        tickHandler.removeCallbacks(tickRunnable);
        tickHandler = null;
    }

    void touchVideoBitmap() {
        // The canvas is cached per bitmap and reset to null in releaseVideoBitmap, so it always
        // wraps the current bitmap.
        if (touchVideoBitmapCanvas==null) touchVideoBitmapCanvas = new Canvas(videoBitmap);
        touchVideoBitmapPaint.setColor(0x01000000);
        touchVideoBitmapCanvas.drawPoint(0,0, touchVideoBitmapPaint);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Leaving bitmap mode stops the ticks and frees the bitmap. The player itself is released
        // only when the surface is destroyed.
        modeRenderToBitmap(false);
        stop();
    }

    protected void updateVideoBitmapTick() {

        // Ticks do nothing before a player exists or while it is paused or stopped.
        if (mediaPlayer == null) return;
        if (!mediaPlayer.isPlaying()) return;

        if (textureView!=null && videoImageView!=null) {
            if (textureView.updateIdx!=lastUpdateIdx) {
                lastUpdateIdx = textureView.updateIdx;
                // The first copy allocates a bitmap of the texture's current size, and later
                // copies reuse it in place.
                if (videoBitmap==null) {
                    videoBitmap = textureView.getBitmap();
                } else {
                    textureView.getBitmap(videoBitmap);
                }
                if (videoBitmap!=null) {
                    // Touch the bitmap
                    touchVideoBitmap();
                    // One drawable is made per bitmap. After that, only an invalidate is needed
                    // because the same bitmap is refilled in place.
                    if (videoBitmapDrawable==null) {
                        videoBitmapDrawable = new BitmapDrawable(getResources(), videoBitmap);
                        if (chromaKeyActive) videoBitmapDrawable.setColorFilter(colorMatrixFilter);
                        videoImageView.setImageDrawable(videoBitmapDrawable);
                    } else {
                        videoImageView.invalidate();
                    }
                }
            }
        }
    }

}
