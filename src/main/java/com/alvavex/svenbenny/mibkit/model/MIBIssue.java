/*
 * Holds the parsed description of one issue: identity and descriptive strings, page and
 * table-of-contents sizes, navigation and scrolling settings, and lists of vertical elements,
 * overlays, scales and playlist items. The public constructor starts with empty lists and a
 * default size of 768 by 1024, and most fields are public with no setters here. Instances travel
 * as a Parcel, so writeToParcel and the private Parcel constructor must keep one field order.
 * equals and hashCode cover the same set of fields, and parseNavigationType maps text settings
 * onto NavigationType.
 */
package com.alvavex.svenbenny.mibkit.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.alvavex.svenbenny.mibkit.utils.MibUtils;
import com.alvavex.svenbenny.mibkit.utils.PlaylistItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The {@link MIBIssue} class represents an issue of a magazine.
 */
public final class MIBIssue implements Parcelable {

    /**
     * This enum value describes different types of navigation paradigms.
     */
    public static enum NavigationType {

        /**
         * The Parcel constructor restores a value with valueOf on its name, so each constant's
         * name must match what was written.
         */
        Default,

        Manual,

        Links,

        /**
         * Parsed from the text links-no-chrome, with hyphens.
         */
        LinksNoChrome,

        /**
         * Parsed from the text links_scrubber, with an underscore, unlike the hyphenated
         * links-no-chrome.
         */
        LinksScrubber;
    }

    public String brand;
    private String directory;
    public String issueGuid;
    private String issueLongDescription;
    public String issueShortDescription;
    public String version;
    public String device;
    private String title;
    public String description;
    private String slug;
    private String baseAssetsUrl;
    private String releasedAt;
    public int orientation;
    public boolean longPressOnly;
    public boolean navigationIndicatorsDisabled;
    public boolean deckViewSlideIndicatorsDisabled;
    public int tocHeight;
    public int tocWidth;
    /**
     * These defaults apply when no size is assigned; the Parcel constructor replaces them with the
     * stored values.
     */
    public int issueHeight = 1024;
    public int issueWidth = 768;
    /**
     * Searched by findVerticalValue, which matches on each element's link and returns that
     * element's name.
     */
    public ArrayList<VerticalListElement> verticals;
    public ArrayList<Float> scales;
    public ArrayList<VerticalListElement> overlays;
    public boolean searchEnabled;
    public VerticalListElement titleElement;
    public ArrayList<PlaylistItem> playlist;

    /**
     * Stays null when no type is set, or when parseNavigationType met unknown text; the Parcel
     * records that null with a presence byte.
     */
    public NavigationType navigationType;
    public boolean autoScroll = false;
    public boolean scrollLocked = false;
    public float zoom;
    /**
     * A bit set built up with addFlags; it is written last to the Parcel and is the starting value
     * of hashCode.
     */
    public int flags;
    public boolean navigationEnabled = true;

    /**
     * The issue URL.
     */
    public String issueUrl;

    /**
     * Creates a new MIBIssue using the specified URL.
     *
     * @param issueUrl The URL of the issue.
     */
    public MIBIssue(final String issueUrl) {
        // The lists start empty rather than null, so hasPlaylist and the list getters work before
        // anything is added.
        this.issueUrl = issueUrl;

        this.verticals = new ArrayList<VerticalListElement>();
        this.overlays = new ArrayList<VerticalListElement>();
        this.scales = new ArrayList<Float>();
        this.playlist = new ArrayList<PlaylistItem>();
    }

    public final String getBrand() {
        return this.brand;
    }

    public final String getIssueGuid() {
        return this.issueGuid;
    }

    public final String getReleasedAt() {
        return this.releasedAt;
    }

    public final boolean isLongPressOnly() {
        return this.longPressOnly;
    }

    public final boolean isSearchEnabled() {
        return searchEnabled;
    }

    /**
     * The height of the loaded issue.
     *
     * @return The height of the loaded issue.
     */
    public final int getIssueHeight() {
        return issueHeight;
    }

    /**
     * The width of the loaded issue.
     *
     * @return The width of the loaded issue.
     */
    public final int getIssueWidth() {
        return issueWidth;
    }

    /**
     * Retrieves the vertical list elements of this issue.
     *
     * @return The {@link java.util.ArrayList} of {@link VerticalListElement} elements.
     */
    public final ArrayList<VerticalListElement> getVerticals() {
        return this.verticals;
    }

    /**
     * Scans in list order; the first element whose link equals the key wins, and null is returned
     * when none match. For example, a key matching the second and fourth elements returns the
     * second element's name.
     */
    public final String findVerticalValue(final String key) {
        String value = null;

        for (VerticalListElement verticalListElement : this.verticals) {
            if (verticalListElement.link.equals(key)) {
                value = verticalListElement.name;
                break;
            }
        }

        return value;
    }

    @Override
    public final String toString() {
        // Prints the descriptive and layout fields plus overlays and verticals under m-prefixed
        // labels. The URL, navigation type, scrolling, zoom, scales, playlist, title element and
        // flags are not printed.
        final StringBuilder builder = new StringBuilder();

        builder.append("Issue [mBrand=");
        builder.append(this.brand);
        builder.append(", mDirectory=");
        builder.append(this.directory);
        builder.append(", mIssueGUID=");
        builder.append(this.issueGuid);
        builder.append(", mIssueLongDescription=");
        builder.append(this.issueLongDescription);
        builder.append(", mIssueShortDescription=");
        builder.append(this.issueShortDescription);
        builder.append(", mVersion=");
        builder.append(this.version);
        builder.append(", mDevice=");
        builder.append(this.device);
        builder.append(", mTitle=");
        builder.append(this.title);
        builder.append(", mDescription=");
        builder.append(this.description);
        builder.append(", mSlug=");
        builder.append(this.slug);
        builder.append(", mBaseAssetsUrl=");
        builder.append(this.baseAssetsUrl);
        builder.append(", mReleasedAt=");
        builder.append(this.releasedAt);
        builder.append(", mOrientation=");
        builder.append(this.orientation);
        builder.append(", mLongPressOnly=");
        builder.append(this.longPressOnly);
        builder.append(", mIssueNavigationIndicatorsDisabled=");
        builder.append(this.navigationIndicatorsDisabled);
        builder.append(", mDeckViewSlideIndicatorsDisabled=");
        builder.append(this.deckViewSlideIndicatorsDisabled);
        builder.append(", mTocWidth=");
        builder.append(this.tocWidth);
        builder.append(", mTocHeight=");
        builder.append(this.tocHeight);
        builder.append(", mIssueHeight=");
        builder.append(this.issueHeight);
        builder.append(", mIssueWidth=");
        builder.append(this.issueWidth);
        builder.append(", mOverlays=");
        builder.append(this.overlays);
        builder.append(", mSearchEnable=");
        builder.append(this.searchEnabled);
        builder.append(", mVerticals=");
        builder.append(this.verticals);
        builder.append("]");

        return builder.toString();
    }

    public final String getIssueUrl() {
        return this.issueUrl;
    }

    public final NavigationType getNavigationType() {
        return navigationType;
    }

    /**
     * The bitwise OR keeps the existing bits: flags 5 (0101) plus 2 (0010) gives 7 (0111), and
     * adding 2 again still gives 7.
     */
    public final int addFlags(final int newFlags) {
        this.flags = this.flags | newFlags;
        return this.flags;
    }

    public final VerticalListElement getTitleElement() {
        return titleElement;
    }

    public final boolean hasTitleElement() {
        return titleElement != null;
    }

    /**
     * The public constructor sets an empty list, so this returns false until items are added.
     */
    public final boolean hasPlaylist() {
        return !playlist.isEmpty();
    }

    /**
     * Returns a read-only view: callers cannot add or remove items, yet later changes to the
     * underlying list show through it.
     */
    public final List<PlaylistItem> getPlaylistItems() {
        return Collections.unmodifiableList(playlist);
    }

    public final boolean isNavigationEnabled() {
        return navigationEnabled;
    }

    @Override
    public final int describeContents() {
        return 0;
    }

    @Override
    public final void writeToParcel(final Parcel dest, final int flags) {
        // The order below is the format that the Parcel constructor reads back; a new field must
        // be added at the same position on both sides.
        dest.writeString(brand);
        dest.writeString(directory);
        dest.writeString(issueGuid);
        dest.writeString(issueLongDescription);
        dest.writeString(issueShortDescription);
        dest.writeString(version);
        dest.writeString(device);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(slug);
        dest.writeString(baseAssetsUrl);
        dest.writeString(releasedAt);
        dest.writeInt(orientation);
        dest.writeString(issueUrl);
        dest.writeByte((byte) (longPressOnly ? 1 : 0));
        dest.writeByte((byte) (navigationIndicatorsDisabled ? 1 : 0));
        dest.writeByte((byte) (deckViewSlideIndicatorsDisabled ? 1 : 0));
        dest.writeInt(tocWidth);
        dest.writeInt(tocHeight);
        dest.writeInt(issueHeight);
        dest.writeInt(issueWidth);
        dest.writeList(verticals);
        dest.writeList(scales);
        dest.writeList(overlays);
        // The constructor expects a presence byte followed by the constant's name at this point,
        // and leaves navigationType null when that byte is 0.
        MibUtils.writeEnum(navigationType, dest);
        dest.writeByte((byte) (autoScroll ? 1 : 0));
        dest.writeFloat(zoom);
        // The flags parameter shadows the field here, so the Parcel write flags are passed on; the
        // field itself is written as this.flags at the end.
        dest.writeParcelable(titleElement, flags);
        dest.writeByte((byte) (scrollLocked ? 1 : 0));
        dest.writeByte((byte) (navigationEnabled ? 1 : 0));
        dest.writeList(playlist);
        dest.writeByte((byte) (searchEnabled ? 1 : 0));
        dest.writeInt(this.flags);
    }

    /**
     * Creator that creates a new issue from a {@link android.os.Parcel}.
     */
    public static final Parcelable.Creator<MIBIssue> CREATOR = new Parcelable.Creator<MIBIssue>() {
        @Override
        public final MIBIssue createFromParcel(final Parcel source) {
            return new MIBIssue(source);
        }

        @Override
        public final MIBIssue[] newArray(final int size) {
            return new MIBIssue[size];
        }
    };

    /**
     * Private constructor used as a factory delegate in the {@link #CREATOR} creator.
     *
     * @param source The source of the mib issue.
     */
    private MIBIssue(final Parcel source) {
        this.brand = source.readString();
        this.directory = source.readString();
        this.issueGuid = source.readString();
        this.issueLongDescription = source.readString();
        this.issueShortDescription = source.readString();
        this.version = source.readString();
        this.device = source.readString();
        this.title = source.readString();
        this.description = source.readString();
        this.slug = source.readString();
        this.baseAssetsUrl = source.readString();
        this.releasedAt = source.readString();
        this.orientation = source.readInt();
        this.issueUrl = source.readString();
        this.longPressOnly = source.readByte() > 0;
        this.navigationIndicatorsDisabled = source.readByte() > 0;
        this.deckViewSlideIndicatorsDisabled = source.readByte() > 0;
        this.tocWidth = source.readInt();
        this.tocHeight = source.readInt();
        this.issueHeight = source.readInt();
        this.issueWidth = source.readInt();
        // Lists are restored as written; a list written as null comes back null, unlike after the
        // public constructor, which always starts with empty lists.
        this.verticals = source.readArrayList(VerticalListElement.class.getClassLoader());
        this.scales = source.readArrayList(Float.class.getClassLoader());
        this.overlays = source.readArrayList(VerticalListElement.class.getClassLoader());
        boolean hasNavigationType = source.readByte() > 0;
        if (hasNavigationType) {
            // valueOf throws IllegalArgumentException if the stored name is not one of the current
            // constants.
            this.navigationType = NavigationType.valueOf(source.readString());
        }
        this.autoScroll = source.readByte() > 0;
        this.zoom = source.readFloat();
        this.titleElement = source.readParcelable(VerticalListElement.class.getClassLoader());
        this.scrollLocked = source.readByte() > 0;
        this.navigationEnabled = source.readByte() > 0;
        this.playlist = source.readArrayList(PlaylistItem.class.getClassLoader());
        this.searchEnabled = source.readByte() > 0;
        this.flags = source.readInt();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Compares exact runtime classes. Every field that hashCode mixes in is checked below, so
        // equal issues always share a hash.
        if (o == null || getClass() != o.getClass()) return false;

        MIBIssue mibIssue = (MIBIssue) o;

        if (navigationEnabled != mibIssue.navigationEnabled) return false;
        if (scrollLocked != mibIssue.scrollLocked) return false;
        // Float.compare treats 0.0 and -0.0 as different and NaN as equal to itself, unlike the ==
        // operator.
        if (Float.compare(mibIssue.zoom, zoom) != 0) return false;
        if (flags != mibIssue.flags) return false;
        if (issueHeight != mibIssue.issueHeight) return false;
        if (issueWidth != mibIssue.issueWidth) return false;
        if (autoScroll != mibIssue.autoScroll) return false;
        if (longPressOnly != mibIssue.longPressOnly) return false;
        if (navigationIndicatorsDisabled != mibIssue.navigationIndicatorsDisabled)
            return false;
        if (deckViewSlideIndicatorsDisabled != mibIssue.deckViewSlideIndicatorsDisabled)
            return false;
        if (tocHeight != mibIssue.tocHeight) return false;
        if (tocWidth != mibIssue.tocWidth) return false;
        if (baseAssetsUrl != null ? !baseAssetsUrl.equals(mibIssue.baseAssetsUrl) : mibIssue.baseAssetsUrl != null)
            return false;
        if (brand != null ? !brand.equals(mibIssue.brand) : mibIssue.brand != null)
            return false;
        if (description != null ? !description.equals(mibIssue.description) : mibIssue.description != null)
            return false;
        if (device != null ? !device.equals(mibIssue.device) : mibIssue.device != null)
            return false;
        if (directory != null ? !directory.equals(mibIssue.directory) : mibIssue.directory != null)
            return false;
        if (issueGuid != null ? !issueGuid.equals(mibIssue.issueGuid) : mibIssue.issueGuid != null)
            return false;
        if (issueLongDescription != null ? !issueLongDescription.equals(mibIssue.issueLongDescription) : mibIssue.issueLongDescription != null)
            return false;
        if (issueShortDescription != null ? !issueShortDescription.equals(mibIssue.issueShortDescription) : mibIssue.issueShortDescription != null)
            return false;
        if (issueUrl != null ? !issueUrl.equals(mibIssue.issueUrl) : mibIssue.issueUrl != null)
            return false;
        if (navigationType != mibIssue.navigationType) return false;
        if (orientation != mibIssue.orientation) return false;
        if (overlays != null ? !overlays.equals(mibIssue.overlays) : mibIssue.overlays != null)
            return false;
        if (playlist != null ? !playlist.equals(mibIssue.playlist) : mibIssue.playlist != null)
            return false;
        if (releasedAt != null ? !releasedAt.equals(mibIssue.releasedAt) : mibIssue.releasedAt != null)
            return false;
        if (slug != null ? !slug.equals(mibIssue.slug) : mibIssue.slug != null)
            return false;
        if (titleElement != null ? !titleElement.equals(mibIssue.titleElement) : mibIssue.titleElement != null)
            return false;
        if (title != null ? !title.equals(mibIssue.title) : mibIssue.title != null)
            return false;
        if (version != null ? !version.equals(mibIssue.version) : mibIssue.version != null)
            return false;
        if (scales != null ? !scales.equals(mibIssue.scales) : mibIssue.scales != null)
            return false;
        // List equality is element by element and in order, so the same verticals in a different
        // order make two issues unequal.
        if (verticals != null ? !verticals.equals(mibIssue.verticals) : mibIssue.verticals != null)
            return false;

        return searchEnabled == mibIssue.searchEnabled;

    }

    @Override
    public int hashCode() {
        // Starts from flags and folds in each field with the usual multiply-by-31 step; null
        // fields and false booleans add 0.
        int result = flags;
        result = 31 * result + (brand != null ? brand.hashCode() : 0);
        result = 31 * result + (directory != null ? directory.hashCode() : 0);
        result = 31 * result + (issueGuid != null ? issueGuid.hashCode() : 0);
        result = 31 * result + (issueLongDescription != null ? issueLongDescription.hashCode() : 0);
        result = 31 * result + (issueShortDescription != null ? issueShortDescription.hashCode() : 0);
        result = 31 * result + (version != null ? version.hashCode() : 0);
        result = 31 * result + (device != null ? device.hashCode() : 0);
        result = 31 * result + (title != null ? title.hashCode() : 0);
        result = 31 * result + (description != null ? description.hashCode() : 0);
        result = 31 * result + (slug != null ? slug.hashCode() : 0);
        result = 31 * result + (baseAssetsUrl != null ? baseAssetsUrl.hashCode() : 0);
        result = 31 * result + (releasedAt != null ? releasedAt.hashCode() : 0);
        result = 31 * result + orientation;
        result = 31 * result + (longPressOnly ? 1 : 0);
        result = 31 * result + (navigationIndicatorsDisabled ? 1 : 0);
        result = 31 * result + (deckViewSlideIndicatorsDisabled ? 1 : 0);
        result = 31 * result + tocWidth;
        result = 31 * result + tocHeight;
        result = 31 * result + issueHeight;
        result = 31 * result + issueWidth;
        result = 31 * result + (verticals != null ? verticals.hashCode() : 0);
        result = 31 * result + (scales != null ? scales.hashCode() : 0);
        result = 31 * result + (overlays != null ? overlays.hashCode() : 0);
        result = 31 * result + (navigationType != null ? navigationType.hashCode() : 0);
        result = 31 * result + (autoScroll ? 1 : 0);
        result = 31 * result + (issueUrl != null ? issueUrl.hashCode() : 0);
        // Both +0.0 and -0.0 compare equal to +0.0f here, so both hash to 0; every other value
        // contributes its raw bits.
        result = 31 * result + (zoom != +0.0f ? Float.floatToIntBits(zoom) : 0);
        result = 31 * result + (titleElement != null ? titleElement.hashCode() : 0);
        result = 31 * result + (scrollLocked ? 1 : 0);
        result = 31 * result + (navigationEnabled ? 1 : 0);
        result = 31 * result + (playlist != null ? playlist.hashCode() : 0);
        result = 31 * result + (searchEnabled ? 1 : 0);
        return result;
    }

    /**
     * Matches without regard to case, and returns null for null or unknown text. For example,
     * Links-No-Chrome gives LinksNoChrome, while links-scrubber with a hyphen gives null.
     */
    public static NavigationType parseNavigationType(final String navType) {
        NavigationType navigationType = null;

        if (navType != null) {
            if (navType.equalsIgnoreCase("default")) {
                navigationType = NavigationType.Default;
            }
            else if (navType.equalsIgnoreCase("manual")) {
                navigationType = NavigationType.Manual;
            }
            else if (navType.equalsIgnoreCase("links")) {
                navigationType = NavigationType.Links;
            }
            else if (navType.equalsIgnoreCase("links-no-chrome")) {
                navigationType = NavigationType.LinksNoChrome;
            } else if (navType.equalsIgnoreCase("links_scrubber")) {
                navigationType = NavigationType.LinksScrubber;
            }
        }

        return navigationType;
    }
}
