package com.alvavex.svenbenny.mibkit.utils;

/**
 * The metadata strings MediaMetadataRetriever gives for a playlist item.
 */
public class MediaMetaData {

	public String trackNumber, album, artist, author, composer, date, genre, title, year, duration,
			numTracks, writer, mimeType, albumArtist, discNumber, compilation, hasAudio, hasVideo,
			width, height, bitrate, location, rotation;
}
