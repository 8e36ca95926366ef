/*
 * Presents a File whose operations fall back to the Storage Access Framework when direct file
 * access is denied. The constructor records whether the path is directly readable and wraps its
 * document URI as a DocumentFile. It then searches the path, and after it the path's ancestors
 * within the primary or SD card storage root, for a readable or writable tree, kept as
 * documentTree. Most operations try the plain File first, then the single DocumentFile, then the
 * path resolved under the tree's root URI through DocumentTree. Listing and parent lookups return
 * new CompatFile objects, so every child and parent repeats this setup.
 */
package app.storage.compat;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.DocumentsContract;

import java.io.File;
import java.io.FileFilter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.regex.Pattern;

import androidx.core.provider.DocumentsContractCompat;
import androidx.documentfile.provider.DocumentFile;

import app.device.StorageUtils;
import app.net.UriUtils;

public final class CompatFile extends File {

    /**
     * Obtained once at class load from g.a.h.a.a.z(). The constructor, renameTo and FileUtils use
     * it for content resolver access.
     */
    public static final Context appContext = g.a.h.a.a.z();

    /**
     * The wrapped plain File. The superclass holds the same absolute path, and all direct
     * operations go through this field.
     */
    public final File file;
    /**
     * Snapshot of file.canRead() taken at construction. Later permission changes are not seen by
     * list or FileUtils.readFileText.
     */
    public final boolean canReadDirectly;
    /**
     * Built from a single URI for a regular file, and from a tree URI otherwise, including when
     * the path does not exist.
     */
    public final DocumentFile documentFile;
    /**
     * Nearest accessible tree for this path or an ancestor. It is null when none is found, which
     * turns off every tree fallback.
     */
    public DocumentTree documentTree;

    public CompatFile(String path) {
        this(new File(path));
    }

    public CompatFile(File file, String name) {
        this(new File(file, name));
    }

    public CompatFile(File file) {
        super(file.getAbsolutePath());
        this.file = file;
        canReadDirectly = file.canRead();
        Context context = appContext;
        // A null document URI makes requireNonNull throw NullPointerException, so construction
        // fails for paths UriUtils cannot map.
        Uri uri = UriUtils.getDocumentUri(context, file);
        Objects.requireNonNull(uri);
        boolean isFile = file.isFile();
        documentFile = isFile
                ? DocumentFile.fromSingleUri(context, uri)
                : DocumentFile.fromTreeUri(context, uri);

        // The search is confined to the primary storage directory, or to the external SD card
        // directory when the path lies outside the primary one.
        final String path = file.getAbsolutePath();
        String limitedToPath = StorageUtils.getPrimaryStorageDir(context).getAbsolutePath();
        if (!path.startsWith(limitedToPath)) {
            limitedToPath = StorageUtils.findExternalSdCard(context).getAbsolutePath();
        }
        // An existing directory is first tried as a tree root itself. Files and missing paths go
        // straight to the ancestor walk.
        if (path.startsWith(limitedToPath) && file.exists() && file.isDirectory()) {
            boolean canRead;
            boolean canWrite;
            Uri tree = g.a.h.a.a.M(path) ? null : UriUtils.getDocumentUri(context, new File(path));
            DocumentFile treeDocument = DocumentFile.fromTreeUri(context, tree);
            canRead = treeDocument.canRead();
            canWrite = treeDocument.canWrite();
            // A tree with neither access is dropped, and the walk below starts from the parent
            // instead.
            if (canRead || canWrite) {
                documentTree = new DocumentTree(context, file, tree, canRead, canWrite);
                return;
            }
        }

        {
            boolean canRead;
            boolean canWrite;
            DocumentTree found = null;
            // Walk up the parents inside the storage root until one has an accessible tree
            while (true) {
                String parent = file.getParent();
                // Reassigns only the constructor parameter; this.file keeps the original path.
                file = file.getParentFile();
                // Stops once there is no parent or the parent leaves the root. With root /s and
                // path /s/a/b, /s/a and /s are tried, then / ends the walk.
                if (parent == null || !parent.startsWith(limitedToPath)) {
                    break;
                }
                // Missing ancestors are skipped rather than ending the walk, so a deeper missing
                // path still finds an existing granted folder above it.
                if (file.exists()) {
                    Uri tree = g.a.h.a.a.M(parent) ? null : UriUtils.getDocumentUri(context, new File(parent));
                    if (tree != null) {
                        DocumentFile treeDocument = DocumentFile.fromTreeUri(context, tree);
                        canRead = treeDocument.canRead();
                        canWrite = treeDocument.canWrite();
                        if (canRead || canWrite) {
                            // The tree's rootPath is this ancestor, and later document lookups are
                            // made relative to it.
                            found = new DocumentTree(context, file, tree, canRead, canWrite);
                            break;
                        }
                    }
                }
            }
            documentTree = found;
        }
    }


    /**
     * Returns this so callers keep the document-aware wrapper; the path is already absolute from
     * the super constructor.
     */
    public File getAbsoluteFile() {
        return this;
    }

    /**
     * Names come from list(), so this works through the tree when direct reading fails. Each name
     * runs the full constructor, including the tree search.
     */
    public File[] listFiles() {
        String[] ss = list();
        if (ss == null) return null;
        int n = ss.length;
        CompatFile[] fs = new CompatFile[n];
        for (int i = 0; i < n; i++) {
            fs[i] = new CompatFile(this, ss[i]);
        }
        return fs;
    }

    /**
     * The filter sees each child as a CompatFile; a null filter keeps every child.
     */
    public File[] listFiles(FileFilter filter) {
        String[] ss = list();
        if (ss == null) return null;
        ArrayList<CompatFile> collected = new ArrayList<>();
        for (String s : ss) {
            CompatFile f = new CompatFile(this, s);
            if ((filter == null) || filter.accept(f))
                collected.add(f);
        }
        return collected.toArray(new CompatFile[collected.size()]);
    }

    /**
     * With direct access, the filter's directory argument is the plain wrapped File. Otherwise it
     * is this object, applied to the names list() gave.
     */
    public String[] list(FilenameFilter filter) {
        if (canReadDirectly) {
            return file.list(filter);
        }
        String names[] = list();
        if ((names == null) || (filter == null)) {
            return names;
        }
        ArrayList<String> v = new ArrayList<>();
        for (int i = 0; i < names.length; i++) {
            if (filter.accept(this, names[i])) {
                v.add(names[i]);
            }
        }
        return v.toArray(new String[v.size()]);
    }

    public File[] listFiles(FilenameFilter filter) {
        String ss[] = list();
        if (ss == null) return null;
        ArrayList<CompatFile> files = new ArrayList<>();
        for (String s : ss)
            if ((filter == null) || filter.accept(this, s))
                files.add(new CompatFile(this, s));
        return files.toArray(new CompatFile[files.size()]);
    }

    /**
     * Wraps the parent so its operations also get the document fallbacks. Returns null for a root
     * path.
     */
    public File getParentFile() {
        String p = getParent();
        return (p == null) ? null : new CompatFile(p);
    }

    /**
     * Uses the wrapped file's URI, which has the same path as this object.
     */
    public URI toURI() {
        return file.toURI();
    }


    /**
     * Returns a URI only for a writable document: first the file's own DocumentFile, then the
     * tree-resolved one. Returns null when neither is writable or there is no tree.
     */
    public Uri getDocumentUri() {
        if (documentFile.canWrite()) {
            return documentFile.getUri();
        }

        if (documentTree != null) {
            File file = this.file;
            if (documentTree.canWrite) {
                DocumentFile document = documentTree.findDocument(file);
                if (document != null && document.canWrite()) {
                    return document.getUri();
                }
            }
        }
        return null;
    }


    /**
     * A true result may reflect only an ancestor tree's read grant, since the tree flags are not
     * checked against this path itself.
     */
    public boolean canRead() {
        if (canReadDirectly)
            return true;
        if ((documentFile != null) && documentFile.canRead())
            return true;

        return (documentTree != null) && documentTree.canRead;
    }

    /**
     * Checks the file's live writability on each call, unlike canRead, which uses the constructor
     * snapshot.
     */
    public boolean canWrite() {
        if (file.canWrite())
            return true;
        if ((documentFile != null) && documentFile.canWrite())
            return true;

        return documentTree != null && documentTree.canWrite;
    }

    /**
     * A plain false from file.renameTo is returned as false. Only a SecurityException leads to the
     * document rename, which cannot move across directories. Any exception from that rename also
     * gives false.
     */
    public boolean renameTo(File dest) {
        Objects.requireNonNull(dest);
        try {
            if (file.renameTo(dest))
                return true;
        } catch (SecurityException se) {
            // Within the same directory, fall back to renaming the document
            final String parentPath = file.getParent();
            final String destParentPath = dest.getParent();
            if (parentPath.equals(destParentPath) && documentFile != null) {
                try {
                    return DocumentsContractCompat.renameDocument(appContext.getContentResolver(), documentFile.getUri(), dest.getName()) != null;
                } catch (Exception e) {
                }
            }
        }
        return false;
    }


    public boolean mkdir() {
        if (file.canWrite()) {
            return file.mkdir();
        } else {
            // A new directory is not there to be written yet, so the plain mkdir, which needs
            // only the parent's access, is tried first.
            if (file.mkdir()) return true;
            return (documentTree != null)
                    && documentTree.createDirectory(file);
        }
    }

    public boolean mkdirs() {
        if (file.canWrite()) {
            return file.mkdirs();
        } else {
            // As in mkdir, the plain path is tried before the tree.
            if (file.mkdirs()) return true;
            // An existing path gives false even when the tree could reach it, as File.mkdirs does.
            return !exists() && (documentTree != null)
                    && documentTree.createDirectories(file);
        }
    }

    /**
     * Tries the plain delete, then the file's DocumentFile, then the tree-resolved document. An
     * exception from the provider counts as not deleted.
     */
    public boolean delete() {
        if (file.delete()) {
            return true;
        }
        if (documentFile != null && documentFile.delete()) {
            return true;
        }
        if (documentTree != null) {
            File file = this.file;
            if (documentTree.canWrite) {
                DocumentFile documentFile;
                documentFile = documentTree.findDocument(file);
                if (documentFile != null) {
                    boolean deleted = false;
                    try {
                        deleted = DocumentsContract.deleteDocument(documentTree.context.getContentResolver(), documentFile.getUri());
                    } catch (Exception e) {
                    }
                    return deleted;
                }
            }
        }
        return false;
    }

    public boolean createNewFile() throws IOException {
        if (file.canWrite()) {
            return file.createNewFile();
        }
        // A new file is not there to be written yet; a writable folder lets the plain create run.
        if (file.getParentFile().canWrite()) {
            return file.createNewFile();
        }

        if (documentTree != null) {
            File file = this.file;
            boolean created;
            if (documentTree.canWrite) {
                created = false;
                String s = file.getParent();
                DocumentFile parentFile = documentTree.resolveDocument(s);
                if (parentFile != null && parentFile.canWrite()) {
                    s = file.getName();
                    Context context = documentTree.context;
                    Uri parentUri = parentFile.getUri();
                    Uri newUri = null;
                    try {
                        newUri = DocumentsContract.createDocument(
                                context.getContentResolver(),
                                parentUri,
                                "*/*",
                                s);
                    } catch (Exception ignored) {
                    }

                    DocumentFile newDocument = newUri != null
                            ? DocumentFile.fromSingleUri(context, newUri)
                            : null;

                    created = newDocument != null;
                }
            } else {
                created = false;
            }
            if (created)
                return true;
        }
        return false;
    }

    /**
     * Accessible document tree rooted at a directory path, mapping any path below that root to a
     * document URI built from the tree URI. Its access flags are fixed when it is built.
     */
    public static class DocumentTree {

        public final Context context;
        public final String rootPath;
        public final Uri rootUri;
        public final boolean canRead;
        public final boolean canWrite;

        public DocumentTree(Context context, File path, Uri uri, boolean canRead, boolean canWrite) {
            // Stores the application context rather than the passed one, so a tree does not hold a
            // shorter-lived context.
            this.context = context.getApplicationContext();
            rootPath = path.getAbsolutePath();
            rootUri = uri;
            this.canRead = canRead;
            this.canWrite = canWrite;
        }

        public DocumentFile findDocument(File file) {
            return resolveDocument(file.getAbsolutePath());
        }

        public DocumentFile resolveDocument(String path) {
            if (path.startsWith(rootPath)) {
                // Pattern.quote makes the root path match literally. For example, rootPath /r,
                // tree document ID D and path /r/a/b give document ID D/a/b; a path equal to /r
                // gives D.
                path = path.replaceFirst(Pattern.quote(rootPath), "");
                String docId = DocumentsContractCompat.getTreeDocumentId(rootUri);
                Uri uri = DocumentsContractCompat.buildDocumentUriUsingTree(rootUri, docId + path);
                // Wraps exactly this document: documentfile 1.0.0's fromTreeUri would give the
                // tree's root for it. Documents here are only checked, named, and used by URI.
                return DocumentFile.fromSingleUri(context, uri);
            }
            // Paths outside the root have no document.
            return null;
        }

        /**
         * Creates one directory inside the parent's document. Returns false without write access,
         * for a parent outside the root, or when the provider fails or throws.
         */
        public boolean createDirectory(File file) {
            if (canWrite) {
                String path = file.getParent();
                if (path != null && path.startsWith(rootPath)) {
                    DocumentFile document = resolveDocument(path);
                    if (document != null) {
                        String name = file.getName();
                        Uri parentUri = document.getUri();
                        Uri result = null;
                        try {
                            result = DocumentsContract.createDocument(context.getContentResolver(),
                                    parentUri
                                    , DocumentsContract.Document.MIME_TYPE_DIR
                                    , name);
                        } catch (Exception e) {
                        }
                        DocumentFile documentFile = result != null
                                ? DocumentFile.fromSingleUri(context, result)
                                : null;
                        return documentFile != null;
                    }
                }
            }
            return false;
        }


        public boolean createDirectories(File file) {
            if (canWrite) {
                if (createDirectory(file)) {
                    return true;
                } else {
                    // Builds missing ancestors first, then retries. For /r/a/b with /r/a missing,
                    // creating b fails, a is created under /r, then b is created under the new a.
                    return createDirectories(file.getParentFile()) && createDirectory(file);
                }
            }
            return false;
        }

        public String toString() {
            return "Tree{"
                    + "file=" + rootPath
                    + ", uri=" + rootUri
                    + ", canRead=" + canRead
                    + ", canWrite=" + canWrite
                    + '}';
        }
    }

    /**
     * Lists directly when the file was readable at construction. Otherwise it queries the tree's
     * child document IDs and collects each child's name. Returns null when neither route is
     * available.
     */
    public String[] list() {
        if (canReadDirectly) {
            return file.list();
        }
        if ((documentTree != null)
                && documentTree.canRead) {
            File file = this.file;
            DocumentFile documentFile;
            documentFile = documentTree.findDocument(file);
            if (documentFile != null) {
                DocumentFile[] documentFiles;
                Uri[] children;
                Context ctx = documentTree.context;
                ContentResolver contentResolver = ctx.getContentResolver();
                Uri tree = documentFile.getUri();
                // Child URIs are built against this document's URI, which resolveDocument derived
                // from the tree, so the query stays within the granted tree.
                Uri childrenUri = DocumentsContract.buildChildDocumentsUriUsingTree(tree, DocumentsContract.getDocumentId(tree));

                List<Uri> results = new ArrayList<>();
                Cursor c = null;
                try {
                    c = contentResolver.query(childrenUri,
                            new String[]{DocumentsContract.Document.COLUMN_DOCUMENT_ID},
                            null,
                            null,
                            null);
                    String docId;
                    // A failed or null query is caught, leaving the names gathered so far,
                    // possibly none, rather than returning null.
                    while (c.moveToNext()) {
                        docId = c.getString(0);
                        Uri documentUri = DocumentsContract.buildDocumentUriUsingTree(documentFile.getUri(), docId);
                        results.add(documentUri);
                    }
                } catch (Exception e) {
                    String message = "Failed query: " + e;
                } finally {
                    if (c != null) c.close();
                }

                children = results.toArray(new Uri[results.size()]);

                int length = children.length;
                documentFiles = new DocumentFile[length];

                for (int i = 0; i < children.length; ++i) {
                    documentFiles[i] = DocumentFile.fromSingleUri(ctx, children[i]);
                }

                List<String> rtn = new ArrayList<>(documentFiles.length);
                for (DocumentFile child : documentFiles) {
                    // Each name costs one more provider query through DocumentFile.getName.
                    rtn.add(child.getName());
                }
                return rtn.toArray(new String[rtn.size()]);
            }
        }
        return null;
    }

    /**
     * Calls getDocumentUri, so printing this object may query the content provider.
     */
    public String toString() {
        return "FileCompat{"
                + "file=" + file.getPath()
                + ", document=" + getDocumentUri()
                + ", tree=" + documentTree
                + '}';
    }
}
