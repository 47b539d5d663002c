// Stand-in for the SIP engine's video window: keeps its surfaces and reports them, draws no video; see README.
package org.linphone.mediastream.video;

import android.view.SurfaceHolder;
import android.view.SurfaceView;

/**
 * Holds the surface that shows the remote video and the one that shows the own camera (either may be null) and tells
 * its listener when each is created and destroyed; release() stops that and forgets them.
 */
public class AndroidVideoWindowImpl {
    public interface VideoWindowListener {
        void onVideoRenderingSurfaceReady(AndroidVideoWindowImpl vw, SurfaceView surface);

        void onVideoRenderingSurfaceDestroyed(AndroidVideoWindowImpl vw);

        void onVideoPreviewSurfaceReady(AndroidVideoWindowImpl vw, SurfaceView surface);

        void onVideoPreviewSurfaceDestroyed(AndroidVideoWindowImpl vw);
    }

    private SurfaceView renderingSurface;
    private SurfaceView previewSurface;
    private VideoWindowListener listener;
    private final SurfaceHolder.Callback renderingCallback = new Callback(true);
    private final SurfaceHolder.Callback previewCallback = new Callback(false);

    public AndroidVideoWindowImpl(SurfaceView renderingSurface, SurfaceView previewSurface,
            VideoWindowListener listener) {
        this.renderingSurface = renderingSurface;
        this.previewSurface = previewSurface;
        this.listener = listener;
        if (renderingSurface != null) {
            renderingSurface.getHolder().addCallback(renderingCallback);
        }
        if (previewSurface != null) {
            previewSurface.getHolder().addCallback(previewCallback);
        }
    }

    public synchronized void release() {
        if (renderingSurface != null) {
            renderingSurface.getHolder().removeCallback(renderingCallback);
        }
        if (previewSurface != null) {
            previewSurface.getHolder().removeCallback(previewCallback);
        }
        renderingSurface = null;
        previewSurface = null;
        listener = null;
    }

    private class Callback implements SurfaceHolder.Callback {
        private final boolean rendering;

        Callback(boolean rendering) {
            this.rendering = rendering;
        }

        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            synchronized (AndroidVideoWindowImpl.this) {
                if (listener == null) {
                    return;
                }
                if (rendering) {
                    listener.onVideoRenderingSurfaceReady(AndroidVideoWindowImpl.this, renderingSurface);
                } else {
                    listener.onVideoPreviewSurfaceReady(AndroidVideoWindowImpl.this, previewSurface);
                }
            }
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            synchronized (AndroidVideoWindowImpl.this) {
                if (listener == null) {
                    return;
                }
                if (rendering) {
                    listener.onVideoRenderingSurfaceDestroyed(AndroidVideoWindowImpl.this);
                } else {
                    listener.onVideoPreviewSurfaceDestroyed(AndroidVideoWindowImpl.this);
                }
            }
        }
    }
}
