package com.welrora.ukagakaforandroid;

// UIイベントを処理するCallbackの実装
class UiCallbackImpl implements EventFilter {
    final ScriptPlayer target;

    UiCallbackImpl(ScriptPlayer holder) {
        this.target = holder;
    }

    @Override
    public boolean onFilter(int filterId, int eventId, int x, int y,
            int param, String dom, int buttonCode) {
        boolean result = false;
        // eventId 0 to 3 map to button, double click, wheel and move; any other id leaves the
        // result false, so the event counts as unhandled.
        switch (eventId) {
        case 0:
            result = target.onMouseDown(filterId, x, y, dom, buttonCode);
            break;
        case 1:
            result = target.onMouseDoubleClick(filterId, x, y, dom, buttonCode);
            break;
        case 2:
            // Wheel and move pass param but no buttonCode; button and double click do the reverse.
            result = target.onMouseWheel(filterId, x, y, param, dom);
            break;
        case 3:
            result = target.onMouseMove(filterId, x, y, param, dom);
            break;
        }
        return result;
    }
}
