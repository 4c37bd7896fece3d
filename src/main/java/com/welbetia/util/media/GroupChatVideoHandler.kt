/*
 * Returns a resolved local path for a "listChange" message that describes a group-chat video whose
 * transfer succeeded, and null otherwise. Only the first element of the message's elements array
 * is checked, and its raw path goes through FileUtils2.resolvePath.
 */
package com.welbetia.util.media

import android.content.Context
import com.welbetia.calendar.VideoTransfer
import com.welbetia.nativeservice.ServiceMessage
import com.welbetia.util.FileUtils2
import org.json.JSONObject

class GroupChatVideoHandler(context: Context) : MediaMessageHandler(context) {
    override fun extractPath(message: ServiceMessage): String? {
        if ("listChange" == message.type) {
            val data = message.data
            try {
                val type = data.getString("type")
                if ("groupChat" == type) {
                    val elements = data.getJSONArray("elements")
                    // An empty elements array throws here, and the catch below turns that into a
                    // null result.
                    val element = elements.get(0) as JSONObject
                    val videoType = element.get("type")
                    if (("Video" == videoType)) {
                        val videoElement = element.get("video") as JSONObject
                        val transferState = videoElement.getString("transferState")
                        // The JSON string must equal the enum constant's name exactly, so any
                        // other transfer state returns null.
                        if (VideoTransfer.TransferState.Success.name == transferState) {
                            val path = videoElement.getString("path")
                            return FileUtils2.resolvePath(path)
                        }
                    }
                }
            } catch (ex: Exception) {
                ex.printStackTrace()
            }
        }
        return null
    }

    companion object
}
