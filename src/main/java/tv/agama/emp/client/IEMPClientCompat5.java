package tv.agama.emp.client;

import tv.agama.emp.client.Definitions.DtvIdentification;
import tv.agama.emp.client.Definitions.ViewStates;
import tv.agama.emp.client.DefinitionsCompat5.DsPlaylistType;
import tv.agama.emp.client.DefinitionsCompat5.DsProtocol;
import tv.agama.emp.client.DefinitionsCompat5.ProbeMetadata;
import tv.agama.emp.client.DefinitionsCompat5.StateMetadata;
import tv.agama.emp.client.DefinitionsCompat5.VodProtocol;

/**
 * Declaration of specialized EMP client.
 */
public interface IEMPClientCompat5 {

    /**
     * Mark current session as undefined active session.
     */
    @Deprecated
    void undefinedActiveSession();

    /**
     * Mark current session as VODSession.
     *
     * @param url negotiated stream url
     * @param protocol stream protocol
     * @param assetId asset identification
     * @param viewState current view state
     */
    @Deprecated
    void vodSession(String url, VodProtocol protocol, String assetId, ViewStates viewState);

    /**
     * Mark current session as ABRSession.
     *
     * @param url negotiated stream url
     * @param protocol stream protocol
     * @param assetId asset identification
     * @param playlistType playlist type
     * @param viewState current view state
     */
    @Deprecated
    void abrSession(String url, DsProtocol protocol, String assetId, DsPlaylistType playlistType, ViewStates viewState);

    /**
     * Mark current session as DTVSession.
     *
     * @param dtvId DVB identification struct
     * @param viewState current view state
     */
    @Deprecated
    void dtvSession(DtvIdentification dtvId, ViewStates viewState);

    /**
     * Mark current session as DTV in timeshift mode.
     *
     * @param dtvId DVB identification struct
     * @param viewState current view state
     * @param offsetMs offset in miliseconds when timeshift starts
     */
    @Deprecated
    void dtvTimeshiftSession(DtvIdentification dtvId, ViewStates viewState, int offsetMs);

    /**
     * Mark current session as PVRSession.
     *
     * @param assetId asset identification.
     * @param viewState current view state
     */
    @Deprecated
    void pvrSession(String assetId, ViewStates viewState);

    /**
     * Mark current session as APPSession.
     *
     * @param appId identification of application
     * @param appState application state, power status, ...
     * @param viewState current view state
     */
    @Deprecated
    void appSession(String appId, String appState, ViewStates viewState);

    /**
     * Mark current session as DSSession.
     *
     * @param dsUrl DS query
     * @param protocol stream protocol
     * @param dsState json encoded state of DS
     * @param playlistType playlist type
     * @param viewState current view state
     */
    @Deprecated
    void extendedDynamicStreamingSession(String dsUrl, DsProtocol protocol, String dsState, DsPlaylistType playlistType, ViewStates viewState);

    /**
     * Mark current session as failed state session.
     *
     * @param reason reason of failure
     */
    @Deprecated
    void failedStateSession(String reason);

    /**
     * Set meta data related to probe.
     *
     * @param key probe meta data key
     * @param value probe meta data value
     * @deprecated Use setDeviceMetadata instead
     */
    @Deprecated
    void setProbeMetadata(ProbeMetadata key, String value);

    /**
     * Set meta data related to probe.
     *
     * @param key probe meta data key
     * @param value probe meta data integer value
     * @deprecated Use setDeviceMetadata instead
     */
    @Deprecated
    void setProbeMetadata(ProbeMetadata key, int value);

    /**
     * Set meta data related to probe.
     *
     * @param key probe meta data key
     * @param value probe meta data double value
     * @deprecated Use setDeviceMetadata instead
     */
    @Deprecated
    void setProbeMetadata(ProbeMetadata key, double value);

    /**
     * Set meta data related to probe.
     *
     * @param key probe meta data key
     * @param value probe meta data value
     * @deprecated Use setDeviceMetadata instead
     */
    @Deprecated
    void setProbeMetadata(ProbeMetadata key, byte[] value);

    /**
     * Set playability metadata for current session.
     *
     * @param key an enum describing rule id of given value
     * @param value return code of given rule
     */
    @Deprecated
    void setStateMetadata(StateMetadata key, long value);

    /**
     * Set playability metadata for current session.
     *
     * @param key an enum describing rule id of given value
     * @param value return code of given rule
     */
    @Deprecated
    void setStateMetadata(StateMetadata key, String value);

    /**
     * Set playability metadata for current session.
     *
     * @param key an enum describing rule id of given value
     * @param value return code of given rule
     */
    @Deprecated
    void setStateMetadata(StateMetadata key, DsPlaylistType value);

}
