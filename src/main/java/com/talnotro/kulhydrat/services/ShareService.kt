/*
 * Moves cards to and from a remote HTTP service as JSON, using ObjectCardMapper to convert between
 * ObjectCard and ObjectCardDto. Both calls block on execute(), so Android requires them to run off
 * the main thread. Both send the same API key header, read from string resources.
 */
package com.talnotro.kulhydrat.services

import android.content.Context
import android.net.Uri

import com.talnotro.kulhydrat.R
import com.talnotro.kulhydrat.helpers.ObjectCardMapper
import com.talnotro.kulhydrat.model.ObjectCard
import com.talnotro.kulhydrat.model.ObjectCardDto
import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory

import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody

object ShareService {

    fun upload(context: Context, card: ObjectCard): Uri {

        // A new Moshi and client are built on each call. Adding the Kotlin factory last lets
        // Moshi's built-in adapters take precedence.
        val moshi = Moshi.Builder().addLast(KotlinJsonAdapterFactory()).build()
        val client = OkHttpClient()

        val jsonAdapter = moshi.adapter(ObjectCardDto::class.java)
        val json = jsonAdapter.toJson(ObjectCardMapper.map(card))

        val requestBody = RequestBody.create(
            MediaType.parse("application/json"),
            json
        )

        val uploadUrl = context.getString(R.string.umbraco_service_upload_card_url)
        val request = Request.Builder()
            .url(uploadUrl)
            .post(requestBody)
            .header("X-API-Key", context.getString(R.string.umbraco_service_upload_card_api_key))
            .build()

        // use closes the response whether the block returns or throws.
        client.newCall(request).execute().use { response ->
            if (response.isSuccessful) {
                // The response body text becomes the URI returned to the caller.
                return Uri.parse(response.body()!!.string())
            } else {
                // Any non-2xx status becomes a generic Exception carrying the HTTP reason phrase.
                throw Exception(response.message())
            }
        }
    }

    fun download(context: Context, url: Uri): ObjectCard {

        val client = OkHttpClient()
        val moshi = Moshi.Builder().addLast(KotlinJsonAdapterFactory()).build()

        val request = Request.Builder()
            .url(url.toString())
            .get()
            .header("X-API-Key", context.getString(R.string.umbraco_service_upload_card_api_key))
            .build()

        client.newCall(request).execute().use { response ->
            if (response.isSuccessful) {
                // fromJson returns null for a literal JSON null, and the !! turns that into a
                // NullPointerException.
                return ObjectCardMapper.map(
                    context,
                    moshi.adapter(ObjectCardDto::class.java).fromJson(response.body()!!.string())!!
                )
            } else {
                throw Exception(response.message())
            }
        }
    }
}
