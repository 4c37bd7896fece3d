package com.welbetia.util.suggest;

import android.graphics.Bitmap;
import android.util.Base64;

import com.zennonix.app.AppLogger;
import com.welbetia.async.Result;
import com.welbetia.async.TaskException;
import com.welbetia.model.AvatarContent;
import com.welbetia.model.Contact2;

import java.io.ByteArrayOutputStream;
import java.util.List;

/**
 * The message that suggests a person to a contact: the person as a contact card (vCard 3.0) with
 * the name and e-mail address, and the picture when the receiver's client takes large messages.
 */
public final class ContactSuggestion {
    private ContactSuggestion() {
    }

    /**
     * @param storagePath  the app's storage directory (the card is sent as text, nothing is kept there)
     * @param name         the person's name; null gives an empty name
     * @param email        the person's e-mail address, if any
     * @param avatar       the person's picture, if any
     * @param capabilities what the receiver's client can do (Contact2.Capability names)
     */
    public static String buildMessage(String storagePath, String name, String email, Result<AvatarContent> avatar,
            List<String> capabilities) {
        StringBuilder card = new StringBuilder("BEGIN:VCARD\r\nVERSION:3.0\r\n");
        card.append("FN:").append(escape(name)).append("\r\n");
        if (email != null && !email.isEmpty()) {
            card.append("EMAIL;TYPE=INTERNET:").append(escape(email)).append("\r\n");
        }
        String photo = capabilities != null && capabilities.contains(Contact2.Capability.LargeMessage.name())
                ? photoOf(avatar) : null;
        if (photo != null) {
            card.append("PHOTO;ENCODING=b;TYPE=JPEG:").append(photo).append("\r\n");
        }
        return card.append("END:VCARD\r\n").toString();
    }

    /** vCard text escaping: backslash, comma, semicolon and line breaks. */
    private static String escape(String value) {
        if (value == null) {
            return "";
        }
        return value.replace("\\", "\\\\").replace(",", "\\,").replace(";", "\\;").replace("\r\n", "\\n").replace("\n", "\\n");
    }

    /** The picture as base64 JPEG, or null when there is none yet. */
    private static String photoOf(Result<AvatarContent> avatar) {
        if (avatar == null) {
            return null;
        }
        try {
            AvatarContent content = avatar.get();
            if (content == null || content.drawable == null || content.drawable.getBitmap() == null) {
                return null;
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            content.drawable.getBitmap().compress(Bitmap.CompressFormat.JPEG, 80, out);
            return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
        } catch (TaskException e) {
            AppLogger.logError(e, "suggested person's picture not ready");
            return null;
        }
    }
}
