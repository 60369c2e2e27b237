package xyz.doikki.norvovia;

/**
 * Runs the player's checkers as one: the start checker (no playing state in time) and the stall
 * checker. After a seek (isResume) playback has already started, so only stalls are watched.
 */
public class PlayerExceptionCheckerManager implements PlayerExceptionChecker {

    private final PlayerExceptionChecker[] checkers_;

    public PlayerExceptionCheckerManager(NorvoViaView view, boolean isResume) {
        // StalledExceptionChecker does not read its isHLS flag.
        StalledExceptionChecker stalledChecker = new StalledExceptionChecker(view, false);
        checkers_ = isResume
                ? new PlayerExceptionChecker[]{stalledChecker}
                : new PlayerExceptionChecker[]{new PlayExceptionChecker(view), stalledChecker};
    }

    @Override
    public void Destroy() {
        for (PlayerExceptionChecker checker : checkers_) {
            checker.Destroy();
        }
    }

    @Override
    public void SetOnEvent(Event event) {
        for (PlayerExceptionChecker checker : checkers_) {
            checker.SetOnEvent(event);
        }
    }
}
