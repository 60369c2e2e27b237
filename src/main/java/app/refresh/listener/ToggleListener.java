/*
 * Declares one callback taking the new open state and an isUser flag.
 */
package app.refresh.listener;

public interface ToggleListener {

    /**
     * 开关状态改变
     */
    void onChanged(boolean isOpen, boolean isUser);
}
