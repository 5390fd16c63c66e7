/*
 * The two tests share run and differ only in launcher activity, run time and screen qualifiers.
 * The watch gets ten seconds from the splash screen, and the phone gets two from the main
 * activity. run points the JVM's HTTP proxy properties at the local web services before any app
 * code runs. It then drives a Host, renders the top activity's decor view into a bitmap and walks
 * that view's tree for text.
 */
package com.obroren.wearpocketguide.rome;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.IOException;

import webstandin.WebServicesStandIn;

/**
 * The start of each half under Robolectric (README): opens the half's launcher activity as Android
 * would, lets the Host run the app, then writes a picture of the screen reached to target/ and
 * prints its texts. The stand-in web services run meanwhile, reached through the JVM's proxy.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    @Config(qualifiers = "w240dp-h240dp")
    public void watch() throws IOException {
        run(SplashActivity.class, 10000, "watch");
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp")
    public void phone() throws IOException {
        run(MainActivity.class, 2000, "phone");
    }

    private void run(Class<? extends Activity> launcher, long millis, String name) throws IOException {
        // The port is read back from getPort rather than taken from the 0 passed in.
        WebServicesStandIn webServices = WebServicesStandIn.start(0);
        // These are JVM-wide system properties, so URL connections opened by the app in this JVM
        // go through that local port.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(webServices.getPort()));
        try {
            Host host = new Host();
            host.open(launcher, new Intent(Intent.ACTION_MAIN));
            host.run(millis);

            // top() is null if every activity finished during the run, and the next line then
            // throws.
            Activity top = host.top();
            View root = top.getWindow().getDecorView();
            int width = top.getResources().getDisplayMetrics().widthPixels;
            int height = top.getResources().getDisplayMetrics().heightPixels;
            // EXACTLY specs at the display's pixel size make the decor view fill the whole picture
            // before it is drawn.
            root.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
            root.layout(0, 0, width, height);
            Bitmap picture = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(picture));
            // The path is relative, so the picture lands in target/ under the working directory,
            // which must already exist.
            FileOutputStream out = new FileOutputStream("target/" + name + ".png");
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.close();

            System.out.println("Screen reached: " + top.getClass().getSimpleName() + " (picture: target/" + name + ".png)");
            printTexts(root);
        } finally {
            webServices.stop();
        }
    }

    /**
     * Views are visited depth-first in child order, and a view that is not VISIBLE hides its whole
     * subtree from the output.
     */
    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            // Newlines become spaces, so each text prints on one indented line.
            System.out.println("  " + ((TextView) view).getText().toString().replace('\n', ' '));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
