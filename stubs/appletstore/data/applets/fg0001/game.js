// Block Drop, a native mini-game: at start it asks the host app for its version and shares a line
// with it; when the host brings it back to the foreground it shares that too.
var runtime = loadRuntime();
runtime.invoke('getAppVersionInfo', {}, function (res) {
  runtime.invoke('share', { msg: 'Playing Block Drop on ' + res.versionName });
});
runtime.onServiceEvent(function (event, data) {
  if (event === 'onAppEnterForeground') {
    runtime.invoke('share', { msg: 'Back to Block Drop' });
  }
});
