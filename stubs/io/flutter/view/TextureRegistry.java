package io.flutter.view;

import android.graphics.SurfaceTexture;
import android.view.Surface;

/**
 * Stand-in for Flutter's texture registry: a surface producer over a SurfaceTexture.
 */
public final class TextureRegistry {
    public static final class SurfaceProducer {
        public final long id;
        public final SurfaceTexture texture;
        public final Surface surface;

        public SurfaceProducer(long id, SurfaceTexture texture) {
            this.id = id;
            this.texture = texture;
            this.surface = new Surface(texture);
        }

        public long id() {
            return id;
        }

        public Surface getSurface() {
            return surface;
        }

        public void release() {
            surface.release();
            texture.release();
        }
    }
}
