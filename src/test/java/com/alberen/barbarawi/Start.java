/*
 * Runs the app once under Robolectric with native graphics and prints the action bar title, the
 * title of each pager tab and the rows of the first tab. It then lays the whole window out at 480
 * by 800 pixels and draws it into a PNG file.
 */
package com.alberen.barbarawi;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v4.view.ViewPager;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * Starts the app as its host runs it, against the stand-in WordPress server, prints what the
 * screen shows and writes target/screenshot.png. Not a test: `mvn test -Dtest=Start` runs it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void run() throws Exception {
        // Everything below is read from this one activity, so the prints and the drawing show the
        // same screen state.
        final Barbaraawi activity = Host.start();

        System.out.println("Title: " + activity.getSupportActionBar().getTitle());
        ViewPager pager = activity.findViewById(R.id.vpPager);
        for (int i = 0; i < pager.getAdapter().getCount(); i++) {
            System.out.println("Tab " + i + ": " + pager.getAdapter().getPageTitle(i));
        }
        for (String row : Host.rows(Host.tab(activity, 0))) {
            System.out.println("Row: " + row);
        }

        View root = activity.getWindow().getDecorView();
        // draw renders at the size that layout gives, so measure and layout have to come first.
        // The bitmap has the same 480 by 800 size, so the drawing fills it exactly.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/screenshot.png")) {
            // PNG is lossless, so compress ignores the quality of 100. The path is relative to the
            // working directory, and FileOutputStream fails if target does not exist there.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/screenshot.png");
    }
}
