/*
 * Runs only the launch method through JUnit, so that Robolectric's runner sets up the app
 * in-process. launch then resolves the launcher activity from the package manager and sets it up.
 * It renders the activity's window into a PNG and prints the title text. main prints the failures,
 * if any, and exits with 0 when the request succeeds and 1 otherwise.
 */
package com.aldevo.appcontrol;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.TextView;


import com.aldevo.pickupkey.R;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Request;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as Android would, on Robolectric: the manifest's launcher activity, with
 * Bluetooth on. It saves a picture of the screen under target/ and prints the title. Not a test.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {

    public static void main(String[] args) {
        // Request.method goes through the class's RunWith runner; calling launch() directly would
        // run without Robolectric's environment and shadows.
        Result result = new JUnitCore().run(Request.method(Launcher.class, "launch"));
        if (!result.wasSuccessful()) {
            System.err.println(result.getFailures());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void launch() throws Exception {
        // Bluetooth is enabled before the activity is built, so the activity is created with the
        // adapter already on.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        // Limiting the MAIN/LAUNCHER intent to this package makes the match the activity that the
        // manifest marks as launcher; resolveActivity gives null if nothing matches.
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(main, 0);
        @SuppressWarnings("unchecked")
        Class<? extends Activity> launcher = (Class<? extends Activity>) Class.forName(info.activityInfo.name);
        // setup runs create, start, post-create, resume and visible, so the decor view is attached
        // and laid out before its size is read below.
        Activity activity = Robolectric.buildActivity(launcher, main).setup().get();

        View screen = activity.getWindow().getDecorView();
        // The bitmap takes the laid-out size of the decor view; ARGB_8888 keeps full colour with
        // alpha.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        File file = new File("target/control_screen.png").getAbsoluteFile();
        FileOutputStream out = new FileOutputStream(file);
        // PNG is lossless, so the quality argument of 100 has no effect on the output.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        // Reads the text that tv_title holds once setup has run.
        System.out.println("title: " + ((TextView) activity.findViewById(R.id.tv_title)).getText());
        System.out.println("screen: " + file);
    }
}
