// Stand-in for the media library's metadata: the decoded entries in order.
package metadata;

import java.util.List;

public final class MetadataBundle {
    public final MetadataItem[] entries;

    public MetadataBundle(List<? extends MetadataItem> entries) {
        this(entries.toArray(new MetadataItem[0]));
    }

    public MetadataBundle(MetadataItem[] entries) {
        this.entries = entries;
    }
}
