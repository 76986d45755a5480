package unnamed;

import android.app.Activity;
import android.os.Bundle;

/**
 * Stand-in for the Flutter host activity: it creates an engine for this activity and hands it to
 * configureFlutterEngine. There is no Dart and no Flutter view.
 */
public class FlutterActivityBase extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        configureFlutterEngine(new EngineHandle(this));
    }

    public void configureFlutterEngine(EngineHandle engine) {
    }
}
