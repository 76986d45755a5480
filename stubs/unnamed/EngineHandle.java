package unnamed;

import android.app.Activity;
import android.graphics.SurfaceTexture;

import io.flutter.view.TextureRegistry;

/**
 * Stand-in for the Flutter engine: its messenger, its plugins, its activity and the texture
 * registry's surface producers.
 */
public final class EngineHandle {
    public final ChannelMessenger messenger = new ChannelMessenger();
    public final PluginBindingMap bindings = new PluginBindingMap(this);
    public final Activity activity;
    public long nextTextureId;

    public EngineHandle(Activity activity) {
        this.activity = activity;
    }

    public TextureRegistry.SurfaceProducer createSurfaceProducer() {
        return new TextureRegistry.SurfaceProducer(nextTextureId++, new SurfaceTexture(0));
    }
}
