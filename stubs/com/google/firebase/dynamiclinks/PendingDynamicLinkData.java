/*
 * Stand-in for the dynamic link data Firebase hands over.
 */
package com.google.firebase.dynamiclinks;

public class PendingDynamicLinkData {
}
