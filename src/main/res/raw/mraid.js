// MRAID bridge of the banner's WebView. The SDK fills the env slot below with its configuration (a JSON object), which
// starts the environment. The ad calls window.mraid; calls to the native side are mraid:// links,
// one at a time: the next goes when the native side answers nativeCallComplete. The native side
// pushes its state through window.mraidbridge.
(function () {
    var env = %@;
    var state = 'loading';
    var viewable = false;
    var currentPosition = {x: 0, y: 0, width: 0, height: 0};
    var defaultPosition = {x: 0, y: 0, width: 0, height: 0};
    var maxSize = {width: 0, height: 0};
    var screenSize = {width: 0, height: 0};
    var listeners = {};
    var calls = [];
    var waiting = false;

    window.MRAID_ENV = env;

    function fire(event, args) {
        var list = (listeners[event] || []).slice();
        for (var i = 0; i < list.length; i++) {
            list[i].apply(null, args);
        }
    }

    function next() {
        if (waiting || calls.length === 0) return;
        waiting = true;
        window.location.href = calls.shift();
    }

    function callNative(command, key, value) {
        calls.push('mraid://' + command + '?' + key + '=' + encodeURIComponent(value));
        next();
    }

    window.mraidbridge = {
        notifyReadyEvent: function () { fire('ready', []); },
        setCurrentPosition: function (x, y, width, height) {
            currentPosition = {x: x, y: y, width: width, height: height};
            fire('sizeChange', [width, height]);
        },
        setDefaultPosition: function (x, y, width, height) {
            defaultPosition = {x: x, y: y, width: width, height: height};
        },
        setMaxSize: function (width, height) { maxSize = {width: width, height: height}; },
        setScreenSize: function (width, height) { screenSize = {width: width, height: height}; },
        setState: function (value) {
            if (state === value) return;
            state = value;
            fire('stateChange', [value]);
        },
        setEnv: function (version, sdk, sdkVersion, hasCalendar, hasVideo) {
            env.version = version;
            env.sdk = sdk;
            env.sdkVersion = sdkVersion;
            env.hasCalendar = hasCalendar;
            env.hasVideo = hasVideo;
        },
        setIsViewable: function (value) {
            if (viewable === value) return;
            viewable = value;
            fire('viewableChange', [value]);
        },
        setExposure: function (percent) {
            fire('exposureChange', [percent, null, null]);
        },
        nativeCallComplete: function (command) {
            waiting = false;
            next();
        }
    };

    window.mraid = {
        getVersion: function () { return env.version || '3.0'; },
        getState: function () { return state; },
        isViewable: function () { return viewable; },
        getCurrentPosition: function () { return currentPosition; },
        getDefaultPosition: function () { return defaultPosition; },
        getMaxSize: function () { return maxSize; },
        getScreenSize: function () { return screenSize; },
        addEventListener: function (event, listener) {
            (listeners[event] = listeners[event] || []).push(listener);
            callNative('addEventListener', 'event', event);
        },
        removeEventListener: function (event, listener) {
            var list = listeners[event] || [];
            for (var i = list.length - 1; i >= 0; i--) {
                if (listener === undefined || list[i] === listener) list.splice(i, 1);
            }
        },
        open: function (url) { callNative('open', 'url', url); },
        playVideo: function (url) { callNative('playVideo', 'url', url); }
    };
})();
