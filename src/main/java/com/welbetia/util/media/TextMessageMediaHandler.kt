/*
 * Returns a resolved file path for a "listChange" message of type "textMessageContext" when its
 * first element holds an available video or asset image, and null otherwise. The video is checked
 * before the assetImage, and both paths go through FileUtils2.resolvePath.
 */
package com.welbetia.util.media

import android.content.Context
import com.welbetia.models.AssetMedia
import com.welbetia.models.MediaItemModel
import com.welbetia.nativeservice.ServiceMessage
import com.welbetia.util.FileUtils2
import org.json.JSONObject

class TextMessageMediaHandler(context: Context) : MediaMessageHandler(context) {
    override fun extractPath(message: ServiceMessage): String? {
        if ("listChange" == message.type) {
            val data = message.data
            try {
                val type = data.getString("type")
                if ("textMessageContext" == type) {
                    val elements = data.getJSONArray("elements")
                    val element = elements.get(0) as JSONObject
                    // If the element has a "video" key, the assetImage branch is never reached,
                    // even when that video is not available.
                    if (element.has("video")) {
                        val videoElement = element.get("video") as JSONObject
                        val status = videoElement.getString("status")
                        // Video status is compared with the name of a MediaItemModel.Availability
                        // constant, while image status uses AssetMedia.Status.
                        if (MediaItemModel.Availability.Available.name == status) {
                            val path = videoElement.getString("path")
                            return getMediaPath(path)
                        }
                    } else if (element.has("assetImage")) {
                        val imageElement = element.get("assetImage") as JSONObject
                        val status = imageElement.getString("status")
                        if (AssetMedia.Status.Available.name == status) {
                            val path = imageElement.getString("path")
                            return getMediaPath(path)
                        }
                    }
                }
            } catch (ex: Exception) {
                // A missing key or failed cast is printed here and the method falls through to
                // return null.
                ex.printStackTrace()
            }
        }
        return null
    }

    private fun getMediaPath(path: String): String {
        return FileUtils2.resolvePath(path)
    }

    companion object
}
