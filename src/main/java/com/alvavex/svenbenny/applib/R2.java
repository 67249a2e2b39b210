/*
 * Mirrors selected resource ids from R under nested classes named after resource kinds, so
 * R2.kind.name holds the same int as R.kind.name. R2 declares no resources of its own. A name
 * removed from R stops this class from compiling, and a resource not listed here cannot be read
 * through R2.
 */
package com.alvavex.svenbenny.applib;

/**
 * The resource ids applib reads under R2, with R's values; BrandFlags holds the brand's push bools.
 */
public final class R2 {

    /**
     * Bool resource ids sit here under BrandFlags instead of a class named bool, so callers write
     * R2.BrandFlags.name.
     */
    public static final class BrandFlags {
        public static final int brand_fcm_localytics_push_enabled = R.bool.brand_fcm_localytics_push_enabled;
        public static final int brand_localytics_key_enabled = R.bool.brand_localytics_key_enabled;
    }

    /**
     * Playlist colors: one for a selected item, and one text color each for plain and selected
     * items.
     */
    public static final class color {
        public static final int playlist_item_selected = R.color.playlist_item_selected;
        public static final int playlist_text = R.color.playlist_text;
        public static final int playlist_text_selected = R.color.playlist_text_selected;
    }

    /**
     * Two playlist item heights, chosen by whether the item is selected.
     */
    public static final class dimen {
        public static final int playlistItem_height_selected = R.dimen.playlistItem_height_selected;
        public static final int playlistItem_height_unselected = R.dimen.playlistItem_height_unselected;
    }

    /**
     * Images for the favorites list and for the playlist item that is playing.
     */
    public static final class drawable {
        public static final int favorites_in_cloud = R.drawable.favorites_in_cloud;
        public static final int playlist_item_playing = R.drawable.playlist_item_playing;
    }

    /**
     * View ids from both the favorites/bookmarks layouts and the playlist layouts listed below.
     */
    public static final class id {
        public static final int bookmark_thumbnail = R.id.bookmark_thumbnail;
        public static final int bookmarksListView = R.id.bookmarksListView;
        public static final int favorites_plus_button = R.id.favorites_plus_button;
        public static final int pager = R.id.pager;
        public static final int playlistItemPlayingIndicator = R.id.playlistItemPlayingIndicator;
        public static final int playlistItemTextBottomLine = R.id.playlistItemTextBottomLine;
        public static final int playlistItemTextTopLine = R.id.playlistItemTextTopLine;
        public static final int playlistItemTotalTime = R.id.playlistItemTotalTime;
        public static final int playlistList = R.id.playlistList;
        public static final int playlistMediaController = R.id.playlistMediaController;
        public static final int playlistView = R.id.playlistView;
        public static final int remove_bookmark_button = R.id.remove_bookmark_button;
        public static final int vertical_name = R.id.vertical_name;
    }

    /**
     * Each dialog layout has a matching item layout for its list rows.
     */
    public static final class layout {
        public static final int favorites_dialog = R.layout.favorites_dialog;
        public static final int favorites_item = R.layout.favorites_item;
        public static final int playlist_dialog = R.layout.playlist_dialog;
        public static final int playlist_item = R.layout.playlist_item;
    }

    /**
     * Playlist texts used when an item lacks a title, artist or album, plus the artist/album
     * separator.
     */
    public static final class string {
        public static final int favorites_already_added = R.string.favorites_already_added;
        public static final int nowreading_title = R.string.nowreading_title;
        public static final int playlist_artist_album_separator = R.string.playlist_artist_album_separator;
        public static final int playlist_unknown_album = R.string.playlist_unknown_album;
        public static final int playlist_unknown_artist = R.string.playlist_unknown_artist;
        public static final int playlist_unknown_title = R.string.playlist_unknown_title;
    }

    /**
     * Animation styles for the bookmarks and playlist windows.
     */
    public static final class style {
        public static final int BookmarksAnimationStyle = R.style.BookmarksAnimationStyle;
        public static final int PlaylistAnimationStyle = R.style.PlaylistAnimationStyle;
    }
}
