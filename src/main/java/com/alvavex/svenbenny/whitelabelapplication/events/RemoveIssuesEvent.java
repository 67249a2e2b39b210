package com.alvavex.svenbenny.whitelabelapplication.events;

/**
 * Downloaded issues were deleted: 1 in mRemoveIssuesButton asks the library to refresh.
 */
public class RemoveIssuesEvent {
    public int mRemoveIssuesButton = 0;

    public void setMRemoveIssuesButton(int value) {
        mRemoveIssuesButton = value;
    }
}
