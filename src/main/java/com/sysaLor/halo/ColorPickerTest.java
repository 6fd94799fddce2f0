/*
 * Shows a ColorPicker, sized from the screen height and starting at blue, inside the colorView
 * frame. Its listener's callbacks do nothing.
 */
package com.sysaLor.halo;

import android.graphics.Color;
import android.graphics.Point;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.view.Display;
import android.widget.FrameLayout;

import com.sysaLor.halo.customWidgets.ColorPicker;
import com.sysaLor.halo.util.AppLog;

public class ColorPickerTest extends AppCompatActivity {
    private ColorPicker colorPicker;
    private int pickerSize = 0;

    // Your custom listener implementations
    private ColorPicker.ColorPickerListener colorPickerListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_color_picker_test);

        // The picker constructor requires a listener. All four callbacks are empty, so color
        // changes and selections are not acted on.
        colorPickerListener = new ColorPicker.ColorPickerListener() {
            @Override
            public void onColorChanged(int color) {

            }

            @Override
            public void onColorSelected(int color) {

            }

            @Override
            public void onDragStart() {

            }

            @Override
            public void onSliderReleased() {

            }


        };

        if (pickerSize == 0) {
            DisplayMetrics metrics = new DisplayMetrics();
            this.getWindowManager().getDefaultDisplay().getMetrics(metrics);
            Display display = getWindowManager().getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);
            pickerSize = size.y;

            // The size is the screen height in pixels divided by 3.5 and truncated; for example, a
            // height of 1920 gives 548.
            pickerSize = (int) (pickerSize / 3.5);

            int screenheight = size.y;
            AppLog.warn("dpi", pickerSize + " ");
        } else {
            AppLog.warn("dpi != 0", pickerSize + " ");
        }

        // Starts at Color.BLUE with the computed size and a null last argument, then is added to
        // the frame.
        colorPicker = new ColorPicker(this, colorPickerListener, Color.BLUE, pickerSize, null);
        FrameLayout pickerFrameLayout = (FrameLayout) findViewById(R.id.colorView);
        pickerFrameLayout.addView(colorPicker);


    }
}
