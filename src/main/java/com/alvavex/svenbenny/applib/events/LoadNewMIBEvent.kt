/*
 * Holds the settings for loading a new MIB, from a path or URL.
 */
package com.alvavex.svenbenny.applib.events

class LoadNewMIBEvent {

    var mMIBPath: String? = null
    var mUrl: String? = null
    var mStartVertical: Int = 0
    var mStartVerticalId: String? = null
    var mStartBlockId: String? = null

}
