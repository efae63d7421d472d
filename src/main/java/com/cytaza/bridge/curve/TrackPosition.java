package com.cytaza.bridge.curve;

/**
 * One entry of the undo history: a beam and what was done to it, 1 for added, 0 for deleted.
 */
final class TrackPosition {
    Link link;
    int action;

    TrackPosition(Link link, int action) {
        this.link = link;
        this.action = action;
    }

}
