/*
 * Draws a watch face whose time area is split into an hours half and a minutes half. Each half
 * flips down like a split-flap card around hour and minute changes. Below it sit sunrise and
 * sunset panels and a bottom strip showing the next alarm and the battery level. setup builds a
 * DrawLayout from the display size and shape, then creates paints and icon bounds from that
 * layout's precomputed geometry, so it must run before drawWatchFace. drawWatchFace reads the
 * layout and paints on every frame and switches colors by ambient mode. getNextUpdateTime
 * schedules 20 ms frames only inside the flip windows, and otherwise at minute boundaries.
 */
package name.bralarel.sunrisealarm;

import android.content.res.Resources;
import android.graphics.Camera;
import android.graphics.Canvas;
import android.graphics.Matrix;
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

public class WatchFace7 extends RacWatchFace {
    Rect testRect;

    /**
     * Frame spacing while a flip is running, which gives 50 frames per second.
     */
    private static final long ANIMATION_UPDATE_RATE_MS = TimeUnit.MILLISECONDS.toMillis(20);
    private static final long NORMAL_UPDATE_RATE_MS = TimeUnit.MINUTES.toMillis(1);
    /**
     * Length of each flip, 500 ms. The minute flip runs in the last 500 ms of each minute and the
     * hour flip in the first 500 ms of each hour.
     */
    private static final long ANIMATION_DURATION = TimeUnit.SECONDS.toMillis(1) / 2;

    /**
     * Formats sunrise, sunset and alarm times as a 24-hour hour with two-digit minutes, e.g. 6:05
     * or 23:39.
     */
    private static final SimpleDateFormat dateFormat = new SimpleDateFormat("H:mm");

    @Override
    protected WatchFaceStyle getWatchFaceStyle() {
        // Short card peeks, a background shown only for interruptive cards, and no system clock,
        // since the face draws its own time.
        return new WatchFaceStyle.Builder(this)
                .setCardPeekMode(WatchFaceStyle.PEEK_MODE_SHORT)
                .setBackgroundVisibility(WatchFaceStyle.BACKGROUND_VISIBILITY_INTERRUPTIVE)
                .setShowSystemUiTime(false).build();
    }

    Paint backgroundPaint;
    /**
     * Fill for the time area. It takes the time-text color in ambient mode, otherwise a palette
     * color picked for the current time, and is reassigned on every draw.
     */
    Paint timeBgPaint;
    /**
     * Stripe colors alternate under both halves: stripes 0 and 2 use the 4dp paint, stripes 1 and
     * 3 the 2dp paint.
     */
    Paint time2dpShadowPaint;
    Paint time4dpShadowPaint;
    /**
     * Tint laid over the whole minutes half, and again over the minutes flap so the flap matches
     * it.
     */
    Paint timeMinutesShadowPaint;

    Paint timeTextPaint;
    Paint sunriseTextPaint;
    Paint sunsetTextPaint;
    Paint alarmTextPaint;

    Paint backgroundSunrisePaint;
    Drawable sunriseIcon;

    Paint backgroundSunsetPaint;
    Drawable sunsetIcon;

    Drawable alarmIcon;
    
    Paint batteryPaint;

    /**
     * Pixel geometry built in setup; every bounds, anchor and text size used below comes from it.
     */
    DrawLayout layout;

    @Override
    protected void setup(Resources resources, boolean isRound) {
        testRect = new Rect();
        // Geometry is sized from the display metrics, not from the bounds later passed to
        // drawWatchFace.
        layout = new DrawLayout(resources.getDisplayMetrics().widthPixels, resources.getDisplayMetrics().heightPixels, isRound);

        backgroundPaint = new Paint();

        timeBgPaint = new Paint();
        timeBgPaint.setAntiAlias(true);

        timeMinutesShadowPaint = new Paint();
        timeMinutesShadowPaint.setAntiAlias(true);
        timeMinutesShadowPaint.setColor(getColorCompat(R.color.watchface7MinutesShadow));
        time2dpShadowPaint = new Paint();
        time2dpShadowPaint.setAntiAlias(true);
        time2dpShadowPaint.setColor(getColorCompat(R.color.watchface72dpShadow));
        time4dpShadowPaint = new Paint();
        time4dpShadowPaint.setAntiAlias(true);
        time4dpShadowPaint.setColor(getColorCompat(R.color.watchface74dpShadow));

        timeTextPaint = new TextPaint();
        timeTextPaint.setAntiAlias(true);
        timeTextPaint.setTextSize(layout.timeTextSize);
        timeTextPaint.setColor(getColorCompat(R.color.watchface7TimeText));
        timeTextPaint.setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));
        // Center alignment makes the layout's time anchors the horizontal midpoints of the digits.
        timeTextPaint.setTextAlign(Paint.Align.CENTER);

        backgroundSunrisePaint = new Paint();
        backgroundSunrisePaint.setColor(getColorCompat(R.color.watchface7BackgroundSunrise));

        sunriseIcon = getDrawableCompat(R.drawable.ic_watchface_7_sunrise);
        // Icon bounds are set once here, and each draw call later reuses them unchanged.
        sunriseIcon.setBounds(layout.sunriseIconBounds);

        sunriseTextPaint = new TextPaint();
        sunriseTextPaint.setAntiAlias(true);
        sunriseTextPaint.setTextSize(layout.sunriseTextSize);
        sunriseTextPaint.setColor(getColorCompat(R.color.watchface7SunriseText));
        sunriseTextPaint.setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));
        // Centered like the time text, so the sunrise anchor is the midpoint of the text.
        sunriseTextPaint.setTextAlign(Paint.Align.CENTER);

        backgroundSunsetPaint = new Paint();
        backgroundSunsetPaint.setColor(getColorCompat(R.color.watchface7BackgroundSunset));

        sunsetIcon = getDrawableCompat(R.drawable.ic_watchface_7_sunset);
        sunsetIcon.setBounds(layout.sunsetIconBounds);

        sunsetTextPaint = new TextPaint();
        sunsetTextPaint.setAntiAlias(true);
        sunsetTextPaint.setTextSize(layout.sunsetTextSize);
        sunsetTextPaint.setColor(getColorCompat(R.color.watchface7SunsetText));
        sunsetTextPaint.setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));
        sunsetTextPaint.setTextAlign(Paint.Align.CENTER);


        alarmIcon = getDrawableCompat(R.drawable.ic_watchface_7_alarm);
        alarmIcon.setBounds(layout.alarmIconBounds);

        alarmTextPaint = new TextPaint();
        alarmTextPaint.setAntiAlias(true);
        alarmTextPaint.setTextSize(layout.alarmTextSize);
        alarmTextPaint.setColor(getColorCompat(R.color.watchface7AlarmText));
        // No alignment is set, so the alarm anchor marks the left edge of the text.
        alarmTextPaint.setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));

        batteryPaint = new Paint();
        batteryPaint.setColor(getColorCompat(R.color.watchface7Battery));
        batteryPaint.setAntiAlias(true);
        batteryPaint.setTextSize(layout.batteryLevelTextSize);
        // One paint both fills the battery icon and draws the percentage text.
        batteryPaint.setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));
    }

    /**
     * Left empty because every color that depends on ambient mode is reassigned on each
     * drawWatchFace call.
     */
    @Override
    protected void setupAmbientModeChanged(boolean ambient, boolean lowBit) {

    }

    @Override
    protected void drawWatchFace(Canvas canvas, Rect bounds, Calendar time, Calendar nextAlarm, Calendar sunrise, Calendar sunset, boolean ambient, float batteryLevel) {
        // The shared formats take the zone of the engine's calendars, which follow zone changes.
        dateFormat.setTimeZone(time.getTimeZone());
        if (ambient) {
            backgroundPaint.setColor(getColorCompat(R.color.watchface7AmbientBackground));
            timeBgPaint.setColor(getColorCompat(R.color.watchface7TimeText));
        } else {
            backgroundPaint.setColor(getColorCompat(R.color.watchface7Background));
            timeBgPaint.setColor(getColorMapper().getPaletteFullColorForTimeNoDark(getResources(), time.getTimeInMillis()));
        }

        boolean animateHour = false;
        float hourAnimationProgress = 0;
        // Milliseconds since the start of the local hour; a value of at most 500 starts the hour
        // flip. E.g. 0 min 0 s 200 ms gives 200, so progress is 0.4.
        if (((time.get(Calendar.MINUTE) * 60 + time.get(Calendar.SECOND)) * 1000 + time.get(Calendar.MILLISECOND)) <= ANIMATION_DURATION) {
            animateHour = true;
            hourAnimationProgress = ((float) ((time.get(Calendar.MINUTE) * 60 + time.get(Calendar.SECOND)) * 1000 + time.get(Calendar.MILLISECOND))) / ANIMATION_DURATION;
        }

        boolean animateMinutes = false;
        float minutesAnimationProgress = 0;
        // At 59 s 800 ms, 59800 + 500 > 60000, so progress is (59800 + 500 - 60000) / 500 = 0.6.
        // It would reach 1 right at the end of the minute.
        if ((time.get(Calendar.SECOND) * 1000 + time.get(Calendar.MILLISECOND)) + ANIMATION_DURATION > 60 * 1000) {
            animateMinutes = true;
            minutesAnimationProgress = ((float) (time.get(Calendar.SECOND) * 1000 + time.get(Calendar.MILLISECOND)) + ANIMATION_DURATION - 60 * 1000) / ANIMATION_DURATION;
        }

        // Clear the whole canvas first; everything below paints over it.
        canvas.drawRect(0, 0, canvas.getWidth(), canvas.getHeight(), backgroundPaint);
        if (ambient) {
            // Ambient mode keeps only a 2-pixel line along the bottom of the time area plus plain
            // digits. It draws no stripes, flips, sun panels, alarm or battery.
            canvas.drawRect(layout.timeBounds.left, layout.timeBounds.bottom - 1, layout.timeBounds.right, layout.timeBounds.bottom + 1, timeBgPaint);

            // Calendar.HOUR runs from 0 to 11. (HOUR + 11) % 12 + 1 turns 0 into 12 and leaves 1
            // to 11 as they are, e.g. 3 gives 14 % 12 + 1 = 3.
            canvas.drawText(String.valueOf((time.get(Calendar.HOUR) + 11) % 12 + 1), layout.hoursTextAnchor.x, layout.hoursTextAnchor.y, timeTextPaint);
            canvas.drawText(String.valueOf(time.get(Calendar.MINUTE)), layout.minutesTextAnchor.x, layout.minutesTextAnchor.y, timeTextPaint);
            canvas.drawText(":", layout.splitterTextAnchor.x, layout.splitterTextAnchor.y, timeTextPaint);
        } else {
            canvas.drawRect(layout.timeBounds, timeBgPaint);

            // HOURS
            // SHADOW
            canvas.save();
            // Clip to the hours half so stripes shifted during the flip stay inside it.
            canvas.clipRect(layout.hoursBounds);
            if (animateHour) {
                // Stripes start one thin-plus-thick pair lower and rise into place as progress
                // goes from 0 to 1. E.g. with a 6-pixel pair they sit 3 pixels low at progress
                // 0.5.
                canvas.translate(0, layout.shadowsSize - layout.shadowsSize * hourAnimationProgress);
            }
            for (int i = 0; i < layout.bottomShadowsBounds.length; i++) {
                canvas.drawRect(layout.bottomShadowsBounds[i], i % 2 == 0 ? time4dpShadowPaint : time2dpShadowPaint);
            }
            //  TEXT
            canvas.drawText(String.valueOf((time.get(Calendar.HOUR) + 11) % 12 + 1), layout.hoursTextAnchor.x, layout.hoursTextAnchor.y, timeTextPaint);
            // Drops the clip and the translation before the minutes half is drawn.
            canvas.restore();

            // MINUTES
            // SHADOW
            canvas.drawRect(layout.minutesBounds, timeMinutesShadowPaint);
            canvas.save();
            canvas.clipRect(layout.minutesBounds);
            if (animateMinutes) {
                canvas.translate(0, layout.shadowsSize - layout.shadowsSize * minutesAnimationProgress);
            }
            for (int i = 0; i < layout.bottomShadowsBounds.length; i++) {
                canvas.drawRect(layout.bottomShadowsBounds[i], i % 2 == 0 ? time4dpShadowPaint : time2dpShadowPaint);
            }
            //  TEXT
            canvas.drawText(String.valueOf(animateMinutes ? (time.get(Calendar.MINUTE) + 1) % 60 : time.get(Calendar.MINUTE)), layout.minutesTextAnchor.x, layout.minutesTextAnchor.y, timeTextPaint);
            canvas.restore();

            // SPLITTER
            //  TEXT
            canvas.drawText(":", layout.splitterTextAnchor.x, layout.splitterTextAnchor.y, timeTextPaint);


            // HOURS ANIM
            if (animateHour) {
                // Saved so the flap transform set below can be undone.
                canvas.save();

                // Rotating about the X axis by 90 * progress tilts the flap from flat at 0 to
                // edge-on at 1, where it disappears.
                Camera camera = new Camera();
                camera.rotateX(90 * hourAnimationProgress);
                Matrix cm = new Matrix();
                camera.getMatrix(cm);
                // The pre- and post-translations move the rotation pivot to the horizontal center
                // of the hours half at its top edge, so the flap hinges along that edge.
                cm.preTranslate(-(layout.hoursBounds.left + layout.hoursBounds.right) / 2, -layout.hoursBounds.top);
                cm.postTranslate((layout.hoursBounds.left + layout.hoursBounds.right) / 2, layout.hoursBounds.top);

                // setMatrix replaces the whole canvas matrix with the flap transform; restore
                // below brings back the previous one.
                canvas.setMatrix(cm);

                // Index 2 is the upper thick stripe. The flap reaches down to its bottom and
                // carries stripes 2 and 3, leaving the lower pair, 0 and 1, on the static card.
                int animatePosition = layout.bottomShadowsBounds.length - 2;

                // Opaque flap face that hides the static digits behind it.
                canvas.drawRect(layout.hoursBounds.left, layout.hoursBounds.top, layout.hoursBounds.right, layout.bottomShadowsBounds[animatePosition].bottom, timeBgPaint);
                canvas.drawRect(layout.hoursBounds.left, layout.bottomShadowsBounds[animatePosition].top, layout.hoursBounds.right, layout.bottomShadowsBounds[animatePosition].bottom, time4dpShadowPaint);
                canvas.drawRect(layout.hoursBounds.left, layout.bottomShadowsBounds[animatePosition + 1].top, layout.hoursBounds.right, layout.bottomShadowsBounds[animatePosition + 1].bottom, time2dpShadowPaint);

                // (HOUR + 10) % 12 + 1 is the previous hour, e.g. HOUR 0 gives 11 and HOUR 1 gives
                // 12. The hour has already changed while this flap folds away.
                canvas.drawText(String.valueOf((time.get(Calendar.HOUR) + 10) % 12 + 1), layout.hoursTextAnchor.x, layout.hoursTextAnchor.y, timeTextPaint);

                canvas.restore();
            }

            // MINUTES ANIM
            if (animateMinutes) {
                canvas.save();

                Camera camera = new Camera();
                camera.rotateX(90 * minutesAnimationProgress);
                Matrix cm = new Matrix();
                camera.getMatrix(cm);
                cm.preTranslate(-(layout.minutesBounds.left + layout.minutesBounds.right) / 2, -layout.minutesBounds.top);
                cm.postTranslate((layout.minutesBounds.left + layout.minutesBounds.right) / 2, layout.minutesBounds.top);

                canvas.setMatrix(cm);

                // Same split as the hours flap: stripes 2 and 3 go on the flap.
                int animatePosition = layout.bottomShadowsBounds.length - 2;

                canvas.drawRect(layout.minutesBounds.left, layout.minutesBounds.top, layout.minutesBounds.right, layout.bottomShadowsBounds[animatePosition].bottom, timeBgPaint);
                // The minutes tint is layered over the flap's fill so the flap matches the static
                // minutes half.
                canvas.drawRect(layout.minutesBounds.left, layout.minutesBounds.top, layout.minutesBounds.right, layout.bottomShadowsBounds[animatePosition].bottom, timeMinutesShadowPaint);
                canvas.drawRect(layout.minutesBounds.left, layout.bottomShadowsBounds[animatePosition].top, layout.minutesBounds.right, layout.bottomShadowsBounds[animatePosition].bottom, time4dpShadowPaint);
                canvas.drawRect(layout.minutesBounds.left, layout.bottomShadowsBounds[animatePosition + 1].top, layout.minutesBounds.right, layout.bottomShadowsBounds[animatePosition + 1].bottom, time2dpShadowPaint);

                // The flap keeps the current minute while the card below shows the next one.
                canvas.drawText(String.valueOf(time.get(Calendar.MINUTE)), layout.minutesTextAnchor.x, layout.minutesTextAnchor.y, timeTextPaint);

                canvas.restore();
            }

            // SUNRISE
            // BG
            canvas.drawRect(layout.sunriseBgBounds, backgroundSunrisePaint);

            // RECT
            sunriseIcon.draw(canvas);
            // TEXT

            if (sunrise != null) {
                // A null sunrise shows the placeholder text instead.
                canvas.drawText(dateFormat.format(sunrise.getTime()), layout.sunriseTextAnchor.x, layout.sunriseTextAnchor.y, sunriseTextPaint);
            } else {
                canvas.drawText("-- : --", layout.sunriseTextAnchor.x, layout.sunriseTextAnchor.y, sunriseTextPaint);
            }


            // SUNSET
            // BG
            canvas.drawRect(layout.sunsetBgBounds, backgroundSunsetPaint);

            // RECT
            sunsetIcon.draw(canvas);
            // TEXT

            if (sunset != null) {
                canvas.drawText(dateFormat.format(sunset.getTime()), layout.sunsetTextAnchor.x, layout.sunsetTextAnchor.y, sunsetTextPaint);
            } else {
                canvas.drawText("-- : --", layout.sunsetTextAnchor.x, layout.sunsetTextAnchor.y, sunsetTextPaint);
            }


            //ALARM
            // RECT
            alarmIcon.draw(canvas);

            // TEXT
            if (nextAlarm != null) {
                canvas.drawText(dateFormat.format(nextAlarm.getTime()), layout.alarmTextAnchor.x, layout.alarmTextAnchor.y, alarmTextPaint);
            } else {
                canvas.drawText("-- : --", layout.alarmTextAnchor.x, layout.alarmTextAnchor.y, alarmTextPaint);
            }

            // A NaN level hides the whole battery indicator, text included.
            if (!Float.isNaN(batteryLevel)) {
                canvas.drawRoundRect(layout.primaryBatteryRect, layout.batteryRectRadius, layout.batteryRectRadius, batteryPaint);
                canvas.drawRoundRect(layout.secondaryBatteryRect, layout.batteryRectRadius, layout.batteryRectRadius, batteryPaint);
                // This equals left + width * level. E.g. with inner left 10, right 26 and level
                // 0.25, levelLine is 10 + 16 * 0.25 = 14.
                float levelLine = layout.innerBatteryRectFull.left - (layout.innerBatteryRectFull.left - layout.innerBatteryRectFull.right) * batteryLevel;
                // The body interior ends to the left of the full strip's end, so it is only erased
                // while the level line lies inside it.
                if (levelLine < layout.innerBatteryRectShort.right) {
                    canvas.drawRect(levelLine, layout.innerBatteryRectShort.top, layout.innerBatteryRectShort.right, layout.innerBatteryRectShort.bottom, backgroundPaint);
                }
                // Erase from the level line rightward with the background color, leaving the
                // filled part on the left. At level 1 this rect has zero width.
                canvas.drawRect(levelLine, layout.innerBatteryRectFull.top, layout.innerBatteryRectFull.right, layout.innerBatteryRectFull.bottom, backgroundPaint);

                // Math.round gives a whole percent, e.g. 0.456 shows 46%.
                canvas.drawText(Math.round(batteryLevel * 100) +"%", layout.batteryLevelTextPoint.x, layout.batteryLevelTextPoint.y, batteryPaint);
            }
        }
    }

    @Override
    protected long getNextUpdateTime(long current, boolean ambientMode) {
        if (ambientMode) {
            // Next minute boundary of the epoch time. E.g. 12345 ms into a minute gives current +
            // 47655.
            return (current + NORMAL_UPDATE_RATE_MS) - current % NORMAL_UPDATE_RATE_MS;
        } else {
            // The same two windows drawWatchFace animates in, computed here from epoch
            // milliseconds.
            boolean animateHour = (current % (60 * 60 * 1000)) <= ANIMATION_DURATION;
            boolean animateMinutes = (current % (60 * 1000)) + ANIMATION_DURATION > 60 * 1000;
            if (animateHour || animateMinutes) {
                // Next 20 ms boundary while a flip is running.
                return (current + ANIMATION_UPDATE_RATE_MS) - current % ANIMATION_UPDATE_RATE_MS;
            } else {
                // Wakes 500 ms before the next minute boundary so the minute flip starts on time;
                // e.g. 30 s into a minute, the next frame comes at 59.5 s. From there, 20 ms steps
                // run through the window, and on into the hour window when the minute change is
                // also an hour change.
                return (current + NORMAL_UPDATE_RATE_MS) - current % NORMAL_UPDATE_RATE_MS - ANIMATION_DURATION;
            }
        }
    }

    /**
     * Precomputes every pixel rectangle, text anchor and text size from fixed base coordinates
     * through WearLayout's mapping helpers. Round and square screens get different placements for
     * the digits, the alarm icon and the battery icon. All instance fields are final and set in
     * the constructor.
     */
    private static final class DrawLayout extends WearLayout {
        /**
         * Design rectangle of the time area, mapped to timeBounds.
         */
        public static final RectF numbersBoundsBase = new RectF(0, 0, 320, 172);
        public final Rect timeBounds;

        /**
         * Design rectangle of the bottom strip that holds the alarm and the battery.
         */
        public static final RectF bottomBoundsBase = new RectF(0, 265, 320, 320);
        public final Rect hoursBounds;
        public final Rect minutesBounds;
        /**
         * Height of one thick plus one thin stripe. It is the distance the stripes travel during a
         * flip, and twice it is the space kept below the digits.
         */
        public final int shadowsSize;
        public final Rect[] bottomShadowsBounds;
        public static final float timeTextSizeBase = 83;
        public final float timeTextSize;
        public final PointF hoursTextAnchor;
        public final PointF splitterTextAnchor;
        public final PointF minutesTextAnchor;

        public final Rect sunriseBgBounds;
        public static final float sunriseTextSizeBase = 26;
        public static final RectF sunriseIconBoundsBase = new RectF(0, 0, 20, 20);
        public final Rect sunriseIconBounds;
        public final float sunriseTextSize;
        /**
         * Only x is read: the gap from the icon's left edge to the start of the text.
         */
        public static final PointF sunriseTextAnchorBase = new PointF(1 * 26, 62);
        public final PointF sunriseTextAnchor;

        public final Rect sunsetBgBounds;
        public static final float sunsetTextSizeBase = 26;
        public static final RectF sunsetIconBoundsBase = new RectF(0, 0, 21, 17);
        public final Rect sunsetIconBounds;
        public final float sunsetTextSize;
        public static final PointF sunsetTextAnchorBase = new PointF(1 * 27, 271);
        public final PointF sunsetTextAnchor;

        /**
         * Inset from the round screen's edge for the circle the alarm icon is centered on.
         */
        public static final float alarmIconRadiusDecBase = 14;
        public static final RectF alarmIconBoundsBase = new RectF(0, 0, 21, 20);
        public final Rect alarmIconBounds;
        public static final float alarmTextSizeBase = 26;
        public static final PointF alarmTextAnchorBase = new PointF(1 * 28, 0);
        public final float alarmTextSize;
        public final PointF alarmTextAnchor;

        public static final float squareAlarmIconLeftBase = 40;

        /**
         * Origin of the battery icon on square screens, in base coordinates.
         */
        public static final PointF batterySquareIconPosition = new PointF(246, 298);

        public static final float batteryRadiusDecBase = 7;
        /**
         * Offsets that pull the battery origin left and up from its point on the circle on round
         * screens.
         */
        public static final float batteryIconLeft = -57f;
        public static final float batteryIconTop = -6f;

        /**
         * Outline rects: the primary spans x 0 to 16, and the secondary spans x 6 to 18, so it
         * reaches 2 units past the primary's right edge.
         */
        public static final RectF primaryBatteryRectBase = new RectF(0, 0, 16, 12);
        public final RectF primaryBatteryRect;
        public static final RectF secondaryBatteryRectBase = new RectF(6, 3, 18, 9);
        public final RectF secondaryBatteryRect;
        public static final float batteryRectRadiusBase = 2;
        public final float batteryRectRadius;
        /**
         * The full strip spans x 1 to 17 at y 4 to 8, reaching into that extra part; the short
         * strip fills the primary's interior. Both are erased to the right of the level line.
         */
        public static final RectF innerBatteryRectFullBase = new RectF(1, 4, 17, 8);
        public final RectF innerBatteryRectFull;
        public static final RectF innerBatteryRectShortBase = new RectF(1, 1, 15, 11);
        public final RectF innerBatteryRectShort;

        public static final float batteryLevelTextSizeBase = 18f;
        public final float batteryLevelTextSize;
        public static final PointF batteryLevelTextPointBase = new PointF(21, 12);
        public final PointF batteryLevelTextPoint;

        public DrawLayout(int width, int height, boolean round) {
            super(width, height);
            Paint textPaint = new TextPaint();
            textPaint.setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));
            Rect textRect = new Rect();


            RectF bottomBounds = mapRect(bottomBoundsBase);

            // Integer copy of the bottom strip, used for the panel edges and the center line of
            // the alarm and battery.
            Rect bottomRect = mapToIntRect(bottomBounds);

            timeBounds = mapToIntRect(mapRect(numbersBoundsBase));

            // The halves split at width / 2 and run from the screen top down to the bottom of the
            // time area.
            hoursBounds = new Rect(0, 0, width / 2, timeBounds.bottom);

            minutesBounds = new Rect(width / 2, 0, width, timeBounds.bottom);

            bottomShadowsBounds = new Rect[4];

            // Rounded so the stripe edges fall on whole pixels.
            int thinStripeHeight = Math.round(mapHorizontalSize(2));
            int thickStripeHeight = Math.round(mapHorizontalSize(4));

            int start = timeBounds.bottom;

            // Shadow stripes stacked upwards from the bottom of the time area, alternating 4dp and 2dp
            for (int i = 0; i < bottomShadowsBounds.length; i++) {
                // With a 1:1 mapping and timeBounds.bottom at 172: stripe 0 spans 168 to 172,
                // stripe 1 spans 166 to 168, stripe 2 spans 162 to 166 and stripe 3 spans 160 to
                // 162.
                bottomShadowsBounds[i] = new Rect(timeBounds.left, start  - (i % 2 == 0 ? thickStripeHeight : thinStripeHeight), timeBounds.right, start);
                start = start - (i % 2 == 0 ? thickStripeHeight : thinStripeHeight);
            }
            // E.g. 2 + 4 = 6 pixels with a 1:1 mapping.
            shadowsSize = thinStripeHeight + thickStripeHeight;

            float timeAddLift;
            if (!round) {
                timeAddLift = 0;
            } else {
                // Round screens lift the digit baseline by a quarter of the time area's height,
                // and half of that survives the centering below.
                timeAddLift = timeBounds.height() / 4f;
            }

            timeTextSize = mapHorizontalSize(timeTextSizeBase);

            textPaint.setTextSize(timeTextSize);
            // "12" is measured once and reused for the minutes, so both halves share one baseline.
            textPaint.getTextBounds("12", 0, 2, textRect);
            float textX = hoursBounds.left + (hoursBounds.width() / 2);
            // This reduces to a center of top + (height - 2 * shadowsSize) / 2 + lift / 2, and
            // adding textRect.height() / 2 - textRect.bottom turns that center into a baseline.
            // E.g. height 172 and shadowsSize 6 give a center of 80 on square screens and 101.5 on
            // round ones.
            float textY = hoursBounds.top + (hoursBounds.height() - shadowsSize * 2 - timeAddLift) / 2f + textRect.height() / 2f - textRect.bottom + timeAddLift;
            hoursTextAnchor = new PointF(textX, textY);

            textX = minutesBounds.left + (minutesBounds.width() / 2);
            textY = minutesBounds.top + (minutesBounds.height() - shadowsSize * 2 - timeAddLift) / 2f + textRect.height() / 2f - textRect.bottom + timeAddLift;
            minutesTextAnchor = new PointF(textX, textY);

            // The colon is measured with its own glyph bounds so it centers on its own height.
            textPaint.getTextBounds(":", 0, 1, textRect);

            float splitterY = timeBounds.top + (timeBounds.height() - shadowsSize * 2 - timeAddLift) / 2f + textRect.height() / 2f - textRect.bottom + timeAddLift;
            float splitterX = timeBounds.left + (timeBounds.width() / 2);
            splitterTextAnchor = new PointF(splitterX, splitterY);

            // Left-half panel between the time area and the bottom strip; the sunset panel mirrors
            // it on the right.
            sunriseBgBounds = new Rect(0, timeBounds.bottom, width / 2, bottomRect.top);
            sunriseTextSize = mapHorizontalSize(sunriseTextSizeBase);

            RectF iconBounds = mapRectIgnoreHeight(sunriseIconBoundsBase);
            int textAlignPadding;

            // Sample text used only to measure a typical time width.
            String testSun = "23:39";

            textPaint.setTextSize(sunriseTextSize);
            textPaint.getTextBounds(testSun, 0, testSun.length(), textRect);

            // Centers the icon gap plus the text inside the panel. E.g. with a panel from 0 to
            // 160, a text width of 60 and a 1:1 mapping, the padding is (160 - (26 + 60)) / 2 =
            // 37.
            textAlignPadding = Math.round(sunriseBgBounds.left + (sunriseBgBounds.width() - (mapHorizontalSize(sunriseTextAnchorBase.x) + textRect.width())) / 2);
            // Icon starts at the padding and is centered vertically; its width is iconBounds.right
            // because the base rect starts at 0.
            sunriseIconBounds = new Rect(textAlignPadding,
                    Math.round(sunriseBgBounds.top + (sunriseBgBounds.height() - iconBounds.height()) / 2),
                    Math.round(iconBounds.right) + textAlignPadding,
                    Math.round(sunriseBgBounds.bottom - (sunriseBgBounds.height() - iconBounds.height()) / 2)
            );

            // The paint is center-aligned, so x adds half the sample width. Subtracting
            // textRect.top, which is negative above the baseline, turns the top of the vertically
            // centered bounds into a baseline.
            sunriseTextAnchor = new PointF(textAlignPadding + mapHorizontalSize(sunriseTextAnchorBase.x) + textRect.width() / 2, sunriseBgBounds.top + (sunriseBgBounds.height() - textRect.height()) / 2 - textRect.top);

            sunsetBgBounds = new Rect(width / 2, timeBounds.bottom, width, bottomRect.top);
            sunsetTextSize = mapHorizontalSize(sunsetTextSizeBase);

            iconBounds = mapRectIgnoreHeight(sunsetIconBoundsBase);

            testSun = "23:39";

            textPaint.setTextSize(sunsetTextSize);
            textPaint.getTextBounds(testSun, 0, testSun.length(), textRect);

            // Same centering as the sunrise panel, applied within the right half.
            textAlignPadding = Math.round(sunsetBgBounds.left + (sunsetBgBounds.width() - (mapHorizontalSize(sunsetTextAnchorBase.x) + textRect.width())) / 2);

            sunsetIconBounds = new Rect(textAlignPadding,
                    Math.round(sunsetBgBounds.top + (sunsetBgBounds.height() - iconBounds.height()) / 2),
                    Math.round(iconBounds.right) + textAlignPadding,
                    Math.round(sunsetBgBounds.bottom - (sunsetBgBounds.height() - iconBounds.height()) / 2)
            );

            sunsetTextAnchor = new PointF(textAlignPadding + mapHorizontalSize(sunsetTextAnchorBase.x) + textRect.width() / 2, sunsetBgBounds.top + (sunsetBgBounds.height() - textRect.height()) / 2 - textRect.top);

            alarmTextSize = mapHorizontalSize(alarmTextSizeBase);

            iconBounds = mapRectIgnoreHeight(alarmIconBoundsBase);

            // Square screens put the icon at a fixed mapped left edge, centered on the bottom
            // strip's center line.
            if (!round) {
                alarmIconBounds = new Rect(Math.round(mapHorizontalSize(squareAlarmIconLeftBase)),
                        Math.round(bottomRect.centerY() - iconBounds.height() / 2),
                        Math.round(mapHorizontalSize(squareAlarmIconLeftBase) + iconBounds.width()),
                        Math.round(bottomRect.centerY() + iconBounds.height() / 2));

            } else {
                // Place the icon on a circle inset from the round screen edge, at the bottom area's center line
                float iconRadius = mapHorizontalSize(alarmIconRadiusDecBase);
                float alarmY = bottomRect.centerY();
                // This is the leftmost point at height alarmY on a circle of radius width/2 -
                // iconRadius centered at (width/2, width/2), which keeps the icon inset from the
                // round edge. With width 320, iconRadius 14 and alarmY 292: r = 146, dy = 132,
                // x ≈ 160 - 62.4 = 97.6. If |alarmY - width/2| exceeds r, Math.sqrt gets a
                // negative argument and returns NaN.
                float alarmX = (float) (width / 2f - Math.sqrt((width / 2f - iconRadius) * (width / 2f - iconRadius) - (alarmY - width / 2f) * (alarmY - width / 2f)));
                alarmIconBounds = new Rect(
                        Math.round(alarmX - iconBounds.width() / 2),
                        Math.round(alarmY - iconBounds.height() / 2f),
                        Math.round(alarmX + iconBounds.width() / 2),
                        Math.round(alarmY + iconBounds.height() / 2f)
                );
            }

            // In both shapes the alarm text starts a mapped 28 units right of the icon's left
            // edge.
            textAlignPadding = alarmIconBounds.left;

            String alarmText = "23:39";
            textPaint.setTextSize(alarmTextSize);
            textPaint.getTextBounds(alarmText, 0, alarmText.length(), textRect);

            // Subtracting textRect.centerY() puts the vertical middle of the sample text on the
            // bottom strip's center line.
            alarmTextAnchor = new PointF(textAlignPadding + mapHorizontalSize(alarmTextAnchorBase.x), bottomRect.centerY() - textRect.centerY());


            PointF centerOffset;
            if (!round) {
                // Square screens use a fixed mapped origin.
                centerOffset = mapPoint(batterySquareIconPosition);
            } else {
                float batteryIconRadius = mapHorizontalSize(batteryRadiusDecBase);
                float batteryY = bottomRect.centerY();
                // Mirrors the alarm placement but takes the rightmost point on the circle. With
                // width 320, radius 7 and batteryY 292 this gives about 237.4. The icon's origin
                // is then pulled left and up by the batteryIconLeft and batteryIconTop offsets.
                float batteryX = (float) (width / 2f + Math.sqrt((width / 2f - batteryIconRadius) * (width / 2f - batteryIconRadius) - (batteryY - width / 2f) * (batteryY - width / 2f)));

                centerOffset = new PointF(batteryX + mapHorizontalSize(batteryIconLeft), batteryY + mapHorizontalSize(batteryIconTop));
            }

            // Each rect is mapped from its base values and then shifted by centerOffset, so the
            // parts of the icon move together.
            primaryBatteryRect = mapRectIgnoreHeight(primaryBatteryRectBase);
            primaryBatteryRect.offset(centerOffset.x, centerOffset.y);
            secondaryBatteryRect = mapRectIgnoreHeight(secondaryBatteryRectBase);
            secondaryBatteryRect.offset(centerOffset.x, centerOffset.y);
            batteryRectRadius = mapHorizontalSize(batteryRectRadiusBase);

            innerBatteryRectFull = mapRectIgnoreHeight(innerBatteryRectFullBase);
            innerBatteryRectFull.offset(centerOffset.x, centerOffset.y);
            innerBatteryRectShort = mapRectIgnoreHeight(innerBatteryRectShortBase);
            innerBatteryRectShort.offset(centerOffset.x, centerOffset.y);

            batteryLevelTextSize = mapHorizontalSize(batteryLevelTextSizeBase);
            // The text point sits relative to the icon origin, 21 units right and 12 down in base
            // units.
            batteryLevelTextPoint = mapPointIgnoreHeight(batteryLevelTextPointBase);
            batteryLevelTextPoint.offset(centerOffset.x, centerOffset.y);
        }
    }
}
