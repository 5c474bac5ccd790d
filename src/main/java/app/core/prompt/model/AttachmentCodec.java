/*
 * Converts an Attachment to a Bundle and back with one string per field. The key names in encode
 * and decode must stay identical.
 */
package app.core.prompt.model;

import android.os.Bundle;

/** Puts an Attachment into a Bundle and takes it out again; null stays null both ways. */
public final class AttachmentCodec {

    private AttachmentCodec() {
    }

    public static Bundle encode(Attachment attachment) {
        if (attachment == null) {
            return null;
        }
        Bundle bundle = new Bundle();
        // Each key here has to match the one decode reads, or that field comes back null.
        bundle.putString("url", attachment.getUrl());
        bundle.putString("title", attachment.getTitle());
        bundle.putString("content", attachment.getContent());
        return bundle;
    }

    public static Attachment decode(Bundle bundle) {
        if (bundle == null) {
            return null;
        }
        // Bundle.getString gives null for a missing key, so a partial bundle still decodes with
        // those fields null.
        return new Attachment(bundle.getString("url"), bundle.getString("title"),
                bundle.getString("content"));
    }
}
