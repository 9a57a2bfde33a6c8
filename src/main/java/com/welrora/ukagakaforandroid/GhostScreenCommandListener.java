/*
 * Sorts pointer events from the ghost screen by event kind and forwards each to the matching
 * dispatch method on the ConvertTaskFactory owner, returning that method's handled flag.
 */
package com.welrora.ukagakaforandroid;

class GhostScreenCommandListener implements EventFilter {
    final ConvertTaskFactory owner;

    GhostScreenCommandListener(ConvertTaskFactory owner) {
        this.owner = owner;
    }

    @Override
    public boolean onFilter(int scope, int kind, int x, int y, int delta, String collision, int button) {
        // kind: 0 button, 1 double click, 2 wheel, 3 move. Any other value
        // returns false, meaning unhandled.
        switch (kind) {
            case 0:
                return owner.dispatchMouseButton(scope, x, y, collision, button);
            case 1:
                // Only the double-click path clears the owner's touch state before dispatching;
                // the other kinds leave it as it is.
                owner.clearTouch();
                return owner.dispatchMouseDoubleClick(scope, x, y, collision, button);
            case 2:
                return owner.dispatchMouseWheel(scope, x, y, delta, collision);
            case 3:
                return owner.dispatchMouseMove(scope, x, y, delta, collision);
            default:
                return false;
        }
    }
}
