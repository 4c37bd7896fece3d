package com.welbetia.util.vcard;

import android.util.Base64;

import com.zennonix.app.AppLogger;
import com.google.common.base.Optional;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Reads a contact card (vCard 2.1, 3.0 or 4.0): unfolds the lines and takes the properties the
 * app shows. A card that can't be read gives an empty card.
 */
public final class ContactCardReader {
    private ContactCardReader() {
    }

    public static ContactCard read(File file) {
        ContactCard card = new ContactCard();
        if (file == null) {
            return card;
        }
        List<String> lines = new ArrayList<String>();
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), Charset.forName("UTF-8")));
            String line;
            while ((line = reader.readLine()) != null) {
                // A line starting with a space or tab continues the one before (folding).
                if (!lines.isEmpty() && (line.startsWith(" ") || line.startsWith("\t"))) {
                    lines.set(lines.size() - 1, lines.get(lines.size() - 1) + line.substring(1));
                } else {
                    lines.add(line);
                }
            }
        } catch (IOException e) {
            AppLogger.logError(e, "contact card not read");
            return card;
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    // nothing left to read
                }
            }
        }
        for (String line : lines) {
            int colon = line.indexOf(':');
            if (colon <= 0) {
                continue;
            }
            String[] nameAndParams = line.substring(0, colon).split(";");
            String name = nameAndParams[0].toUpperCase(Locale.US);
            int dot = name.indexOf('.');
            if (dot >= 0) {
                name = name.substring(dot + 1);
            }
            String value = line.substring(colon + 1).trim();
            if ("FN".equals(name)) {
                card.formattedName = value;
            } else if ("TEL".equals(name)) {
                card.phoneNumbers.add(value);
            } else if ("EMAIL".equals(name)) {
                card.emails.add(value);
            } else if ("PHOTO".equals(name)) {
                card.photoInline = false;
                for (int i = 1; i < nameAndParams.length; i++) {
                    String param = nameAndParams[i].toUpperCase(Locale.US);
                    if (param.equals("ENCODING=B") || param.equals("ENCODING=BASE64") || param.equals("BASE64")) {
                        card.photoInline = true;
                    }
                }
                if (value.startsWith("data:") && value.contains(";base64,")) {
                    value = value.substring(value.indexOf(";base64,") + 8);
                    card.photoInline = true;
                }
                card.photo = value;
            }
        }
        return card;
    }

    public static boolean hasPhoto(ContactCard card) {
        return card != null && card.photoInline && !card.photo.isEmpty();
    }

    /** The photo's bytes; absent when the card has no inline photo or it isn't valid base64. */
    public static Optional<byte[]> photoData(ContactCard card) {
        if (!hasPhoto(card)) {
            return Optional.absent();
        }
        try {
            return Optional.of(Base64.decode(card.photo, Base64.DEFAULT));
        } catch (IllegalArgumentException e) {
            AppLogger.logError(e, "contact card photo not decoded");
            return Optional.absent();
        }
    }
}
