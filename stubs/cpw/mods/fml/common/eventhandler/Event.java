// Stand-in for Forge Mod Loader 1.7.10 (host, not served by any registry): an event on a bus.
package cpw.mods.fml.common.eventhandler;

public class Event {
    private boolean canceled;

    public boolean isCancelable() {
        // Always false, so setCanceled always throws here; FML returns true for event classes
        // marked @Cancelable.
        return false;
    }

    public boolean isCanceled() {
        return canceled;
    }

    public void setCanceled(boolean cancel) {
        if (!isCancelable()) {
            throw new IllegalArgumentException("Attempted to cancel an uncancelable event");
        }
        canceled = cancel;
    }
}
