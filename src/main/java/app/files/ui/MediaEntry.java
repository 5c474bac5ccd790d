package app.files.ui;

import d.h.d.e.e.FileEntry;

/** A download the system's media store knows outside the download folder (see MediaIndex). */
public class MediaEntry extends FileEntry {
}
