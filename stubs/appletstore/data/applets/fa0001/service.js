// The applet's service script: it asks the host app for its version when the applet starts.
App({
  onLaunch: function () {
    fin.invoke('getAppVersionInfo', {}, function (res) { console.log('host app', res.versionName); });
  }
});
