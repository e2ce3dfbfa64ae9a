package app.common;

import android.app.Application;

import app.backend.BackendClient;
import ch.talronor.tv.entities.local.BackendSettings;
import com.talronor.player.R;

/**
 * The application base: holds the one BackendSettings of the install and the backend client built
 * from it. The app's subclass sets the settings before calling onCreate.
 */
public abstract class CommonApplication extends Application {
    private BackendSettings backendSettings;

    public BackendSettings getBackendSettings() {
        return backendSettings;
    }

    public void setBackendSettings(BackendSettings backendSettings) {
        // The hosts this install talks to; the hosts written in BackendSettings are replaced.
        String host = getString(R.string.backend_host);
        if (!host.isEmpty()) {
            backendSettings.setGarfieldHost(host);
            backendSettings.setSocketEndpoint(getString(R.string.socket_endpoint));
        }
        this.backendSettings = backendSettings;
    }

    public abstract String getAppIdentifier();

    /** The preview that plays inside a focused card is a TV feature. */
    public boolean isPipAllowed() {
        return backendSettings.isATV();
    }

    public BackendClient getBackendClient() {
        return BackendClient.Factory.obtain(backendSettings);
    }

}
