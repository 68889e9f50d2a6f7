/*
 * Draws a watch face that shows the current time inside a rounded border, with sunrise, sunset,
 * alarm and battery indicators when not in ambient mode. The base class calls setup once to build
 * the paints, icons and the DrawLayout. After that it calls drawWatchFace for each frame with the
 * current values, and setupAmbientModeChanged when the mode switches. Paints keep their size and
 * typeface from setup, but drawWatchFace resets their colours on every frame according to the
 * ambient flag and the hour of day. getNextUpdateTime schedules redraws on whole-minute
 * boundaries.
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
import android.view.Gravity;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.concurrent.TimeUnit;

public class WatchFace1 extends RacWatchFace {
    /**
     * HH:mm zero-pads the hour (07:05), while dateFormatShort does not (7:05).
     */
    public static final SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm");
    /**
     * Formats the sunrise, sunset and alarm times. Both formats are static, so all instances share
     * them, and each frame resets their zone before use.
     */
    public static final SimpleDateFormat dateFormatShort = new SimpleDateFormat("H:mm");
    /**
     * getNextUpdateTime uses this period whatever the ambient flag is.
     */
    private static final long INTERACTIVE_UPDATE_RATE_MS = TimeUnit.MINUTES.toMillis(1);

    @Override
    protected WatchFaceStyle getWatchFaceStyle() {
        // The system clock is hidden because the face draws its own time; notification cards peek
        // briefly and the status bar sits top-left.
        return new WatchFaceStyle.Builder(this)
                .setCardPeekMode(WatchFaceStyle.PEEK_MODE_SHORT)
                .setBackgroundVisibility(WatchFaceStyle.BACKGROUND_VISIBILITY_INTERRUPTIVE)
                .setShowSystemUiTime(false)
                .setStatusBarGravity(Gravity.LEFT | Gravity.TOP)
                .build();
    }

    /**
     * Also erases areas in the background colour: the inside of the border and the empty part of
     * the battery icon.
     */
    Paint backgroundPaint;
    /**
     * Draws the border shapes, filled in interactive mode and stroked in ambient mode.
     */
    Paint primaryPaint;
    /**
     * Centre-aligned, so timeAnchor.x is the horizontal centre of the time text.
     */
    Paint timePaint;
    Drawable sunriseIcon;
    Paint sunriseTimePaint;
    Drawable sunsetIcon;
    Paint sunsetTimePaint;
    Drawable alarmIcon;
    Paint alarmTimePaint;
    Paint batteryPaint;

    /**
     * Built in setup; drawWatchFace and the paint sizes read it, so setup must run first.
     */
    DrawLayout layout;

    @Override
    protected void setup(Resources resources, boolean isRound) {
        // The width is the only display measure used, and isRound is ignored, so the same layout
        // serves both screen shapes.
        layout = new DrawLayout(resources.getDisplayMetrics().widthPixels);

        backgroundPaint = new Paint();
        backgroundPaint.setAntiAlias(true);
        primaryPaint = new TextPaint();
        primaryPaint.setAntiAlias(true);

        timePaint = new Paint();
        timePaint.setAntiAlias(true);
        timePaint.setTextSize(layout.timeTextSize);
        timePaint.setTypeface(Typeface.create("sans-serif-thin", Typeface.NORMAL));
        timePaint.setTextAlign(Paint.Align.CENTER);

        sunriseIcon = getDrawableCompat(R.drawable.ic_watchface_1_sunrise);
        // Bounds are fixed here once; the draw calls in drawWatchFace rely on them.
        sunriseIcon.setBounds(layout.sunriseIconBounds);
        sunsetIcon = getDrawableCompat(R.drawable.ic_watchface_1_sunset);
        sunsetIcon.setBounds(layout.sunsetIconBounds);
        alarmIcon = getDrawableCompat(R.drawable.ic_watchface_1_alarm);
        alarmIcon.setBounds(layout.alarmIconBounds);

        sunriseTimePaint = new TextPaint();
        sunriseTimePaint.setAntiAlias(true);
        sunriseTimePaint.setTextSize(layout.sunriseTextSize);
        sunriseTimePaint.setTextAlign(Paint.Align.LEFT);
        sunriseTimePaint.setColor(getColorCompat(R.color.watchface1SunriseTextColor));
        sunriseTimePaint.setTypeface(Typeface.create("sans-serif-thin", Typeface.NORMAL));

        sunsetTimePaint = new TextPaint();
        sunsetTimePaint.setAntiAlias(true);
        // Reads sunriseTextSize; both base sizes are 20, so this equals sunsetTextSize.
        sunsetTimePaint.setTextSize(layout.sunriseTextSize);
        sunsetTimePaint.setTextAlign(Paint.Align.LEFT);
        sunsetTimePaint.setColor(getColorCompat(R.color.watchface1SunsetTextColor));
        sunsetTimePaint.setTypeface(Typeface.create("sans-serif-thin", Typeface.NORMAL));

        alarmTimePaint = new TextPaint();
        alarmTimePaint.setAntiAlias(true);
        alarmTimePaint.setTextSize(layout.alarmTextSize);
        // Centred on alarmAnchor, unlike the left-aligned sunrise and sunset texts.
        alarmTimePaint.setTextAlign(Paint.Align.CENTER);
        alarmTimePaint.setColor(getColorCompat(R.color.watchface1AlarmTextColor));
        alarmTimePaint.setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));

        batteryPaint = new Paint();
        batteryPaint.setColor(getColorCompat(R.color.watchface1Battery));
        batteryPaint.setAntiAlias(true);
        batteryPaint.setTextSize(layout.batteryLevelTextSize);
        batteryPaint.setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));
    }

    @Override
    protected void setupAmbientModeChanged(boolean isAmbient, boolean isLowBit) {
        // Screens with low-bit ambient mode lose antialiasing while ambient, and get it back on
        // leaving ambient. batteryPaint is not toggled because the battery is only drawn in
        // interactive mode.
        if (isLowBit) {
            backgroundPaint.setAntiAlias(!isAmbient);
            primaryPaint.setAntiAlias(!isAmbient);
            timePaint.setAntiAlias(!isAmbient);
            alarmTimePaint.setAntiAlias(!isAmbient);
            sunriseTimePaint.setAntiAlias(!isAmbient);
            sunsetTimePaint.setAntiAlias(!isAmbient);
        }
    }

    @Override
    protected void drawWatchFace(Canvas canvas, Rect bounds, Calendar time, Calendar alarmTime, Calendar sunrise, Calendar sunset, boolean isAmbient, float batteryLevel) {
        // The shared formats take the zone of the engine's calendars, which follow zone changes.
        dateFormat.setTimeZone(time.getTimeZone());
        dateFormatShort.setTimeZone(time.getTimeZone());

        // Ambient mode uses fixed colours, outlines only and no glow around the time.
        if (isAmbient) {
            backgroundPaint.setColor(getColorCompat(R.color.watchface1BgColorAmbient));
            primaryPaint.setColor(getColorCompat(R.color.watchface1PrimaryColorAmbient));
            primaryPaint.setStyle(Paint.Style.STROKE);
            timePaint.setColor(getColorCompat(R.color.watchface1PrimaryColorAmbient));
            timePaint.clearShadowLayer();
        } else {
            // Day covers hours 5 to 19 inclusive: 19:59 gives the day colour, 20:00 and 4:59 give
            // the night colour.
            backgroundPaint.setColor((time.get(Calendar.HOUR_OF_DAY)>=5 && time.get(Calendar.HOUR_OF_DAY) < 20) ? getColorCompat(R.color.watchface1BgColorDay) : getColorCompat(R.color.watchface1BgColorNight));
            // The border and time take the palette colour that the colour mapper picks for the
            // current instant.
            primaryPaint.setColor(getColorMapper().getPaletteFullColorForTime(getResources(), time.getTimeInMillis()));
            primaryPaint.setStyle(Paint.Style.FILL);
            timePaint.setColor(getColorMapper().getPaletteFullColorForTime(getResources(), time.getTimeInMillis()));
            // Uses the same 5-to-20 day window; at night the time gets a glow of radius
            // timeShadowSize in its own colour.
            if (time.get(Calendar.HOUR_OF_DAY)>=5 && time.get(Calendar.HOUR_OF_DAY) < 20) {
                timePaint.clearShadowLayer();
            } else {
                timePaint.setShadowLayer(layout.timeShadowSize, 0, 0, getColorMapper().getPaletteFullColorForTime(getResources(), time.getTimeInMillis()));
            }

        }

        // Fills the whole canvas, not just bounds, which also clears the previous frame.
        canvas.drawRect(0, 0, canvas.getWidth(), canvas.getHeight(), backgroundPaint);

        if (!isAmbient) {
            // Order matters: the outer shape and circle are filled first, then the inner rect in
            // the background colour cuts them back to a band. In base units the circle spans y 26
            // to 118, so only its part outside the inner rect (top 71) stays visible. The alarm
            // icon and text are drawn on that part later.
            canvas.drawRoundRect(layout.borderOuterRect, layout.borderOuterRadius, layout.borderOuterRadius, primaryPaint);
            canvas.drawCircle(layout.borderCircleCenter.x, layout.borderCircleCenter.y, layout.borderCircleRadius, primaryPaint);
            canvas.drawRoundRect(layout.borderInnerRect, layout.borderInnerRadius, layout.borderInnerRadius, backgroundPaint);
        } else {
            // Ambient mode draws two stroked outlines, 2 and 1 base units wide, and skips the
            // circle.
            primaryPaint.setStrokeWidth(layout.borderOuterWidth);
            canvas.drawRoundRect(layout.borderOuterRect, layout.borderOuterRadius, layout.borderOuterRadius, primaryPaint);
            primaryPaint.setStrokeWidth(layout.borderInnerWidth);
            canvas.drawRoundRect(layout.borderInnerRect, layout.borderInnerRadius, layout.borderInnerRadius, primaryPaint);
        }

        // The zero-padded format keeps the centred time at a steady width, for example 07:05.
        String timeText = dateFormat.format(time.getTime());
        canvas.drawText(timeText, layout.timeAnchor.x, layout.timeAnchor.y, timePaint);

        if (!isAmbient) {
            sunriseIcon.draw(canvas);
            // A null sunrise shows the dash placeholder; the same applies to sunset and alarm
            // below.
            if (sunrise != null)
                canvas.drawText(dateFormatShort.format(sunrise.getTime()), layout.sunriseAnchor.x, layout.sunriseAnchor.y, sunriseTimePaint);
            else
                canvas.drawText(" - : -- ", layout.sunriseAnchor.x, layout.sunriseAnchor.y, sunriseTimePaint);

            sunsetIcon.draw(canvas);
            if (sunset != null)
                canvas.drawText(dateFormatShort.format(sunset.getTime()), layout.sunsetAnchor.x, layout.sunsetAnchor.y, sunsetTimePaint);
            else
                canvas.drawText(" - : -- ", layout.sunsetAnchor.x, layout.sunsetAnchor.y, sunsetTimePaint);

            alarmIcon.draw(canvas);
            if (alarmTime != null)
                canvas.drawText(dateFormatShort.format(alarmTime.getTime()), layout.alarmAnchor.x, layout.alarmAnchor.y, alarmTimePaint);
            else
                canvas.drawText(" - : -- ", layout.alarmAnchor.x, layout.alarmAnchor.y, alarmTimePaint);

            // NaN means the level is unknown, and the whole battery indicator is then left out.
            if (!Float.isNaN(batteryLevel)) {
                // The body (base 146..154 x 11..22) and the narrower top nub (148..152 x 10..15)
                // together form the battery shape in batteryPaint.
                canvas.drawRoundRect(layout.primaryBatteryRect, layout.batteryRectRadius, layout.batteryRectRadius, batteryPaint);
                canvas.drawRoundRect(layout.secondaryBatteryRect, layout.batteryRectRadius, layout.batteryRectRadius, batteryPaint);
                // batteryLevel is a fraction of 1, and bottom marks where the erased empty part
                // ends. In base units, level 0.7 gives 21 - 10 * 0.7 = 14, so rows 11 to 14 are
                // erased and 70% stays filled. Level 1 gives bottom = top, which erases nothing.
                float bottom = layout.innerBatteryRectFull.bottom - (layout.innerBatteryRectFull.bottom - layout.innerBatteryRectFull.top) * batteryLevel;
                // The wider body interior starts at 12, so it is only erased once bottom passes
                // it. At 0.95, bottom is 11.5 and this step is skipped; at 0.7 it erases 12..14.
                if (bottom > layout.innerBatteryRectShort.top)
                    canvas.drawRect(layout.innerBatteryRectShort.left, layout.innerBatteryRectShort.top, layout.innerBatteryRectShort.right, bottom, backgroundPaint);
                canvas.drawRect(layout.innerBatteryRectFull.left, layout.innerBatteryRectFull.top, layout.innerBatteryRectFull.right, bottom, backgroundPaint);
                // Rounds to a whole percent, so 0.456 shows 46%.
                canvas.drawText(Math.round(100 * batteryLevel) + "%",layout.batteryLevelTextPoint.x, layout.batteryLevelTextPoint.y, batteryPaint);
            }
        }
    }

    @Override
    protected long getNextUpdateTime(long currentTimeMs, boolean isAmbient) {
        // Rounds down to the minute and adds one minute: 125000 gives 60000 + 125000 - 5000 =
        // 180000. An exact boundary such as 120000 also gives 180000.
        return INTERACTIVE_UPDATE_RATE_MS + currentTimeMs - (currentTimeMs % INTERACTIVE_UPDATE_RATE_MS);
    }

    /**
     * Each public field maps its base constant when the object is built. Java runs field
     * initialisers after the WearLayout constructor returns, so the mapping methods already see
     * the dimensions given to super.
     */
    private static final class DrawLayout extends WearLayout {
        private DrawLayout(int displayWidth) {
            // The width is passed for both dimensions, so the layout treats the screen as square.
            super(displayWidth, displayWidth);
        }

        // ---------
        //  borders
        // ---------

        private static final RectF borderOuterRectBase = new RectF(30, 56, 290, 248);
        /**
         * In base units the inner rect is inset by 15 on every side of the outer one (30→45,
         * 290→275, 56→71, 248→233). Its radius is 14 smaller, which gives a band of nearly even
         * width.
         */
        private static final float borderOuterRadiusBase = 86;
        private static final float borderOuterWidthBase = 2f;
        private static final PointF borderCircleCenterBase = new PointF(222, 72);
        private static final float borderCircleRadiusBase = 46;
        private static final RectF borderInnerRectBase = new RectF(45, 71, 275, 233);
        private static final float borderInnerRadiusBase = 72;
        private static final float borderInnerWidthBase = 1f;

        public final RectF borderOuterRect = mapRectIgnoreHeight(borderOuterRectBase);
        public final float borderOuterRadius = mapHorizontalSize(borderOuterRadiusBase);
        public final float borderOuterWidth = mapHorizontalSize(borderOuterWidthBase);
        public final PointF borderCircleCenter = mapPointIgnoreHeight(borderCircleCenterBase);
        public final float borderCircleRadius = mapHorizontalSize(borderCircleRadiusBase);
        public final RectF borderInnerRect = mapRectIgnoreHeight(borderInnerRectBase);
        public final float borderInnerRadius = mapHorizontalSize(borderInnerRadiusBase);
        public final float borderInnerWidth = mapHorizontalSize(borderInnerWidthBase);

        // ----
        // time
        // ----

        private static final float timeShadowSizeBase = 20;
        private static final float timeTextSizeBase = 70;
        private static final PointF timeAnchorBase = new PointF(160, 175);

        /**
         * The glow radius is scaled like the text size, so it keeps its proportion on every screen
         * width.
         */
        public final float timeShadowSize = mapHorizontalSize(timeShadowSizeBase);
        public final float timeTextSize = mapHorizontalSize(timeTextSizeBase);
        public final PointF timeAnchor = mapPointIgnoreHeight(timeAnchorBase);

        // ----------------
        // sunrise / sunset
        // ----------------

        private static final float sunriseTextSizeBase = 20f;
        /**
         * These anchors are left text baselines: sunrise text starts at 104, 7 units right of its
         * icon's right edge at 97. Sunset text starts at 195, 7 units right of 188.
         */
        private static final PointF sunriseAnchorBase = new PointF(104, 281);
        private static final RectF sunriseIconBoundsBase = new RectF(78, 263, 97, 282);
        private static final float sunsetTextSizeBase = 20f;
        private static final PointF sunsetAnchorBase = new PointF(195, 281);
        private static final RectF sunsetIconBoundsBase = new RectF(169, 265, 188, 280);

        public final float sunriseTextSize = mapHorizontalSize(sunriseTextSizeBase);
        public final PointF sunriseAnchor = mapPoint(sunriseAnchorBase);
        /**
         * Drawable.setBounds takes an integer Rect, hence the conversion of the mapped float rect.
         */
        public final Rect sunriseIconBounds = mapToIntRect(mapRect(sunriseIconBoundsBase));
        public final float sunsetTextSize = mapHorizontalSize(sunsetTextSizeBase);
        public final PointF sunsetAnchor = mapPoint(sunsetAnchorBase);
        public final Rect sunsetIconBounds = mapToIntRect(mapRect(sunsetIconBoundsBase));

        // ------
        // alarm
        // ------

        private static final float alarmTextSizeBase = 22;
        /**
         * The alarm text is centred at x 230, with its icon at 188..201 to its left, both inside
         * the border's top-right circle.
         */
        private static final PointF alarmAnchorBase = new PointF(230, 60);
        private static final RectF alarmIconBoundsBase = new RectF(188, 46, 201, 58);

        public final float alarmTextSize = mapHorizontalSize(alarmTextSizeBase);
        public final PointF alarmAnchor = mapPoint(alarmAnchorBase);
        public final Rect alarmIconBounds = mapToIntRect(mapRect(alarmIconBoundsBase));

        // -------
        // battery
        // -------

        public static final RectF primaryBatteryRectBase = new RectF(146, 11, 154, 22);
        public static final RectF secondaryBatteryRectBase = new RectF(148, 10, 152, 15);
        public static final float batteryRectRadiusBase = 2f;
        public static final RectF innerBatteryRectFullBase = new RectF(149, 11, 151, 21);
        /**
         * The body interior is 147..153 wide from y 12 down, and the full-height strip is 149..151
         * from y 11. Erasing both keeps a one-unit outline around the body and the nub.
         */
        public static final RectF innerBatteryRectShortBase = new RectF(147, 12, 153, 21);
        public static final float batteryLevelTextSizeBase = 13.5f;
        /**
         * At x 157 the percentage starts 3 units right of the body's right edge at 154, sharing
         * its baseline at 21.
         */
        public static final PointF batteryLevelTextPointBase = new PointF(157, 21);

        public final RectF primaryBatteryRect = mapRectIgnoreHeight(primaryBatteryRectBase);
        public final RectF secondaryBatteryRect = mapRectIgnoreHeight(secondaryBatteryRectBase);
        public final float batteryRectRadius = mapHorizontalSize(batteryRectRadiusBase);
        public final RectF innerBatteryRectFull = mapRectIgnoreHeight(innerBatteryRectFullBase);
        public final RectF innerBatteryRectShort = mapRectIgnoreHeight(innerBatteryRectShortBase);
        public final float batteryLevelTextSize = mapHorizontalSize(batteryLevelTextSizeBase);
        public final PointF batteryLevelTextPoint = mapPointIgnoreHeight(batteryLevelTextPointBase);
    }
}
