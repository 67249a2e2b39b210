/*
 * Builds a MIBIssue from the issue.xml file in the given issue directory, using Android's SAX
 * element listeners. The root element's attributes set the issue-wide flags, orientation and
 * navigation type, and child elements fill text fields, the device size, the table-of-contents
 * entry, the overlay list and the vertical list. Each vertical or overlay entry has its own
 * vertical.xml under the verticals directory, which VerticalParser reads for a label, a height and
 * a playlist. Listeners fire in document order, so the overlay list a vertical sees holds only the
 * overlays that come before it in the file.
 */
package com.alvavex.svenbenny.mibkit.parser;

import android.content.res.Configuration;
import android.content.res.Resources;
import android.sax.Element;
import android.sax.EndTextElementListener;
import android.sax.RootElement;
import android.sax.StartElementListener;
import android.text.TextUtils;
import android.util.Xml;

import com.alvavex.svenbenny.mibkit.R;
import com.alvavex.svenbenny.mibkit.model.MIBIssue;
import com.alvavex.svenbenny.mibkit.model.VerticalListElement;
import com.alvavex.svenbenny.mibkit.utils.Logger;
import com.alvavex.svenbenny.mibkit.utils.PlaylistItem;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public final class IssueParser {
	/**
	 * Returns the parsed integer, or defaultValue when value is null or not a valid decimal
	 * integer; e.g. "abc" with default -1 gives -1.
	 */
	static int parseIntOrDefault(final String value, final int defaultValue) {
		int result = defaultValue;
		if (value != null) {
			try {
				result = Integer.valueOf(value);
			} catch (NumberFormatException e) {
				result = defaultValue;
			}
		}
		return result;
	}

	/**
	 * Returns the filled issue, or null when issue.xml cannot be opened or read; a SAXException
	 * from the main file goes to the caller, while those from each vertical.xml are caught and
	 * printed.
	 */
	public static MIBIssue parseIssue(final String path, final Resources resources) throws SAXException {
		final MIBIssue issue = new MIBIssue(path);

		final String verticalsDir = path + File.separator + "verticals";
		final ArrayList<VerticalListElement> verticals = issue.verticals;
		final ArrayList<Float> scales = issue.scales;
		final ArrayList<VerticalListElement> overlays = issue.overlays;

		RootElement root = new RootElement("issue");

		root.setStartElementListener(new StartElementListener() {
			public void start(Attributes attributes) {
				issue.version = attributes.getValue("mib-version");

				// A missing or "auto" value gives undefined; any other unrecognised value leaves
				// the field as it was.
				String orientation = attributes.getValue("orientation");
				if (orientation == null || orientation.equalsIgnoreCase("auto")) {
					issue.orientation = Configuration.ORIENTATION_UNDEFINED;
				} else if (orientation.equalsIgnoreCase("landscape")) {
					issue.orientation = Configuration.ORIENTATION_LANDSCAPE;
				} else if (orientation.equalsIgnoreCase("portrait")) {
					issue.orientation = Configuration.ORIENTATION_PORTRAIT;
				}

				// Flag attributes here are true for any value except "0" (case ignored) and false
				// when absent, so "1" and "yes" both enable the flag.
				final String longPressOnly = attributes.getValue("long-press-only");
				issue.longPressOnly = longPressOnly != null ? !longPressOnly.equalsIgnoreCase("0") : false;

				final String navigationIndicatorsDisabled = attributes
						.getValue("issue-navigation-indicators-disabled");
				issue.navigationIndicatorsDisabled = navigationIndicatorsDisabled != null ? !navigationIndicatorsDisabled
						.equalsIgnoreCase("0") : false;

				final String deckSlideIndicatorsDisabled = attributes
						.getValue("deck-slide-indicators-disabled");
				issue.deckViewSlideIndicatorsDisabled = deckSlideIndicatorsDisabled != null ? !deckSlideIndicatorsDisabled
						.equalsIgnoreCase("0") : false;

				MIBIssue.NavigationType type = MIBIssue.parseNavigationType(attributes
						.getValue("navigation-type"));
				if (type == null) {
					type = MIBIssue.NavigationType.Default;
				}
				issue.navigationType = type;

				final String autoscroll = attributes.getValue("disable-jump-link-animations");
				issue.autoScroll = autoscroll != null ? !autoscroll.equalsIgnoreCase("0") : false;

				// Navigation type Default adds flags 7; every other type adds 0.
				if (type != MIBIssue.NavigationType.Default) {
					issue.addFlags(0);
				} else {
					issue.addFlags(7);
				}

				final String verticalsLocked = attributes.getValue("compact-verticals");
				issue.scrollLocked = verticalsLocked != null ? !verticalsLocked.equalsIgnoreCase("0")
						: false;

				final String bookmarkDisabled = attributes.getValue("bookmark-disabled");
				// Negated: bookmark-disabled="1" gives navigationEnabled false, and an absent
				// attribute gives true.
				issue.navigationEnabled = !(bookmarkDisabled != null ? !bookmarkDisabled
						.equalsIgnoreCase("0") : false);

				final String searchEnable = attributes.getValue("search-enable");
				issue.searchEnabled = searchEnable != null ? !searchEnable.equalsIgnoreCase("0") : false;

			}
		});

		root.getChild("brand").setEndTextElementListener(new EndTextElementListener() {
			public void end(String body) {
				issue.brand = body;
			}
		});

		root.getChild("issue-guid").setEndTextElementListener(new EndTextElementListener() {
			public void end(String body) {
				issue.issueGuid = body;
			}
		});

		// The publication date and, below, mib-size are only logged, not stored on the issue.
		root.getChild("publication-date").setEndTextElementListener(new EndTextElementListener() {
			public void end(String body) {
				Logger.debug("IssueParser", "publication-date = " + body);
			}
		});

		root.getChild("description").setEndTextElementListener(new EndTextElementListener() {
			public void end(String body) {
				issue.description = body;
			}
		});

		root.getChild("short-description").setEndTextElementListener(new EndTextElementListener() {
			public void end(String body) {
				issue.issueShortDescription = body;
			}
		});

		root.getChild("device").setEndTextElementListener(new EndTextElementListener() {
			public void end(String body) {
				resources.getDisplayMetrics();
				issue.device = body;
				// The second '_'-separated token holds the size as <height>x<width>
				if (issue.device != null && issue.device.length() > 0) {
					Logger.info("Issue", "device: " + issue.device);

					// Only the second underscore-separated token is read, as height x width; e.g.
					// "tab_1024x768" gives height 1024 and width 768. With a single token the size
					// fields are left unchanged.
					TextUtils.StringSplitter stringSplitter = new TextUtils.SimpleStringSplitter('_');
					stringSplitter.setString(issue.device);
					int i = 0;
					for (String token : stringSplitter) {
						if (i == 1) {
							String[] resString = token.split("x");
							issue.issueHeight = Integer.valueOf(resString[0]);
							issue.issueWidth = Integer.valueOf(resString[1]);
						}
						i++;
					}
				} else {
					// Fallback size when no device is given
					issue.issueHeight = 1024;
					issue.issueWidth = 768;
				}
			}
		});

		root.getChild("mib-size").setEndTextElementListener(new EndTextElementListener() {
			public void end(String body) {
				Logger.debug("IssueParser", "mib-size = " + body);
			}
		});

		Element toc = root.getChild("toc");
		toc.setStartElementListener(new StartElementListener() {
			public void start(Attributes attributes) {
				// Missing or non-numeric sizes become -1.
				final int width = parseIntOrDefault(attributes.getValue("tocViewWidth"), -1);
				final int height = parseIntOrDefault(attributes.getValue("tocViewHeight"), -1);
				issue.tocWidth = width;
				issue.tocHeight = height;
			}
		});

		Element tocvertical = toc.getChild("vertical");
		// Each vertical inside toc replaces titleElement, so the last one in the file wins.
		tocvertical.setStartElementListener(new StartElementListener() {
			public void start(Attributes attributes) {
				VerticalParser.ParsedPlaylist parsed = null;
				try {
					// The path is <issue>/verticals/<link>/vertical.xml, parsed for the current
					// orientation; if parsing fails, parsed stays null and the element gets a null
					// label.
					parsed = VerticalParser.parseMediaPlaylist(verticalsDir + File.separator
							+ attributes.getValue("link") + File.separator + "vertical.xml", resources
							.getConfiguration().orientation);
				} catch (SAXException e) {
					e.printStackTrace();
				}

				final VerticalListElement v = new VerticalListElement(attributes.getValue("link"),
						attributes.getValue("name"), parsed != null ? parsed.label : null);
				issue.titleElement = v;
			}
		});

		Element overlay = root.getChild("overlay");
		Element overlayvertical = overlay.getChild("vertical");
		overlayvertical.setStartElementListener(new StartElementListener() {
			public void start(Attributes attributes) {
				VerticalParser.ParsedPlaylist parsed = null;
				try {
					parsed = VerticalParser.parseMediaPlaylist(verticalsDir + File.separator
							+ attributes.getValue("link") + File.separator + "vertical.xml", resources
							.getConfiguration().orientation);
				} catch (SAXException e) {
					e.printStackTrace();
				}

				final VerticalListElement ol = new VerticalListElement(attributes.getValue("link"),
						attributes.getValue("name"), parsed != null ? parsed.label : null);
				// Overlays keep document order; index 0 serves as the default overlay for older
				// versions below.
				overlays.add(ol);
			}
		});

		Element v = root.getChild("verticals");
		Element vertical = v.getChild("vertical");
		vertical.setStartElementListener(new StartElementListener() {
			public void start(Attributes attributes) {
				VerticalParser.ParsedPlaylist parsed = null;
				try {
					parsed = VerticalParser.parseMediaPlaylist(verticalsDir + File.separator
							+ attributes.getValue("link") + File.separator + "vertical.xml", resources
							.getConfiguration().orientation);
				} catch (SAXException e) {
					e.printStackTrace();
				}

				// A vertical whose vertical.xml fails to parse is dropped completely, adding no
				// scale, playlist items or list entry.
				if (parsed != null) {
					final VerticalListElement vl;
					// One scale is added per kept vertical, so scales and verticals stay
					// index-aligned.
					scales.add((float) parsed.totalHeight);
					// Add playlist data as well
					if (parsed.playlist != null) {
						for (PlaylistItem item : parsed.playlist) {
							issue.playlist.add(item);
						}
					}

					// Only overlays that appeared before this vertical in the file are counted
					// here.
					if (overlays == null || overlays.size() == 0) {
						// No overlays specified
						vl = new VerticalListElement(attributes.getValue("link"),
								attributes.getValue("name"), parsed.label);
					} else {
						final Integer compare;
						final String overlay = attributes.getValue("overlay");
						if (overlay == null) {
							// Float.compareTo returns -1, 0 or 1; e.g. version "6.70" or "7.0"
							// gives no overlay, while "6.5" gives -1 and falls back to the first
							// overlay's link.
							compare = new Float(issue.version).compareTo(new Float("6.70"));
							// mib-version >= 6.70
							if (compare == 1 || compare == 0) {
								vl = new VerticalListElement(attributes.getValue("link"),
										attributes.getValue("name"), parsed.label, null);
							} else {
								// Default overlay is the first item
								vl = new VerticalListElement(attributes.getValue("link"),
										attributes.getValue("name"), parsed.label, overlays.get(0).link);
							}
						} else {
							// An explicit overlay attribute is used as given, without checking it
							// against the overlay list.
							vl = new VerticalListElement(attributes.getValue("link"),
									attributes.getValue("name"), parsed.label, attributes
											.getValue("overlay"));
						}
					}
					verticals.add(vl);
				}
			}
		});

		// The stream is closed in finally whether parsing succeeds or throws; a failure to close
		// is ignored.
		InputStream is = null;
		try {
			is = new FileInputStream(path + File.separator + "issue.xml");
			Xml.parse(is, Xml.Encoding.UTF_8, root.getContentHandler());
		} catch (IOException localIOException) {
			return null;
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException localIOException) {
					// Nothing to do here
				}
			}
		}

		// Zoom is set only after a successful parse, from the hotZoneMargin dimension in pixels.
		issue.zoom = resources.getDimension(R.dimen.hotZoneMargin);

		return issue;
	}

}
