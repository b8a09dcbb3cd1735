/* PageWerkz reader library: page helpers for book pages */
var PageWerkzReader = (function () {
  var version = '3.1.0';
  function bridge(callback) {
    if (window.WebViewJavascriptBridge) { callback(window.WebViewJavascriptBridge); return; }
    document.addEventListener('WebViewJavascriptBridgeReady', function () {
      callback(window.WebViewJavascriptBridge);
    }, false);
  }
  function call(name, data, done) {
    bridge(function (b) { b.callHandler(name, data || {}, done || function () {}); });
  }
  function show(id) { var e = document.getElementById(id); if (e) e.classList.remove('pw-hidden'); }
  function hide(id) { var e = document.getElementById(id); if (e) e.classList.add('pw-hidden'); }
  return { version: version, call: call, show: show, hide: hide };
})();
