/*
 * Opens the Bluetooth list screen as a user would and dumps what it shows: two lights are
 * registered with LedLight, Bluetooth is switched on, the list activity is opened and a scan is
 * run through Harness. The visible text of the three lists is then printed row by row, and the
 * whole window is drawn to a PNG under target. print measures and lays out each list before
 * reading its children, and texts gathers a row's text depth first into one line.
 */
package com.ralvavio.easylight;

import android.graphics.Bitmap;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.ralvavio.easylight.activity.BluetoothLEDListActivity;
import com.ralvavio.easylight.host.LedLight;
import com.ralvavio.easylight.host.ShadowLedGatt;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start command (mvn test -Dtest=StartApp): opens the app as a user does, lets two stand-in
 * lights be found, prints the three lists and saves a screenshot. Not part of the test suite.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowLedGatt.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        // Both lights are registered under the current default adapter before the scan, since
        // LedLight drops its lights whenever that adapter changes.
        LedLight.add("LED Light 1", "C0:00:00:00:00:01");
        LedLight.add("LED Light 2", "C0:00:00:00:00:02");
        Harness.bluetoothOn();
        BluetoothLEDListActivity activity = Harness.openList();
        Harness.scan();

        print("Groups", (ViewGroup) activity.findViewById(R.id.nested_expandale_lv));
        print("Added", (ViewGroup) activity.findViewById(R.id.added_bluetooth_rv));
        print("Not added", (ViewGroup) activity.findViewById(R.id.not_added_bluetooth_rv));

        View root = activity.getWindow().getDecorView();
        // The decor view is measured and laid out at an exact 1080 × 1920 before drawing; a view
        // that has not been through layout has zero size and draws nothing into the bitmap.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        root.draw(new android.graphics.Canvas(bitmap));
        File file = new File("target/start-screen.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality of 100 has no effect on the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + file.getAbsolutePath());
    }

    private static void print(String title, ViewGroup list) {
        System.out.println(title + ":");
        // Width is exact but height is AT_MOST, so a list takes only the height its rows need,
        // capped at 1920 px; rows that would fall below that are never created and so are not
        // printed.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.AT_MOST));
        list.layout(0, 0, 1080, list.getMeasuredHeight());
        for (int i = 0; i < list.getChildCount(); i++) {
            StringBuilder row = new StringBuilder();
            texts(list.getChildAt(i), row);
            if (row.length() > 0) {
                System.out.println("  -" + row);
            }
        }
    }

    private static void texts(View view, StringBuilder row) {
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE) {
            row.append(' ').append(((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), row);
            }
        }
    }
}
