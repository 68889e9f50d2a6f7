/*
 * Draws an analog face on a watch-face base class: setup builds a screen-scaled DrawLayout and all
 * paints once, and drawWatchFace repaints every frame from them, so any paint whose shader uses
 * layout.center must be created after the layout. Hours and minutes are shown as two gradient
 * discs whose colour seam is rotated to the hand angle. Ambient mode swaps in stroked paints and
 * tick lines for the numerals, and skips the sunrise, sunset, alarm and battery markers. Redraws
 * are scheduled on whole-minute boundaries.
 */
package name.bralarel.sunrisealarm;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.SweepGradient;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.support.wearable.watchface.WatchFaceStyle;
import android.text.TextPaint;
import android.view.Gravity;

import java.util.Calendar;
import java.util.concurrent.TimeUnit;

public class WatchFace5 extends RacWatchFace {
	/**
	 * Redraw period used by getNextUpdateTime; one minute is enough because nothing finer than
	 * minutes is drawn.
	 */
	private static final long INTERACTIVE_UPDATE_RATE_MS = TimeUnit.MINUTES.toMillis(1);

	Paint backgroundPaint;
	Paint backgroundOverlay;
	Paint hourPaint;
	Paint hourPaintAmbient;
	Paint minutePaint;
	Paint minutePaintAmbient;
	Paint numbersPaint;
	Paint numbersAmbientPaint;
	Paint batteryPaint;

	Drawable sunriseIcon;
	Drawable sunsetIcon;
	Drawable alarmIcon;

	/**
	 * Screen-dependent geometry, computed once in setup and read by every draw.
	 */
	DrawLayout layout;

    @Override
    protected WatchFaceStyle getWatchFaceStyle() {
    	return new WatchFaceStyle.Builder(this)
                .setCardPeekMode(WatchFaceStyle.PEEK_MODE_SHORT)
                .setBackgroundVisibility(WatchFaceStyle.BACKGROUND_VISIBILITY_INTERRUPTIVE)
                .setAmbientPeekMode(WatchFaceStyle.AMBIENT_PEEK_MODE_HIDDEN)
                .setHotwordIndicatorGravity(Gravity.CENTER)
                .setStatusBarGravity(Gravity.CENTER)
				.setPeekOpacityMode(WatchFaceStyle.PEEK_OPACITY_MODE_TRANSLUCENT)
				.setShowSystemUiTime(false)
                .build();
	}

	@Override
	protected void setup(Resources resources, boolean isRound) {
		// Built first because the sweep gradients below are centred on layout.center.
		layout = new DrawLayout(resources.getDisplayMetrics().widthPixels, resources.getDisplayMetrics().heightPixels, isRound);

		backgroundPaint = new Paint();
		backgroundPaint.setColor(getColorCompat(R.color.watchface5Background));

		backgroundOverlay = new Paint();
		backgroundOverlay.setAntiAlias(true);
		backgroundOverlay.setColor(getColorCompat(R.color.watchface5Overlay));

		hourPaint = new Paint();
		// A SweepGradient starts its colour ramp at the 3 o'clock direction around the given
		// centre, and drawWatchFace rotates the canvas so that start lands on the hand angle.
		hourPaint.setShader(new SweepGradient(layout.center.x, layout.center.y,
				new int[]{getColorCompat(R.color.watchface5HourGradientStart), getColorCompat(R.color.watchface5HourGradientEnd)},
				new float[]{0f, 1f}));
		hourPaint.setDither(true);
		hourPaint.setAntiAlias(true);

		hourPaintAmbient = new Paint();
		hourPaintAmbient.setShader(new SweepGradient(layout.center.x, layout.center.y,
				new int[]{getColorCompat(R.color.watchface5AmbientHandsGradientStart), getColorCompat(R.color.watchface5AmbientHandsGradientEnd)},
				new float[]{0f, 1f}));
		hourPaintAmbient.setAntiAlias(true);
		hourPaintAmbient.setStyle(Paint.Style.STROKE);
		// In ambient mode the discs are drawn as rings of this stroke width instead of filled
		// shapes.
		hourPaintAmbient.setStrokeWidth(6);

		minutePaint = new Paint();
		minutePaint.setShader(new SweepGradient(layout.center.x, layout.center.y,
				new int[]{getColorCompat(R.color.watchface5MinuteGradientStart), getColorCompat(R.color.watchface5MinuteGradientEnd)},
				new float[]{0f, 1f}));
		minutePaint.setDither(true);
		minutePaint.setAntiAlias(true);

		minutePaintAmbient = new Paint();
		minutePaintAmbient.setShader(new SweepGradient(layout.center.x, layout.center.y,
				new int[]{getColorCompat(R.color.watchface5AmbientHandsGradientStart), getColorCompat(R.color.watchface5AmbientHandsGradientEnd)},
				new float[]{0f, 1f}));
		minutePaintAmbient.setAntiAlias(true);
		minutePaintAmbient.setStyle(Paint.Style.STROKE);
		minutePaintAmbient.setStrokeWidth(5);

		numbersPaint = new TextPaint();
		numbersPaint.setColor(getColorCompat(R.color.watchface5Numbers));
		numbersPaint.setAntiAlias(true);
		// This must match the size and typeface DrawLayout measured with, because numbersPositions
		// were offset using text bounds at that size.
		numbersPaint.setTextSize(layout.numbersTextSize);
		numbersPaint.setTextAlign(Paint.Align.LEFT);
		numbersPaint.setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));

		numbersAmbientPaint = new Paint();
		numbersAmbientPaint.setColor(getColorCompat(R.color.watchface5AmbientNumbers));
		numbersAmbientPaint.setAntiAlias(true);
		// No stroke width is set here; drawWatchFace sets it per tick from
		// layout.ambientNumbersWidths before each line.
		numbersAmbientPaint.setStyle(Paint.Style.STROKE);

		batteryPaint = new Paint();
		batteryPaint.setColor(getColorCompat(R.color.watchface5Battery));
		batteryPaint.setAntiAlias(true);
		batteryPaint.setTextSize(layout.batteryLevelTextSize);
		batteryPaint.setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));

		sunriseIcon = getDrawableCompat(R.drawable.ic_watchface_5_sunrise);
		sunsetIcon = getDrawableCompat(R.drawable.ic_watchface_5_sunset);
		alarmIcon = getDrawableCompat(R.drawable.ic_watchface_5_alarm);
	}

	@Override
	protected void setupAmbientModeChanged(boolean inAmbientMode, boolean lowBit) {
		// On low-bit ambient screens anti-aliasing is turned off while ambient and turned back on
		// on leaving it; on other screens it stays as set in setup.
		if (lowBit) {
			hourPaintAmbient.setAntiAlias(!inAmbientMode);
			minutePaintAmbient.setAntiAlias(!inAmbientMode);
			numbersAmbientPaint.setAntiAlias(!inAmbientMode);
		}
	}

	@Override
	protected void drawWatchFace(Canvas canvas, Rect bounds, Calendar time, Calendar alarmTime, Calendar sunrise, Calendar sunset, boolean ambient,
	                             float batteryLevel) {
		// Fill the whole canvas first; in interactive mode the overlay circle of bgRadius is laid
		// over it.
		canvas.drawRect(0, 0, canvas.getWidth(), canvas.getHeight(), backgroundPaint);
		if (!ambient) {
			canvas.drawCircle(layout.center.x, layout.center.y, layout.bgRadius, backgroundOverlay);
		}

		float minutes = time.get(Calendar.MINUTE);
		float minRot = minutes * 6f;
		// Each minute is 6 degrees and each hour 30, and the minute fraction moves the hour angle
		// smoothly. HOUR_OF_DAY lets afternoon values pass 360, which is the same angle: 15:30
		// gives minRot 180 and hrRot 15.5 * 30 = 465, i.e. 105 degrees.
		float hrRot = ((time.get(Calendar.HOUR_OF_DAY)) + (minutes / 60f)) * 30f;


		canvas.save();
		// The -90 turns the gradient's 3 o'clock start to 12 o'clock, and minRot then moves it to
		// the minute angle.
		canvas.rotate(-90 + minRot, layout.center.x, layout.center.y);
		canvas.drawCircle(layout.center.x, layout.center.y, layout.minutesRadius, ambient ? minutePaintAmbient : minutePaint);
		// Rotations accumulate, so subtracting minRot leaves a total of -90 + hrRot for the hour
		// disc. The smaller hour disc is drawn over the minute disc, and restore keeps the
		// rotation off the numerals.
		canvas.rotate((hrRot) - minRot, layout.center.x, layout.center.y);
		canvas.drawCircle(layout.center.x, layout.center.y, layout.hoursRadius, ambient ? hourPaintAmbient : hourPaint);
		canvas.restore();

		// The layout arrays hold numerals 1 to 12 at indices 0 to 11.
		for (int i = 1; i < 13; i++) {
			if (!ambient) {
				canvas.drawText(String.valueOf(i),
						layout.numbersPositions[i - 1].x,
						layout.numbersPositions[i - 1].y,
						numbersPaint);
			} else {
				// Ticks at 3, 6 and 9 are wider than the rest, and the tick at 12 is widest, as
				// set in ambientNumbersWidths.
				numbersAmbientPaint.setStrokeWidth(layout.ambientNumbersWidths[i - 1]);
				canvas.drawLine(
						layout.ambientNumbersOutPositions[i - 1].x,
						layout.ambientNumbersOutPositions[i - 1].y,
						layout.ambientNumbersInPositions[i - 1].x,
						layout.ambientNumbersInPositions[i - 1].y,
						numbersAmbientPaint);
			}
		}

		if (!ambient) {
			if (sunrise != null) {
				// Calendar.HOUR is the 12-hour field, so the icon sits on the 12-hour dial at the
				// hour disc's radius. The angle runs clockwise from 12, with sin for x and minus
				// cos for y because screen y grows downward. Example: sunrise at 6:30 gives v =
				// 6.5, i.e. 195 degrees, just left of straight down.
				float v = sunrise.get(Calendar.HOUR) + sunrise.get(Calendar.MINUTE) / 60f;
				float x = (float) (layout.center.x + layout.hoursRadius * Math.sin(v * Math.PI / 6));
				float y = (float) (layout.center.y - layout.hoursRadius * Math.cos(v * Math.PI / 6));
				// Shift by half the icon size so the icon is centred on the ring point, then round
				// because Drawable bounds are integers.
				x -= layout.sunriseBounds.width() / 2f;
				y -= layout.sunriseBounds.height() / 2f;
				int ix = Math.round(x);
				int iy = Math.round(y);
				sunriseIcon.setBounds(ix, iy, ix + layout.sunriseBounds.width(), iy + layout.sunriseBounds.height());
				sunriseIcon.draw(canvas);
			}
			if (sunset != null) {
				// Same placement as the sunrise icon, using the sunset icon's size.
				float v = sunset.get(Calendar.HOUR) + sunset.get(Calendar.MINUTE) / 60f;
				float x = (float) (layout.center.x + layout.hoursRadius * Math.sin(v * Math.PI / 6));
				float y = (float) (layout.center.y - layout.hoursRadius * Math.cos(v * Math.PI / 6));
				x -= layout.sunsetBounds.width() / 2f;
				y -= layout.sunsetBounds.height() / 2f;
				int ix = Math.round(x);
				int iy = Math.round(y);
				sunsetIcon.setBounds(ix, iy, ix + layout.sunsetBounds.width(), iy + layout.sunsetBounds.height());
				sunsetIcon.draw(canvas);
			}

			if (alarmTime != null) {
				// Same placement again, for the alarm time.
				float v = alarmTime.get(Calendar.HOUR) + alarmTime.get(Calendar.MINUTE) / 60f;
				float x = (float) (layout.center.x + layout.hoursRadius * Math.sin(v * Math.PI / 6));
				float y = (float) (layout.center.y - layout.hoursRadius * Math.cos(v * Math.PI / 6));
				x -= layout.alarmBounds.width() / 2f;
				y -= layout.alarmBounds.height() / 2f;
				int ix = Math.round(x);
				int iy = Math.round(y);
				alarmIcon.setBounds(ix, iy, ix + layout.alarmBounds.width(), iy + layout.alarmBounds.height());
				alarmIcon.draw(canvas);
			}

			// A NaN level means there is no reading, and the whole battery block is skipped.
			if (!Float.isNaN(batteryLevel)) {
				canvas.drawRoundRect(layout.primaryBatteryRect, layout.batteryRectRadius, layout.batteryRectRadius, batteryPaint);
				canvas.drawRoundRect(layout.secondaryBatteryRect, layout.batteryRectRadius, layout.batteryRectRadius, batteryPaint);
				// This equals left + (right - left) * level, the x where the charge ends. Example
				// with the base rects unscaled: left 143, right 153 and level 0.3 give 146.
				float leftLevelLine = layout.innerBatteryRectFull.left - ((layout.innerBatteryRectFull.left - layout.innerBatteryRectFull.right) * batteryLevel);
				// Right of the level line the inner areas are painted over in the overlay colour,
				// leaving the battery colour only on the charged left part. The taller short rect
				// is covered only where the line lies left of its right edge, so at full charge
				// nothing is painted over.
				if (leftLevelLine < layout.innerBatteryRectShort.right) {
					canvas.drawRect(leftLevelLine,
							layout.innerBatteryRectShort.top,
							layout.innerBatteryRectShort.right,
							layout.innerBatteryRectShort.bottom,
							backgroundOverlay);
				}
				canvas.drawRect(leftLevelLine,
						layout.innerBatteryRectFull.top,
						layout.innerBatteryRectFull.right,
						layout.innerBatteryRectFull.bottom,
						backgroundOverlay);
				// The level is a 0..1 fraction shown as a rounded percentage; 0.456 shows "46%".
				canvas.drawText(Math.round(batteryLevel * 100) + "%", layout.batteryLevelTextPoint.x, layout.batteryLevelTextPoint.y, batteryPaint);
			}
		}
	}

	@Override
	protected long getNextUpdateTime(long timeMs, boolean inAmbientMode) {
		// Rounds down to the last whole minute and adds one minute, the same in both modes.
		// Example: timeMs 90,000 gives 60,000 + 90,000 - 30,000 = 120,000.
		return INTERACTIVE_UPDATE_RATE_MS + timeMs - (timeMs % INTERACTIVE_UPDATE_RATE_MS);
	}

	/**
	 * Geometry is given in base units around a design centre of (160,160) and mapped once to the
	 * real screen through WearLayout's mapping helpers.
	 */
	private static final class DrawLayout extends WearLayout {
		private static final PointF centerBase = new PointF(160, 160);
		private static final float hoursRadiusBase = 75;
		private static final float minutesRadiusBase = 122;
		private static final float numbersTextSizeBase = 17;
		private static final float numbersRadiusBase = 140;
		private static final float numbersAmbOutRadiusBase = 152;
		private static final float numbersAmbInRadiusBase = 133;
		public static final RectF sunriseBoundsBase = new RectF(0f, 0f, 13f, 13f);
		public static final RectF sunsetBoundsBase = new RectF(0f, 0f, 14f, 11f);
		public static final RectF alarmBoundsBase = new RectF(0f, 0f, 12f, 13f);
		public static final RectF primaryBatteryRectBase = new RectF(142f, 3f, 153f, 11f);
		public static final RectF secondaryBatteryRectBase = new RectF(148, 5, 154, 9);
		public static final float batteryRectRadiusBase = 2;
		public static final RectF innerBatteryRectFullBase = new RectF(143, 6, 153, 8);
		public static final RectF innerBatteryRectShortBase = new RectF(143, 4, 152, 10);
		public static final float batteryLevelTextSizeBase = 11;
		public static final PointF batteryLevelTextPointBase = new PointF(157, 11);


		public final float bgRadius;
		public final PointF center;
		public final float hoursRadius;
		public final float minutesRadius;
		public final float numbersTextSize;
		public final PointF[] numbersPositions;
		public final PointF[] ambientNumbersOutPositions;
		public final PointF[] ambientNumbersInPositions;
		public final float[] ambientNumbersWidths;
		public final Rect sunriseBounds;
		public final Rect sunsetBounds;
		public final Rect alarmBounds;
		public final RectF primaryBatteryRect;
		public final RectF secondaryBatteryRect;
		public final float batteryRectRadius;
		public final RectF innerBatteryRectFull;
		public final RectF innerBatteryRectShort;
		public final float batteryLevelTextSize;
		public final PointF batteryLevelTextPoint;


		public DrawLayout(int width, int height, boolean isRound) {
			super(width, height);

			bgRadius = isRound ? width : width / 2;
			center = mapPointIgnoreHeight(centerBase);
			hoursRadius = mapHorizontalSize(hoursRadiusBase);
			minutesRadius = mapHorizontalSize(minutesRadiusBase);
			numbersTextSize = mapHorizontalSize(numbersTextSizeBase);
			// Throwaway paint with the same size and typeface as the face's numbersPaint, used
			// only to measure each numeral.
			Paint numbersPaint = new Paint();
			numbersPaint.setTextSize(numbersTextSize);
			numbersPaint.setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));

			float numbersRadius = mapHorizontalSize((numbersRadiusBase));
			float numbersAmbOutRadius = mapHorizontalSize((numbersAmbOutRadiusBase));
			float numbersAmbInRadius = mapHorizontalSize((numbersAmbInRadiusBase));

			numbersPositions = new PointF[12];
			ambientNumbersOutPositions = new PointF[12];
			ambientNumbersInPositions = new PointF[12];
			ambientNumbersWidths = new float[12];
			Rect boundsTest = new Rect();
			for (int i = 1; i <= numbersPositions.length; i++) {
				// Numeral i sits at i * 30 degrees clockwise from 12 on the numbers radius; at i =
				// 12 the angle 2π returns to the top.
				float x = (float) (center.x + (numbersRadius * Math.sin(i * Math.PI / 6)));
				float y = (float) (center.y - (numbersRadius * Math.cos(i * Math.PI / 6)));
				numbersPaint.getTextBounds(String.valueOf(i), 0, String.valueOf(i).length(), boundsTest);
				// Subtracting half the glyph width and its left offset centres the glyph
				// horizontally on the point. Adding half its height and subtracting bounds.bottom
				// sets the baseline so the glyph is centred vertically.
				x -= boundsTest.width() / 2f;
				x -= boundsTest.left;
				y += boundsTest.height() / 2f;
				y -= boundsTest.bottom;
				numbersPositions[i - 1] = new PointF(x, y);
			}
			// Outer and inner ends of each ambient tick lie on the numerals' angles, so each tick
			// runs from radius 152 to 133 in base units.
			for (int i = 1; i <= ambientNumbersOutPositions.length; i++)
				ambientNumbersOutPositions[i - 1] = new PointF(
						(float) (center.x + (numbersAmbOutRadius * Math.sin(i * Math.PI / 6))),
						(float) (center.y - (numbersAmbOutRadius * Math.cos(i * Math.PI / 6)))
				);
			for (int i = 1; i <= ambientNumbersInPositions.length; i++)
				ambientNumbersInPositions[i - 1] = new PointF(
						(float) (center.x + (numbersAmbInRadius * Math.sin(i * Math.PI / 6))),
						(float) (center.y - (numbersAmbInRadius * Math.cos(i * Math.PI / 6)))
				);

			for (int i = 1; i <= ambientNumbersWidths.length; i++) {
				float size = 1;
				// Width is 1 by default, 3 at 3, 6 and 9, and 5 at 12, in base units before
				// mapping.
				if (i % 3 == 0) {
					size = 3;
					if (i == 12)
						size = 5;
				}
				ambientNumbersWidths[i - 1] = mapHorizontalSize(size);
			}

			// The icon bounds are integer rects because Drawable.setBounds takes ints.
			sunriseBounds = mapToIntRect(mapRectIgnoreHeight(sunriseBoundsBase));
			sunsetBounds = mapToIntRect(mapRectIgnoreHeight(sunsetBoundsBase));
			alarmBounds = mapToIntRect(mapRectIgnoreHeight(alarmBoundsBase));
			primaryBatteryRect = mapRectIgnoreHeight(primaryBatteryRectBase);
			secondaryBatteryRect = mapRectIgnoreHeight(secondaryBatteryRectBase);
			batteryRectRadius = mapHorizontalSize(batteryRectRadiusBase);
			innerBatteryRectFull = mapRectIgnoreHeight(innerBatteryRectFullBase);
			innerBatteryRectShort = mapRectIgnoreHeight(innerBatteryRectShortBase);
			batteryLevelTextSize = mapHorizontalSize(batteryLevelTextSizeBase);
			batteryLevelTextPoint = mapPointIgnoreHeight(batteryLevelTextPointBase);
		}
	}
}
