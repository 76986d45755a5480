/*
 * Each layout change of the watched view makes the bridge recompute its texture transform; the new
 * and old bounds are not passed on.
 */
package unnamed;

import android.view.View;

public final class TextureLayoutListener implements View.OnLayoutChangeListener {
    public final NativePlaybackBridge bridge;

    public TextureLayoutListener(NativePlaybackBridge bridge) {
        this.bridge = bridge;
    }

    @Override
    public void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop,
            int oldRight, int oldBottom) {
        bridge.updateTextureTransform();
    }
}
