/*
 * Draws an analog watch face with sunrise, sunset and alarm readouts, choosing a day or night
 * palette and switching to a sparse tick-mark dial in ambient mode. setup builds a DrawLayout from
 * the display size, creates every Paint and loads the background bitmaps and icons; drawWatchFace
 * only recolors those shared paints and draws at the precomputed positions, so setup must run
 * before any frame. setupAmbientModeChanged toggles anti-aliasing on the same paints, and
 * getNextUpdateTime schedules redraws on whole-minute boundaries, since the hands move only in
 * whole minutes.
 */
package name.bralarel.sunrisealarm;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.support.wearable.watchface.WatchFaceStyle;
import android.text.TextPaint;

import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.concurrent.TimeUnit;

public class WatchFace3 extends RacWatchFace {

    /**
     * One minute, because the minute hand reads Calendar.MINUTE as a whole number and so changes
     * only once per minute.
     */
    private static final long INTERACTIVE_UPDATE_RATE_MS = TimeUnit.MINUTES.toMillis(1);
    /**
     * These are shared static formats. H:mm gives the alarm an unpadded hour (7:05), and HH:mm
     * pads sunrise and sunset (07:05). Their zone is reset from the frame's calendar before each
     * use.
     */
    public final static SimpleDateFormat dateFormatShort = new SimpleDateFormat("H:mm");
    public final static SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm");

    /**
     * Pixel geometry is built once in setup. Every draw call reads its positions and sizes from
     * here.
     */
    DrawLayout layout;

    Paint backgroundPaint;
    Paint additionalBgPaint;
    Paint contrastBgPaint;
    Paint numbersPaint;
    Paint alarmTimePaint;

    Paint hourHandPaint;
    Paint minuteHandPaint;
    Paint sunTextPaint;
    /**
     * Interactive and ambient dial backgrounds. Either one stays null if its asset cannot be
     * opened, and drawWatchFace then skips it.
     */
    Bitmap bgImage;
    Bitmap bgAmbImage;
    Drawable alarmIcon;
    Drawable sunriseIconLight;
    Drawable sunriseIconDark;
    Drawable sunsetIconLight;
    Drawable sunsetIconDark;

    /**
     * Scratch rectangle reused to measure the alarm text on each frame.
     */
    Rect testRect;

    /**
     * Cards peek briefly, the card background shows only for interruptive cards, and the system
     * clock is hidden because this face draws its own time.
     */
    @Override
    protected WatchFaceStyle getWatchFaceStyle() {
        return new WatchFaceStyle.Builder(this).
                setCardPeekMode(WatchFaceStyle.PEEK_MODE_SHORT).setBackgroundVisibility(WatchFaceStyle.BACKGROUND_VISIBILITY_INTERRUPTIVE).
                setShowSystemUiTime(false).build();
    }

    @Override
    protected void setup(Resources resources, boolean isRound) {
        // The layout is sized from the display metrics, not from canvas bounds, so its positions
        // assume the canvas covers the full display.
        layout = new DrawLayout(resources.getDisplayMetrics().widthPixels, resources.getDisplayMetrics().heightPixels, isRound);

        testRect = new Rect();

        backgroundPaint = new Paint();

        additionalBgPaint = new Paint();
        additionalBgPaint.setAntiAlias(true);

        // contrastBgPaint fills the alarm pill. Like the other palette paints, its color is set on
        // each frame in drawWatchFace.
        contrastBgPaint = new TextPaint();
        contrastBgPaint.setAntiAlias(true);

        numbersPaint = new TextPaint();
        numbersPaint.setAntiAlias(true);
        numbersPaint.setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));
        // This is only the starting size; drawWatchFace switches between the big and small sizes
        // for each numeral.
        numbersPaint.setTextSize(layout.numbersBigTextSize);
        numbersPaint.setStrokeWidth(layout.numbersLinesWidth);
        numbersPaint.setStrokeCap(Paint.Cap.SQUARE);

        hourHandPaint = new Paint();
        hourHandPaint.setStrokeWidth(layout.hourHandWidth);
        hourHandPaint.setAntiAlias(true);
        hourHandPaint.setStrokeCap(Paint.Cap.ROUND);
        hourHandPaint.setColor(Color.WHITE);

        minuteHandPaint = new Paint();
        minuteHandPaint.setStrokeWidth(layout.minutesHandWidth);
        minuteHandPaint.setAntiAlias(true);
        minuteHandPaint.setStrokeCap(Paint.Cap.ROUND);
        minuteHandPaint.setColor(Color.WHITE);

        sunTextPaint = new TextPaint();
        sunTextPaint.setAntiAlias(true);
        sunTextPaint.setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));
        sunTextPaint.setTextSize(layout.sunTextSize);
        sunTextPaint.setStrokeCap(Paint.Cap.SQUARE);

        alarmTimePaint = new Paint();
        alarmTimePaint.setAntiAlias(true);
        alarmTimePaint.setColor(Color.WHITE);
        alarmTimePaint.setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));
        alarmTimePaint.setTextSize(layout.alarmTextSize);

        // Picks the smallest asset bucket that is at least as wide as the display, so a 300 px
        // display loads images320 and anything over 400 px uses images480. An IOException is
        // swallowed and leaves bgImage null, and finally closes the stream either way.
        InputStream is = null;
        try {
            if (resources.getDisplayMetrics().widthPixels <= 280) {
                is = resources.getAssets().open("images280/bg_3.png");
            } else if (resources.getDisplayMetrics().widthPixels <= 320) {
                is = resources.getAssets().open("images320/bg_3.png");
            } else if (resources.getDisplayMetrics().widthPixels <= 360) {
                is = resources.getAssets().open("images360/bg_3.png");
            } else if (resources.getDisplayMetrics().widthPixels <= 400) {
                is = resources.getAssets().open("images400/bg_3.png");
            } else {
                is = resources.getAssets().open("images480/bg_3.png");
            }
            bgImage = BitmapFactory.decodeStream(is);
        } catch (IOException ignored) {
        } finally {
            try {
                if (is != null)
                    is.close();
            } catch (IOException ignored) {
            }
        }

        is = null;
        // Uses the same width buckets for the ambient background, with the same null result on
        // failure.
        try {
            if (resources.getDisplayMetrics().widthPixels <= 280) {
                is = resources.getAssets().open("images280/bg_3_amb.png");
            } else if (resources.getDisplayMetrics().widthPixels <= 320) {
                is = resources.getAssets().open("images320/bg_3_amb.png");
            } else if (resources.getDisplayMetrics().widthPixels <= 360) {
                is = resources.getAssets().open("images360/bg_3_amb.png");
            } else if (resources.getDisplayMetrics().widthPixels <= 400) {
                is = resources.getAssets().open("images400/bg_3_amb.png");
            } else {
                is = resources.getAssets().open("images480/bg_3_amb.png");
            }
            bgAmbImage = BitmapFactory.decodeStream(is);
        } catch (IOException ignored) {
        } finally {
            try {
                if (is != null)
                    is.close();
            } catch (IOException ignored) {
            }
        }

        // Icons get their bounds here, so draw(canvas) needs no positioning later. Light and dark
        // variants share bounds, and each frame draws only one of each pair.
        alarmIcon = getDrawableCompat(R.drawable.ic_watchface_3_alarm);
        alarmIcon.setBounds(layout.alarmIconBounds);
        sunriseIconLight = getDrawableCompat(R.drawable.ic_watchface_3_sunrise_light);
        sunriseIconLight.setBounds(layout.sunriseIconBounds);
        sunriseIconDark = getDrawableCompat(R.drawable.ic_watchface_3_sunrise_dark);
        sunriseIconDark.setBounds(layout.sunriseIconBounds);
        sunsetIconLight = getDrawableCompat(R.drawable.ic_watchface_3_sunset_light);
        sunsetIconLight.setBounds(layout.sunsetIconBounds);
        sunsetIconDark = getDrawableCompat(R.drawable.ic_watchface_3_sunset_dark);
        sunsetIconDark.setBounds(layout.sunsetIconBounds);
    }

    /**
     * On low-bit ambient displays, anti-aliasing goes off on entering ambient and back on when
     * leaving it. On other displays these paints keep the anti-aliasing set in setup. numbersPaint
     * and the text paints are never changed here.
     */
    @Override
    protected void setupAmbientModeChanged(boolean isAmbient, boolean isLowBitAmbient) {
        if (isLowBitAmbient) {
            additionalBgPaint.setAntiAlias(!isAmbient);
            hourHandPaint.setAntiAlias(!isAmbient);
            minuteHandPaint.setAntiAlias(!isAmbient);
        }
    }

    /**
     * Paints one frame. It recolors the shared paints for ambient, day or night, fills the
     * background, and draws either the interactive dial with sun and alarm info or the ambient
     * tick dial. The hands go on last. sunrise, sunset and alarm may each be null.
     */
    @Override
    protected void drawWatchFace(Canvas canvas, Rect bounds, Calendar dateTime, Calendar alarm, Calendar sunrise, Calendar sunset, boolean isAmbient, float batteryLevel) {
        // The shared formats take the zone of the engine's calendars, which follow zone changes.
        dateFormatShort.setTimeZone(dateTime.getTimeZone());
        dateFormat.setTimeZone(dateTime.getTimeZone());

        // When a sun time is null, a 7:15 sunrise and a 20:30 sunset are used for the day/night
        // test only; the readouts below print dashes instead.
        final int sunriseH;
        if (sunrise != null)
            sunriseH = sunrise.get(Calendar.HOUR_OF_DAY);
        else
            sunriseH = 7;
        final int sunriseM;
        if (sunrise != null)
            sunriseM = sunrise.get(Calendar.MINUTE);
        else
            sunriseM = 15;
        final int sunsetH;
        if (sunset != null)
            sunsetH = sunset.get(Calendar.HOUR_OF_DAY);
        else
            sunsetH = 20;
        final int sunsetM;
        if (sunset != null)
            sunsetM = sunset.get(Calendar.MINUTE);
        else
            sunsetM = 30;

        // isDay stays false in ambient mode. The ambient branch sets only the background and
        // numbers colors; the other palette paints keep their last interactive colors, which
        // ambient drawing does not use.
        boolean isDay = false;
        if (isAmbient) {
            backgroundPaint.setColor(getColorCompat(R.color.watchface3AmbientColorPrimary));
            numbersPaint.setColor(getColorCompat(R.color.watchface3AmbientColorNumbers));
        } else {
            // Day means strictly after sunrise and strictly before sunset, at minute resolution.
            // With sunrise at 7:15, 7:15 is night and 7:16 is day; with sunset at 20:30, 20:30 is
            // already night. If sunrise is not earlier than sunset, both tests can never pass
            // together and the night palette is used.
            if (dateTime.get(Calendar.HOUR_OF_DAY) > sunriseH || (dateTime.get(Calendar.HOUR_OF_DAY) == sunriseH && dateTime.get(Calendar.MINUTE) > sunriseM))
                if (dateTime.get(Calendar.HOUR_OF_DAY) < sunsetH || (dateTime.get(Calendar.HOUR_OF_DAY) == sunsetH && dateTime.get(Calendar.MINUTE) < sunsetM))
                    isDay = true;
            if (isDay) {
                backgroundPaint.setColor(getColorCompat(R.color.watchface3DayColorPrimary));
                additionalBgPaint.setColor(getColorCompat(R.color.watchface3DayColorAdditional));
                contrastBgPaint.setColor(getColorCompat(R.color.watchface3DayColorContrast));
                numbersPaint.setColor(getColorCompat(R.color.watchface3DayColorNumbers));
                sunTextPaint.setColor(getColorCompat(R.color.watchface3DayColorNumbers));
            } else {
                backgroundPaint.setColor(getColorCompat(R.color.watchface3NightColorPrimary));
                additionalBgPaint.setColor(getColorCompat(R.color.watchface3NightColorAdditional));
                contrastBgPaint.setColor(getColorCompat(R.color.watchface3NightColorContrast));
                numbersPaint.setColor(getColorCompat(R.color.watchface3NightColorNumbers));
                sunTextPaint.setColor(getColorCompat(R.color.watchface3NightColorNumbers));
            }

        }
        // Filling the whole canvas covers the previous frame before anything else is drawn.
        canvas.drawRect(0, 0, canvas.getWidth(), canvas.getHeight(), backgroundPaint);

        // The sun-info disc is drawn first, so the background bitmap, numerals and icons layer
        // over it.
        if (!isAmbient) {
            //Draw Sun info
            canvas.drawCircle(layout.sunInfoBgCenter.x, layout.sunInfoBgCenter.y, layout.sunInfoBgRadius, additionalBgPaint);

            if (bgImage != null) {
                canvas.drawBitmap(bgImage, (bounds.width() - bgImage.getWidth()) / 2, (bounds.width() - bgImage.getHeight()) / 2, null);
            }

            // Numerals 1 to 12 go at precomputed baseline points, and 3, 6, 9 and 12 use the big
            // size. The size must be set before each drawText because numbersPaint is shared.
            // DrawLayout centered the positions for these same sizes.
            for (int i = 1; i <= layout.numbersPositions.length; i++) {
                numbersPaint.setTextSize(i % 3 == 0 ? layout.numbersBigTextSize : layout.numbersSmallTextSize);
                canvas.drawText(String.valueOf(i), layout.numbersPositions[i - 1].x, layout.numbersPositions[i - 1].y, numbersPaint);
            }

            if (isDay) {
                sunriseIconLight.draw(canvas);
                sunsetIconLight.draw(canvas);
            } else {
                sunriseIconDark.draw(canvas);
                sunsetIconDark.draw(canvas);
            }
            // A null sun time prints a dashed placeholder at the same spot.
            if (sunrise != null) {
                canvas.drawText(dateFormat.format(sunrise.getTime()), layout.sunriseTextPosition.x, layout.sunriseTextPosition.y, sunTextPaint);
            } else {
                canvas.drawText(" -- : -- ", layout.sunriseTextPosition.x, layout.sunriseTextPosition.y, sunTextPaint);
            }
            if (sunset != null) {
                canvas.drawText(dateFormat.format(sunset.getTime()), layout.sunsetTextPosition.x, layout.sunsetTextPosition.y, sunTextPaint);
            } else {
                canvas.drawText(" -- : -- ", layout.sunsetTextPosition.x, layout.sunsetTextPosition.y, sunTextPaint);
            }

            // Draw alarm time
            if (alarm != null) {
                // The text is measured first because the pill's right edge depends on its width.
                String alarmText = dateFormatShort.format(alarm.getTime());
                alarmTimePaint.getTextBounds(alarmText, 0, alarmText.length(), testRect);
                // The pill starts at the left and top of alarmBgBounds. Its right edge is the text
                // start plus the measured text width plus the width of alarmBgBounds as padding,
                // so 12:45 gets a wider pill than 7:05.
                canvas.drawRoundRect(new RectF(layout.alarmBgBounds.left, layout.alarmBgBounds.top, layout.alarmTextPoint.x + testRect.width() + layout.alarmBgBounds.width(), layout.alarmBgBounds.bottom), layout.alarmBgRadius, layout.alarmBgRadius, contrastBgPaint);
                alarmIcon.draw(canvas);

                // Subtracting testRect.left makes the first glyph's ink start at alarmTextPoint.x,
                // which matches the width measured for the pill.
                canvas.drawText(alarmText, layout.alarmTextPoint.x - testRect.left, layout.alarmTextPoint.y, alarmTimePaint);
            }

        } else {
            // In ambient mode, tick marks replace the numerals. They use numbersPaint's stroke
            // width and ambient color.
            if (bgAmbImage != null) {
                canvas.drawBitmap(bgAmbImage, (bounds.width() - bgAmbImage.getWidth()) / 2, (bounds.width() - bgAmbImage.getHeight()) / 2, null);
            }
            // Ticks for hours 1 to 11 (slots 0 to 10) run from the outer to the inner precomputed
            // point, and DrawLayout made the quarter-hour ticks longer.
            for (int i = 0; i < layout.ambientNumbersOutPositions.length - 1; i++) {
                canvas.drawLine(layout.ambientNumbersOutPositions[i].x, layout.ambientNumbersOutPositions[i].y, layout.ambientNumbersInPositions[i].x, layout.ambientNumbersInPositions[i].y, numbersPaint);
            }
            // The 12 o'clock tick (slot 11) is drawn as two parallel lines, shifted one line width
            // to each side, which marks the top of the dial.
            int i = layout.ambientNumbersOutPositions.length - 1;
            canvas.drawLine(layout.ambientNumbersOutPositions[i].x - layout.numbersLinesWidth, layout.ambientNumbersOutPositions[i].y, layout.ambientNumbersInPositions[i].x - layout.numbersLinesWidth, layout.ambientNumbersInPositions[i].y, numbersPaint);
            canvas.drawLine(layout.ambientNumbersOutPositions[i].x + layout.numbersLinesWidth, layout.ambientNumbersOutPositions[i].y, layout.ambientNumbersInPositions[i].x + layout.numbersLinesWidth, layout.ambientNumbersInPositions[i].y, numbersPaint);
        }

        // Angles are in radians, clockwise from 12. Minutes use m/30·π, so 15 minutes gives π/2,
        // pointing right. Hours add the minute fraction to the 24-hour value and use h/6·π, so
        // 15:30 gives 15.5/6·π. That is past one full turn and lands between 3 and 4, the same as
        // 3:30.
        final int minutesCount = dateTime.get(Calendar.MINUTE);
        final float minutesRotation = (minutesCount / 30f) * (float) Math.PI;

        final float hoursRotation = ((dateTime.get(Calendar.HOUR_OF_DAY) + minutesCount / 60f) / 6f) * (float) Math.PI;

        // Screen y grows downward, so x = sin·length and y = −cos·length turn a clockwise angle
        // into an offset from the center, with angle 0 pointing straight up.
        final float minutesX = (float) Math.sin(minutesRotation) * layout.minutesHandLength;
        final float minutesY = (float) -Math.cos(minutesRotation) * layout.minutesHandLength;
        canvas.drawLine(layout.watchFaceCenter.x, layout.watchFaceCenter.y, layout.watchFaceCenter.x + minutesX, layout.watchFaceCenter.y + minutesY, minuteHandPaint);

        // The hour hand is drawn after the minute hand, so it lies on top where the two cross.
        final float hoursX = (float) Math.sin(hoursRotation) * layout.hourHandLength;
        final float hoursY = (float) -Math.cos(hoursRotation) * layout.hourHandLength;
        canvas.drawLine(layout.watchFaceCenter.x, layout.watchFaceCenter.y, layout.watchFaceCenter.x + hoursX, layout.watchFaceCenter.y + hoursY, hourHandPaint);

    }

    /**
     * Rounds up to the next whole minute: at 125000 ms it returns 125000 + 60000 − 5000 = 180000.
     * Exactly on a boundary, it returns one full minute later. isAmbient does not change the
     * interval.
     */
    @Override
    protected long getNextUpdateTime(long currentTimeMillis, boolean isAmbient) {
        return currentTimeMillis + INTERACTIVE_UPDATE_RATE_MS - (currentTimeMillis % INTERACTIVE_UPDATE_RATE_MS);
    }


    /**
     * Converts design values laid out on a 320-unit frame (center 160, 160) into display pixels
     * through WearLayout's mapping helpers. It also precomputes the baselines of the 12 numerals
     * and the ambient tick endpoints for round or square screens.
     */
    private static final class DrawLayout extends WearLayout {

        public static final float numbersBigTextSizeBase = 40.5f;
        public static final float numbersSmallTextSizeBase = 21f;
        public static final float numbersLinesWidthBase = 3f;
        public static final float hourHandLengthBase = 75;
        public static final float hourHandWidthBase = 8f;
        public static final float minutesHandLengthBase = 115;
        public static final float minutesHandWidthBase = 3f;
        public static final float sunInfoBgRadiusBase = 47;
        public static final float sunTextSizeBase = 18f;
        public static final float alarmTextSizeBase = 18f;
        public static final float alarmBgRadiusBase = 13.5f;
        public static final float numbersShortLengthBase = 15;
        public static final float numbersLongLengthBase = 28;
        public static final float numbersRadiusBase = 135.5f;
        /**
         * The sun disc sits at a quarter of the frame width, left of center, on the horizontal
         * middle line.
         */
        public static final PointF watchFaceCenterBase = new PointF(320 / 2f, 320 / 2f);
        public static final PointF sunInfoBgCenterBase = new PointF(320 / 4f, 320 / 2f);
        public static final RectF sunriseIconBoundsBase = new RectF(46, 141, 59, 154);
        public static final PointF sunriseTextPositionBase = new PointF(64, 154);
        public static final RectF sunsetIconBoundsBase = new RectF(46, 169, 60, 180);
        public static final PointF sunsetTextPositionBase = new PointF(64, 180);
        public static final RectF alarmBgBoundsBase = new RectF(204, 123, 214, 153);
        public static final RectF alarmIconBoundsBase = new RectF(212, 131, 227, 145);
        public static final PointF alarmTextPointBase = new PointF(232, 144);
        public final PointF watchFaceCenter;

        public final float hourHandLength;
        public final float hourHandWidth;
        public final float minutesHandLength;
        public final float minutesHandWidth;

        public final float numbersBigTextSize;
        public final float numbersSmallTextSize;
        public final float numbersLinesWidth;
        public final PointF[] numbersPositions;
        public final PointF[] ambientNumbersOutPositions;
        public final PointF[] ambientNumbersInPositions;

        public final PointF sunInfoBgCenter;
        public final float sunInfoBgRadius;

        public final Rect sunriseIconBounds;
        public final PointF sunriseTextPosition;
        public final Rect sunsetIconBounds;
        public final PointF sunsetTextPosition;
        public final float sunTextSize;

        public final RectF alarmBgBounds;
        public final float alarmBgRadius;
        public final Rect alarmIconBounds;
        public final float alarmTextSize;
        public final PointF alarmTextPoint;

        /**
         * Every field is derived here once. isRound affects only how numeral and tick positions
         * meet the screen edge.
         */
        public DrawLayout(int width, int height, boolean isRound) {
            super(width, height);

            watchFaceCenter = mapPointIgnoreHeight(watchFaceCenterBase);
            hourHandLength = mapHorizontalSize(hourHandLengthBase);
            hourHandWidth = mapHorizontalSize(hourHandWidthBase);

            minutesHandLength = mapHorizontalSize(minutesHandLengthBase);
            minutesHandWidth = mapHorizontalSize(minutesHandWidthBase);

            numbersBigTextSize = mapHorizontalSize(numbersBigTextSizeBase);
            numbersSmallTextSize = mapHorizontalSize(numbersSmallTextSizeBase);
            numbersLinesWidth = mapHorizontalSize(numbersLinesWidthBase);
            sunInfoBgCenter = mapPointIgnoreHeight(sunInfoBgCenterBase);
            sunInfoBgRadius = mapHorizontalSize(sunInfoBgRadiusBase);
            sunriseIconBounds = mapToIntRect(mapRectIgnoreHeight(sunriseIconBoundsBase));
            sunriseTextPosition = mapPointIgnoreHeight(sunriseTextPositionBase);
            sunsetIconBounds = mapToIntRect(mapRectIgnoreHeight(sunsetIconBoundsBase));
            sunsetTextPosition = mapPointIgnoreHeight(sunsetTextPositionBase);
            sunTextSize = mapHorizontalSize(sunTextSizeBase);

            alarmBgBounds = mapRectIgnoreHeight(alarmBgBoundsBase);
            alarmBgRadius = mapHorizontalSize(alarmBgRadiusBase);
            alarmIconBounds = mapToIntRect(mapRectIgnoreHeight(alarmIconBoundsBase));
            alarmTextSize = mapHorizontalSize(alarmTextSizeBase);
            alarmTextPoint = mapPointIgnoreHeight(alarmTextPointBase);

            // A separate paint with numbersPaint's typeface measures each numeral, so the offsets
            // computed here match what drawWatchFace renders.
            Paint textSizePaint = new TextPaint();
            textSizePaint.setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));
            float numbersRadius = mapHorizontalSize(numbersRadiusBase);
            // borderPadding is the gap between the numeral ring and the left edge, 160 − 135.5 =
            // 24.5 in base units. Positions are kept at least this far inside the edges they are
            // clamped to.
            float borderPadding = watchFaceCenter.x - numbersRadius;

            numbersPositions = new PointF[12];
            ambientNumbersOutPositions = new PointF[12];
            ambientNumbersInPositions = new PointF[12];

            Rect testRect = new Rect();
            // i is the hour number 1 to 12 and fills slot i − 1. The angle π·i/6 runs clockwise
            // from 12, so i = 3 gives π/2, pointing right.
            for (int i = 1; i <= numbersPositions.length; i++) {
                float x;
                float y;
                // Round screens place the point on a circle, then clamp y to stay borderPadding
                // above the bottom edge, which matters when the height is smaller than the width.
                if (isRound) {
                    x = (float) (watchFaceCenter.x + numbersRadius * Math.sin(Math.PI * i / 6));
                    y = (float) (watchFaceCenter.y - numbersRadius * Math.cos(Math.PI * i / 6));
                    y = Math.min(y, height - borderPadding);
                } else {
                    // Square screens push the point out to a square: dividing by |cos| or |sin|
                    // stretches it, and the clamps pin it to the padded edges. For i = 1, x ≈
                    // center + 0.58r and y ≈ center − 1.73r, which clamps to borderPadding and
                    // puts 1 on the top edge. At 3, 6, 9 and 12 the divisor is near zero, so the
                    // huge result clamps too.
                    x = (float) Math.min(Math.max(watchFaceCenter.x + numbersRadius * Math.sin(Math.PI * i / 6) / Math.abs(Math.cos(Math.PI * i / 6)), borderPadding), width - borderPadding);
                    y = (float) Math.min(Math.max(watchFaceCenter.y - numbersRadius * Math.cos(Math.PI * i / 6) / Math.abs(Math.sin(Math.PI * i / 6)), borderPadding), height - borderPadding);
                }
                ambientNumbersOutPositions[i - 1] = new PointF(x, y);

                // The outer point is kept unshifted for the ticks. Each numeral is then centered
                // on that point by its glyph bounds: shift half the width left and subtract
                // bounds.left, then shift half the height down and subtract bounds.bottom to get a
                // baseline.
                textSizePaint.setTextSize(i % 3 == 0 ? numbersBigTextSize : numbersSmallTextSize);
                textSizePaint.getTextBounds(String.valueOf(i), 0, String.valueOf(i).length(), testRect);
                x -= testRect.width() / 2f;
                x -= testRect.left;
                y += testRect.height() / 2f;
                y -= testRect.bottom;
                numbersPositions[i - 1] = new PointF(x, y);

                // Inner tick ends repeat the same placement with a shorter radius and wider
                // padding. The long length (28 base units) applies at quarter hours and the short
                // length (15) elsewhere, so quarter ticks come out longer.
                float insetRadius = numbersRadius - ((i % 3 == 0) ? mapHorizontalSize(numbersLongLengthBase) : mapHorizontalSize(numbersShortLengthBase));
                float insetPadding = borderPadding + ((i % 3 == 0) ? mapHorizontalSize(numbersLongLengthBase) : mapHorizontalSize(numbersShortLengthBase));

                if (isRound) {
                    x = (float) (watchFaceCenter.x + insetRadius * Math.sin(Math.PI * i / 6));
                    y = (float) (watchFaceCenter.y - insetRadius * Math.cos(Math.PI * i / 6));
                    y = Math.min(y, height - insetPadding);
                } else {
                    x = (float) Math.min(Math.max(watchFaceCenter.x + insetRadius * Math.sin(Math.PI * i / 6) / Math.abs(Math.cos(Math.PI * i / 6)), insetPadding), width - insetPadding);
                    y = (float) Math.min(Math.max(watchFaceCenter.y - insetRadius * Math.cos(Math.PI * i / 6) / Math.abs(Math.sin(Math.PI * i / 6)), insetPadding), height - insetPadding);
                }
                ambientNumbersInPositions[i - 1] = new PointF(x, y);
            }
        }
    }
}
