package com.welrora.ukagakaforandroid;

class ShellScreenCommandListener implements EventFilter {
    final SakuraScriptPlayer owner;

    ShellScreenCommandListener(SakuraScriptPlayer owner) {
        this.owner = owner;
    }

    @Override
    public boolean onFilter(int id, int arg2, int arg3, int arg4, int arg5, String arg6, int arg7) {
        // arg2 picks the event kind: 0 button, 1 double click, 2 wheel, 3 move. Any other value
        // returns false, meaning unhandled.
        switch (arg2) {
            case 0:
                return owner.dispatchMouseButton(id, arg3, arg4, arg6, arg7);
            case 1:
                // Unlike the ghost-screen listener, no touch state is cleared before the double
                // click.
                return owner.dispatchMouseDoubleClick(id, arg3, arg4, arg6, arg7);
            case 2:
                return owner.dispatchMouseWheel(id, arg3, arg4, arg5, arg6);
            case 3:
                return owner.dispatchMouseMove(id, arg3, arg4, arg5, arg6);
            default:
                return false;
        }
    }
}
