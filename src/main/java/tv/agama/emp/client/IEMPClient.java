package tv.agama.emp.client;

import tv.agama.emp.client.Definitions.AssetType;
import tv.agama.emp.client.Definitions.DeviceMetadata;
import tv.agama.emp.client.Definitions.DtvIdentification;
import tv.agama.emp.client.Definitions.Measurement;
import tv.agama.emp.client.Definitions.SessionMetadata;
import tv.agama.emp.client.Definitions.ShutdownType;
import tv.agama.emp.client.Definitions.ViewStates;
import tv.agama.emp.client.exception.AgamaException;

/**
 * Declaration of specialized EMP client.
 */
public interface IEMPClient {

    /**
     * Mark current session as appSession.
     *
     * @param appId identification of application
     * @param appState application state, power status, ...
     */
    void simpleAppSession(String appId, String appState);

    /**
     * Mark current session as ABRSession.
     *
     * @param url url with playlistItem
     * @param type asset type (VOD, LiveTV, ...)
     * @param assetId asset identification
     */
    void simpleAbrSession(String url, AssetType type, String assetId);

    /**
     * Mark current session as RTSP VOD.
     *
     * @param url url of rtsp asset
     * @param assetId asset identification
     */
    void rtspVodSession(String url, String assetId);

    /**
     * Mark current session as DTV.
     *
     * @param dtvId DVB identification struct
     */
    void dtvSession(DtvIdentification dtvId);

    /**
     * Mark current session as DTV in timeshift mode.
     *
     * @param dtvId DVB identification struct
     * @param offsetMs offset in miliseconds when timeshift starts
     */
    void dtvLocalDiskTimeshiftSession(DtvIdentification dtvId, int offsetMs);

    /**
     * Mark current session as Local disk PVR session.
     *
     * @param assetId asset identification
     */
    void localDiskPvrSession(String assetId);

    /**
     * Mark current session as Idle session.
     */
    void idleSession();

    /**
     * Set view state for currently active session.
     *
     * @param state stete to be set
     */
    void viewStateChanged(ViewStates state);

    /**
     * Set view state for currently active session with extended data.
     *
     * @param state stete to be set
     * @param appId ABR Application ID
     * @param jsonWithExtendedData arbitrary string in JSON format holding detailed information about the state
     */
    void viewStateExtended(ViewStates state, String appId, String jsonWithExtendedData);

    /**
     * Exit current session.
     */
    void exitSession();

    /**
     * Initialize EMP with external configuration.
     *
     * @param externalConfig path to config file
     * @throws AgamaException Exception
     */
    void setExternalConfig(String externalConfig) throws AgamaException;

    /**
     * Set meta data related to device.
     *
     * @param type type of device metadata
     * @param value value of device metadata
     */
    void setDeviceMetadata(DeviceMetadata type, String value);

    /**
     * Integer overload of setDeviceMetadata for the same keys. A long argument has no matching
     * overload here and widens to the double version instead.
     */
    void setDeviceMetadata(DeviceMetadata type, int value);

    /**
     * Double overload. It also receives long arguments, so longs above 2^53 (9007199254740992)
     * lose precision, for example 9007199254740993 arrives as 9007199254740992.
     */
    void setDeviceMetadata(DeviceMetadata type, double value);

    /**
     * Raw byte overload. A bare null value is ambiguous between this and the String overload and
     * will not compile without a cast.
     */
    void setDeviceMetadata(DeviceMetadata type, byte[] value);

    /**
     * Set meta data related to session and DRM.
     *
     * @param type type of session metadata
     * @param value value of session metadata
     */
    void setSessionMetadata(SessionMetadata type, String value);

    /**
     * Long overload of setSessionMetadata. An int argument widens to this one rather than the
     * String version.
     */
    void setSessionMetadata(SessionMetadata type, long value);

    /**
     * Set measurement data.
     *
     * @param type type of measurement
     * @param value value of measurement
     */
    void setMeasurement(Measurement type, String value);

    /**
     * Long overload of setMeasurement. An int argument such as 5 picks this version over the
     * double one, because int to long is the more specific widening.
     */
    void setMeasurement(Measurement type, long value);

    /**
     * Double overload. It receives float arguments and any value written with a decimal point, so
     * 5.0 and 5 reach different methods.
     */
    void setMeasurement(Measurement type, double value);

    /**
     * Indicates if EMP was initialized before invoking of event notification.
     *
     * @return value of initialize
     */
    int isInitialized();

    /**
     * Indicates if EMP is available to send events.
     *
     * @param available value to be set
     */
    void setAvailable(boolean available);

    /**
     * Get version information about EMP.
     *
     * @return version of EMP
     */
    String getVersionInformation();

    /**
     * Notify shutdown.
     *
     * @param shutdownType type of shutdown
     */
    void shutdown(ShutdownType shutdownType);

    /**
     * EMP Event.
     *
     * @param eventSource event source
     * @param eventPayload event payload
     */
    void event(String eventSource, String eventPayload);

    /**
     * EMP Event.
     *
     * @param eventSource      event source
     * @param eventPayloadJson event payload in JSON format
     */
    void eventJson(String eventSource, String eventPayloadJson);

}
