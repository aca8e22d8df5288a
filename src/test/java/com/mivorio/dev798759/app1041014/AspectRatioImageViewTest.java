/*
 * Checks under Robolectric that an AspectRatioImageView with its fit attribute set to width keeps
 * the exact width it is given and takes its height from the drawable's height-to-width ratio.
 */
package com.mivorio.dev798759.app1041014;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {
    @Test
    public void fitWidthTakesTheHeightFromTheDrawableRatio() {
        AttributeSet attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.fit, "width").build();
        AspectRatioImageView view = new AspectRatioImageView(RuntimeEnvironment.getApplication(), attrs);
        Bitmap bitmap = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
        view.setImageDrawable(new BitmapDrawable(RuntimeEnvironment.getApplication().getResources(), bitmap));

        // The width is fixed at 400 while the height may go up to 1000, so the view chooses the
        // height itself: a 200 by 100 bitmap gives 400 * 100 / 200 = 200.
        view.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.AT_MOST));

        assertEquals(400, view.getMeasuredWidth());
        assertEquals(400 * bitmap.getHeight() / bitmap.getWidth(), view.getMeasuredHeight());
    }
}
