/*
 * Parcelable model of one vertical holding a Deck of slides and a Tower of blocks, each with an
 * alternative that is picked when multiPage is set and mode is 2. getTower and getDeck make that
 * choice, and forEachItem walks the items through them, so callers see the alternative content
 * only through those accessors. setSizeSpec derives width and height from a size spec string.
 * writeToParcel and readFromParcel must keep exactly the same field order for the CREATOR round
 * trip to work.
 */
package com.alvavex.svenbenny.mibkit.model;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.net.URL;
import java.util.HashMap;

/**
 * Describes a single vertical
 */
public class Vertical implements Parcelable {
    public String id = null;
    /**
     * Width and height are written only by setSizeSpec and readFromParcel, never from outside this
     * class.
     */
    private int height;
    public boolean hidden;
    public boolean selected;
    private int width;

    public interface ItemVisitor {
        void accept(AbstractBlockItem abstractBlockItem);
    }

    @SuppressWarnings("unused")
    public String title = null;

    @SuppressWarnings("unused")
    public String subtitle = null;

    @SuppressWarnings("unused")
    public boolean visible = false;

    @SuppressWarnings("unused")
    public boolean landscape = false;

    @SuppressWarnings("unused")
    public boolean locked = false;

    @SuppressWarnings("unused")
    public String label;

    @SuppressWarnings("unused")
    public String note;

    @SuppressWarnings("unused")
    public URL url = null;

    @SuppressWarnings("unused")
    public String summary = null;

    @SuppressWarnings("unused")
    public String thumbnail = null;

    @SuppressWarnings("unused")
    public boolean cached = false;

    @SuppressWarnings("unused")
    public boolean offline = false;

    @SuppressWarnings("unused")
    public int xOffset = 0;

    @SuppressWarnings("unused")
    public int yOffset = 0;

    @SuppressWarnings("unused")
    public int zIndex = 0;

    @SuppressWarnings("unused")
    public float scale = 0.0f;

    @SuppressWarnings("unused")
    public boolean active = false;

    /**
     * mode and multiPage together select the alternative tower and deck, and only multiPage true
     * with mode 2 does so.
     */
    public int mode;
    public boolean multiPage;

    @SuppressWarnings("unused")
    public Tower tower = null;
    @SuppressWarnings("unused")
    public Deck deck = null;
    @SuppressWarnings("unused")
    public Tower altTower = null;
    @SuppressWarnings("unused")
    public Deck altDeck = null;
    public String sizeSpec;

    @SuppressWarnings("unused")
    public HashMap<String, Block> blocks = null;
    /**
     * Unlike blocks, this map has no initializer, but both start null; each is parceled behind its
     * own presence byte.
     */
    public HashMap<String, Block> extraBlocks;

    public Vertical() {
    }

    public final URL getUrl() {
        return url;
    }

    public final String getThumbnail() {
        return thumbnail;
    }

    /**
     * For example, multiPage true with mode 2 returns altTower, while multiPage false returns
     * tower whatever the mode, as does any other mode.
     */
    public final Tower getTower() {
        if (multiPage) {
            if (2 == mode) {
                return altTower;
            } else {
                return tower;
            }
        }
        return tower;
    }

    /**
     * Mirrors getTower for the deck pair.
     */
    public final Deck getDeck() {
        if (multiPage) {
            if (2 == mode) {
                return altDeck;
            } else {
                return deck;
            }
        }
        return deck;
    }

    /**
     * Stores the size spec and reads width and height from its second
     * '_'-separated part, given as WIDTHxHEIGHT. Without a spec 1024x768 is used.
     */
    public final void setSizeSpec(String str) {
        sizeSpec = str;
        // Null and empty specs are treated alike.
        if (sizeSpec == null || sizeSpec.length() <= 0) {
            width = 1024;
            height = 768;
        } else {
            // Only the part at index 1 is read; with a single part, the earlier width and height
            // stay unchanged.
            TextUtils.StringSplitter splitter = new TextUtils.SimpleStringSplitter('_');
            splitter.setString(sizeSpec);
            int index = 0;
            for (String part : splitter) {
                if (index == 1) {
                    // For "cover_800x600" the parts are cover and 800x600, giving width 800 and
                    // height 600; a part without a number on each side of 'x', or with non-digits,
                    // throws ArrayIndexOutOfBoundsException or NumberFormatException.
                    String[] dimensions = part.split("x");
                    width = Integer.valueOf(dimensions[0]);
                    height = Integer.valueOf(dimensions[1]);
                }
                index++;
            }
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // Every field is written in the order readFromParcel reads it; hidden, selected, label and
        // note are not written, so they come back as false or null.
        boolean v;
        Bundle bl;
        out.writeString(id);
        out.writeString(title);
        out.writeString(subtitle);
        // Booleans travel as one byte, 1 or 0, and are read back as byte > 0.
        out.writeByte(visible ? (byte)1 : 0);
        out.writeByte(landscape ? (byte)1 : 0);
        out.writeByte(locked ? (byte)1 : 0);
        out.writeByte(cached ? (byte)1 : 0);
        out.writeByte(offline ? (byte)1 : 0);
        out.writeByte(multiPage ? (byte)1 : 0);
        out.writeByte(active ? (byte)1 : 0);
        // The URL goes through Java serialization, because URL is Serializable but not Parcelable.
        out.writeSerializable(url);
        out.writeString(summary);
        out.writeString(thumbnail);
        out.writeInt(xOffset);
        out.writeInt(yOffset);
        out.writeInt(zIndex);
        out.writeFloat(scale);
        out.writeInt(mode);
        out.writeString(sizeSpec);
        // Height is written before width, and readFromParcel reads them back in that same order.
        out.writeInt(height);
        out.writeInt(width);
        out.writeParcelable(tower, flags);
        out.writeParcelable(deck, flags);
        out.writeParcelable(altTower, flags);
        out.writeParcelable(altDeck, flags);
        // A presence byte precedes each map's bundle, so a null map is restored as null instead of
        // an empty map; for example, blocks with two entries writes byte 1 and then a two-key
        // Bundle.
        if (v = blocks != null) {
            bl = new Bundle(blocks.size());
            for (String key : blocks.keySet()) {
                bl.putParcelable(key, blocks.get(key));
            }
        } else {
            bl = null;
        }

        out.writeByte(v ? (byte) 1 : 0);
        if (v) {
            out.writeBundle(bl);
        }
        boolean v2;
        Bundle bl2;
        if (extraBlocks != null) {
            v2 = true;
            bl2 = new Bundle(extraBlocks.size());
            for (String key : extraBlocks.keySet()) {
                bl2.putParcelable(key, extraBlocks.get(key));
            }
        } else {
            bl2 = null;
            v2 = false;
        }
        out.writeByte(v2 ? (byte)1 : 0);
        if (v2) {
            out.writeBundle(bl2);
        }
    }

    /**
     * Used only by CREATOR; field initializers run first, so maps whose presence byte is 0 stay
     * null.
     */
    private Vertical(Parcel in) {
        readFromParcel(in);
    }

    private void readFromParcel(Parcel in) {
        id = in.readString();
        title = in.readString();
        subtitle = in.readString();
        visible = in.readByte() > 0;
        landscape = in.readByte() > 0;
        locked = in.readByte() > 0;
        cached = in.readByte() > 0;
        offline = in.readByte() > 0;
        multiPage = in.readByte() > 0;
        active = in.readByte() > 0;
        url = (URL) in.readSerializable();

        summary = in.readString();
        thumbnail = in.readString();
        xOffset = in.readInt();
        yOffset = in.readInt();
        zIndex = in.readInt();
        scale = in.readFloat();
        mode = in.readInt();
        sizeSpec = in.readString();
        height = in.readInt();
        width = in.readInt();

        // Class loaders are passed so the nested Parcelables and Bundle values can be
        // instantiated.
        tower = in.readParcelable(Tower.class.getClassLoader());
        deck = in.readParcelable(Deck.class.getClassLoader());
        altTower = in.readParcelable(Tower.class.getClassLoader());
        altDeck = in.readParcelable(Deck.class.getClassLoader());

        if ( in.readByte() > 0) {
            blocks = new HashMap<>();
            Bundle b = in.readBundle(Block.class.getClassLoader());
            for (String key : b.keySet()) {
                blocks.put(key, (Block)b.getParcelable(key));
            }
        }
        if ( in.readByte() > 0) {
            extraBlocks = new HashMap<>();
            Bundle b = in.readBundle(Block.class.getClassLoader());
            for (String key : b.keySet()) {
                extraBlocks.put(key, (Block)b.getParcelable(key));
            }
        }
    }

    /**
     * Applies ItemVisitor to all items in vertical
     * @param itemVisitor item visitor
     */
    public final void forEachItem(ItemVisitor itemVisitor) {
        // Deck items are visited first, slide by slide and block by block, then tower items. A
        // null deck or tower is skipped, but its slides, blocks and items lists must be non-null.
        Deck deck = getDeck();
        if (deck != null && !deck.slides.isEmpty()) {
            for (Slide slide : deck.slides) {
                for (Block block : slide.blocks) {
                    for (AbstractBlockItem item : block.items) {
                        itemVisitor.accept(item);
                    }
                }
            }
        }
        Tower tower = getTower();
        if (tower != null && !tower.blocks.isEmpty()) {
            for (Block block : tower.blocks) {
                for (AbstractBlockItem item : block.items) {
                    itemVisitor.accept(item);
                }
            }
        }
    }

    /**
     * Android uses CREATOR to rebuild a Vertical from a Parcel through the private constructor.
     */
    public static final Parcelable.Creator<Vertical> CREATOR = new Parcelable.Creator<Vertical>() {
        public Vertical createFromParcel(Parcel src) {
            return new Vertical(src);
        }

        public Vertical[] newArray(int size) {
            return new Vertical[size];
        }
    };
}
