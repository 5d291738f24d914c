// The game's script, run in the framework's game frame: it loads its font, asks for landscape and says it is ready.
var family = fin.invokeSync('loadFontSync', {path: 'fonts/garden.ttf'}).data;
fin.invoke('setDeviceOrientation', {value: 'landscape'}, function () { console.log('font', family); });
fin.on('onDeviceOrientationChange', function (data) { console.log('turned', data.value); });
fin.ready();
