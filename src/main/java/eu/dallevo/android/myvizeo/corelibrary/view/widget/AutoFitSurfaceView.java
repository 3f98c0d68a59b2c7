package eu.dallevo.android.myvizeo.corelibrary.view.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceView;

/**
 * A {@link SurfaceView} that can be adjusted to a specified aspect ratio.
 */
public class AutoFitSurfaceView extends SurfaceView {

    /* Relative width and height of the requested aspect ratio */
    private float aspectWidth = 0, aspectHeight = 0;

    public AutoFitSurfaceView(Context context) {
        this(context, null);
    }

    public AutoFitSurfaceView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AutoFitSurfaceView(Context context, AttributeSet attrs, int defStyle) {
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
    public void setAspectRatio(float width, float height) {
        // Zero is accepted and turns the ratio off. Only negative values are rejected.
        if (width < 0 || height < 0) {
            throw new IllegalArgumentException("Size cannot be negative.");
        }

        aspectWidth = width;
        aspectHeight = height;
        // The new ratio only takes effect on the next measure pass.
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        int surfaceWidth = MeasureSpec.getSize(widthMeasureSpec);
        int surfaceHeight = MeasureSpec.getSize(heightMeasureSpec);

        // With either side at 0, which is the initial state, the view takes the full size the
        // parent offers.
        if (0 == aspectWidth || 0 == aspectHeight) {
            setMeasuredDimension(surfaceWidth, surfaceHeight);
            return;
        }

        // Fit the view inside the available space while keeping the aspect ratio
        if (surfaceWidth < surfaceHeight * aspectWidth / aspectHeight) {
            // Width is the limit. With 1080x1920 offered at 3:4, 1080 < 1920*3/4 = 1440, so the
            // view measures 1080x1440.
            setMeasuredDimension(surfaceWidth, (int) (surfaceWidth * aspectHeight / aspectWidth));
        } else {
            // Height is the limit. With 1920x1080 offered at 4:3, 1920 >= 1080*4/3 = 1440, so the
            // view measures 1440x1080.
            setMeasuredDimension((int) (surfaceHeight * aspectWidth / aspectHeight), surfaceHeight);
        }
    }
}
