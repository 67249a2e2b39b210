package com.alvavex.svenbenny.applib.events

/**
 * Posted once the reader has parsed the issue it shows.
 */
class MIBIssueAvailableEvent
