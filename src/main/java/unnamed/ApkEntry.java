/*
 * A plain value pair: both fields are final and set once in the constructor.
 */
package unnamed;

/** One file listed in a json_info file: its path below the asset folder and its size in bytes. */
public final class ApkEntry {
    public final String name;
    public final long size;

    public ApkEntry(String name, long size) {
        this.name = name;
        this.size = size;
    }
}
