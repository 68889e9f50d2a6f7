/*
 * Draws an analog watch face with a per-width background bitmap, hour markers and two hands, and
 * in interactive mode it adds an alarm pill, sunrise and sunset times and a battery gauge. setup
 * must run first: it builds a DrawLayout that scales fixed base coordinates (centered at 160, 160)
 * to the display, and it creates every paint, drawable and bitmap that drawWatchFace later reads
 * on each frame. setupAmbientModeChanged switches anti-aliasing on low-bit ambient screens.
 * getNextUpdateTime aligns redraws to whole minutes. The two static date formats are shared by all
 * instances and get their zone reset on every draw.
 */
package name.bralarel.sunrisealarm;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BlurMaskFilter;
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

import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.concurrent.TimeUnit;

/**
 * Fills in the overridable parts of RacWatchFace: the face style, one-time setup, per-frame
 * drawing and the next redraw time.
 */
public class WatchFace4 extends RacWatchFace {
    /**
     * Update rate in milliseconds for interactive mode. We update once a minute since seconds are
     * not displayed in interactive mode.
     */
    private static final long INTERACTIVE_UPDATE_RATE_MS = TimeUnit.MINUTES.toMillis(1);

    /**
     * Built in setup from the display size, so its positions stay fixed afterwards; drawWatchFace
     * reads it without a null check and needs setup to have run.
     */
    DrawLayout layout;

    /**
     * Scratch rectangle that each frame reuses for text measurement so the draw path allocates no
     * Rect; only the last measured string's bounds are valid.
     */
    Rect testRect;

    @Override
    protected WatchFaceStyle getWatchFaceStyle() {
        // Hides the system clock because the face draws its own time, shows short cards, and
        // centers the status bar and hotword indicator.
        return new WatchFaceStyle.Builder(this)
                .setCardPeekMode(WatchFaceStyle.PEEK_MODE_SHORT)
                .setBackgroundVisibility(WatchFaceStyle.BACKGROUND_VISIBILITY_INTERRUPTIVE)
                .setShowSystemUiTime(false)
                .setStatusBarGravity(Gravity.CENTER)
                .setHotwordIndicatorGravity(Gravity.CENTER)
                .build();
    }

    @Override
    protected void setup(Resources res, boolean isRound) {
        testRect = new Rect();
        // Uses display metrics, not the canvas bounds, so every layout value is computed once for
        // the full screen size.
        layout = new DrawLayout(res.getDisplayMetrics().widthPixels, res.getDisplayMetrics().heightPixels);

        backgroundPaint = new Paint();
        backgroundPaint.setAntiAlias(true);

        InputStream is = null;
        try {
            int w = res.getDisplayMetrics().widthPixels;
            // Picks the smallest asset bucket whose width covers the screen: a 300 px screen loads
            // images320, 400 px loads images400, and anything wider than 400 px falls through to
            // images480.
            if(w<=280){
                is = res.getAssets().open("images280/bg_4.png");
            }else if(w<=320){
                is = res.getAssets().open("images320/bg_4.png");
            }else if(w<=360){
                is = res.getAssets().open("images360/bg_4.png");
            }else if(w<=400){
                is = res.getAssets().open("images400/bg_4.png");
            }else{
                is = res.getAssets().open("images480/bg_4.png");
            }
            // If opening the asset throws, the exception is dropped and bgImage stays null;
            // drawWatchFace checks for null and then simply skips the bitmap.
            bgImage = BitmapFactory.decodeStream(is);
        } catch (IOException e){

        } finally {
            // The stream is closed even when decoding fails, and a failed close is ignored, so
            // setup continues either way.
            if(is != null){
                try {
                    is.close();
                } catch (IOException e) {}
            }
        }

        is = null;
        try {
            int w = res.getDisplayMetrics().widthPixels;
            // Same width buckets as above, but for the ambient background, which is drawn only
            // while isAmbient is true.
            if(w<=280){
                is = res.getAssets().open("images280/bg_4_amb.png");
            }else if(w<=320){
                is = res.getAssets().open("images320/bg_4_amb.png");
            }else if(w<=360){
                is = res.getAssets().open("images360/bg_4_amb.png");
            }else if(w<=400){
                is = res.getAssets().open("images400/bg_4_amb.png");
            }else{
                is = res.getAssets().open("images480/bg_4_amb.png");
            }
            bgAmbImage = BitmapFactory.decodeStream(is);
        } catch (IOException e){

        } finally {
            if(is != null){
                try {
                    is.close();
                } catch (IOException e) {}
            }
        }

        // Hand paints take their stroke width from the layout and use round caps, so each hand's
        // ends are rounded by half its width.
        hourHandPaint = new Paint();
        hourHandPaint.setStrokeWidth(layout.hourHandWidth);
        hourHandPaint.setAntiAlias(true);
        hourHandPaint.setStrokeCap(Paint.Cap.ROUND);
        hourHandPaint.setColor(getColorCompat(R.color.watchface4HandsColor));

        hourGlowPaint = new Paint();
        hourGlowPaint.setStrokeWidth(layout.hourHandWidth);
        hourGlowPaint.setAntiAlias(true);
        hourGlowPaint.setStrokeCap(Paint.Cap.ROUND);
        hourGlowPaint.setColor(getColorCompat(R.color.watchface4HandsShadow));
        // The glow shares the hand's width; an OUTER blur draws only the halo outside the stroke,
        // with radius 10 here and 6 for the minute glow, and it is painted under the hand.
        hourGlowPaint.setMaskFilter( new BlurMaskFilter(10, BlurMaskFilter.Blur.OUTER));

        minuteHandPaint = new Paint();
        minuteHandPaint.setStrokeWidth(layout.minutesHandWidth);
        minuteHandPaint.setAntiAlias(true);
        minuteHandPaint.setStrokeCap(Paint.Cap.ROUND);
        minuteHandPaint.setColor(getColorCompat(R.color.watchface4HandsColor));

        minuteGlowPaint = new Paint();
        minuteGlowPaint.setStrokeWidth(layout.minutesHandWidth);
        minuteGlowPaint.setAntiAlias(true);
        minuteGlowPaint.setStrokeCap(Paint.Cap.ROUND);
        minuteGlowPaint.setColor(getColorCompat(R.color.watchface4HandsShadow));
        minuteGlowPaint.setMaskFilter( new BlurMaskFilter(6, BlurMaskFilter.Blur.OUTER));

        // Used both for the interactive numerals 3, 6, 9 and 12 and for the large ambient dots at
        // those hours.
        faceNumbersPaint = new Paint();
        faceNumbersPaint.setAntiAlias(true);
        faceNumbersPaint.setColor(getColorCompat(R.color.watchface4NumbersColor));
        faceNumbersPaint.setTextSize(layout.numbersTextSize);
        faceNumbersPaint.setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));

        faceAmbientDotsPaint = new Paint();
        faceAmbientDotsPaint.setAntiAlias(true);
        faceAmbientDotsPaint.setColor(getColorCompat(R.color.watchface4AmbientNumbersColor));

        alarmTimePaint = new Paint();
        alarmTimePaint.setAntiAlias(true);
        alarmTimePaint.setColor(getColorCompat(R.color.watchface4AlarmTextColor));
        alarmTimePaint.setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));
        alarmTimePaint.setTextSize(layout.alarmTextSize);

        alarmTimeBg = new Paint();
        alarmTimeBg.setAntiAlias(true);
        alarmTimeBg.setColor(getColorCompat(R.color.watchface4AlarmBgColor));

        // Each drawable gets its bounds once here, and draw() later paints into those bounds, so
        // drawWatchFace passes no positions for icons.
        alarmIcon = getDrawableCompat(R.drawable.ic_watchface_4_alarm);
        alarmIcon.setBounds(layout.alarmIconBounds);

        sunriseIconLight = getDrawableCompat(R.drawable.ic_watchface_4_sunrise_light);
        sunriseIconLight.setBounds(layout.sunriseIconBounds);

        sunriseIconDark = getDrawableCompat(R.drawable.ic_watchface_4_sunrise_dark);
        sunriseIconDark.setBounds(layout.sunriseIconBounds);

        sunsetIconLight = getDrawableCompat(R.drawable.ic_watchface_4_sunset_light);
        sunsetIconLight.setBounds(layout.sunsetIconBounds);

        sunsetIconDark = getDrawableCompat(R.drawable.ic_watchface_4_sunset_dark);
        sunsetIconDark.setBounds(layout.sunsetIconBounds);

        sunTimePaintLight = new Paint();
        sunTimePaintLight.setAntiAlias(true);
        sunTimePaintLight.setColor(getColorCompat(R.color.watchface4SunriseLightTextColor));
        sunTimePaintLight.setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));
        sunTimePaintLight.setTextSize(layout.sunTextSize);

        sunTimePaintDark = new Paint();
        sunTimePaintDark.setAntiAlias(true);
        sunTimePaintDark.setColor(getColorCompat(R.color.watchface4SunriseDarkTextColor));
        sunTimePaintDark.setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));
        sunTimePaintDark.setTextSize(layout.alarmTextSize);

        // Draws the battery outline and the percentage text, so both share one color.
        batteryPaint = new Paint();
        batteryPaint.setColor(getColorCompat(R.color.watchface4Battery));
        batteryPaint.setAntiAlias(true);
        batteryPaint.setTextSize(layout.batteryLevelTextSize);
        batteryPaint.setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));

    }

    @Override
    protected void setupAmbientModeChanged(boolean inAmbientMode, boolean lowBitAmbient){
        // Only on low-bit screens is anti-aliasing dropped while ambient and restored on leaving
        // it; the alarm, sun and glow paints are not touched because ambient frames never use
        // them.
        if(lowBitAmbient){
            backgroundPaint.setAntiAlias(!inAmbientMode);
            faceAmbientDotsPaint.setAntiAlias(!inAmbientMode);
            faceNumbersPaint.setAntiAlias(!inAmbientMode);
            hourHandPaint.setAntiAlias(!inAmbientMode);
            minuteHandPaint.setAntiAlias(!inAmbientMode);
        }
    }

    /**
     * Paints one frame back to front: background, bitmap, markers, the interactive-only extras,
     * then the hands so they cover everything else. alarm, sunrise and sunset may be null, and a
     * NaN batteryLevel hides the gauge; other levels are treated as a 0 to 1 fraction.
     */
    @Override
    protected void drawWatchFace(Canvas canvas, Rect bounds, Calendar time, Calendar alarm, Calendar sunrise, Calendar sunset, boolean isAmbient, float batteryLevel){
        // The shared formats take the zone of the engine's calendars, which follow zone changes.
        dateFormat.setTimeZone(time.getTimeZone());
        dateFormatShort.setTimeZone(time.getTimeZone());
        // Stays false in ambient mode, where it is never read; in interactive mode it picks the
        // icon and text set that stands out against the time-based background.
        boolean isLightSun = false;
		
        if(isAmbient){
            backgroundPaint.setColor(getColorCompat(R.color.watchface4AmbientBackground));
        } else {
            // The interactive background color follows the time of day through the color mapper,
            // and the mapper also reports whether that color counts as light.
            backgroundPaint.setColor(getColorMapper().getPaletteShortColorForTime(getResources(), time.getTimeInMillis()));
            isLightSun = getColorMapper().isPaletteShortColorForTimeLight(time.getTimeInMillis());
        }
        // Fills the whole canvas; backgroundPaint is reused later to erase the empty part of the
        // battery gauge, so that part shows the same color as the background.
        canvas.drawRect(0, 0, canvas.getWidth(), canvas.getHeight(), backgroundPaint);

        if(bgImage != null && !isAmbient) {
            // The offsets are raw pixels that the layout does not scale; the ambient image uses 32
            // instead of 40 horizontally.
            canvas.drawBitmap(bgImage, 40f, 56f, null);
        }
        if(bgAmbImage != null && isAmbient) {
            canvas.drawBitmap(bgAmbImage, 32f, 56f, null);
        }



        float centerX = layout.watchFaceCenter.x;
        float centerY = layout.watchFaceCenter.y;

        // Index i stands for hour i+1. Hours not divisible by 3 get small dots, 3, 6 and 9 get
        // bigger dots, and 12 (i = 11) gets the largest dot.
        if(isAmbient){
            for (int i = 0; i< layout.ambientNumbersPositions.length; i++){
                if((i+1)%3 != 0) {
                    canvas.drawCircle(layout.ambientNumbersPositions[i].x, layout.ambientNumbersPositions[i].y, layout.numbersPointRadius, faceAmbientDotsPaint);
                } else if (i + 1 != 12){
                    canvas.drawCircle(layout.ambientNumbersPositions[i].x, layout.ambientNumbersPositions[i].y, layout.numbersAmbientBigPointRadius, faceNumbersPaint);
                } else {
                    canvas.drawCircle(layout.ambientNumbersPositions[i].x, layout.ambientNumbersPositions[i].y, layout.numbersAmbient12PointRadius, faceNumbersPaint);
                }
            }
        } else {
            // Hours 3, 6, 9 and 12 are drawn as numerals and the rest as small dots in the hand
            // color; the precomputed positions are text baselines that keep each numeral's ink
            // inside the ring.
            for (int i = 0; i< layout.numbersPositions.length; i++){
                if((i+1)%3 == 0) {
                    canvas.drawText(String.valueOf(i+1), layout.numbersPositions[i].x, layout.numbersPositions[i].y, faceNumbersPaint);
                } else {
                    canvas.drawCircle(layout.numbersPositions[i].x, layout.numbersPositions[i].y, layout.numbersPointRadius, hourHandPaint);
                }
            }

            if(alarm != null){

                // The alarm uses H:mm without a leading zero, so its width varies (for example
                // "7:30" against "10:30"), and it is measured before the pill is drawn.
                String s = dateFormatShort.format(alarm.getTime());
                alarmTimePaint.getTextBounds(s, 0, s.length(), testRect);

                // The pill keeps the left, top and bottom of alarmBgBounds, and its right edge is
                // the text start plus the text width plus the width of alarmBgBounds, which serves
                // as right padding; the pill grows with the text.
                canvas.drawRoundRect(new RectF(layout.alarmBgBounds.left, layout.alarmBgBounds.top, layout.alarmTextPoint.x + testRect.width() + layout.alarmBgBounds.width(), layout.alarmBgBounds.bottom), layout.alarmBgRadius, layout.alarmBgRadius, alarmTimeBg);
                alarmIcon.draw(canvas);
                // Subtracting testRect.left cancels the first glyph's side bearing, so the ink
                // starts exactly at alarmTextPoint.x, next to the icon.
                canvas.drawText(s, layout.alarmTextPoint.x - testRect.left, layout.alarmTextPoint.y, alarmTimePaint);

            }
            Drawable sunriseIcon, sunsetIcon;
            Paint sunTimePaint;
            if(isLightSun) {
                sunriseIcon = sunriseIconLight;
                sunTimePaint = sunTimePaintLight;
                sunsetIcon = sunsetIconLight;
            } else {
                sunriseIcon = sunriseIconDark;
                sunTimePaint = sunTimePaintDark;
                sunsetIcon = sunsetIconDark;
            }
            // The icons are drawn even when no time is known; only the text falls back to a
            // placeholder.
            sunriseIcon.draw(canvas);
            if(sunrise != null) {
                canvas.drawText(dateFormat.format(sunrise.getTime()), layout.sunriseTextPosition.x, layout.sunriseTextPosition.y, sunTimePaint);
            } else {
                // Placeholder shown when no sunrise time is given; sunset below does the same.
                canvas.drawText(" -- : -- ", layout.sunriseTextPosition.x, layout.sunriseTextPosition.y, sunTimePaint);
            }

            sunsetIcon.draw(canvas);
            if(sunset != null) {
                canvas.drawText(dateFormat.format(sunset.getTime()), layout.sunsetTextPosition.x, layout.sunsetTextPosition.y, sunTimePaint);
            } else {
                canvas.drawText(" -- : -- ", layout.sunsetTextPosition.x, layout.sunsetTextPosition.y, sunTimePaint);
            }

            // NaN means the level is unknown, and then neither the outline nor the percentage is
            // drawn.
            if(!Float.isNaN(batteryLevel)) {
                // Both outline shapes are filled in battery color; the inner strips below are then
                // cleared with the background color from the level point rightward, so only the
                // charged part stays colored.
                canvas.drawRoundRect(layout.primaryBatteryRect, layout.batteryRectRadius, layout.batteryRectRadius, batteryPaint);
                canvas.drawRoundRect(layout.secondaryBatteryRect, layout.batteryRectRadius, layout.batteryRectRadius, batteryPaint);
                // Interpolates from left to right by the level: with base edges 143 and 153, a
                // level of 0.4 gives 147, so 147 to 153 is erased and 143 to 147 stays filled.
                float levelX = layout.innerBatteryRectFull.left - (layout.innerBatteryRectFull.left - layout.innerBatteryRectFull.right) * batteryLevel;
                // The shorter, taller strip ends at 152 in base units, so it is erased only when
                // levelX falls left of it, which means below a level of (152 - 143) / 10 = 0.9.
                if(levelX < layout.innerBatteryRectShort.right)
                    canvas.drawRect(levelX, layout.innerBatteryRectShort.top, layout.innerBatteryRectShort.right, layout.innerBatteryRectShort.bottom, backgroundPaint);
                canvas.drawRect(levelX, layout.innerBatteryRectFull.top, layout.innerBatteryRectFull.right, layout.innerBatteryRectFull.bottom, backgroundPaint);
                // The fraction is rounded to a whole percent, for example 0.456 becomes "46%".
                canvas.drawText(Math.round(100f * batteryLevel) + "%", layout.batteryLevelTextPoint.x, layout.batteryLevelTextPoint.y, batteryPaint);
            }
        }

        // Despite its name, s holds the minute. The minute angle is s/30·π, so 15 minutes gives
        // π/2, pointing at 3 o'clock.
        int s = time.get(Calendar.MINUTE);
        float minutesRotation = ( s / 30f) * (float) Math.PI;
        // HOUR runs from 0 to 11 and adds the minute fraction so the hand moves smoothly: 4:30
        // gives 4.5/6·π = 0.75π, halfway between 4 and 5.
        float hrRotation = (time.get(Calendar.HOUR)+(s/60f)) / 6f * (float) Math.PI;
        float minutesLength = layout.minutesHandLength;
        float hrLength = layout.hourHandLength;

        // Zero radians points at 12, so x uses sin and y uses negative cos, because screen y grows
        // downward.
        float sMinX = (float)Math.sin(minutesRotation) * minutesLength;
        float sMinY = (float)-Math.cos(minutesRotation) * minutesLength;
        float sHrX = (float)Math.sin(hrRotation) * hrLength;
        float sHrY = (float)-Math.cos(hrRotation) * hrLength;
        // The glows exist only in interactive mode and are drawn before the hands so the hands sit
        // on top of their halos.
        if(!isAmbient) {
            canvas.drawLine(centerX, centerY, centerX + sMinX, centerY + sMinY, minuteGlowPaint);
            canvas.drawLine(centerX, centerY, centerX + sHrX, centerY + sHrY, hourGlowPaint);
        }
        canvas.drawLine(centerX, centerY, centerX + sMinX, centerY + sMinY, minuteHandPaint);
        canvas.drawLine(centerX, centerY, centerX + sHrX, centerY + sHrY, hourHandPaint);

    }
    
    

    @Override
    protected long getNextUpdateTime(long nowMs, boolean isAmbient) {
        // Rounds up to the next whole minute in both modes: at nowMs 125000 it returns 180000, and
        // exactly on a boundary it returns a full minute later.
        return nowMs + INTERACTIVE_UPDATE_RATE_MS - (nowMs % INTERACTIVE_UPDATE_RATE_MS);
    }

    Paint hourGlowPaint;

    Paint minuteGlowPaint;

    Paint hourHandPaint;

    Paint minuteHandPaint;

    Paint backgroundPaint;

    Paint faceNumbersPaint;

    Paint faceAmbientDotsPaint;

    Paint alarmTimePaint;

    Paint alarmTimeBg;

    Drawable alarmIcon;

    Drawable sunriseIconLight;
    Drawable sunriseIconDark;
    Drawable sunsetIconLight;
    Drawable sunsetIconDark;

    Paint sunTimePaintLight;
    Paint sunTimePaintDark;

    Bitmap bgImage;
    Bitmap bgAmbImage;

    Paint batteryPaint;

    /**
     * Both formats are static and shared, and drawWatchFace changes their zone on each frame. Sun
     * times use zero-padded HH:mm, and the alarm uses H:mm.
     */
    public static final SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm");
    public static final SimpleDateFormat dateFormatShort = new SimpleDateFormat("H:mm");

    /**
     * Holds scaled drawing geometry: each static ...Base value is given in base units around the
     * center (160, 160), and the constructor turns it into screen pixels once through the
     * WearLayout mapping helpers.
     */
    private static final class DrawLayout extends WearLayout
    {
        public static final PointF watchFaceCenterBase = new PointF(160, 160);

        public static final float hourHandLengthBase = 70;

        public static final float hourHandWidthBase = 8;

        public static final float minutesHandLengthBase = 110;

        public static final float minutesHandWidthBase = 3;
        
        /**
         * Radius of the hour-marker ring; it is used only inside the constructor to place the
         * markers.
         */
        public static final float numbersRadiusBase = 140;

        public static final float numbersTextSizeBase = 40;

        public static final float numbersPointRadiusBase = 2.625f;

        public static final float numbersAmbientBigPointRadiusBase = 4f;

        public static final float numbersAmbient12PointRadiusBase = 6f;

        public static final PointF sunInfoBgCenterBase = new PointF(80, 160);

        public static final float sunInfoBgRadiusBase = 47;

        public static final RectF sunriseIconBoundsBase = new RectF(58, 117, 71, 130);

        public static final PointF sunriseTextPositionBase = new PointF(75, 129.5f);

        public static final RectF sunsetIconBoundsBase = new RectF(58, 146, 72, 157);

        public static final PointF sunsetTextPositionBase = new PointF(75, 156.5f);

        public static final float sunTextSizeBase = 17.28f;

        /**
         * The left, top and bottom edges frame the alarm pill, and the 9-unit width is added after
         * the text as right padding instead of being a fixed right edge.
         */
        public static final RectF alarmBgBoundsBase= new RectF(205, 109, 214, 138);

        public static final float alarmBgRadiusBase = 13.5f;

        public static final RectF alarmIconBoundsBase = new RectF(214, 117, 226, 130);

        public static final PointF alarmTextPointBase = new PointF(230, 129.5f);

        public static final float alarmTextSizeBase = 17.28f;

        public static final RectF primaryBatteryRectBase = new RectF(142, 5, 153, 13);

        public static final RectF secondaryBatteryRectBase = new RectF(148, 7, 154, 11);

        public static final float batteryRectRadiusBase = 2f;

        /**
         * The long, thin fill strip covers 143 to 153; the short strip below is taller but ends at
         * 152.
         */
        public static final RectF innerBatteryRectFullBase = new RectF(143, 8, 153, 10);

        public static final RectF innerBatteryRectShortBase = new RectF(143, 6, 152, 12);

        public static final float batteryLevelTextSizeBase = 13f;

        public static final PointF batteryLevelTextPointBase = new PointF(157, 13);
        
        public final PointF watchFaceCenter;

        public final float hourHandLength;

        public final float hourHandWidth;

        public final float minutesHandLength;

        public final float minutesHandWidth;

        public final float numbersTextSize;

        public final float numbersPointRadius;

        public final float numbersAmbientBigPointRadius;

        public final float numbersAmbient12PointRadius;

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

        public final PointF alarmTextPoint;

        public final float alarmTextSize;

        public final RectF primaryBatteryRect;

        public final RectF secondaryBatteryRect;

        public final float batteryRectRadius;

        public final RectF innerBatteryRectFull;

        public final RectF innerBatteryRectShort;

        public final float batteryLevelTextSize;

        public final PointF batteryLevelTextPoint;

        public final PointF[] numbersPositions;

        public final PointF[] ambientNumbersPositions;

        /**
         * Computes every pixel value and both marker position tables once, from the given screen
         * width and height.
         */
        public DrawLayout(int width, int height){
            super(width, height);
            this.watchFaceCenter = this.mapPointIgnoreHeight(watchFaceCenterBase);
            this.hourHandLength = this.mapHorizontalSize(hourHandLengthBase);
            this.hourHandWidth = this.mapHorizontalSize(hourHandWidthBase);
            this.minutesHandLength = this.mapHorizontalSize(minutesHandLengthBase);
            this.minutesHandWidth = this.mapHorizontalSize(minutesHandWidthBase);

            this.numbersTextSize = this.mapHorizontalSize(numbersTextSizeBase);
            this.numbersPointRadius = this.mapHorizontalSize(numbersPointRadiusBase);
            this.numbersAmbientBigPointRadius = this.mapHorizontalSize(numbersAmbientBigPointRadiusBase);
            this.numbersAmbient12PointRadius = this.mapHorizontalSize(numbersAmbient12PointRadiusBase);

            this.sunInfoBgCenter = this.mapPointIgnoreHeight(sunInfoBgCenterBase);
            this.sunInfoBgRadius = this.mapHorizontalSize(sunInfoBgRadiusBase);
            // Icon bounds are turned into int Rects because Drawable.setBounds takes a Rect.
            this.sunriseIconBounds = this.mapToIntRect(this.mapRectIgnoreHeight(sunriseIconBoundsBase));
            this.sunriseTextPosition = this.mapPointIgnoreHeight(sunriseTextPositionBase);
            this.sunsetIconBounds = this.mapToIntRect(this.mapRectIgnoreHeight(sunsetIconBoundsBase));
            this.sunsetTextPosition = this.mapPointIgnoreHeight(sunsetTextPositionBase);
            this.sunTextSize = this.mapHorizontalSize(sunTextSizeBase);

            this.alarmBgBounds = this.mapRectIgnoreHeight(alarmBgBoundsBase);
            this.alarmBgRadius = this.mapHorizontalSize(alarmBgRadiusBase);
            this.alarmIconBounds = this.mapToIntRect(this.mapRectIgnoreHeight(alarmIconBoundsBase));
            this.alarmTextPoint = this.mapPointIgnoreHeight(alarmTextPointBase);
            this.alarmTextSize = this.mapHorizontalSize(alarmTextSizeBase);

            this.primaryBatteryRect = this.mapRectIgnoreHeight(primaryBatteryRectBase);
            this.secondaryBatteryRect = this.mapRectIgnoreHeight(secondaryBatteryRectBase);
            this.batteryRectRadius = this.mapHorizontalSize(batteryRectRadiusBase);
            this.innerBatteryRectFull = this.mapRectIgnoreHeight(innerBatteryRectFullBase);
            this.innerBatteryRectShort = this.mapRectIgnoreHeight(innerBatteryRectShortBase);
            this.batteryLevelTextSize = this.mapHorizontalSize(batteryLevelTextSizeBase);
            this.batteryLevelTextPoint = this.mapPointIgnoreHeight(batteryLevelTextPointBase);

            TextPaint numbersPaint = new TextPaint();
            numbersPaint.setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));
            numbersPaint.setTextSize(this.numbersTextSize);

            float radius = this.mapHorizontalSize(numbersRadiusBase);
            // outerStep is the horizontal gap between the ring and the screen edge; it is used
            // below to keep bottom markers that same distance above the bottom edge on screens
            // shorter than their width.
            float outerStep = this.watchFaceCenter.x - radius;
            this.numbersPositions = new PointF[12];
            this.ambientNumbersPositions = new PointF[12];
            Rect testRect = new Rect();
            for(int i = 1; i <= this.numbersPositions.length; i++){
                // Hour i sits at angle i·π/6 clockwise from 12. Numerals use the full radius, and
                // dots are pulled in by their own radius so that a whole dot stays inside the
                // ring.
                float x = (float)(this.watchFaceCenter.x + (i%3==0?radius:radius-this.numbersPointRadius)*Math.sin(i*Math.PI/6f));
                float y = (float)(this.watchFaceCenter.y - (i%3==0?radius:radius-this.numbersPointRadius)*Math.cos(i*Math.PI/6f));
                // Clamps y upward for hours near 6; the dot's radius is subtracted as well so the
                // whole dot stays inside that margin.
                y = Math.min(y, height-outerStep - (i%3==0?0:this.numbersPointRadius));
                if(i%3 == 0) {
                    numbersPaint.getTextBounds(String.valueOf(i), 0, String.valueOf(i).length(), testRect);
                    // Handles 3 and 9, where the horizontal part of the angle is larger. Adding
                    // half the height and subtracting bottom centers the ink vertically on the
                    // point; for 3, where sin is positive, the numeral also moves left by its
                    // width so it sits inside the ring.
                    if (Math.abs(Math.sin(i * Math.PI / 6f)) > Math.abs(Math.cos(i * Math.PI / 6f))) {
                        y += testRect.height() / 2f;
                        y -= testRect.bottom;
                        if (Math.sin(i * Math.PI / 6f) > 0) {
                            x -= testRect.width();
                        }
                        x -= testRect.left;
                    } else {
                        // Handles 12 and 6 by centering the ink horizontally. For 12, where cos is
                        // positive, y moves down by the height so the ink's top touches the ring;
                        // for 6, subtracting bottom puts the ink's bottom on the ring.
                        x -= testRect.width() / 2f;
                        x -= testRect.left;
                        if (Math.cos(i * Math.PI / 6f) > 0) {
                            y += testRect.height();
                        }
                        y -= testRect.bottom;
                    }
                    numbersPositions[i-1] = new PointF(x, y);
                } else {
                    numbersPositions[i-1] = new PointF(x, y);
                }
            }

            // Ambient markers use the same angles but no text offsets, because they are dots drawn
            // centered on their points; positions that are not multiples of 3 are pulled in by the
            // small dot radius.
            for(int i = 1; i <= this.ambientNumbersPositions.length; i++){
                float localRadius;
                if(i%3 != 0) {
                    localRadius = radius-this.numbersPointRadius;
                } else {
                    if(i!=12){
                        localRadius = radius;
                    } else {
                        localRadius = radius;
                    }
                }
                float x = (float)(this.watchFaceCenter.x + localRadius*Math.sin(i*Math.PI/6f));
                float y = (float)(this.watchFaceCenter.y - localRadius*Math.cos(i*Math.PI/6f));
                // The same bottom clamp as above, written as height minus (center.x -
                // localRadius), which keeps the bottom dot as far from the lower edge as the side
                // dots are from the side edges.
                y = Math.min(y, height - this.watchFaceCenter.x + localRadius);
                ambientNumbersPositions[i-1] = new PointF(x, y);
            }

        }
    }
}
