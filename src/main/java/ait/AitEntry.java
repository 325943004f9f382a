/*
 * Holds one parsed application entry, its control code and combined URL, as a metadata item whose
 * toString prints them as Ait(controlCode=…,url=…).
 */
package ait;

import metadata.MetadataItem;

public final class AitEntry implements MetadataItem {
    public final int controlCode;
    public final String url;

    public AitEntry(int controlCode, String url) {
        this.controlCode = controlCode;
        this.url = url;
    }

    @Override
    public final String toString() {
        StringBuilder r = new StringBuilder("Ait(controlCode=");
        r.append(this.controlCode);
        r.append(",url=");
        return r.append(this.url).append(")").toString();
    }
}
