/*
 * Draws one circle per ViewPager page along a row or a column, plus a filled circle that marks the
 * current page and can slide with the scroll. setViewPager registers the indicator as the pager's
 * page-change listener. The pager callbacks update currentPage, settledPage and positionOffset,
 * which onDraw reads, and each callback is passed on to an optional listener. Touch input works
 * the other way: a horizontal drag beyond the touch slop fake-drags the pager, and a tap in the
 * outer thirds moves it one page. Nothing is drawn and touches are ignored until a pager with a
 * non-empty adapter is set.
 */
package eu.dallevo.android.myvizeo.view.widget;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import androidx.viewpager.widget.ViewPager;

import eu.dallevo.android.myvizeo.R;

import com.viewpagerindicator.PageIndicator;

public class MyCirclePageIndicator extends View implements PageIndicator {
		/**
		 * Circle radius in pixels; the centres of neighbouring circles are 3 * radius apart.
		 */
		private float radius;
		private final Paint pagePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		private final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		private ViewPager viewPager;
		private ViewPager.OnPageChangeListener pageChangeListener;
		private int currentPage;
		/**
		 * Page drawn as current when snap is on; it changes only in onPageSelected and when state
		 * is restored.
		 */
		private int settledPage;
		/**
		 * Fraction of the way from currentPage to the next page, taken from onPageScrolled and
		 * used only when snap is off.
		 */
		private float positionOffset;
		private int scrollState;
		/**
		 * X of the last processed position of the active pointer; -1 before any touch.
		 */
		private float lastTouchX = -1;
		/**
		 * touchSlop is the distance a move must exceed before it counts as a drag. activePointerId
		 * is -1 when no pointer is tracked.
		 */
		private int touchSlop,activePointerId=-1;
		private boolean centered;
		/**
		 * When true, the fill jumps to a page once it is selected instead of following the scroll.
		 */
		private boolean snap;
		// 0 horizontal, 1 vertical
		private int orientation;
		/**
		 * True from the move that passes the touch slop until the gesture ends; taps are handled
		 * only while this is false.
		 */
		private boolean dragging;

		public MyCirclePageIndicator(final Context context) {
			this(context, null);
		}

	public MyCirclePageIndicator(final Context context, final AttributeSet attrs) {
		this(context, attrs, R.attr.vpiCirclePageIndicatorStyle);
	}

	public MyCirclePageIndicator(final Context context, final AttributeSet attrs, final int defStyle) {
			super(context, attrs, defStyle);
			// In the layout editor, styling is skipped and the paints keep their defaults.
			if (isInEditMode()) return;

			final Resources res = getResources();
			// The resource defaults apply whenever the style or the XML attributes leave a value
			// unset.
			final int defaultPageColor = res.getColor(R.color.default_circle_indicator_page_color);
			final int defaultFillColor = res.getColor(R.color.default_circle_indicator_fill_color);
			final int defaultOrientation = res.getInteger(R.integer.default_circle_indicator_orientation);
			final int defaultStrokeColor = res.getColor(R.color.default_circle_indicator_stroke_color);
			final float defaultStrokeWidth = res.getDimension(R.dimen.default_circle_indicator_stroke_width);
			final float defaultRadius = res.getDimension(R.dimen.default_circle_indicator_radius);
			final boolean defaultCentered = res.getBoolean(R.bool.default_circle_indicator_centered);
			final boolean defaultSnap = res.getBoolean(R.bool.default_circle_indicator_snap);
			final Drawable backgroundDrawable;
			final int strokeColor;
			final float strokeWidth;
			final int fillColor;
			final int pageColor;

			final TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.CirclePageIndicator, defStyle, 0);
			// Indexes are positions in R.styleable.CirclePageIndicator. They must follow
			// that array's order: 0 orientation, 1 background, 2 centered, 3 fill, 4 page color, 5
			// radius, 6 snap, 7 stroke color, 8 stroke width.
			centered = typedArray.getBoolean(2, defaultCentered);
			orientation = typedArray.getInt(0,defaultOrientation);
			pageColor = typedArray.getColor(4, defaultPageColor);
			strokeWidth = typedArray.getDimension(8, defaultStrokeWidth);
			strokeColor = typedArray.getColor(7,defaultStrokeColor);
			fillColor = typedArray.getColor(3, defaultFillColor);
			radius = typedArray.getDimension(5, defaultRadius);
			snap = typedArray.getBoolean(6, defaultSnap);
			backgroundDrawable = typedArray.getDrawable(1);
			// The background is replaced only when the attribute is given; otherwise the View's
			// own background stays.
			if(backgroundDrawable != null) setBackground(backgroundDrawable);
			typedArray.recycle();


			pagePaint.setStyle(Paint.Style.FILL);
			pagePaint.setColor(pageColor);
			strokePaint.setStyle(Paint.Style.STROKE);
			strokePaint.setColor(strokeColor);
			strokePaint.setStrokeWidth(strokeWidth);
			fillPaint.setStyle(Paint.Style.FILL);
			fillPaint.setColor(fillColor);

			final ViewConfiguration configuration = ViewConfiguration.get(context);

			
			 // The paging slop is used because a drag here moves the pager, just like a swipe on
			 // the pager itself.
			 touchSlop = configuration.getScaledPagingTouchSlop();
	}

		public void setCentered(final boolean centered) {
			this.centered = centered;
			invalidate();
		}

		public void setPageColor(final int pageColor) {
			pagePaint.setColor(pageColor);
			invalidate();
		}

		public int getPageColor() {
			return pagePaint.getColor();
		}

		public void setFillColor(final int fillColor) {
			fillPaint.setColor(fillColor);
			invalidate();
		}

		public int getFillColor() {
			return fillPaint.getColor();
		}

		/**
		 * Only 0 and 1 are accepted. requestLayout is needed because onMeasure swaps the width and
		 * height logic between the two.
		 */
		public void setOrientation(final int orientation) {
			switch (orientation) {
			case 0:
			case 1:
				this.orientation = orientation;
				requestLayout();
				break;
			default:
				throw new IllegalArgumentException("Orientation must be either HORIZONTAL or VERTICAL.");
			}
		}

		public int getOrientation() {
			return orientation;
		}

		public void setStrokeColor(final int strokeColor) {
			strokePaint.setColor(strokeColor);
			invalidate();
		}

		public int getStrokeColor() {
			return strokePaint.getColor();
		}

		public void setStrokeWidth(final float strokeWidth) {
			strokePaint.setStrokeWidth(strokeWidth);
			invalidate();
		}

		public float getStrokeWidth() {
			return strokePaint.getStrokeWidth();
		}

		public void setRadius(final float radius) {
			this.radius = radius;
			invalidate();
		}

		public float getRadius() {
			return radius;
		}

		public void setSnap(final boolean snap) {
			this.snap = snap;
			invalidate();
		}

		@Override
		protected void onDraw(final Canvas canvas) {
			super.onDraw(canvas);
			if (viewPager == null) return;
			final int count = viewPager.getAdapter().getCount();
			if (count == 0) return;
			// If the adapter has shrunk below currentPage, the pager is moved to the last page and
			// this frame is skipped. setCurrentItem invalidates, which brings another draw.
			if (currentPage >= count) {
				setCurrentItem(count - 1);
				return;
			}
			int longSize;
			int longPaddingBefore;
			int longPaddingAfter;
			int shortPaddingBefore;
			if (orientation == 0) {
				longSize = getWidth();
				longPaddingBefore = getPaddingLeft();
				longPaddingAfter = getPaddingRight();
				shortPaddingBefore = getPaddingTop();
			} else {
				longSize = getHeight();
				longPaddingBefore = getPaddingTop();
				longPaddingAfter = getPaddingBottom();
				shortPaddingBefore = getPaddingLeft();
			}
			final float threeRadius = radius * 3;
			final float shortOffset = shortPaddingBefore + radius;
			
				// x is the centre of the first circle on the long axis. When centered, it is
				// shifted by half the free length minus half of count * 3r; for example, radius
				// 10, count 3 and width 200 with no padding give 10 + 100 - 45 = 65, so the
				// circles sit at 65, 95 and 125.
				float x= longPaddingBefore + radius;
			
			if (centered) {
				x += ((longSize - longPaddingBefore - longPaddingAfter) / 2.0f) - ((count * threeRadius) / 2.0f);
			}
			float destRadius = radius;
			// The page fill is shrunk by half the stroke width so the fill and the stroke together
			// span radius; for example, radius 10 with stroke 2 gives a fill radius of 9. A stroke
			// is drawn only when its width is above 0.
			if(strokePaint.getStrokeWidth() > 0) destRadius-=strokePaint.getStrokeWidth() / 2.0f;
			for (int i = 0; i < count; i++) {
				final float drawLong = x + (i * threeRadius);
				float cx, cy;
				if (orientation == 0) {
					cx = drawLong;
					cy = shortOffset;
				} else {
					cx = shortOffset;
					cy = drawLong;
				}
			
				// Page circles with a fully transparent colour are not drawn at all.
				if(pagePaint.getAlpha() > 0){
					canvas.drawCircle(cx, cy, destRadius, pagePaint);
				}
				if(destRadius != radius){
					canvas.drawCircle(cx, cy, radius, strokePaint);
				}
			}
			// cx is the fill's distance from the first circle; for example, page 1, offset 0.5 and
			// radius 10 give 30 + 15 = 45, halfway between the second and third circles.
			float cx = (snap ? settledPage : currentPage) * threeRadius;
			if (!snap) {
				cx += positionOffset * threeRadius;
			}
			final float fillLong;
			float fillShort;
			// fillLong is always the x passed to drawCircle and fillShort the y, so in vertical
			// mode they are swapped relative to their names.
			if (orientation == 0) {
				fillLong = x + cx;
				fillShort = shortOffset;
			} else {
				fillLong = shortOffset;
				fillShort = x + cx;
			}
			canvas.drawCircle(fillLong, fillShort, radius, fillPaint);
		}

		@Override
		public boolean onTouchEvent(final MotionEvent ev) {
			// The base View handling, such as a click listener, takes precedence; this code runs
			// only when it does not consume the event.
			if (super.onTouchEvent(ev)) return true;
			if (viewPager == null || viewPager.getAdapter().getCount() == 0) return false;
			// Masking removes the pointer index bits, so multi-touch events match the POINTER_DOWN
			// and POINTER_UP cases.
			final int action = ev.getAction() & MotionEvent.ACTION_MASK;
			switch (action) {
			case MotionEvent.ACTION_DOWN:
				activePointerId = ev.getPointerId(0);
				lastTouchX = ev.getX();
				break;
			case MotionEvent.ACTION_MOVE:{
				// Only X is tracked, even in vertical orientation. lastTouchX is updated only once
				// dragging starts, so until then the delta adds up from the down position until it
				// exceeds touchSlop.
				final int activePointerIndex = ev.findPointerIndex(activePointerId);
				final float x = ev.getX(activePointerIndex);
				final float deltaX = x - lastTouchX;
				if (!dragging){
					if (Math.abs(deltaX) > touchSlop){
						dragging = true;
					}
				}
				if (dragging){
					lastTouchX = x;
					// A fake drag is started on the first dragging move and then reused. Each move
					// scrolls the pager by the same delta in pixels.
					if (viewPager != null && (viewPager.isFakeDragging() || viewPager.beginFakeDrag())){
						try{
							viewPager.fakeDragBy(deltaX);
						} catch (final NullPointerException e){
						}
					}
				}
				break;
			}
			case MotionEvent.ACTION_CANCEL:
			case MotionEvent.ACTION_UP:
			{
				// A tap without a drag is read by thirds of the width: with width 300, x below 100
				// goes to the previous page and x above 200 goes to the next. A CANCEL in those
				// zones returns without changing the page, and a tap in the middle third falls
				// through.
				if (!dragging){
					final int count = viewPager.getAdapter().getCount();
					final int width = getWidth();
					final float halfWidth = width / 2f;
					final float sixthWidth = width / 6f;
					if ((currentPage > 0) && (ev.getX() < halfWidth - sixthWidth)){
						if(viewPager != null) {
							if (action != MotionEvent.ACTION_CANCEL) {
								viewPager.setCurrentItem(currentPage - 1);
							}
						}
						return true;
					} else if ((currentPage < count - 1) && (ev.getX() > halfWidth + sixthWidth)){
						if(viewPager != null) {
							if (action != MotionEvent.ACTION_CANCEL) {
								viewPager.setCurrentItem(currentPage + 1);
							}
						}
						return true;
					}
				}
				// The gesture state is reset, and any fake drag is ended so the pager settles on a
				// page.
				dragging = false;
				 activePointerId = -1;
				if (viewPager != null && viewPager.isFakeDragging()){
					try {
						viewPager.endFakeDrag();
					} catch (final NullPointerException e){
					}
				}
				break;
			}
			// A newly pressed finger becomes the active pointer, and its X becomes the new
			// reference for the next move delta.
			case MotionEvent.ACTION_POINTER_DOWN: {
				final int index = ev.getActionIndex();
				final float x = ev.getX(index);
				lastTouchX = x;
				activePointerId = ev.getPointerId(index);
				break;
			}
			// If the lifted finger was the active one, tracking switches to the other of the first
			// two pointers. lastTouchX is reset to that pointer so the next delta does not jump.
			case MotionEvent.ACTION_POINTER_UP: {
				final int pointerIndex = ev.getActionIndex();
				final int pointerId = ev.getPointerId(pointerIndex);
				if (pointerId == activePointerId) {
					final int newPointerIndex = pointerIndex == 0 ? 1 : 0;
					activePointerId = ev.getPointerId(newPointerIndex);
				}
				lastTouchX = ev.getX(ev.findPointerIndex(activePointerId));
				break;
			}
			}
			return true;
		}

		
	 
	
	
	

	/**
	 * The pager stops sending callbacks here, and with viewPager null, onDraw and onTouchEvent
	 * return early.
	 */
	public void clearViewPager(){
		 if (viewPager != null) viewPager.setOnPageChangeListener(null);
		 viewPager = null;
		 invalidate();
	}
		/**
		 * Passing the current pager again does nothing. The old pager's listener is cleared before
		 * the new one is set, and because this replaces the pager's single listener, other code
		 * should register through setOnPageChangeListener on this indicator instead.
		 */
		public void setViewPager(final ViewPager viewPager) {
			if (viewPager == this.viewPager) return;
			if (this.viewPager != null) this.viewPager.setOnPageChangeListener(null);
			if(viewPager != null){
				this.viewPager = viewPager;
				this.viewPager.setOnPageChangeListener(this);
			}else{
				this.viewPager = null;
			}
			invalidate();
		}

		/**
		 * The pager must be set first; otherwise setCurrentItem only resets currentPage to 0.
		 */
		public void setViewPager(final ViewPager viewPager, final int initialPosition) {
			setViewPager(viewPager);
			setCurrentItem(initialPosition);
		}

		/**
		 * Without a pager, only the page index resets to 0, and nothing is invalidated.
		 */
		public void setCurrentItem(final int item) {
			if (viewPager == null) {
				currentPage = 0;
				
				return;
			}
			viewPager.setCurrentItem(item);
			currentPage = item;
			invalidate();
		}

		@Override
		public void onPageScrollStateChanged(final int state) {
			// The state is kept so that onPageSelected can tell a finished selection from one made
			// during a scroll.
			scrollState = state;
			if (pageChangeListener != null) {
				pageChangeListener.onPageScrollStateChanged(state);
			}
		}

		@Override
		public void onPageScrolled(final int position, final float positionOffset, final int positionOffsetPixels) {
			// position is the page at the left of the scroll and positionOffset the share of the
			// next page shown, which is what onDraw uses to slide the fill.
			currentPage = position;
			this.positionOffset = positionOffset;
			invalidate();
			if (pageChangeListener != null) {
				pageChangeListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
			}
		}

		@Override
		public void onPageSelected(final int position) {
			// During a scroll without snap, the pages are left to onPageScrolled so the fill keeps
			// sliding; settledPage moves only here.
			if (snap || scrollState == ViewPager.SCROLL_STATE_IDLE) {
				currentPage = position;
				settledPage = position;
				invalidate();
			}
			if (pageChangeListener != null) {
				pageChangeListener.onPageSelected(position);
			}
		}

		public void setOnPageChangeListener(final ViewPager.OnPageChangeListener listener) {
			pageChangeListener = listener;
		}

		@Override
		protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
			// In vertical mode, the circle-length calculation is applied to the height spec and
			// the diameter calculation to the width spec.
			if (orientation == 0) {
				setMeasuredDimension(measureWidth(widthMeasureSpec), measureHeight(heightMeasureSpec));
			} else {
				setMeasuredDimension(measureHeight(widthMeasureSpec), measureWidth(heightMeasureSpec));
			}
		}

		private int measureWidth(final int measureSpec) {
			int result;
			final int specMode = MeasureSpec.getMode(measureSpec);
			final int specSize = MeasureSpec.getSize(measureSpec);
			if (specMode == MeasureSpec.EXACTLY) {
				result = specSize;
			} else {
				// When there is no pager and the size is not EXACTLY, the spec size is returned as
				// is.
				result = specSize;
				if(viewPager != null){
					final int count = viewPager.getAdapter().getCount();
					// The length is count diameters plus count-1 radii of gap, plus padding and 1
					// pixel for rounding; for example, count 3 and radius 10 give 60 + 20 + 1 =
					// 81.
					result = (int) (getPaddingLeft() + getPaddingRight() + (count * 2 * radius) + (count - 1) * radius + 1);
					if (specMode == MeasureSpec.AT_MOST) result = Math.min(result, specSize);
				}
			}
			return result;
		}

		private int measureHeight(final int measureSpec) {
			int result = 0;
			final int specMode = MeasureSpec.getMode(measureSpec);
			final int specSize = MeasureSpec.getSize(measureSpec);
			if (specMode == MeasureSpec.EXACTLY) {
				result = specSize;
			} else {
				// The thickness is one diameter plus padding plus 1 pixel for rounding, capped by
				// the spec under AT_MOST.
				result = (int) (2 * radius + getPaddingTop() + getPaddingBottom() + 1);
				if (specMode == MeasureSpec.AT_MOST) result = Math.min(result, specSize);
			}
			return result;
		}

		@Override
		public void onRestoreInstanceState(final Parcelable state) {
			// The saved page is restored into both currentPage and settledPage, so the snapped and
			// non-snapped fills agree until the pager reports again.
			final SavedState savedState = (SavedState) state;
			super.onRestoreInstanceState(savedState.getSuperState());
			currentPage = savedState.page;
			settledPage = savedState.page;
			requestLayout();
		}

		@Override
		public Parcelable onSaveInstanceState() {
			final Parcelable superState = super.onSaveInstanceState();
			final SavedState savedState = new SavedState(superState);
			// Only currentPage is saved; the scroll offset and touch state start fresh after
			// restoration.
			savedState.page = currentPage;
			return savedState;
		}

		/**
		 * The page is written after the super state and read back in the same order; the order in
		 * writeToParcel and the Parcel constructor must stay matched.
		 */
		static class SavedState extends BaseSavedState {
			int page;

			public SavedState(final Parcelable superState) {
				super(superState);
			}

			private SavedState(final Parcel in) {
				super(in);
				page = in.readInt();
			}

			@Override
			public void writeToParcel(final Parcel dest, final int flags) {
				super.writeToParcel(dest, flags);
				dest.writeInt(page);
			}

			/**
			 * Parcelable requires this static CREATOR to rebuild SavedState from a Parcel.
			 */
			public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>() {
				@Override
				public SavedState createFromParcel(final Parcel in) {
					return new SavedState(in);
				}

				@Override
				public SavedState[] newArray(final int size) {
					return new SavedState[size];
				}
			};
		}
}
