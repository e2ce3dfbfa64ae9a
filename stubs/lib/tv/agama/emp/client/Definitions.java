// Stand-in for the monitoring SDK's definitions, which no registry here serves: only the nested types IEMPClient names.
package tv.agama.emp.client;

public final class Definitions {
    private Definitions() {
    }

    public enum AssetType {
    }

    public enum DeviceMetadata {
    }

    public static class DtvIdentification {
    }

    public enum Measurement {
    }

    public enum SessionMetadata {
    }

    public enum ShutdownType {
    }

    public enum ViewStates {
    }
}
