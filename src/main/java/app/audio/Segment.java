package app.audio;

/**
 * One part (header, preamble, body) of a LENGTH-mode frame.
 */
public final class Segment {
}
