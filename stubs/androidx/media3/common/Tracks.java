// Stand-in for androidx.media3 (not served here): the tracks a playlist offers, with device support.
package androidx.media3.common;

import java.util.Collections;
import java.util.List;

public final class Tracks {
    public static final Tracks EMPTY = new Tracks(Collections.emptyList());

    private final List<Group> groups;

    public Tracks(List<Group> groups) {
        this.groups = groups;
    }

    public boolean isEmpty() {
        return groups.isEmpty();
    }

    public List<Group> getGroups() {
        return groups;
    }

    public boolean containsType(int trackType) {
        for (Group group : groups) if (group.type == trackType) return true;
        return false;
    }

    /** True when a track of the type is handled, or exceeds capabilities and that is allowed. */
    public boolean isTypeSupported(int trackType, boolean allowExceedsCapabilities) {
        for (Group group : groups) {
            if (group.type != trackType) continue;
            for (int support : group.support) {
                if (support == C.FORMAT_HANDLED || allowExceedsCapabilities
                        && support == C.FORMAT_EXCEEDS_CAPABILITIES) return true;
            }
        }
        return false;
    }

    public static final class Group {
        public final int length;
        private final int type;
        private final Format[] formats;
        private final int[] support;

        /** support[i] is a C.FORMAT_* value for formats[i]. */
        public Group(int type, Format[] formats, int[] support) {
            this.type = type;
            this.formats = formats;
            this.support = support;
            length = formats.length;
        }

        public int getType() {
            return type;
        }

        public Format getTrackFormat(int trackIndex) {
            return formats[trackIndex];
        }
    }
}
