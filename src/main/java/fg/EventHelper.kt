package fg

typealias EventHelper = net.yslibrary.android.keyboardvisibilityevent.KeyboardVisibilityEvent
