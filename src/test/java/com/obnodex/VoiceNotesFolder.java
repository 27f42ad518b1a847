/*
 * A test content provider that plays the device's external-storage documents provider over a
 * temporary folder. A document id such as "primary:Android/..." maps to a file under root once the
 * "primary:" prefix is dropped. install() must run first: it sets root and registers the provider
 * under the external-storage authority, so resolver queries for treeUri() reach query(). add()
 * creates empty note files. query() answers a single-document URI with one row and a children URI
 * with one row per entry of that folder. Writes and types are not served: insert and getType give
 * null, delete and update give 0.
 */
package com.obnodex;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;

import org.robolectric.Robolectric;

/**
 * The device's shared storage as its documents provider answers tree URIs (a document, or a
 * document's children), over a temporary folder.
 */
public class VoiceNotesFolder extends ContentProvider {

    static final String VOICE_NOTES = "primary:Android/media/com.whatsapp/WhatsApp/Media/WhatsApp Voice Notes";
    /**
     * Shared by the static helpers and query(); stays null until install() runs.
     */
    static File root;

    static Uri treeUri() {
        return DocumentsContract.buildTreeDocumentUri("com.android.externalstorage.documents", VOICE_NOTES);
    }

    /** Serves a new, empty storage; returns its WhatsApp Voice Notes folder. */
    static File install() throws IOException {
        root = Files.createTempDirectory("storage").toFile();
        // Because it is registered under this authority, documents built from treeUri() are
        // answered by this class.
        Robolectric.buildContentProvider(VoiceNotesFolder.class).create("com.android.externalstorage.documents");
        File notes = file(VOICE_NOTES);
        notes.mkdirs();
        return notes;
    }

    static File add(File folder, String path) throws IOException {
        File f = new File(folder, path);
        f.getParentFile().mkdirs();
        f.createNewFile();
        return f;
    }

    private static File file(String documentId) {
        // For example "primary:Android/media/x" becomes root/Android/media/x.
        return new File(root, documentId.substring("primary:".length()));
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        // Tree document URIs have the path tree/<treeId>/document/<docId>, so segment 3 is the
        // document id; a children URI adds a fifth segment, "children".
        List<String> path = uri.getPathSegments();
        String id = path.get(3);
        String[] ids = {id};
        if (path.size() > 4) {
            String[] names = file(id).list();
            ids = new String[names.length];
            // Child ids are the parent id plus "/" and the entry name, e.g. VOICE_NOTES +
            // "/202350".
            for (int i = 0; i < ids.length; i++) ids[i] = id + "/" + names[i];
        }
        MatrixCursor cursor = new MatrixCursor(projection);
        for (String child : ids) {
            File f = file(child);
            // An id with no file gives no row, so a query for a missing document returns an empty
            // cursor.
            if (!f.exists()) continue;
            // MatrixCursor leaves out any column not in the projection; every file is typed
            // "audio/ogg" whatever its extension, folders are typed as directories, and no flags
            // are set.
            cursor.newRow().add(Document.COLUMN_DOCUMENT_ID, child).add(Document.COLUMN_DISPLAY_NAME, f.getName())
                    .add(Document.COLUMN_MIME_TYPE, f.isDirectory() ? Document.MIME_TYPE_DIR : "audio/ogg")
                    .add(Document.COLUMN_FLAGS, 0);
        }
        return cursor;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return 0;
    }
}
