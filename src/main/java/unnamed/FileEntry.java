package unnamed;

import javax.microedition.lcdui.Image;

public final class FileEntry implements Sortable {
    public String url;
    public String name;
    public int size;
    public long modified;
    public byte[] content;

    public byte[] thumbnailBytes;
    public Image icon;
    public Image thumbnail;
    public String displayName;

    public FileEntry(String url, String name, byte[] data, int size, long modified) {
        this.url = normalizeUrl(url);
        this.name = StringUtil.orEmpty(name);
        this.content = data;
        this.size = size;
        this.modified = modified;
    }

    /**
     * Holds content only; url and name stay null.
     */
    public FileEntry(byte[] content) {
        this.content = content;
    }

    public static String normalizeUrl(String url) {
        if (StringUtil.isEmpty(url)) {
            return "file:///";
        }
        if (StringUtil.startsWith(url, "file:///")) {
            return url;
        }
        if (url.charAt(0) == '/') {
            return "file://" + url;
        }
        return "file:///" + url;
    }

    public final String getFullPath() {
        return this.url + this.name;
    }

    public final boolean isRoot() {
        if (!StringUtil.isEmpty(this.name) || !StringUtil.startsWithIgnoreCase(this.url, "file:///")) {
            return false;
        }
        return true;
    }

    @Override
    public final int compareForSort(Sortable other) {
        FileEntry entry = (FileEntry) other;
        // Entries of the same kind compare by name; otherwise the directory comes first, so
        // "docs/" sorts before "a.txt".
        if (isDirectoryName(this.name) == isDirectoryName(entry.name)) {
            return StringUtil.compare(this.name, entry.name);
        }
        if (isDirectoryName(this.name)) {
            return -1;
        }
        return 1;
    }

    @Override
    public final boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof FileEntry)) {
            return false;
        }
        FileEntry other = (FileEntry) obj;
        if (StringUtil.compare(this.name, other.name) == 0 && StringUtil.compare(this.url, other.url) == 0) {
            return true;
        }
        return false;
    }

    @Override
    public final int hashCode() {
        // XOR of the same two fields equals compares, with null treated as empty.
        return StringUtil.orEmpty(this.name).hashCode() ^ StringUtil.orEmpty(this.url).hashCode();
    }

    private static boolean isDirectoryName(String name) {
        if (StringUtil.isEmpty(name) || (!name.endsWith("/") && !name.equals(".."))) {
            return false;
        }
        return true;
    }

    public final boolean isDirectory() {
        return isDirectoryName(this.name);
    }
}
