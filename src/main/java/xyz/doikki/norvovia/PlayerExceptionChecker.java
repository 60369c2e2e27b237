package xyz.doikki.norvovia;

/**
 * Watches a playing view for a fault and reports it through its Event.
 */
public interface PlayerExceptionChecker {

    interface Event {
        void OnException(int reason, String msg);
    }

    void Destroy();

    void SetOnEvent(Event event);
}
