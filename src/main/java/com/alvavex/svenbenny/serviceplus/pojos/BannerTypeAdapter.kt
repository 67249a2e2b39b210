/*
 * Reads and writes a Banner as a JSON object with "image" and "link" string fields. Gson picks
 * this adapter up through the JsonAdapter annotation on Banner.
 */
package com.alvavex.svenbenny.serviceplus.pojos

import com.google.gson.TypeAdapter
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonWriter

@Deprecated("Use {@link com.alvavex.fulfillmentkit.util.BannerTypeAdapter} instead.")
class BannerTypeAdapter : TypeAdapter<Banner>() {

    override fun write(out: JsonWriter, banner: Banner) {
        out.beginObject()
        out.name("image").value(banner.image)
        out.name("link").value(banner.link)
        out.endObject()
    }

    override fun read(`in`: JsonReader): Banner = with(`in`) {
        var banner = Banner()

        `in`.beginObject();
        while (`in`.hasNext()) {
            var name: String? = `in`.nextName();

            when (name) {
                "image" -> try {
                    // nextString also accepts a JSON number and returns its text. A null, object
                    // or array makes it throw IllegalStateException, so the field is left null and
                    // skipValue consumes that value to keep the reader in step.
                    banner.image = `in`.nextString()
                } catch (e: IllegalStateException) {
                    banner.image = null;
                    `in`.skipValue()
                }
                "link" -> try {
                    banner.link = `in`.nextString();
                } catch (e: IllegalStateException) {
                    banner.link = null;
                    `in`.skipValue()
                }
                else -> `in`.skipValue()
            }
        }
        `in`.endObject()
        banner
    }
}
