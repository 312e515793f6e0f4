// Stand-in for the IM SDK (the maker's, not to be had here): in-process, only what the engine calls.
package com.aliyun.im.interaction;

/** A change of the link's state; the in-process link never changes, so none is raised. */
public class ImLinkStateEvent {
    public enum ImLinkState {
        Disconnected, Connecting, Connected;

        public int getValue() {
            return ordinal();
        }
    }

    private ImLinkState previousState = ImLinkState.Disconnected;
    private ImLinkState currentState = ImLinkState.Disconnected;

    public ImLinkState getCurrentState() {
        return currentState;
    }

    public ImLinkState getPreviousState() {
        return previousState;
    }
}
