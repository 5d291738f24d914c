/* The native game runtime's base library: what a game's scripts reach through loadRuntime(). The engine reads this file with its line breaks taken out, so every statement ends with a semicolon and there are no line comments. */
var __finRuntime = (function () {
    var callbacks = {};
    var listeners = [];
    var nextId = 1;
    return {
        /* Calls the host's API [event]; [callback] gets its answer. */
        invoke: function (event, params, callback) {
            var id = nextId++;
            if (callback) { callbacks[id] = callback; }
            __finCallBridge(JSON.stringify({ command: 'invokeHandler', id: id }),
                JSON.stringify({ event: event, paramsString: JSON.stringify(params || {}), callbackId: id }));
            return id;
        },
        /* [listener](event, data) hears the events the host sends the game. */
        onServiceEvent: function (listener) { listeners.push(listener); },
        _callCustomBridgeCallback: function (id, result) {
            var callback = callbacks[id];
            delete callbacks[id];
            if (callback) { callback(JSON.parse(result)); }
        },
        _ServiceJSBridgeSubscribeHandler: function (event, data, viewId) {
            for (var i = 0; i < listeners.length; i++) { listeners[i](event, data, viewId); }
        }
    };
})();
function loadRuntime() { return __finRuntime; }
