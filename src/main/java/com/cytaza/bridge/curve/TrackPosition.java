package com.cytaza.bridge.curve;

/**
 * A point given as an integer offset along one Link.
 */
final class TrackPosition {
    Link track;
    int offset;

    TrackPosition(Link track, int offset) {
        this.track = track;
        this.offset = offset;
    }

}
