package am.graphics.funcxy;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ConfigurationInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The start: launches FuncXY under Robolectric (the Android host here) the way the launcher does,
 * on a stand-in device that reports OpenGL ES 2.0, and writes what its first screen shows to
 * target/start.png. Run it with: mvn -q test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    /** Tells the stand-in device that it has OpenGL ES 2.0, then builds and sets up FuncXY. */
    static FuncXY launch() {
        // setup() takes the activity through create, start and resume, so it is on its first
        // screen when returned.
        return controller().setup().get();
    }

    static ActivityController<FuncXY> controller() {
        ActivityManager activityManager = (ActivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.ACTIVITY_SERVICE);
        ConfigurationInfo info = new ConfigurationInfo();
        // The upper 16 bits hold the major version and the lower 16 the minor, so 0x20000 is 2.0.
        info.reqGlEsVersion = 0x20000;
        // The configuration must be in place before setup() runs the activity's creation.
        Shadows.shadowOf(activityManager).setDeviceConfigurationInfo(info);
        return Robolectric.buildActivity(FuncXY.class);
    }

    /** Lays out and draws the activity's window into a PNG file. */
    static void picture(FuncXY activity, String file) throws Exception {
        View decor = activity.getWindow().getDecorView();
        int width = activity.displayWidth, height = activity.displayHeight;
        // Measuring EXACTLY at the display size lays the window out as a full screen, although it
        // is attached to no real display.
        decor.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, width, height);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // Real pixels are drawn only because the class runs in NATIVE graphics mode.
        decor.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    @Test
    public void start() throws Exception {
        FuncXY activity = launch();
        picture(activity, "target/start.png");
        System.out.println("FuncXY started: " + activity.getTitle() + "; its first screen is in target/start.png");
    }
}
