/*
 * The ORMMA bridge OrmmaView puts at the top of each ad: the ad's window.ormma. Commands go to the
 * view as ormma://<command>?<parameters> navigations; the view answers by calling the functions
 * whose names start with "_".
 */
(function() {
	var state = "loading";
	var listeners = {};

	function call(command, params) {
		var query = [];
		for (var name in params)
			query.push(name + "=" + encodeURIComponent(params[name]));
		window.location = "ormma://" + command + (query.length ? "?" + query.join("&") : "");
	}

	function fire(event) {
		var list = (listeners[event] || []).slice(0);
		var args = Array.prototype.slice.call(arguments, 1);
		for (var i = 0; i < list.length; i++)
			list[i].apply(window, args);
	}

	window.ormma = {
		getState: function() { return state; },
		addEventListener: function(event, listener) {
			(listeners[event] = listeners[event] || []).push(listener);
		},
		removeEventListener: function(event, listener) {
			var list = listeners[event] || [];
			for (var i = list.length - 1; i >= 0; i--)
				if (!listener || list[i] === listener)
					list.splice(i, 1);
		},

		expand: function() { call("expand"); },
		close: function() { call("close"); },
		hide: function() { call("hide"); },
		resize: function(width, height) { call("resize", { width: width, height: height }); },
		open: function(url) { call("open", { url: url }); },

		_ready: function() {
			state = "default";
			fire("ready");
			if (typeof window.ORMMAReady == "function")
				window.ORMMAReady();
		},
		_setState: function(newState) { state = newState; },
		_fire: fire
	};
})();
