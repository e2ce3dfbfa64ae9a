// Stand-in for the monitoring SDK's compat-5 definitions, which no registry here serves: only the nested types IEMPClientCompat5 names.
package tv.agama.emp.client;

public final class DefinitionsCompat5 {
    private DefinitionsCompat5() {
    }

    public enum DsPlaylistType {
    }

    public enum DsProtocol {
    }

    public enum ProbeMetadata {
    }

    public enum StateMetadata {
    }

    public enum VodProtocol {
    }
}
