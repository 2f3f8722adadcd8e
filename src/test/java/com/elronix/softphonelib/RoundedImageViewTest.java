package com.elronix.softphonelib;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(AppTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RoundedImageViewTest {

    private static Bitmap render(Drawable d) {
        Bitmap out = Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888);
        d.setBounds(0, 0, 20, 20);
        d.draw(new Canvas(out));
        return out;
    }

    /** As the avatar code does: image first, then setOval; the drawable handed on is cut round. */
    @Test
    public void ovalSetAfterTheImageRoundsTheDrawableHandedOn() {
        Bitmap red = Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888);
        red.eraseColor(Color.RED);
        RoundedImageView riv = new RoundedImageView(RuntimeEnvironment.getApplication());
        riv.setCornerRadius(10f);
        riv.setBorderWidth(0f);
        riv.setImageDrawable(new BitmapDrawable(RuntimeEnvironment.getApplication().getResources(), red));
        riv.setOval(true);

        Bitmap oval = render(riv.getDrawable());
        assertEquals(0, Color.alpha(oval.getPixel(0, 0)));
        assertEquals(Color.RED, oval.getPixel(10, 10));

        riv.setOval(false);
        riv.setCornerRadius(0f);
        assertEquals(Color.RED, render(riv.getDrawable()).getPixel(0, 0));
    }
}
