/*
 * The MRAID bridge MRAIDView serves to an ad that loads "mraid.js": the ad's window.mraid.
 * Commands go to the view as mraid://<command>?<parameters> navigations; the view answers by
 * calling the functions whose names start with "_".
 */
(function() {
	var state = "loading";
	var viewable = false;
	var placementType = "inline";
	var features = {};
	var expandProperties = { width: -1, height: -1, useCustomClose: false, isModal: true };
	var resizeProperties = null;
	var listeners = {};

	function call(command, params) {
		var query = [];
		for (var name in params)
			query.push(name + "=" + encodeURIComponent(params[name]));
		window.location = "mraid://" + command + (query.length ? "?" + query.join("&") : "");
	}

	function fire(event) {
		var list = (listeners[event] || []).slice(0);
		var args = Array.prototype.slice.call(arguments, 1);
		for (var i = 0; i < list.length; i++)
			list[i].apply(window, args);
	}

	window.mraid = {
		getVersion: function() { return "2.0"; },
		getState: function() { return state; },
		isViewable: function() { return viewable; },
		getPlacementType: function() { return placementType; },
		supports: function(feature) { return features[feature] === true; },

		addEventListener: function(event, listener) {
			(listeners[event] = listeners[event] || []).push(listener);
		},
		removeEventListener: function(event, listener) {
			var list = listeners[event] || [];
			for (var i = list.length - 1; i >= 0; i--)
				if (!listener || list[i] === listener)
					list.splice(i, 1);
		},

		getExpandProperties: function() { return expandProperties; },
		setExpandProperties: function(properties) {
			for (var name in properties)
				expandProperties[name] = properties[name];
		},
		getResizeProperties: function() { return resizeProperties; },
		setResizeProperties: function(properties) { resizeProperties = properties; },

		useCustomClose: function(custom) {
			expandProperties.useCustomClose = custom;
			call("useCustomClose", { useCustomClose: custom });
		},
		open: function(url) { call("open", { url: url }); },
		expand: function() { call("expand", { useCustomClose: expandProperties.useCustomClose }); },
		resize: function() {
			if (!resizeProperties) {
				fire("error", "resize properties are not set", "resize");
				return;
			}
			call("resize", { width: resizeProperties.width, height: resizeProperties.height,
				offsetX: resizeProperties.offsetX || 0, offsetY: resizeProperties.offsetY || 0 });
		},
		close: function() { call("close"); },

		_ready: function(placement, supported) {
			placementType = placement;
			features = supported;
			state = "default";
			fire("ready");
			fire("stateChange", state);
		},
		_setState: function(newState) {
			state = newState;
			fire("stateChange", state);
		},
		_setViewable: function(isViewable) {
			viewable = isViewable;
			fire("viewableChange", viewable);
		},
		_fire: fire
	};
})();
