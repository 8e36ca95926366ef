/*
 * An image view that rewrites its measure specs before normal measurement, deriving one dimension
 * from the other by the drawable's minimum width-to-height ratio; measureMode, set directly or
 * through setDrawableType, picks which one, and without a drawable the specs pass through
 * unchanged.
 */
package xrg.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import androidx.appcompat.widget.AppCompatImageView;

public class AdjustImageView extends AppCompatImageView {

    /**
     * Values other than 0, 1 or 2 leave both specs untouched.
     */
    public int measureMode = 0; // 0: height from width (at most), 1: height from width, 2: width from height

    public AdjustImageView(Context context, AttributeSet attrs) {
        super(context, attrs, 0);
        //Set Scale type to Fit Xy so that the image always fill the container
        setAdjustViewBounds(true);
        setScaleType(ImageView.ScaleType.FIT_XY);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        Drawable drawable = getDrawable();

        if (null != drawable) {

            int imageWidth = drawable.getMinimumWidth(); //original image width
            int imageHeight = drawable.getMinimumHeight();//original image height
            switch (measureMode) {
                case 0:
                    // Only wide or square images get the cap. For a 300 width spec and a 400x200
                    // image, height is at most ceil(300*200/400)=150.
                    if (imageWidth >= imageHeight) {
                        heightMeasureSpec = MeasureSpec.makeMeasureSpec((int) Math.ceil((float) MeasureSpec.getSize(widthMeasureSpec) * imageHeight / imageWidth), MeasureSpec.AT_MOST);
                    }
                    break;
                case 2:
                    // For a 200 height spec and a 400x200 image, width becomes exactly 400.
                    widthMeasureSpec = MeasureSpec.makeMeasureSpec((int) (MeasureSpec.getSize(heightMeasureSpec) * ((float) imageWidth / imageHeight)), MeasureSpec.EXACTLY);
                    break;
                case 1:
                    heightMeasureSpec = MeasureSpec.makeMeasureSpec((int) (MeasureSpec.getSize(widthMeasureSpec) * ((float) imageHeight / imageWidth)), MeasureSpec.EXACTLY);
                    break;
                default:
                    break;
            }

        }
        // The adjusted specs still go through the superclass's usual sizing.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    public void setDrawableType(int type) {
        measureMode = type;
    }

}
