/*
 * Measures AdjustImageView with a ShapeDrawable of given intrinsic size under exact measure specs,
 * and checks how each drawable type derives one side from the image's aspect ratio.
 */
package xrg.widget;

import static org.junit.Assert.assertEquals;

import android.graphics.drawable.ShapeDrawable;
import android.view.View.MeasureSpec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AdjustImageViewTest {

    /** Measured size {width, height} of an image of w x h in the given specs. */
    private static int[] measure(int mode, int w, int h, int widthSpec, int heightSpec) {
        AdjustImageView view = new AdjustImageView(RuntimeEnvironment.getApplication(), null);
        ShapeDrawable image = new ShapeDrawable();
        image.setIntrinsicWidth(w);
        image.setIntrinsicHeight(h);
        view.setImageDrawable(image);
        view.setDrawableType(mode);
        view.measure(widthSpec, heightSpec);
        return new int[] {view.getMeasuredWidth(), view.getMeasuredHeight()};
    }

    private static int exactly(int size) {
        return MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY);
    }

    @Test
    public void landscapeImagesCapTheHeightAndPortraitOnesPassThrough() {
        // a match_parent height would otherwise stretch the image
        assertEquals(150, measure(0, 400, 200, exactly(300), exactly(1000))[1]);
        assertEquals(1000, measure(0, 200, 400, exactly(300), exactly(1000))[1]);
    }

    @Test
    public void modesOneAndTwoFixTheOtherSideFromTheAspect() {
        // Mode 1 takes width 300 times 400/200, a height of 600; mode 2 takes height 200 times
        // 100/50, a width of 400.
        assertEquals(600, measure(1, 200, 400, exactly(300), exactly(1000))[1]);
        assertEquals(400, measure(2, 100, 50, exactly(1000), exactly(200))[0]);
    }
}
