/*
 * Scales coordinates laid out for a 320 by 320 design canvas onto a screen of the width and height
 * given at construction. Horizontal values are multiplied by width/320 and vertical ones by
 * height/320. The rect and point variants choose which axis scale each coordinate gets, so shapes
 * can stretch with the screen or keep their proportions.
 */
package name.bralarel.sunrisealarm;

import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;

public class WearLayout {
    private final int width;
    private final int height;
    private static final int baseHeight = 320;
    private static final int baseWidth = 320;

    public WearLayout(int width, int height) {
        this.width = width;
        this.height = height;
    }

    /**
     * Each edge is scaled on its own axis, so the rect stretches when the screen is not square.
     */
    protected RectF mapRect(RectF in) {
        return new RectF(
                mapHorizontalSize(in.left),
                mapVerticalSize(in.top),
                mapHorizontalSize(in.right),
                mapVerticalSize(in.bottom));
    }

    /**
     * All four edges use the width scale, so a square design rect stays square on any screen.
     */
    protected RectF mapRectIgnoreHeight(RectF in) {
        return new RectF(
                mapHorizontalSize(in.left),
                mapHorizontalSize(in.top),
                mapHorizontalSize(in.right),
                mapHorizontalSize(in.bottom));
    }

    /**
     * The top is placed with the height scale, but the rect's height uses the width scale. With
     * width 400 and height 480, top 100 and bottom 200 become top 150 and bottom 275.
     */
    protected RectF mapRectSaveRatio(RectF in) {
        return new RectF(
                mapHorizontalSize(in.left),
                mapVerticalSize(in.top),
                mapHorizontalSize(in.right),
                mapVerticalSize(in.top)+mapHorizontalSize(in.bottom-in.top)
                );
    }

    /**
     * Each edge is rounded to the nearest int on its own.
     */
    protected Rect mapToIntRect(RectF in) {
        return new Rect(Math.round(in.left),
                Math.round(in.top),
                Math.round(in.right),
                Math.round(in.bottom));
    }

    protected PointF mapPoint(PointF in) {
        return new PointF(mapHorizontalSize(in.x), mapVerticalSize(in.y));
    }

    protected PointF mapPointIgnoreHeight(PointF in) {
        return new PointF(mapHorizontalSize(in.x), mapHorizontalSize(in.y));
    }

    protected float mapHorizontalSize(float in) {
        // For example, width 400 maps 160 to 200.
        return (width * in) / baseWidth;
    }

    protected float mapVerticalSize(float in) {
        return (height * in) / baseHeight;
    }
}
