/*
 * Unchecked exception that VideoTracker throws for null arguments, a too-old Tracker version, or
 * misuse while sRaiseExceptionOnError is true; each constructor passes through to
 * RuntimeException.
 */
package jp.or.evnedor.tracker.video;

/**
 * Exception used by {@link jp.or.evnedor.tracker.video.VideoTracker}.
 */
public class VideoTrackerException extends RuntimeException {

    public VideoTrackerException() {}

    public VideoTrackerException(String detailMessage) {
        super(detailMessage);
    }

    public VideoTrackerException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }

    public VideoTrackerException(Throwable throwable) {
        super(throwable);
    }

}
