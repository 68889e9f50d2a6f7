/*
 * Draws a watch face where the current hour and minute sit in the visible slot of two large
 * numbered rings: in base units the hour ring is centred near the left edge and the minute ring
 * just past the right edge. Both rings surround a central coloured panel, alongside am/pm,
 * sunrise, sunset, alarm and battery readouts. setup builds a DrawLayout from the display size
 * once, then sizes every paint and icon from it. drawWatchFace repaints from those shared paints,
 * changing only their colour and alpha per frame. In interactive mode each ring turns one step,
 * cross-fading the outgoing and incoming numbers, over the last ANIM_LENGTH ms before a minute or
 * hour changes, and getNextUpdateTime schedules dense frames only inside that window.
 */
package name.bralarel.sunrisealarm;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.support.wearable.watchface.WatchFaceStyle;
import android.text.TextPaint;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.concurrent.TimeUnit;

public class WatchFace6 extends RacWatchFace {

	/**
	 * Length in ms of the ring-turn animation. It sets the window before each boundary and is also
	 * the divisor that turns elapsed ms into angle and alpha.
	 */
	private static final long ANIM_LENGTH = 200;

	/**
	 * Frame spacing inside the animation window, about ten frames across ANIM_LENGTH. Converting
	 * milliseconds to milliseconds leaves the value at 20.
	 */
	private static final long INTERACTIVE_UPDATE_RATE_MS = TimeUnit.MILLISECONDS.toMillis(20);

	/**
	 * 'H' gives 0-23 hours, so the sunrise, sunset and alarm readouts are 24-hour even though the
	 * main time is 12-hour with a marker.
	 */
	private static final SimpleDateFormat dateFormat = new SimpleDateFormat("H:mm");
	/**
	 * Yields only the am/pm marker, which drawWatchFace lowercases.
	 */
	private static final SimpleDateFormat dateFormatAmPm = new SimpleDateFormat("a");
	private static final long MINUTE_IN_MILS = TimeUnit.MINUTES.toMillis(1);

	/**
	 * Screen geometry built once in setup. Every coordinate and text size used in drawing comes
	 * from here, so it must exist before any paint is configured.
	 */
	DrawLayout layout;
	Rect testRect;

	/**
	 * Colour is set per frame. Besides the full-screen fill, it repaints the panel interior in
	 * ambient mode and erases the empty part of the battery gauge.
	 */
	Paint backgroundPaint;
	Paint backgroundLinesPaint;
	Paint backgroundHoursPaint;
	Paint backgroundMinutesPaint;
	/**
	 * Panel fill. Its colour is reassigned each frame, from the colour mapper in interactive mode
	 * or a fixed ambient colour.
	 */
	Paint foregroundPaint;
	Paint foregroundLinesPaint;
	/**
	 * Alpha is changed during the hour cross-fade and persists between frames, so drawWatchFace
	 * resets it to 255 when not animating.
	 */
	Paint foregroundHoursPaint;
	Paint foregroundMinutesPaint;
	Paint foregroundSplitterPaint;
	Paint foregroundAmPmPaint;
	Paint alarmTextPaint;
	Paint sunriseTextPaint;
	Paint sunsetTextPaint;
	Drawable sunriseIcon;
	Drawable sunsetIcon;
	Drawable alarmIcon;
	Paint batteryPaint;

	@Override
	protected WatchFaceStyle getWatchFaceStyle() {
		// Hides the system clock because the face draws its own time, and asks for short card
		// peeks that show a background only for interruptive notifications.
		return new WatchFaceStyle.Builder(this)
				.setCardPeekMode(WatchFaceStyle.PEEK_MODE_SHORT)
				.setBackgroundVisibility(WatchFaceStyle.BACKGROUND_VISIBILITY_INTERRUPTIVE)
				.setShowSystemUiTime(false)
				.build();
	}

	@Override
	protected void setup(Resources resources, boolean isRound) {
		this.testRect = new Rect();
		// The layout comes from display metrics rather than the drawing bounds, so all positions
		// are fixed here and drawWatchFace does not use its bounds argument.
		this.layout = new DrawLayout(resources.getDisplayMetrics().widthPixels,
				resources.getDisplayMetrics().heightPixels);
		backgroundPaint = new Paint();
		backgroundLinesPaint = new TextPaint();
		backgroundLinesPaint.setAntiAlias(true);
		backgroundLinesPaint.setStyle(Paint.Style.STROKE);
		// Stroke width comes from the layout, so ring thickness follows its mapping like every
		// other size.
		backgroundLinesPaint.setStrokeWidth(layout.circlesStrokeWidth);
		backgroundLinesPaint.setColor(getColorCompat(R.color.watchface6BgLines));

		backgroundHoursPaint = new TextPaint();
		backgroundHoursPaint.setAntiAlias(true);
		backgroundHoursPaint.setTextSize(layout.hoursTextSize);
		backgroundHoursPaint.setColor(getColorCompat(R.color.watchface6BgNumbers));
		backgroundHoursPaint.setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));
		backgroundHoursPaint.setTextAlign(Paint.Align.CENTER);

		backgroundMinutesPaint = new TextPaint();
		backgroundMinutesPaint.setAntiAlias(true);
		backgroundMinutesPaint.setTextSize(layout.minutesTextSize);
		backgroundMinutesPaint.setColor(getColorCompat(R.color.watchface6BgNumbers));
		backgroundMinutesPaint.setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));
		backgroundMinutesPaint.setTextAlign(Paint.Align.CENTER);

		foregroundPaint = new TextPaint();
		foregroundPaint.setAntiAlias(true);

		foregroundLinesPaint = new TextPaint();
		foregroundLinesPaint.setAntiAlias(true);
		foregroundLinesPaint.setStyle(Paint.Style.STROKE);
		// Fixed 2 px stroke, unlike the mapped ring stroke; its colour is set per frame.
		foregroundLinesPaint.setStrokeWidth(2);

		foregroundHoursPaint = new TextPaint();
		foregroundHoursPaint.setAntiAlias(true);
		foregroundHoursPaint.setTextSize(layout.hoursTextSize);
		foregroundHoursPaint.setColor(getColorCompat(R.color.watchface6ForegroundText));
		foregroundHoursPaint.setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));
		foregroundHoursPaint.setTextAlign(Paint.Align.CENTER);

		foregroundMinutesPaint = new TextPaint();
		foregroundMinutesPaint.setAntiAlias(true);
		foregroundMinutesPaint.setTextSize(layout.minutesTextSize);
		foregroundMinutesPaint.setColor(getColorCompat(R.color.watchface6ForegroundText));
		foregroundMinutesPaint.setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));
		foregroundMinutesPaint.setTextAlign(Paint.Align.CENTER);

		foregroundSplitterPaint = new TextPaint();
		foregroundSplitterPaint.setAntiAlias(true);
		foregroundSplitterPaint.setTextSize(layout.splitterFontSize);
		foregroundSplitterPaint.setColor(getColorCompat(R.color.watchface6ForegroundText));
		foregroundSplitterPaint.setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));
		foregroundSplitterPaint.setTextAlign(Paint.Align.CENTER);

		foregroundAmPmPaint = new TextPaint();
		foregroundAmPmPaint.setAntiAlias(true);
		foregroundAmPmPaint.setTextSize(layout.amPmFontSize);
		foregroundAmPmPaint.setColor(getColorCompat(R.color.watchface6ForegroundText));
		foregroundAmPmPaint.setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));
		foregroundAmPmPaint.setTextAlign(Paint.Align.CENTER);

		alarmTextPaint = new TextPaint();
		alarmTextPaint.setAntiAlias(true);
		alarmTextPaint.setTextSize(layout.alarmTextSize);
		alarmTextPaint.setColor(getColorCompat(R.color.watchface6AlarmText));
		alarmTextPaint.setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));
		alarmTextPaint.setTextAlign(Paint.Align.CENTER);

		sunriseTextPaint = new TextPaint();
		sunriseTextPaint.setAntiAlias(true);
		sunriseTextPaint.setTextSize(layout.sunriseTextSize);
		sunriseTextPaint.setColor(getColorCompat(R.color.watchface6SunriseText));
		sunriseTextPaint.setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));
		sunriseTextPaint.setTextAlign(Paint.Align.CENTER);

		sunsetTextPaint = new TextPaint();
		sunsetTextPaint.setAntiAlias(true);
		sunsetTextPaint.setTextSize(layout.sunsetTextSize);
		sunsetTextPaint.setColor(getColorCompat(R.color.watchface6SunsetText));
		sunsetTextPaint.setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));
		sunsetTextPaint.setTextAlign(Paint.Align.CENTER);

		// Icon bounds are set once here, so the later draw(canvas) calls need no position.
		sunriseIcon = getDrawableCompat(R.drawable.ic_watchface_6_sunrise);
		sunriseIcon.setBounds(layout.sunriseIconBounds);

		sunsetIcon = getDrawableCompat(R.drawable.ic_watchface_6_sunset);
		sunsetIcon.setBounds(layout.sunsetIconBounds);

		alarmIcon = getDrawableCompat(R.drawable.ic_watchface_6_alarm);
		alarmIcon.setBounds(layout.alarmIconBounds);

		// Plain Paint with default left alignment, so the percentage starts at
		// batteryLevelTextPoint rather than centring on it. The same paint fills the gauge shapes.
		batteryPaint = new Paint();
		batteryPaint.setColor(getColorCompat(R.color.watchface6Battery));
		batteryPaint.setAntiAlias(true);
		batteryPaint.setTextSize(layout.batteryLevelTextSize);
		batteryPaint.setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));
	}

	@Override
	protected void setupAmbientModeChanged(boolean inAmbientMode, boolean lowBitMode) {
		// Only on low-bit ambient screens is antialiasing switched off for the paints used in
		// ambient frames, and switched back on when leaving ambient. The ring, readout and battery
		// paints are untouched because ambient frames never draw them.
		if (lowBitMode) {
			foregroundPaint.setAntiAlias(!inAmbientMode);
			foregroundLinesPaint.setAntiAlias(!inAmbientMode);
			foregroundSplitterPaint.setAntiAlias(!inAmbientMode);
			foregroundAmPmPaint.setAntiAlias(!inAmbientMode);
			foregroundHoursPaint.setAntiAlias(!inAmbientMode);
			foregroundMinutesPaint.setAntiAlias(!inAmbientMode);
		}
	}

	@Override
	protected void drawWatchFace(Canvas canvas, Rect bounds, Calendar time, Calendar alarmTime, Calendar sunrise, Calendar sunset, boolean isAmbient, float batteryLevel) {
		// The shared formats take the zone of the engine's calendars, which follow zone changes.
		dateFormat.setTimeZone(time.getTimeZone());
		dateFormatAmPm.setTimeZone(time.getTimeZone());
		// Colours are reassigned every frame because the same paints serve both modes. In
		// interactive mode the panel colour is looked up from the current time in milliseconds.
		if (isAmbient) {
			backgroundPaint.setColor(getColorCompat(R.color.watchface6AmbientBackground));
			foregroundPaint.setColor(getColorCompat(R.color.watchface6AmbientForeground));
			foregroundLinesPaint.setColor(getColorCompat(R.color.watchface6AmbientForegroundLines));
		} else {
			backgroundPaint.setColor(getColorCompat(R.color.watchface6Background));
			foregroundPaint.setColor(getColorMapper().getPaletteFullColorForTimeNoDark(getResources(), time.getTimeInMillis()));
			foregroundLinesPaint.setColor(getColorCompat(R.color.watchface6ForegroundLines));
		}

		// Calendar.HOUR is 0-11. The drawing formulas use (h + 11) % 12 + 1 to show hour 0 as 12
		// and keep 1-11 unchanged.
		int hour = time.get(Calendar.HOUR);
		int minute = time.get(Calendar.MINUTE);

		int hour_anim = 0;
		int minute_anim = 0;

		//positive only within the last 200 ms of the hour / minute
		if (!isAmbient) {
			// Any minute before 59 subtracts at least 1000 more, leaving at most 199 - 1000 =
			// -801. The value is therefore positive only at hh:59:59 past 800 ms; at hh:59:59.900
			// it is 900 - 0 - 0 - 800 = 100.
			hour_anim = time.get(Calendar.MILLISECOND)
					- (59 - time.get(Calendar.SECOND)) * 1000
					- (59 - time.get(Calendar.MINUTE)) * 1000
					- (1000 - (int) ANIM_LENGTH);
			// At second 59 and 950 ms this gives 950 - 0 - 800 = 150; at 58.999 it is 999 - 1000 -
			// 800 = -801. Both values stay 0 in ambient mode, so no animation runs there.
			minute_anim = time.get(Calendar.MILLISECOND) - (59 - time.get(Calendar.SECOND)) * 1000 - (1000 - (int) ANIM_LENGTH);
		}


		//draw background
		canvas.drawRect(0, 0, canvas.getWidth(), canvas.getHeight(), backgroundPaint);

		// Rings are drawn only in interactive mode, and before the panel so the panel covers their
		// inner parts.
		if (!isAmbient) {
			//hours backing circle
			canvas.drawCircle(layout.hourCircleCenter.x, layout.hourCircleCenter.y, layout.hourCircleRadius, backgroundLinesPaint);

			// The save/restore pair keeps the rotations from leaking into the panel and foreground
			// drawing.
			canvas.save();

			// Turns the ring counter-clockwise by up to 30°, one hour step; hour_anim 100 gives
			// -15°.
			if (hour_anim > 0)
				canvas.rotate(-hour_anim * 30f / ANIM_LENGTH, layout.hourCircleCenter.x, layout.hourCircleCenter.y);
			// Eleven labels, each rotated 30° before drawing, so the 0° slot stays free for the
			// foreground hour. With hour 11 they read (11+0)%12+1 = 12, then 1, 2 … 10.
			for (int i = 0; i < 11; i++) {
				canvas.rotate(30, layout.hourCircleCenter.x, layout.hourCircleCenter.y);
				// The x sits hoursNumbersOffset inside the circle's rightmost point, and rotating
				// the canvas swings that one point around the ring.
				canvas.drawText(String.valueOf((hour + i) % 12 + 1),
						layout.hourCircleCenter.x + layout.hourCircleRadius - layout.hoursNumbersOffset,
						layout.hourCircleCenter.y + layout.hoursVerticalOffset,
						backgroundHoursPaint);
			}
			canvas.restore();

			//minutes backing circle
			canvas.drawCircle(layout.minuteCircleCenter.x, layout.minuteCircleCenter.y, layout.minuteCircleRadius, backgroundLinesPaint);

			canvas.save();

			// minute_anim / 20 gives at most 199 / 20 ≈ 10°, one minute step on the ring.
			if (minute_anim > 0)
				canvas.rotate(-minute_anim / 20f, layout.minuteCircleCenter.x, layout.minuteCircleCenter.y);
			//minutes back lines
			for (int i = 0; i < 9; i++) {
				// Nine past minutes, each 10° further counter-clockwise. With minute 0 the first
				// is (0 - 0 - 1 + 60) % 60 = 59; the +60 keeps the remainder from going negative.
				canvas.rotate(-10, layout.minuteCircleCenter.x, layout.minuteCircleCenter.y);
				canvas.drawText(String.valueOf((minute - i - 1 + 60) % 60),
						layout.minuteCircleCenter.x - layout.minuteCircleRadius + layout.minutesNumbersOffset,
						layout.minuteCircleCenter.y + layout.minutesVerticalOffset,
						backgroundMinutesPaint);
			}

			// Cancels the -90° accumulated above, so the upcoming minutes again start from the
			// current slot.
			canvas.rotate(90, layout.minuteCircleCenter.x, layout.minuteCircleCenter.y);

			for (int i = 0; i < 9; i++) {
				canvas.rotate(10, layout.minuteCircleCenter.x, layout.minuteCircleCenter.y);
				// Nine upcoming minutes at +10° steps; minute 58 gives 59, 0, 1 … 7.
				canvas.drawText(String.valueOf((minute + i + 1) % 60),
						layout.minuteCircleCenter.x - layout.minuteCircleRadius + layout.minutesNumbersOffset,
						layout.minuteCircleCenter.y + layout.minutesVerticalOffset,
						backgroundMinutesPaint);
			}

			canvas.restore();
		}

		//draw foreground
		canvas.drawRect(layout.foregroundRect, foregroundPaint);

		// Refills the panel with the background colour, inset by the border, so only a frame of
		// the ambient foreground colour stays visible.
		if (isAmbient)
			canvas.drawRect(layout.foregroundAmbientRect, backgroundPaint);

		// Each fgLines RectF holds a line's end points as (left, top) to (right, bottom).
		canvas.drawLine(layout.fgLines[0].left, layout.fgLines[0].top, layout.fgLines[0].right, layout.fgLines[0].bottom, foregroundLinesPaint);
		canvas.drawLine(layout.fgLines[1].left, layout.fgLines[1].top, layout.fgLines[1].right, layout.fgLines[1].bottom, foregroundLinesPaint);
		canvas.drawLine(layout.fgLines[2].left, layout.fgLines[2].top, layout.fgLines[2].right, layout.fgLines[2].bottom, foregroundLinesPaint);
		canvas.drawLine(layout.fgLines[3].left, layout.fgLines[3].top, layout.fgLines[3].right, layout.fgLines[3].bottom, foregroundLinesPaint);

		//Draw hours
		if (hour_anim > 0) {
			canvas.save();
			// The foreground hour turns by the same angle as its ring, so both move together.
			canvas.rotate(-hour_anim * 30f / ANIM_LENGTH, layout.hourCircleCenter.x, layout.hourCircleCenter.y);
			// The outgoing hour fades as hour_anim grows. At 100 its alpha is (200 - 100) * 255 /
			// 200 = 127, and the incoming hour at +30° gets 100 * 255 / 200 = 127.
			foregroundHoursPaint.setAlpha(((int) ANIM_LENGTH - hour_anim) * 255 / (int) ANIM_LENGTH);
			canvas.drawText(String.valueOf((hour + 11) % 12 + 1),
					layout.hourCircleCenter.x + layout.hourCircleRadius - layout.hoursNumbersOffset,
					layout.hourCircleCenter.y + layout.hoursVerticalOffset,
					foregroundHoursPaint);

			canvas.rotate(30, layout.hourCircleCenter.x, layout.hourCircleCenter.y);
			foregroundHoursPaint.setAlpha(hour_anim * 255 / (int) ANIM_LENGTH);
			// This is the next hour: hour 11 gives 12 and hour 0 gives 1.
			canvas.drawText(String.valueOf((hour) % 12 + 1),
					layout.hourCircleCenter.x + layout.hourCircleRadius - layout.hoursNumbersOffset,
					layout.hourCircleCenter.y + layout.hoursVerticalOffset,
					foregroundHoursPaint);

			canvas.restore();
		} else {
			// Needed because the animated branch leaves this shared paint partly transparent.
			foregroundHoursPaint.setAlpha(255);
			canvas.drawText(String.valueOf((hour + 11) % 12 + 1),
					layout.hourCircleCenter.x + layout.hourCircleRadius - layout.hoursNumbersOffset,
					layout.hourCircleCenter.y + layout.hoursVerticalOffset,
					foregroundHoursPaint);
		}

		//Draw minutes
		if (minute_anim > 0) {
			canvas.save();
			// Same turn as the minute ring; after 10° the next minute sits where the current one
			// began.
			canvas.rotate(-minute_anim / 20f, layout.minuteCircleCenter.x, layout.minuteCircleCenter.y);
			foregroundMinutesPaint.setAlpha(((int) ANIM_LENGTH - minute_anim) * 255 / (int) ANIM_LENGTH);
			// String.valueOf adds no leading zero, so minute 5 renders as "5".
			canvas.drawText(String.valueOf((minute)),
					layout.minuteCircleCenter.x - layout.minuteCircleRadius + layout.minutesNumbersOffset,
					layout.minuteCircleCenter.y + layout.minutesVerticalOffset,
					foregroundMinutesPaint);

			canvas.rotate(10, layout.minuteCircleCenter.x, layout.minuteCircleCenter.y);
			foregroundMinutesPaint.setAlpha(minute_anim * 255 / (int) ANIM_LENGTH);
			// The % 60 wraps minute 59 to 0 for the incoming label.
			canvas.drawText(String.valueOf((minute + 1) % 60),
					layout.minuteCircleCenter.x - layout.minuteCircleRadius + layout.minutesNumbersOffset,
					layout.minuteCircleCenter.y + layout.minutesVerticalOffset,
					foregroundMinutesPaint);

			canvas.restore();
		} else {
			foregroundMinutesPaint.setAlpha(255);
			canvas.drawText(String.valueOf(minute),
					layout.minuteCircleCenter.x - layout.minuteCircleRadius + layout.minutesNumbersOffset,
					layout.minuteCircleCenter.y + layout.minutesVerticalOffset,
					foregroundMinutesPaint);
		}

		canvas.drawText(":", layout.splitterPoint.x,
				layout.splitterPoint.y,
				this.foregroundSplitterPaint);

		// The marker is drawn in both modes, from the format whose zone was set at the top of this
		// method.
		canvas.drawText(dateFormatAmPm.format(time.getTime()).toLowerCase(),
				layout.amPmTextAnchor.x,
				layout.amPmTextAnchor.y,
				this.foregroundAmPmPaint);

		if (!isAmbient) {
			// Each readout is skipped when its Calendar is null, and its icon is skipped with it.
			if (sunrise != null) {
				this.sunriseIcon.draw(canvas);
				canvas.drawText(dateFormat.format(sunrise.getTime()),
						layout.sunriseTextAnchor.x,
						layout.sunriseTextAnchor.y,
						this.sunriseTextPaint);
			}

			if (sunset != null) {
				this.sunsetIcon.draw(canvas);
				canvas.drawText(dateFormat.format(sunset.getTime()),
						layout.sunsetTextAnchor.x,
						layout.sunsetTextAnchor.y,
						this.sunsetTextPaint);
			}

			if (alarmTime != null) {
				this.alarmIcon.draw(canvas);
				canvas.drawText(dateFormat.format(alarmTime.getTime()),
						layout.alarmTextAnchor.x,
						layout.alarmTextAnchor.y,
						this.alarmTextPaint);
			}

			// NaN hides the whole gauge. Otherwise the level is read as a fraction where 1 is
			// full, matching the ×100 for the percentage.
			if (!Float.isNaN(batteryLevel)) {
				// The outline shapes are filled solid first, then the empty share is painted over
				// in the background colour.
				canvas.drawRoundRect(layout.primaryBatteryRect, layout.batteryRectRadius, layout.batteryRectRadius, this.batteryPaint);
				canvas.drawRoundRect(layout.secondaryBatteryRect, layout.batteryRectRadius, layout.batteryRectRadius, this.batteryPaint);

				// This equals left + (right - left) × level. In base units, level 0.5 gives 143 +
				// 10 × 0.5 = 148, so everything right of 148 is erased and the left half stays
				// filled.
				float leftLevelLine = layout.innerBatteryRectFull.left - (layout.innerBatteryRectFull.left - layout.innerBatteryRectFull.right) * batteryLevel;

				// The taller short rect ends at 152, one unit before the full strip, so it is
				// erased only while the line is left of it. At level 0.95 the line is 152.5 and
				// only the thin strip is trimmed.
				if (leftLevelLine < layout.innerBatteryRectShort.right) {
					canvas.drawRect(leftLevelLine, layout.innerBatteryRectShort.top, layout.innerBatteryRectShort.right, layout.innerBatteryRectShort.bottom, this.backgroundPaint);
				}
				canvas.drawRect(leftLevelLine, layout.innerBatteryRectFull.top, layout.innerBatteryRectFull.right, layout.innerBatteryRectFull.bottom, this.backgroundPaint);

				// Math.round gives the nearest whole percent: 0.456 shows as 46%.
				canvas.drawText(Math.round(batteryLevel * 100) + "%",
						layout.batteryLevelTextPoint.x,
						layout.batteryLevelTextPoint.y,
						this.batteryPaint);
			}
		}
	}

	@Override
	protected long getNextUpdateTime(long nowMs, boolean ambientMode) {
		long nextTime;
		if (ambientMode) {
			// Next whole minute of epoch time: with now % 60000 = 12345 this is now + 47655.
			nextTime = nowMs + MINUTE_IN_MILS - nowMs % MINUTE_IN_MILS;
		} else {
			// Wakes ANIM_LENGTH before the boundary, so frames start when the ring turn begins.
			nextTime = nowMs + MINUTE_IN_MILS - nowMs % MINUTE_IN_MILS - ANIM_LENGTH;

			// Once that point is reached or past (now % 60000 ≥ 59800), this ticks to the next
			// multiple of 20 ms until the boundary passes. At 59850 the target would be now - 50,
			// so it uses now + 20 - now % 20 instead.
			if (nextTime <= nowMs)
				nextTime = nowMs + INTERACTIVE_UPDATE_RATE_MS - nowMs % INTERACTIVE_UPDATE_RATE_MS;
		}

		return nextTime;
	}


	/**
	 * Holds every position and size in base units and converts them once, in the constructor,
	 * through the inherited mapping helpers. drawing code reads only the converted fields.
	 */
	private static final class DrawLayout extends WearLayout {


		/**
		 * Anchors written as a value over 2f are halved base coordinates; for example 320 / 2f =
		 * 160 is the x centre shared by the panel (64-256) and the line pairs.
		 */
		public static final float circlesStrokeWidthBase = 1f;
		public static final float hourCircleRadiusBase = 122f;
		public static final float minuteCircleRadiusBase = 155f;
		public static final float hoursNumbersOffsetBase = 26f;
		public static final float hoursTextSizeBase = 33f;
		public static final float minutesNumbersOffsetBase = 20f;
		public static final float minutesTextSizeBase = 22f;
		public static final float splitterFontSizeBase = 22f;
		public static final float amPmFontSizeBase = 18f;
		public static final float sunriseTextSizeBase = 18f;
		public static final float sunsetTextSizeBase = 18f;
		public static final float alarmTextSizeBase = 18f;
		public static final float batteryRectRadiusBase = 2f;
		public static final float ambientBorderWidthBase = 3f;
		public static final float batteryLevelTextSizeBase = 13f;

		/**
		 * These centres put each ring's 0° number inside the panel: 24 + 122 - 26 = 120 and 335 -
		 * 155 + 20 = 200.
		 */
		public static final PointF hourCircleCenterBase = new PointF(24, 160);
		public static final PointF minuteCircleCenterBase = new PointF(335, 160);
		public static final RectF foregroundRectBase = new RectF(64, 112, 256, 208);

		public static final PointF amPmTextAnchorBase = new PointF(320 / 2f, 260 / 2f);
		/**
		 * Two pairs of horizontal lines at y 136 and 184. The 96-144 pair frames the hour digit
		 * centred at 120, and 176-224 frames the minute digit centred at 200.
		 */
		public static final RectF[] fgLinesBase = new RectF[]{
				new RectF(96, 136, 144, 136),
				new RectF(96, 184, 144, 184),
				new RectF(176, 136, 224, 136),
				new RectF(176, 184, 224, 184)};
		public static final RectF sunriseIconBoundsBase = new RectF(154, 70, 167, 83);
		public static final PointF sunriseTextAnchorBase = new PointF(320 / 2f, 124 / 2f);

		public static final RectF sunsetIconBoundsBase = new RectF(153, 238, 167, 249);
		public static final PointF sunsetTextAnchorBase = new PointF(320 / 2f, 542 / 2f);

		public static final RectF alarmIconBoundsBase = new RectF(281, 142, 296, 156);
		public static final PointF alarmTextAnchorBase = new PointF(576 / 2f, 356 / 2f);

		/**
		 * The smaller secondary rect reaches one unit past the primary's right edge. Of the inner
		 * rects, the full strip reaches 153 and the taller short one stops at 152.
		 */
		public static final RectF primaryBatteryRectBase = new RectF(142, 9, 153, 17);
		public static final RectF secondaryBatteryRectBase = new RectF(148, 11, 154, 15);
		public static final RectF innerBatteryRectFullBase = new RectF(143, 12, 153, 14);
		public static final RectF innerBatteryRectShortBase = new RectF(143, 10, 152, 16);
		public static final PointF batteryLevelTextPointBase = new PointF(157, 17);

		/**
		 * All converted fields are final and set once in the constructor.
		 */
		final public float circlesStrokeWidth;

		final public PointF hourCircleCenter;
		final public float hourCircleRadius;
		final public float hoursNumbersOffset;
		final public float hoursTextSize;
		final public float hoursVerticalOffset;

		final public PointF minuteCircleCenter;
		final public float minuteCircleRadius;
		final public float minutesNumbersOffset;
		final public float minutesTextSize;
		final public float minutesVerticalOffset;

		final public Rect foregroundRect;
		final public Rect foregroundAmbientRect;

		public final float splitterFontSize;
		public final PointF splitterPoint;
		public final float amPmFontSize;
		public final PointF amPmTextAnchor;

		public final RectF[] fgLines;

		public final float sunriseTextSize;
		public final Rect sunriseIconBounds;
		public final PointF sunriseTextAnchor;

		public final float sunsetTextSize;
		public final Rect sunsetIconBounds;
		public final PointF sunsetTextAnchor;

		public final float alarmTextSize;
		public final Rect alarmIconBounds;
		public final PointF alarmTextAnchor;

		public final RectF primaryBatteryRect;
		public final RectF secondaryBatteryRect;
		public final float batteryRectRadius;
		public final RectF innerBatteryRectFull;
		public final RectF innerBatteryRectShort;
		public final float batteryLevelTextSize;
		public final PointF batteryLevelTextPoint;

		public DrawLayout(int screenWidth, int screenHeight) {
			super(screenWidth, screenHeight);
			Rect testRect = new Rect();

			// The scratch paint uses the same light typeface as setup's paints, so the measured
			// glyph bounds match what is drawn.
			TextPaint tmpText = new TextPaint();
			tmpText.setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));

			circlesStrokeWidth = mapHorizontalSize(DrawLayout.circlesStrokeWidthBase);
			hourCircleCenter = mapPointIgnoreHeight(DrawLayout.hourCircleCenterBase);
			hourCircleRadius = mapHorizontalSize(DrawLayout.hourCircleRadiusBase);
			hoursNumbersOffset = mapHorizontalSize(DrawLayout.hoursNumbersOffsetBase);
			hoursTextSize = mapHorizontalSize(DrawLayout.hoursTextSizeBase);
			tmpText.setTextSize(hoursTextSize);
			tmpText.getTextBounds("12", 0, "12".length(), testRect);
			// Bounds top is negative above the baseline, so height/2 - bottom shifts the baseline
			// down enough to centre "12" on the given y. For example, top -24 and bottom 0 give
			// 12; integer division drops half pixels.
			hoursVerticalOffset = testRect.height() / 2 - testRect.bottom;

			minuteCircleCenter = mapPointIgnoreHeight(DrawLayout.minuteCircleCenterBase);
			minuteCircleRadius = mapHorizontalSize(DrawLayout.minuteCircleRadiusBase);
			minutesNumbersOffset = mapHorizontalSize(DrawLayout.minutesNumbersOffsetBase);
			minutesTextSize = mapHorizontalSize(DrawLayout.minutesTextSizeBase);
			tmpText.setTextSize(minutesTextSize);
			tmpText.getTextBounds("12", 0, "12".length(), testRect);
			// Measured again because the offset depends on text size.
			minutesVerticalOffset = testRect.height() / 2 - testRect.bottom;

			foregroundRect = mapToIntRect(mapRectIgnoreHeight(DrawLayout.foregroundRectBase));
			// The border is rounded to whole pixels so the ambient inset stays on the integer Rect
			// grid.
			int border = Math.round(mapHorizontalSize(ambientBorderWidthBase));
			foregroundAmbientRect = new Rect(
					foregroundRect.left + border
					, foregroundRect.top + border
					, foregroundRect.right - border
					, foregroundRect.bottom - border);

			splitterFontSize = mapHorizontalSize(DrawLayout.splitterFontSizeBase);
			tmpText.setTextSize(splitterFontSize);
			tmpText.getTextBounds(":", 0, 1, testRect);

			// Both coordinates use screenWidth / 2 (integer division), like the other positions
			// mapped ignoring height. The y term centres the colon's glyph box on that line.
			splitterPoint = new PointF(screenWidth / 2, screenWidth / 2 + testRect.height() / 2f - testRect.bottom);

			amPmFontSize = mapHorizontalSize(DrawLayout.amPmFontSizeBase);
			amPmTextAnchor = mapPointIgnoreHeight(DrawLayout.amPmTextAnchorBase);


			// Mapped element by element, keeping the order drawWatchFace indexes as 0-3.
			fgLines = new RectF[DrawLayout.fgLinesBase.length];
			for (int i = 0; i < DrawLayout.fgLinesBase.length; i++) {
				fgLines[i] = mapRectIgnoreHeight(DrawLayout.fgLinesBase[i]);
			}

			sunriseTextSize = mapHorizontalSize(DrawLayout.sunriseTextSizeBase);
			// Converted to an integer Rect because Drawable.setBounds takes one.
			sunriseIconBounds = mapToIntRect(mapRectIgnoreHeight(DrawLayout.sunriseIconBoundsBase));
			sunriseTextAnchor = mapPointIgnoreHeight(DrawLayout.sunriseTextAnchorBase);

			sunsetTextSize = mapHorizontalSize(DrawLayout.sunsetTextSizeBase);
			sunsetIconBounds = mapToIntRect(mapRectIgnoreHeight(DrawLayout.sunsetIconBoundsBase));
			sunsetTextAnchor = mapPointIgnoreHeight(DrawLayout.sunsetTextAnchorBase);

			alarmTextSize = mapHorizontalSize(DrawLayout.alarmTextSizeBase);
			alarmIconBounds = mapToIntRect(mapRectIgnoreHeight(DrawLayout.alarmIconBoundsBase));
			alarmTextAnchor = mapPointIgnoreHeight(DrawLayout.alarmTextAnchorBase);

			primaryBatteryRect = mapRectIgnoreHeight(DrawLayout.primaryBatteryRectBase);
			secondaryBatteryRect = mapRectIgnoreHeight(DrawLayout.secondaryBatteryRectBase);
			batteryRectRadius = mapHorizontalSize(DrawLayout.batteryRectRadiusBase);
			innerBatteryRectFull = mapRectIgnoreHeight(DrawLayout.innerBatteryRectFullBase);
			innerBatteryRectShort = mapRectIgnoreHeight(DrawLayout.innerBatteryRectShortBase);
			batteryLevelTextSize = mapHorizontalSize(DrawLayout.batteryLevelTextSizeBase);
			batteryLevelTextPoint = mapPointIgnoreHeight(DrawLayout.batteryLevelTextPointBase);
		}
	}
}
