/*
 * Draws an analog watch face whose colors switch between day and night from the sunrise and sunset
 * times, with sunrise, sunset and alarm bubbles and a battery gauge shown only in interactive
 * mode. The parent class calls setup first, which builds the pixel layout and every paint;
 * setupAmbientModeChanged and drawWatchFace then only change and use those objects, so they depend
 * on setup having run. DrawLayout turns fixed base coordinates into screen pixels once, using the
 * parent layout's mapping helpers. getNextUpdateTime asks for the next redraw at the start of the
 * next whole minute.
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

public class WatchFace2 extends RacWatchFace {

    /**
     * One minute, 60000 ms, the step getNextUpdateTime rounds up to.
     */
    private static final long INTERACTIVE_UPDATE_RATE_MS = TimeUnit.MINUTES.toMillis(1);

    /**
     * Shared by all instances; "H:mm" gives a 24-hour time with no leading zero on the hour, e.g.
     * 7:05 or 20:30.
     */
    public static final SimpleDateFormat dateFormat = new SimpleDateFormat("H:mm");

    /**
     * Its color is set again on every frame; in interactive mode it also punches the marks, hands
     * and empty battery part out of shapes drawn in other colors.
     */
    Paint backgroundPaint;
    /**
     * Fills the clock disc; its color is set on every frame from the ambient or day/night state.
     */
    Paint foregroundPaint;
    /**
     * Draws the three time labels; its size and alignment change during a frame, but its color is
     * fixed in setup.
     */
    Paint textPaint;
    Paint sunsetBgPaint;
    Paint sunriseBgPaint;
    Paint alarmBgPaint;
    Paint batteryPaint;

    Drawable sunriseIcon;
    Drawable sunsetIcon;
    Drawable alarmIcon;

    /**
     * Built in setup from the display size, before the icons, which take their bounds from it.
     */
    DrawLayout layout;

    @Override
    protected WatchFaceStyle getWatchFaceStyle() {
        // The face draws its own time, so the system clock is hidden.
        return new WatchFaceStyle.Builder(this)
                .setCardPeekMode(WatchFaceStyle.PEEK_MODE_SHORT)
                .setBackgroundVisibility(WatchFaceStyle.BACKGROUND_VISIBILITY_INTERRUPTIVE)
                .setShowSystemUiTime(false)
                .build();
    }

    @SuppressWarnings("deprecation")
    @Override
    protected void setup(Resources resources, boolean isRound) {
        // Must come first, because the icon bounds and battery text size below are read from it.
        layout = new DrawLayout(resources.getDisplayMetrics().widthPixels, resources.getDisplayMetrics().heightPixels);

        backgroundPaint = new Paint();
        backgroundPaint.setAntiAlias(true);

        foregroundPaint = new TextPaint();
        foregroundPaint.setAntiAlias(true);

        textPaint = new Paint();
        textPaint.setAntiAlias(true);
        textPaint.setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setColor(getColorCompat(R.color.watchface2Text));

        sunriseIcon = getDrawableCompat(R.drawable.ic_watchface_2_sunrise);
        // Bounds are set once here; each later draw call uses them unchanged.
        sunriseIcon.setBounds(layout.sunriseIconBounds);
        sunsetIcon = getDrawableCompat(R.drawable.ic_watchface_2_sunset);
        sunsetIcon.setBounds(layout.sunsetIconBounds);

        alarmIcon = getDrawableCompat(R.drawable.ic_watchface_2_alarm);
        alarmIcon.setBounds(layout.alarmIconBounds);

        sunriseBgPaint = new Paint();
        sunriseBgPaint.setColor(getColorCompat(R.color.watchface2SunriseBg));
        sunriseBgPaint.setAntiAlias(true);
        sunsetBgPaint = new Paint();
        sunsetBgPaint.setAntiAlias(true);
        sunsetBgPaint.setColor(getColorCompat(R.color.watchface2SunsetBg));
        alarmBgPaint = new Paint();
        alarmBgPaint.setAntiAlias(true);
        alarmBgPaint.setColor(getColorCompat(R.color.watchface2AlarmBg));

        batteryPaint = new Paint();
        batteryPaint.setColor(getColorCompat(R.color.watchface2Battery));
        batteryPaint.setAntiAlias(true);
        // Text size is fixed here; it does not affect the battery rectangles this same paint
        // fills.
        batteryPaint.setTextSize(layout.batteryLevelTextSize);
        batteryPaint.setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));

    }

    @Override
    protected void setupAmbientModeChanged(boolean inAmbientMode, boolean lowBit) {

        // Only low-bit screens change anti-aliasing; the label and bubble paints are left alone
        // because they are not drawn in ambient mode.
        if(lowBit) {

            //on low-bit screens anti-aliasing is off while in ambient mode
            backgroundPaint.setAntiAlias(!inAmbientMode);
            foregroundPaint.setAntiAlias(!inAmbientMode);
        }
    }

    /**
     * Paints one frame from back to front, so later shapes cover earlier ones. A null sunrise or
     * sunset uses a fallback time for the day/night test and shows " - : -- " as its label, a null
     * alarm only shows the placeholder, and a NaN battery level hides the gauge. batteryLevel is
     * read as a fraction, 1 meaning full.
     */
    @Override
    protected void drawWatchFace(Canvas canvas, Rect bounds, Calendar time, Calendar alarmTime, Calendar sunrise, Calendar sunset, boolean ambient, float batteryLevel) {
        // The shared formats take the zone of the engine's calendars, which follow zone changes.
        dateFormat.setTimeZone(time.getTimeZone());

        // Fallback times of 7:15 and 20:30 only affect which colors are chosen.
        int sunriseHour = sunrise != null ? sunrise.get(Calendar.HOUR_OF_DAY) : 7;
        int sunriseMinute = sunrise != null ? sunrise.get(Calendar.MINUTE) : 15;
        int sunsetHour = sunset != null ? sunset.get(Calendar.HOUR_OF_DAY) : 20;
        int sunsetMinute = sunset != null ? sunset.get(Calendar.MINUTE) : 30;


        // Ambient mode uses fixed colors whatever the time of day.
        if(ambient) {
            backgroundPaint.setColor(getColorCompat(R.color.watchface2AmbientBg));
            foregroundPaint.setColor(getColorCompat(R.color.watchface2AmbientFg));
        } else {

            // Day starts strictly after the sunrise minute: with sunrise at 7:15, 7:15 is still
            // night and 7:16 is day.
            boolean isDay = time.get(Calendar.HOUR_OF_DAY) > sunriseHour || (time.get(Calendar.HOUR_OF_DAY) == sunriseHour && time.get(Calendar.MINUTE) > sunriseMinute);

            // Day ends strictly before the sunset minute: with sunset at 20:30, 20:29 is day and
            // 20:30 is night. Only hour and minute are compared, so if sunset falls before sunrise
            // on the clock, isDay is never true.
            isDay = isDay && ((time.get(Calendar.HOUR_OF_DAY) < sunsetHour || (time.get(Calendar.HOUR_OF_DAY) == sunsetHour && time.get(Calendar.MINUTE) < sunsetMinute)));

            if (isDay) {
                backgroundPaint.setColor(getColorCompat(R.color.watchface2DayBg));
                foregroundPaint.setColor(getColorCompat(R.color.watchface2DayFg));
            } else {
                backgroundPaint.setColor(getColorCompat(R.color.watchface2NightBg));
                foregroundPaint.setColor(getColorCompat(R.color.watchface2NightFg));
            }
        }


        //draw background
        canvas.drawRect(0, 0, canvas.getWidth(), canvas.getHeight(), backgroundPaint);

        //draw clock face
        canvas.drawCircle(layout.timeCenter.x, layout.timeCenter.y, layout.timeRadius, foregroundPaint);

        //marks at 12, 9, 6 and 3 o'clock
        canvas.drawCircle(layout.timeCenter.x, layout.timeCenter.y - layout.timeRadius + layout.timeMarkOffset, layout.timeMarkRadius, backgroundPaint);
        // Each mark is centered timeMarkOffset inside the rim but has a larger radius, so it cuts
        // a notch through the edge; in base units it reaches 1 past the rim (2.25 - 1.25).
        canvas.drawCircle(layout.timeCenter.x - layout.timeRadius + layout.timeMarkOffset, layout.timeCenter.y, layout.timeMarkRadius, backgroundPaint);
        canvas.drawCircle(layout.timeCenter.x, layout.timeCenter.y + layout.timeRadius - layout.timeMarkOffset, layout.timeMarkRadius, backgroundPaint);
        canvas.drawCircle(layout.timeCenter.x + layout.timeRadius - layout.timeMarkOffset, layout.timeCenter.y, layout.timeMarkRadius, backgroundPaint);

        // Covers the middle of the disc with background color, leaving only a ring
        // timeAmbientBorder wide, which is why the hands below switch paint in ambient mode.
        if(ambient) {
            canvas.drawCircle(layout.timeCenter.x, layout.timeCenter.y, layout.timeRadius - layout.timeAmbientBorder, backgroundPaint);
        }

        // Hour rotation uses the 24-hour value; angles over 360 wrap, so 14:30 gives 420 + 15 =
        // 435 degrees, the same as 75, halfway between 2 and 3.
        int minutes = time.get(Calendar.MINUTE);

        //calculate rotation of minutes hand (6 degree per minute)
        float minRot = minutes * 6;
        //calculate rotation of hour hand (30 degree per hour plus 1/2 of degree per minute)
        float hrRot = time.get(Calendar.HOUR_OF_DAY) * 30 + minutes / 2.0f;

        //draw hour hand
        canvas.save();
        // Each hand is drawn as an upright rectangle from the center toward 12 o'clock and rotated
        // clockwise about the center; save and restore keep the rotation off the next hand.
        canvas.rotate(hrRot, layout.timeCenter.x, layout.timeCenter.y);
        // Interactive hands are cut out of the foreground disc in background color; ambient hands
        // are drawn in foreground color on the background inner disc.
        canvas.drawRect(layout.timeCenter.x - layout.hourHandHalfWidth, layout.timeCenter.y - layout.hourHandLength, layout.timeCenter.x + layout.hourHandHalfWidth, layout.timeCenter.y, ambient ? foregroundPaint : backgroundPaint);
        canvas.restore();

        //draw minutes hand
        canvas.save();
        canvas.rotate(minRot, layout.timeCenter.x, layout.timeCenter.y);
        canvas.drawRect(layout.timeCenter.x - layout.minutesHandHalfWidth, layout.timeCenter.y - layout.minutesHandLength, layout.timeCenter.x + layout.minutesHandHalfWidth, layout.timeCenter.y, ambient ? foregroundPaint : backgroundPaint);
        canvas.restore();

        //sunset, sunrise, alarm and battery are drawn only in interactive mode
        if(!ambient) {

            // Size and alignment are set again on every frame, because the alarm label below
            // leaves the paint left-aligned.
            textPaint.setTextSize(layout.sunsetTextSize);
            textPaint.setTextAlign(Paint.Align.CENTER);

            canvas.drawCircle(layout.sunsetBgCenter.x, layout.sunsetBgCenter.y, layout.sunsetBgRadius, sunsetBgPaint);
            sunsetIcon.draw(canvas);
            canvas.drawText(sunset != null ? dateFormat.format(sunset.getTime()) : " - : -- ", layout.sunsetTextAnchor.x, layout.sunsetTextAnchor.y, textPaint);

            // Alignment is still CENTER from the sunset label.
            textPaint.setTextSize(layout.sunriseTextSize);

            canvas.drawCircle(layout.sunriseBgCenter.x, layout.sunriseBgCenter.y, layout.sunriseBgRadius, sunriseBgPaint);
            sunriseIcon.draw(canvas);
            canvas.drawText(sunrise != null ? dateFormat.format(sunrise.getTime()) : " - : -- ", layout.sunriseTextAnchor.x, layout.sunriseTextAnchor.y, textPaint);

            // The alarm label starts at its anchor to the right of the icon, and it keeps the
            // sunrise text size because the size is not changed again.
            textPaint.setTextAlign(Paint.Align.LEFT);
            canvas.drawCircle(layout.alarmBgCenter.x, layout.alarmBgCenter.y, layout.alarmBgRadius, alarmBgPaint);
            alarmIcon.draw(canvas);
            canvas.drawText(alarmTime != null ? dateFormat.format(alarmTime.getTime()) : " - : -- ", layout.alarmTextAnchor.x, layout.alarmTextAnchor.y, textPaint);


            if(!Float.isNaN(batteryLevel)) {
                // The body and the narrower terminal nub are both filled solid; the empty part is
                // then cleared in background color.
                canvas.drawRoundRect(layout.primaryBatteryRect, layout.batteryRectRadius, layout.batteryRectRadius, batteryPaint);
                canvas.drawRoundRect(layout.secondaryBatteryRect, layout.batteryRectRadius, layout.batteryRectRadius, batteryPaint);
                // Same as left + (right - left) * level: in base units the full strip runs from
                // 143 to 153, so level 0.3 puts the line at 146, 0 at 143 and 1 at 153.
                float leftLevelLine = layout.innerBatteryRectFull.left - (layout.innerBatteryRectFull.left - layout.innerBatteryRectFull.right) * batteryLevel;

                // The taller body interior ends at 152, so from level 0.9 up only the thin strip
                // inside the nub is cleared; at level 1 that strip has zero width.
                if(leftLevelLine < layout.innerBatteryRectShort.right) {
                    canvas.drawRect(leftLevelLine, layout.innerBatteryRectShort.top, layout.innerBatteryRectShort.right, layout.innerBatteryRectShort.bottom, backgroundPaint);
                }
                canvas.drawRect(leftLevelLine, layout.innerBatteryRectFull.top, layout.innerBatteryRectFull.right, layout.innerBatteryRectFull.bottom, backgroundPaint);
                // Rounded to a whole percent, e.g. 0.456 shows 46%.
                canvas.drawText(Math.round(batteryLevel*100)+"%", layout.batteryLevelTextPoint.x, layout.batteryLevelTextPoint.y, batteryPaint);
            }
        }
    }

    @Override
    protected long getNextUpdateTime(long timeMs, boolean inAmbientMode) {
        // Rounds up to the next whole minute of epoch time: 125000 gives 180000, and a time
        // exactly on a minute such as 120000 gives 180000, never the same instant. The ambient
        // flag does not change the interval.
        return timeMs + INTERACTIVE_UPDATE_RATE_MS - (timeMs % INTERACTIVE_UPDATE_RATE_MS);
    }

    /**
     * Holds the scaled pixel geometry for one screen size. The static base values are fixed design
     * coordinates, and the constructor maps each one once into a final field, so the layout never
     * changes after construction.
     */
    private static final class DrawLayout extends WearLayout {

        public static final PointF timeCenterBase = new PointF(120F,120F);
        public static final float timeRadiusBase = 80F;
        public static final float timeMarkRadiusBase = 2.25F;
        public static final float timeMarkOffsetBase = 1.25F;
        public static final float timeAmbientBorderBase = 4.5F;

        public static final float hourHandLengthBase = 40F;
        public static final float hourHandHalfWidthBase = 3F;
        public static final float minutesHandLengthBase = 65F;
        public static final float minutesHandHalfWidthBase = 1F;

        public static final float alarmBgRadiusBase = 50F;
        /**
         * Only the base position: the constructor may move this bubble, with its text and icon, up
         * to keep it on screen.
         */
        public static final PointF alarmBgCenterBase = new PointF(182, 256);
        public static final PointF alarmTextAnchorBase = new PointF(170, 262);
        public static final RectF alarmIconBoundsBase = new RectF(151F, 250F, 163F, 263F);

        public static final float sunriseTextSizeBase = 18F;
        public static final PointF sunriseBgCenterBase = new PointF(245, 223);
        public static final float sunriseBgRadiusBase = 40F;
        public static final PointF sunriseTextAnchorBase = new PointF(248, 222);
        public static final RectF sunriseIconBoundsBase = new RectF(242, 234, 255, 247);

        public static final float sunsetTextSizeBase = 16F;
        public static final PointF sunsetBgCenterBase = new PointF(280, 174);
        public static final float sunsetBgRadiusBase = 27F;
        public static final PointF sunsetTextAnchorBase = new PointF(280, 174);
        public static final RectF sunsetIconBoundsBase = new RectF(276, 176, 290, 187);

        /**
         * Outer battery body; the secondary rect overlaps its right end and sticks out as the
         * terminal nub.
         */
        public static final RectF primaryBatteryRectBase = new RectF(142F, 11F, 153F, 19F);
        public static final RectF secondaryBatteryRectBase = new RectF(148F, 13F, 154F, 17F);
        public static final float batteryRectRadiusBase = 2F;
        /**
         * Thin interior strip that runs one unit further right than the short rect, into the nub.
         */
        public static final RectF innerBatteryRectFullBase = new RectF(143F, 14F, 153F, 16F);
        /**
         * Taller interior of the body, cleared only up to its right edge at 152.
         */
        public static final RectF innerBatteryRectShortBase = new RectF(143F, 12F, 152F, 18F);
        public static final float batteryLevelTextSizeBase = 13F;
        public static final PointF batteryLevelTextPointBase = new PointF(157F, 20F);


        public final PointF timeCenter;
        public final float timeRadius;
        public final float timeMarkRadius;
        public final float timeMarkOffset;
        public final float timeAmbientBorder;

        public final float hourHandLength;
        public final float hourHandHalfWidth;
        public final float minutesHandLength;
        public final float minutesHandHalfWidth;

        public final float alarmBgRadius;
        public final PointF alarmBgCenter;
        public final PointF alarmTextAnchor;
        public final Rect alarmIconBounds;

        public final float sunriseTextSize;
        public final PointF sunriseBgCenter;
        public final float sunriseBgRadius;
        public final PointF sunriseTextAnchor;
        public final Rect sunriseIconBounds;

        public final float sunsetTextSize;
        public final PointF sunsetBgCenter;
        public final float sunsetBgRadius;
        public final PointF sunsetTextAnchor;
        public final Rect sunsetIconBounds;

        public final RectF primaryBatteryRect;
        public final RectF secondaryBatteryRect;
        public final float batteryRectRadius;
        public final RectF innerBatteryRectFull;
        public final RectF innerBatteryRectShort;
        public final float batteryLevelTextSize;
        public final PointF batteryLevelTextPoint;

        public DrawLayout(int width, int height) {
            super(width, height);

            timeCenter = mapPointIgnoreHeight(timeCenterBase);
            timeRadius = mapHorizontalSize(timeRadiusBase);
            timeMarkRadius = mapHorizontalSize(timeMarkRadiusBase);
            timeMarkOffset = mapHorizontalSize(timeMarkOffsetBase);
            timeAmbientBorder = mapHorizontalSize(timeAmbientBorderBase);

            hourHandLength = mapHorizontalSize(hourHandLengthBase);
            hourHandHalfWidth = mapHorizontalSize(hourHandHalfWidthBase);
            minutesHandLength = mapHorizontalSize(minutesHandLengthBase);
            minutesHandHalfWidth = mapHorizontalSize(minutesHandHalfWidthBase);

            alarmBgRadius = mapHorizontalSize(alarmBgRadiusBase);

            //keep the alarm button inside the bottom of the screen
            PointF testPoint = mapPointIgnoreHeight(alarmBgCenterBase);
            // Clamps the center to at least 1.05 radii above the bottom edge; e.g. a height of 320
            // and a mapped radius of 50 cap y at 267.5.
            alarmBgCenter = new PointF(testPoint.x, Math.min(testPoint.y, height - alarmBgRadius * 1.05F));
            //distance between the adjusted and the default position
            float distance = alarmBgCenter.y - testPoint.y;

            //shift the other alarm elements by the same distance
            testPoint = mapPointIgnoreHeight(alarmTextAnchorBase);
            // The text and icon move by the same distance so they stay in place within the bubble.
            alarmTextAnchor = new PointF(testPoint.x, testPoint.y + distance);

            RectF testRect = mapRectIgnoreHeight(alarmIconBoundsBase);
            // Drawable.setBounds needs an integer Rect, so the shifted float rect is converted
            // last.
            alarmIconBounds = mapToIntRect(new RectF(testRect.left, testRect.top + distance, testRect.right, testRect.bottom + distance));


            sunriseTextSize = mapHorizontalSize(sunriseTextSizeBase);
            sunriseBgCenter = mapPointIgnoreHeight(sunriseBgCenterBase);
            sunriseBgRadius = mapHorizontalSize(sunriseBgRadiusBase);
            sunriseTextAnchor = mapPointIgnoreHeight(sunriseTextAnchorBase);
            sunriseIconBounds = mapToIntRect(mapRectIgnoreHeight(sunriseIconBoundsBase));

            sunsetTextSize = mapHorizontalSize(sunsetTextSizeBase);
            sunsetBgCenter = mapPointIgnoreHeight(sunsetBgCenterBase);
            sunsetBgRadius = mapHorizontalSize(sunsetBgRadiusBase);
            sunsetTextAnchor = mapPointIgnoreHeight(sunsetTextAnchorBase);
            sunsetIconBounds = mapToIntRect(mapRectIgnoreHeight(sunsetIconBoundsBase));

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
