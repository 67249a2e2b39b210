package com.alvavex.svenbenny.whitelabelapplication.events

/**
 * Asks the activity to unpack the .mib archive at mMIBFilePath; a null directory lets the
 * decompressor choose it.
 */
class DecompressIssueEvent(var mMIBFilePath: String, var mDestinationDirectory: String?)
