/*
 * Plain mutable holder of display metrics, a state string and a direction; nothing here validates
 * or derives values.
 */
package jp.or.evnedor.tracker;

public class ScrollPosition {

    public enum Direction { L, P, LP, PL;

        /**
         * Yields the constant's name unchanged, e.g. LP prints "LP".
         */
        @Override
        public String toString() {
            return super.toString();
        }
    };

    /**
     * Boxed fields stay null until assigned.
     */
    public Integer pixelDensity;
    public Integer maxVerticalDisplayPixels;
    public Integer defaultDisplayRate;
    public Integer maxDisplayRate;
    public String state;
    public Integer resolutionHeight;
    public Integer resolutionWidth;
    public Direction direction;
}
