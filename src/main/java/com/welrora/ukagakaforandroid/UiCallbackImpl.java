package com.welrora.ukagakaforandroid;

// UIイベントを処理するCallbackの実装
class UiCallbackImpl implements EventFilter {
    final ScriptPlayer target;

    UiCallbackImpl(ScriptPlayer holder) {
        this.target = holder;
    }

    @Override
    public boolean onFilter(int scope, int kind, int x, int y,
            int delta, String collision, int button) {
        boolean result = false;
        // kind 0 to 3 map to button, double click, wheel and move; any other kind leaves the
        // result false, so the event counts as unhandled.
        switch (kind) {
        case 0:
            result = target.onMouseDown(scope, x, y, collision, button);
            break;
        case 1:
            result = target.onMouseDoubleClick(scope, x, y, collision, button);
            break;
        case 2:
            // Wheel and move pass delta but no button; button and double click do the reverse.
            result = target.onMouseWheel(scope, x, y, delta, collision);
            break;
        case 3:
            result = target.onMouseMove(scope, x, y, delta, collision);
            break;
        }
        return result;
    }
}
