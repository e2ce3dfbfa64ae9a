// Stand-in for the monitoring SDK's checked exception, which no registry here serves.
package tv.agama.emp.client.exception;

public class AgamaException extends Exception {
    public AgamaException(String message) {
        super(message);
    }
}
