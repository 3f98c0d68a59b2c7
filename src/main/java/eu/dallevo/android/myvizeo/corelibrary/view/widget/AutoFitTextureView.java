package eu.dallevo.android.myvizeo.corelibrary.view.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.TextureView;

/**
 * A {@link TextureView} that can be adjusted to a specified aspect ratio.
 */
public class AutoFitTextureView extends TextureView {

    /* Relative width and height of the requested aspect ratio */
    private int ratioWidth = 0, ratioHeight = 0;

    public AutoFitTextureView(Context context) {
        this(context, null);
    }

    public AutoFitTextureView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AutoFitTextureView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Sets the aspect ratio for this view. The size of the view will be measured
     * based on the ratio calculated from the parameters. Note that the actual
     * sizes of parameters don't matter, that is, calling setAspectRatio(2, 3) and
     * setAspectRatio(4, 6) make the same result.
     *
     * @param width  Relative horizontal size
     * @param height Relative vertical size
     */
    public void setAspectRatio(int width, int height) {
        // Zero is accepted and turns the ratio off. Only negative values are rejected.
        if (width < 0 || height < 0) {
            throw new IllegalArgumentException("Size cannot be negative.");
        }

        ratioWidth = width;
        ratioHeight = height;
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        int surfaceWidth = MeasureSpec.getSize(widthMeasureSpec);
        int surfaceHeight = MeasureSpec.getSize(heightMeasureSpec);

        // Until a non-zero ratio is set, the view fills the offered size.
        if (0 == ratioWidth || 0 == ratioHeight) {
            setMeasuredDimension(surfaceWidth, surfaceHeight);
            return;
        }

        // Fit the view inside the available space while keeping the aspect ratio
        if (surfaceWidth < surfaceHeight * ratioWidth / ratioHeight) {
            // Width is the limit, so 1080x1920 at 3:4 gives 1080x1440. The product is taken before
            // dividing, so only the final result is truncated.
            setMeasuredDimension(surfaceWidth, surfaceWidth * ratioHeight / ratioWidth);
        } else {
            // Integer division truncates. For example, 1000x1000 at 3:7 gives 1000*3/7 = 428, so
            // the view measures 428x1000.
            setMeasuredDimension(surfaceHeight * ratioWidth / ratioHeight, surfaceHeight);
        }
    }
}
