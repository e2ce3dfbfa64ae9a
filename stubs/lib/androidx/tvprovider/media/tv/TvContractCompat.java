// Stand-in for androidx.tvprovider (the TV provider library, which no registry here serves): the
// provider's URIs and column names, taken from the platform's TvContract.
package androidx.tvprovider.media.tv;

import android.media.tv.TvContract;
import android.net.Uri;

public final class TvContractCompat {
    private TvContractCompat() {
    }

    public static final class Channels {
        public static final Uri CONTENT_URI = TvContract.Channels.CONTENT_URI;
        public static final String TYPE_PREVIEW = TvContract.Channels.TYPE_PREVIEW;

        private Channels() {
        }
    }

    public static final class PreviewPrograms {
        public static final Uri CONTENT_URI = TvContract.PreviewPrograms.CONTENT_URI;
        public static final String COLUMN_CHANNEL_ID = TvContract.PreviewPrograms.COLUMN_CHANNEL_ID;
        public static final String COLUMN_BROWSABLE = TvContract.PreviewPrograms.COLUMN_BROWSABLE;

        private PreviewPrograms() {
        }
    }
}
