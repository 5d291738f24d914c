// The game's service script: it loads its font and asks for landscape when it starts.
App({
  onLaunch: function () {
    var family = fin.invokeSync('loadFontSync', {path: 'fonts/garden.ttf'}).data;
    fin.invoke('setDeviceOrientation', {value: 'landscape'}, function () { console.log('font', family); });
  }
});
