package app.files.ui;

import d.h.d.e.e.FileEntry;

/** A file in the download folder that no download record holds (see StorageFiles). */
public class ExternalEntry extends FileEntry {
}
