/* Stand-in for the outside INFOnline measurement SDK: the event types the app names. */
package de.infonline.lib;

public enum IOLEventType {
    ViewAppeared, ViewRefreshed, ViewDisappeared, GameAction, DocumentOpen, DataRefresh
}
