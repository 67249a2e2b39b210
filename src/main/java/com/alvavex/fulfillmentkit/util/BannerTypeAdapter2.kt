/*
 * Converts Banner to and from JSON for Gson. write emits an object holding image and link. read
 * walks an object key by key, keeps only those two fields and skips every other key.
 */
package com.alvavex.fulfillmentkit.util

import com.google.gson.TypeAdapter
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonWriter
import com.alvavex.fulfillmentkit.model.Banner

import java.io.IOException

class BannerTypeAdapter2 : TypeAdapter<Banner>() {

    @Throws(IOException::class)
    override fun read(reader: JsonReader): Banner? {
        return readBanner(reader)
    }

    @Throws(IOException::class)
    override fun write(writer: JsonWriter, value: Banner) {
        value.let {
            writer.beginObject()
            writer.name("image")
                    .value(it.image)
            writer.name("link")
                    .value(it.link)
            writer.endObject()
        }
    }

    @Throws(IOException::class)
    private fun readBanner(reader: JsonReader): Banner? {
        val banner = Banner()
        reader.beginObject()

        while (reader.hasNext()) {
            val key = reader.nextName() ?: continue
            when (key) {
                "image" -> try {
                    banner.image = reader.nextString()
                } catch (exc: IllegalStateException) {
                    banner.image = null
                    reader.skipValue()
                }

                "link" -> try {
                    banner.link = reader.nextString()
                } catch (exc: IllegalStateException) {
                    banner.link = null
                    reader.skipValue()
                }

                else -> reader.skipValue()
            }
        }
        // Consumes the closing brace; without this call the enclosing reader would be left inside
        // this object.
        reader.endObject()
        return banner
    }
}
