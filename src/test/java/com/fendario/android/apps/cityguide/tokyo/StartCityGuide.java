package com.fendario.android.apps.cityguide.tokyo;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;

import com.fendario.android.stubs.StubServers;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The app's start, Robolectric being its host: launches the splash screen as the launcher does,
 * with the server stand-ins running on this machine, follows it to the screen it opens, and prints what that screen shows (and a PNG of it).
 * Run: mvn -B test -Dtest=StartCityGuide -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartCityGuide {

    @Test
    public void start() throws Exception {
        StubServers.start();
        Activity splash = AppDriver.launch();
        Intent next = AppDriver.next(splash);
        System.out.println("== splash opened " + next.getComponent().getShortClassName());
        Activity screen = AppDriver.start(next).get();
        View root = screen.getWindow().getDecorView();
        System.out.println("== " + screen.getClass().getSimpleName() + " shows:");
        for (String text : AppDriver.visibleTexts(root)) {
            System.out.println("   " + text);
        }
        File png = new File("target", "start-screen.png");
        try {
            root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
            root.layout(0, 0, 480, 800);
            Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
            root.draw(new android.graphics.Canvas(bitmap));
            FileOutputStream out = new FileOutputStream(png);
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.close();
            System.out.println("== picture: " + png);
        } catch (Throwable e) {
            System.out.println("== no picture: native graphics unavailable here (" + e + ")");
        }
    }
}
